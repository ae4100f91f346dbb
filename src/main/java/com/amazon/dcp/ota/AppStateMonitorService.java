/*
 * Polls running processes every ten seconds. It starts the PROCESS_UPDATES service and stops
 * itself once two things hold: the first pending update in the pending-updates database is an app
 * update, and AppUpdateInstaller.okToInstall accepts that update's package. onStartCommand picks
 * the update to wait for and posts mRunnable on mHandler. Each run snapshots importance and reason
 * per process, logs changes, re-checks readiness when a known process changes state or disappears,
 * and reposts itself. An intent carrying an APPS_TO_KILL list switches to a stress-test mode that
 * waits on no update and instead kills each listed process once okToInstall accepts it.
 */
package com.amazon.dcp.ota;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.amazon.dcp.framework.ActivityManagerWrapper;
import com.amazon.dcp.framework.ServiceWrappingContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Monitors state of apps to see if they are updatable.
 */
public class AppStateMonitorService extends Service {

	public static final String MONITOR_APP_STATE_INTENT_ACTION = "com.amazon.dcp.ota.action.MONITOR_APP_STATE";

    private static final String TAG = AppStateMonitorService.class.getName();
    /**
     * 10 seconds converted to milliseconds, 10000, the delay between polling runs.
     */
    private static final long DEFAULT_INTERVAL = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
    /**
     * Zero-length array used only as a monitor guarding mAppsToKill, which onStartCommand and
     * onDestroy replace while the poll reads it.
     */
    private static final Object[] LOCKER = new Object[0];

    private ServiceWrappingContext mContext = new ServiceWrappingContext(this);
    /**
     * The app update being waited on; it stays null in stress-test mode, so
     * checkIsGoodToInstallAppUpdate returns false there.
     */
    private Update mAppUpdateToinstall = null;
    /**
     * Process name to importance and reason from the previous poll; each run replaces it with a
     * new map.
     */
    private HashMap<String, AppState> mLastAppStates = new HashMap<String, AppState>();
    /**
     * Created with the service, so it posts to the looper of the thread that constructed it.
     */
    private Handler mHandler = new Handler();
    // Only used in stress tests
    private ArrayList<String> mAppsToKill = null;
    
    /**
     * Wraps around ActivityManager.RunningAppProcessInfo for mLastAppStates map use only.
     */
    private static class AppState {
    	private int mImportance;
    	private int mImportanceReasonCode;
    	/**
    	 * Values copied out of RunningAppProcessInfo so the next poll can compare them.
    	 */
    	public AppState(int importance, int importanceReasonCode) {
    		mImportance = importance;
    		mImportanceReasonCode = importanceReasonCode;
    	}
    	
    	public int getImportance() {
    		return mImportance;
    	}
    	
    	public int getImportanceReasonCode() {
    		return mImportanceReasonCode;
    	}
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Starting AppStateMonitorService");
		
		// Replacing mAppsToKill happens under the same lock the poll uses to read it.
		synchronized (LOCKER) {
			// Android passes a null intent when it recreates a sticky service, which turns
			// stress-test mode off.
			if (null == intent) {
                mAppsToKill = null;
			} else {
	            mAppsToKill = intent.getStringArrayListExtra("com.amazon.dcp.ota.APPS_TO_KILL");
			}
			
			if (null != mAppsToKill) {
				StringBuilder builder = new StringBuilder();
				for (String app : mAppsToKill) {
					builder.append(app + " ");
				}
				Log.i(TAG, "STRESS TEST: " + "The following apps will be killed when updatable: " + builder.toString());
				// Stress-test mode waits on no update, so polling runs only to kill listed
				// processes.
				mAppUpdateToinstall = null;
				// Removing any queued run before posting keeps a single polling chain when the
				// service is started more than once.
				mHandler.removeCallbacks(mRunnable);
	            mHandler.postDelayed(mRunnable, 0);
			} else {
				// Null means nothing is pending or the first pending update is not an app update.
				mAppUpdateToinstall = findFirstNonCompletedAppUpdate();
		        if (mAppUpdateToinstall == null) {
		            Log.i(TAG, "The next ready update is NOT app update. Stop AppStateMonitorService.");
		            stopSelf();
		        } else if (!checkIsGoodToInstallAppUpdate()) {
		            mHandler.removeCallbacks(mRunnable);
		            mHandler.postDelayed(mRunnable, 0);
		        }
			}
		}
		
