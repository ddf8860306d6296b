/*
 * Decodes a drawable resource at full 32-bit colour, with purgeable and input-sharing pixels.
 */
package com.priravia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
	/**
	 * Decodes a drawable resource into a fresh bitmap of its own, which the caller may recycle.
	 * The pixels are purgeable, so the system may reclaim them under memory pressure.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getMemorySafeBitmapFromResource(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 keeps alpha and full colour at four bytes per pixel.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}
}
