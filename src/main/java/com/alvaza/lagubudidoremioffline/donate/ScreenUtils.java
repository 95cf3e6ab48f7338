/*
 * Static helpers that read the screen's size class and its width from a Context's resources,
 * keeping no state of their own.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the device's configuration and display metrics.
 */
public final class ScreenUtils {

	/**
	 * Private so that the class is never instantiated and only its static helpers are used.
	 */
	private ScreenUtils() {
	}

	// Large and extra large screens count as tablets.
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits of screenLayout, and the size constants rise from
		// small through extra large, so one >= check accepts both large and extra large.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getScreenWidth(Context context) {
		// Pixels across the display as the resources report it now, so the value can differ
		// between calls if the orientation changes.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
