/*
 * Repeats a runnable on the main thread: the tick runs the blink and posts itself again, so it
 * goes on until stop() removes the pending post.
 */
package com.mivorio.dev455392.app604548;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every BLINK_INTERVAL ms on the main thread between start() and stop(); the audio
 * screens use it to blink the paused time.
 */
public class BlinkController {
	static final long BLINK_INTERVAL = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, BLINK_INTERVAL);
		}
	};

	public BlinkController(Runnable blink) {
		this.blink = blink;
	}

	public void start() {
		// Removing any pending tick first means that calling start() twice still leaves a single
		// chain of ticks, and the first blink runs at once.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
