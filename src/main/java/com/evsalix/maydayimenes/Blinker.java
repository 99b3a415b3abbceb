/*
 * Reruns a runnable on the main thread every 500 milliseconds. The task keeps rescheduling itself
 * for as long as running stays true.
 */
package com.evsalix.maydayimenes;

import android.os.Handler;
import android.os.Looper;

/**
 * Whoever posts task sets running; task runs the runnable and posts itself again every interval
 * until running is cleared.
 */
final class Blinker {

	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500L;
	final Runnable task;

	Blinker(final Runnable runnable) {
		task = new Runnable() {

			@Override
			public void run() {
				runnable.run();
				// This is checked after the runnable has run, so a runnable that clears running
				// ends the cycle without posting again.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}

		};
	}
}
