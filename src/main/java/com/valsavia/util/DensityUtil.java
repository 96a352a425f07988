package com.valsavia.util;

public class DensityUtil {
	public static class Utils {
		private static final long MIN_CLICK_INTERVAL = 1000;
		private static long lastClickTime = 0;

		/**
		 * True for a tap that comes within MIN_CLICK_INTERVAL ms of the last accepted one; a tap
		 * that is accepted becomes the new reference.
		 */
		public static boolean isFastDoubleClick() {
			long time = System.currentTimeMillis();
			if (time - lastClickTime < MIN_CLICK_INTERVAL) {
				return true;
			}
			lastClickTime = time;
			return false;
		}
	}
}