		// START_STICKY asks the system to recreate the service if it is killed; that restart
		// arrives with a null intent.
		return START_STICKY;
	}

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            HashMap<String, AppState> newStates = new HashMap<String, AppState>();
            // The cast assumes the service registered under this name is an
            // ActivityManagerWrapper.
            final ActivityManagerWrapper am = (ActivityManagerWrapper) mContext.getSystemService("dcp_activity");
            List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            
            // With a null list every previously seen process is reported stopped below and the new
            // snapshot is empty.
            if (null != procInfos) {
            	for (int i=0; i<procInfos.size(); ++i) {
            		RunningAppProcessInfo info = procInfos.get(i);
                    newStates.put(info.processName, new AppState(info.importance, info.importanceReasonCode));
            		// Readiness is re-checked only when a known process changes importance or
            		// reason; a process seen for the first time is only logged.
            		if (mLastAppStates.containsKey(info.processName)) {
            			if (mLastAppStates.get(info.processName).getImportance() != info.importance
            					|| mLastAppStates.get(info.processName).getImportanceReasonCode() != info.importanceReasonCode) {
            				AppState oldState = mLastAppStates.get(info.processName);
            	        	Log.i(TAG, "Process " + info.processName + " importance changed "
            	        			+ toImportanceString(oldState.getImportance())
            	        			+ "->" + toImportanceString(info.importance)
            	        			+ " reason changed "
            	        			+ toReasonString(oldState.getImportanceReasonCode())
            	        			+ "->" + toReasonString(info.importanceReasonCode)
            	        			);
            	        	logReason(info);
            				checkIsGoodToInstallAppUpdate();
            			}
            		} else {
            			Log.i(TAG, "Process " + info.processName
            					+ " has importance " + toImportanceString(info.importance)
            					+ " reason " + toReasonString(info.importanceReasonCode)
            					);
            			logReason(info);
            		}
            		
            		// With list ["a"], process "b" is skipped, and so is "a" whenever okToInstall
            		// rejects it.
            		synchronized (LOCKER) {
            			if (null == mAppsToKill || !mAppsToKill.contains(info.processName)
            					|| !AppUpdateInstaller.okToInstall(mContext, info.processName)) {
            				continue;
            			}
            		}

            		Log.i(TAG, "STRESS TEST: " + "Killing " + info.processName + " because it was in an updatable state");
            		((ActivityManagerWrapper) mContext.getSystemService("dcp_activity")).killBackgroundProcesses(info.processName);
            	}
            }
            
            // Names present in the previous snapshot but absent now count as stopped, and each one
            // triggers a readiness check.
            for (String lastAppName : mLastAppStates.keySet()) {
            	if (!newStates.containsKey(lastAppName)) {
            		Log.i(TAG, "Process " + lastAppName + " stopped.");
            		checkIsGoodToInstallAppUpdate();
            	}
            }
            
            mLastAppStates = newStates;
            
            // Reposts itself until onDestroy removes the callback.
            mHandler.postDelayed(mRunnable, DEFAULT_INTERVAL);
        }
    };

    /**
     * Returns false when no update is awaited or okToInstall rejects its package; otherwise it
     * starts PROCESS_UPDATES in this package, stops the service and returns true.
     */
    private boolean checkIsGoodToInstallAppUpdate() {
        if (mAppUpdateToinstall != null && AppUpdateInstaller.okToInstall(mContext, mAppUpdateToinstall.getPackageName())) {
            Log.i(TAG, "App state is good to install app updates.");
        	Intent processUpdateIntent = new Intent("com.amazon.dcp.ota.action.PROCESS_UPDATES").setPackage(getPackageName());
        	startService(processUpdateIntent);
            stopSelf();
            return true;
        }
        return false;
    }

    /**
     * Scans manifests in database order, skipping completed ones, and inspects only the first
     * update not Installed, Complete, Failed or Deduped. That update is returned only if it is an
     * App update, so a pending OS update ahead of an app update yields null.
     */
    private Update findFirstNonCompletedAppUpdate() {
        List<UpdateManifest> manifests = new PendingUpdatesDb(mContext).getManifests();
        for (UpdateManifest manifest : manifests) {
            if (manifest.isCompleted()) {
                continue;
            }
            for (Update update : manifest.getUpdates()) {
                UpdateState state = update.getState();
                if (UpdateState.Installed == state || UpdateState.Complete == state
                        || UpdateState.Failed == state || UpdateState.Deduped == state) {
                    continue;
                }
                if (UpdateType.App != update.getUpdateType()) {
                    return null;
                }
                return update;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping AppStateMonitorService");
        // Cancels any queued poll and clears the stress-test list under the lock.
        mHandler.removeCallbacks(mRunnable);
        synchronized (LOCKER) {
        	mAppsToKill = null;
        }
    }
    
    private void logReason(RunningAppProcessInfo info) {
    	// Component and pid are logged only for a nonzero reason code.
    	if (info.importanceReasonCode != 0) {
	        Log.i(TAG, "Process " + info.processName + " reason component "
	        		+ info.importanceReasonComponent
	        		+ " pid " + info.importanceReasonPid
	        		);
    	}
    }
    
    @SuppressWarnings("deprecation")
    private String toReasonString(int reason) {
        String s;

    	// Unrecognized codes fall back to their decimal value, e.g. 7 becomes "7".
    	switch (reason) {
    	case RunningAppProcessInfo.REASON_UNKNOWN:
    		s = "UNKNOWN";
    		break;
    	case RunningAppProcessInfo.REASON_PROVIDER_IN_USE:
    		s = "PROVIDER_IN_USE";
    		break;
    	case RunningAppProcessInfo.REASON_SERVICE_IN_USE:
    		s = "SERVICE_IN_USE";
    		break;
    	default:
    		s = String.valueOf(reason);
    	}
    	
    	return s;
    }

    @SuppressWarnings("deprecation")
    private String toImportanceString(int importance) {
        String s;

        // Labels are used only in log lines; any other value prints as its number.
        switch (importance) {
        case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
        	s = "FOREGROUND";
        	break;
        case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
            s = "VISIBLE";
            break;
        case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
        	s = "PERCEPTIBLE";
        	break;
        case RunningAppProcessInfo.IMPORTANCE_SERVICE:
        	s = "SERVICE";
        	break;
        case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
        	s = "BACKGROUND";
        	break;
        case RunningAppProcessInfo.IMPORTANCE_EMPTY:
        	s = "EMPTY";
        	break;
        default:
        	s = String.valueOf(importance);
        	break;
        }

		return s;
    }

}
