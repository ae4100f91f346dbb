/*
 * Runs only while the "use_tph" setting is true, which is its default. On each start command it
 * queues a background job that configures and starts all TPH clients, then signals an event that
 * waitForConfigurationComplete can block on. The single-thread executor runs these jobs one at a
 * time, so repeated start commands never overlap. The nested receiver listens for connectivity
 * broadcasts. When Wi-Fi is connected, it schedules a start intent for three seconds later and
 * cancels any start still pending.
 */
package com.amazon.dcp.tph;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.amazon.dcp.framework.AutoResetEvent;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.WifiUtils;
import com.amazon.dcp.settings.SettingBoolean;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TPHService extends Service {
	static final String TPH_CLIENT_INFO = "com.amazon.dcp.tph.info.TPH_CLIENT_INFO";
	static final String TAG = TPHService.class.getName();
	private static final SettingBoolean USE_TPH_SETTING = new SettingBoolean("use_tph", true);
	static final String TPH_START_SERVICE = "com.amazon.dcp.tph.action.TPH_START_SERVICE";


	/**
	 * Signalled at the end of every configure-and-start job, after the clients have been started.
	 */
	final AutoResetEvent mClientsConfigured = new AutoResetEvent();
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	TPHServiceImpl mImpl;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (USE_TPH_SETTING.getValue()) {
			Log.i(TAG, "Starting the TPHService.");
			final Context context = this;
			mExecutor.submit(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Trying to start the service");

					// The first job creates the implementation and moves the service to the
					// foreground, using startId as the notification id. Later jobs reuse the same
					// implementation but still reconfigure it, so the IP, MAC and serial number
					// are read again before start.
					if (mImpl == null) {
						mImpl = new TPHServiceImpl();
						startForeground(startId, new Notification());
					}
					mImpl.configureTPHService(context);
					mImpl.start();
					mClientsConfigured.signalEvent();
				}
			});
		}
		// Returned whether or not the setting allowed any work to be queued.
		return START_STICKY;
	}

	public IBinder onBind(Intent arg0) {
		return null;
	}

	void setImpl(TPHServiceImpl impl) {
		mImpl = impl;
	}

	void waitForConfigurationComplete(long timeout, TimeUnit unit) throws InterruptedException {
		mClientsConfigured.waitEvent(timeout, unit);
	}

	/**
	 * Implements wifi connectivity change implicit listener to start TPH service after the device connects to the wifi
	 * network.
	 * In case multiple connectivity change events are received within a 3 second interval, only one 'start TPH service'
	 * is posted after 3 seconds.
	 *
	 */
	public static class WifiStateChangeListener extends BroadcastReceiver {
		/**
		 * Both fields are static, so the pending runnable is shared across receiver instances and
		 * a later broadcast can cancel it.
		 */
		private static Handler sHandler = new Handler(Looper.getMainLooper());
		private static Runnable sPreviousRunnable;

		@Override
		public void onReceive(final Context context, Intent intent) {
			ServiceWrappingContext wrappingContext = new ServiceWrappingContext(context);
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && WifiUtils.isWifiConnected(wrappingContext)) {
				Log.i(TPHService.TAG, "Wifi connection established, schedule to re-start TPH service");
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						context.startService(new Intent(TPHService.TPH_START_SERVICE).setPackage(context.getPackageName()));
					}
				};
				// Debounces bursts: with events at 0 s, 1 s and 2 s, each one cancels the previous
				// post, so only one start runs, at 5 s.
				sHandler.removeCallbacks(sPreviousRunnable);
				sPreviousRunnable = runnable;
				sHandler.postDelayed(runnable, TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS));
			}
		}
	}
}
