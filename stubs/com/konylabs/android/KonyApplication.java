// Stand-in for the host runtime's application: only its logger.
package com.konylabs.android;

import android.util.Log;

public class KonyApplication {

	private static final Logger LOGGER = new Logger();

	public static Logger getKonyLoggerInstance() {
		return LOGGER;
	}

	public static class Logger {

		/** Level 0 is info, 1 warning, 2 error. */
		public void ѝ045D045D045D045Dѝ045D045D(int level, String tag, String msg) {
			if (level == 2)
				Log.e(tag, msg);
			else if (level == 1)
				Log.w(tag, msg);
			else
				Log.i(tag, msg);
		}
	}
}
