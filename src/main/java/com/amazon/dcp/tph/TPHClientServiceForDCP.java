package com.amazon.dcp.tph;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.DraroRa.Todo.PullReason;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;

/**
 * Start intents are only acted on when their action is TPH_PHONE_HOME; any other intent, or a null
 * one, just returns.
 */
public class TPHClientServiceForDCP extends Service {
	private final static String TAG = TPHClientServiceForDCP.class.getName();
	private DeviceInfo mDeviceInfo;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		/* Don't want to allow TPHService to be restarted after being killed. This would lead
		 * to a continuous retry mechanism in onStartCommand which we don't want it to do.
		 * Events fired will wake up the service and start it.
		 */

		if (intent != null
				&& "com.amazon.dcp.tph.action.TPH_PHONE_HOME".equals(intent.getAction())) {
			Log.i(TAG, "Starting service with intent " + intent.getAction());
			// Asks the messaging service to pull server messages, tagged with the PullReasonTPH
			// name.
			Intent triggerMessagingService = new Intent("com.amazon.dcp.messaging.action.PROCESS_SERVER_MESSAGES");
			triggerMessagingService.setPackage(getPackageName());
			triggerMessagingService.putExtra("com.amazon.dcp.messaging.PULL_REASON",
					PullReason.PullReasonTPH.name());
			startService(triggerMessagingService);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDeviceInfo = DeviceInfoHolder.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Return the interface
		return mBinder;
	}

	/**
	 * Exposes the device type; mDeviceInfo is set in onCreate, which runs before any bind.
	 */
	private final ITPHClientService.Stub mBinder = new ITPHClientService.Stub() {
		public String getDeviceType() throws RemoteException {
			return mDeviceInfo.getDeviceType();
		}
	};
}
