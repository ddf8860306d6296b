package com.priravia;

/**
 * Holds the name of the app-defined permission for JPush messages.
 */
public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.priravia.permission.JPUSH_MESSAGE";
	}
}
