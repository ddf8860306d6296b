/*
 * Holds only the callback interface that pages use to pass StartActivity's sliding-menu messages,
 * with an optional data object, to whoever handles them.
 */
package com.priravia.widget;

import com.priravia.StartActivity;

public class SlidingMenu {
	/**
	 * Receives the messages the pages send to open, close and answer each other.
	 */
	public interface SlidingMenuHandler {
		void handleSlidingMenuMessages(StartActivity.SlidingMenuMessages message, Object data);
	}
}
