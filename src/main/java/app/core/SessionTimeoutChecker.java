/*
 * Shuts the app down after a minute of inactivity. A Timer thread posts message 1 every 2 seconds,
 * starting 60 s after start(). The Handler runs checkIdle on its own thread: it resets the idle
 * stamp while the app is in the foreground or has orders, and otherwise calls AppConfig.shutdown
 * once 60000 ms have passed since the stamp.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import app.util.Logger;

/** Periodic inactivity check in App */
public class SessionTimeoutChecker {
	Timer timer = null;
	long idleSinceMillis = 0; // at which app became inactive or 0
	private final int timeoutMillis = 60000;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 1) // check inactivity
					checkIdle();
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

	};

	private void checkIdle() {
		try {
			boolean profileActive = AppConfig.isInForeground() || AppConfig.profile.hasOrders();
			if (profileActive) {
				idleSinceMillis = 0;
			} else {
				// The first idle tick only records the time, and a later tick does the shutdown,
				// so it happens 60 to 62 seconds after idling began.
				if (idleSinceMillis == 0)
					idleSinceMillis = System.currentTimeMillis();
				else {
					long millis = System.currentTimeMillis() - idleSinceMillis;
					if (millis >= timeoutMillis) {
						AppConfig.shutdown();
					}
				}

			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public void start() {
		// Repeated start calls are ignored while a timer exists; stop clears it so start can run
		// again.
		if (timer != null) return;
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message m = handler.obtainMessage(1);
				handler.sendMessage(m);
			}
		};
		timer.schedule(task, timeoutMillis, 2000); // check every 2 seconds
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}
}
