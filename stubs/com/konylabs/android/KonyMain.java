// Stand-in for the host runtime's Activity and its script thread's Handler.
package com.konylabs.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.konylabs.vm.Function;

public class KonyMain extends Activity {

	private static KonyMain context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	public static Context getActContext() {
		return context;
	}

	/** Runs msg.obj's Function with the Bundle's key0, key1, ... for a message with what 7. */
	public static Handler getLuaHandler() {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 7)
					return;
				Bundle data = msg.getData();
				Object[] args = new Object[data.size()];
				for (int i = 0; i < args.length; i++) {
					args[i] = data.get("key" + i);
				}
				((Function) msg.obj).execute(args);
			}
		};
	}

	public static Handler getCurrentThreadHandler() {
		return new Handler(Looper.myLooper());
	}
}
