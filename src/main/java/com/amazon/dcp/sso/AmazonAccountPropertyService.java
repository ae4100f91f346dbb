/*
 * Exposes a bound binder through which other apps set and read a device name and a device email,
 * both stored as user data on the Amazon account through AccountManagerWrapper. setDeviceName
 * finds the account and passes the request to setProperty. setProperty checks the arguments and
 * the key, starts a timer and hands the rename to RenameDeviceAction, whose listener later stores
 * the name and answers the caller. Each store made here, and each account-changed intent received,
 * is sent out again as a permission-protected property-changed broadcast that carries the values
 * as string extras. Callbacks from callers are wrapped so that runtime exceptions they throw are
 * logged and not propagated.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.metrics.MetricsTimer;

/**
 * Service to handle all account properties.
 */
public class AmazonAccountPropertyService extends Service {
	/**
	 * RenameDeviceCallback also uses this tag for its log lines.
	 */
	static final String TAG = AmazonAccountPropertyService.class.getName();

	/**
	 * onBind returns this one stub to every client; each method looks up the Amazon account again
	 * on every call instead of caching it.
	 */
	private final IAmazonAccountProperty.Stub mAmazonAccountProperty =
		new IAmazonAccountProperty.Stub() {

		@Override
		public void setProperty(final IAmazonAccountPropertyResponse callback,
				final String accountType,
				final String accountName,
				final String key,
				final String value) throws RemoteException {

			// The callback is wrapped before validation, so that error replies are also shielded
			// from runtime exceptions thrown by the caller's callback, and those exceptions are
			// logged with the caller's package name.
			final IAmazonAccountPropertyResponse wrappedCallback =
				new AmazonAccountPropertyResponseWrapper(callback);

			// The do/while(false) runs once, and each failed check breaks to its end, which acts
			// as an early return.
			do {
				// All four values are required; if any is null the caller gets error code 7.
				if (accountType == null ||
						accountName == null ||
						key == null ||
						value == null) {

					SSOMetrics.setAccountPropertiesFailure(
						SSOMetrics.AccountProperties.General,
						SSOMetrics.SetAccountPropertiesFailureReason.InvalidRequest);
					wrappedCallback.onError(
						7,
						"Bad arguments.");

					break;
				}

				// Only the device-name key is accepted here; any other key, including the
				// device-email key, gets error code 6.
				if (key.equals("com.amazon.dcp.sso.property.devicename") == false) {
					SSOMetrics.setAccountPropertiesFailure(
						SSOMetrics.AccountProperties.General,
						SSOMetrics.SetAccountPropertiesFailureReason.InvalidRequest);
					wrappedCallback.onError(
						6,
						"Unsupported key.");

					break;
				}

				// The timer starts here but is stopped only in RenameDeviceCallback's success or
				// failure, so the duration is recorded only when the action reports one of them.
				final MetricsTimer renameDeviceTimer =
					SSOMetrics.setAccountPropertiesTimer(
						SSOMetrics.AccountProperties.DeviceName);
				renameDeviceTimer.start();
				// The account is built from the name and type the caller supplied, and no check is
				// made here that such an account exists.
				final Account account = new Account(accountName, accountType);
				final RenameDeviceAction renameDeviceAction =
					new RenameDeviceAction(AmazonAccountPropertyService.this);
				// Nothing is stored in this method; on success RenameDeviceCallback stores the new
				// name and replies through the wrapped callback.
				renameDeviceAction.process(account, value,
						new RenameDeviceCallback(AmazonAccountPropertyService.this,
							renameDeviceTimer, account, wrappedCallback));

			} while(false);
		}

		@Override
		public void setDeviceName(final String deviceName,
				final IAmazonAccountPropertyResponse callback) throws RemoteException {

			final IAmazonAccountPropertyResponse wrappedCallback =
				new AmazonAccountPropertyResponseWrapper(callback);

			do {
				if (deviceName == null) {
					SSOMetrics.setAccountPropertiesFailure(
						SSOMetrics.AccountProperties.DeviceName,
						SSOMetrics.SetAccountPropertiesFailureReason.InvalidRequest);
					wrappedCallback.onError(
						7,
						"Bad arguments.");

					break;
				}

				final Account amazonAccount =
					AccountManagerWrapper.get(AmazonAccountPropertyService.this).getAmazonAccount();
				// With no Amazon account on the device the caller gets error code 8.
				if (amazonAccount == null) {
					SSOMetrics.setAccountPropertiesFailure(
						SSOMetrics.AccountProperties.DeviceName,
						SSOMetrics.SetAccountPropertiesFailureReason.NoAmazonAccount);
					wrappedCallback.onError(
						8,
						"There is no amazon account");

					break;
				}

				// This call passes the account's own type and name with the device-name key, so
				// the key check in setProperty passes; setProperty wraps the already wrapped
				// callback a second time.
				this.setProperty(wrappedCallback,
						amazonAccount.type,
						amazonAccount.name,
						"com.amazon.dcp.sso.property.devicename",
						deviceName);

			} while(false);
		}

		@Override
		public String getDeviceName() throws RemoteException {
			// null is returned both when there is no account and when no name is stored, so
			// callers cannot tell these two cases apart.
			String deviceName = null;
			do {
				final AccountManagerWrapper accountManagerWrapper =
					AccountManagerWrapper.get(AmazonAccountPropertyService.this);
				final Account amazonAccount = accountManagerWrapper.getAmazonAccount();
				if (amazonAccount == null) {
					Log.e(TAG, "Could not get device name because there is no amazon account");
					break;
				}
				deviceName = accountManagerWrapper.getUserData(amazonAccount,
						"com.amazon.dcp.sso.property.devicename");

			} while(false);

			return deviceName;
		}

		@Override
		public void setDeviceEmail(final String deviceEmail) throws RemoteException {
			// Unlike the device name, the email is written synchronously with no argument check
			// and no callback, so a null email is stored as it is.
			do {
				final AccountManagerWrapper accountManagerWrapper =
					AccountManagerWrapper.get(AmazonAccountPropertyService.this);
				final Account amazonAccount = accountManagerWrapper.getAmazonAccount();
				if (amazonAccount == null) {
					Log.e(TAG, "Could not set the device email because there is no amazon account");
					// The missing account is recorded under the rename-device failure metric, and
					// nothing is returned to the caller.
					SSOMetrics.renameDeviceFailure(AccountConstants.DeviceRenameError.NO_AMAZON_ACCOUNT);
					break;
				}

				accountManagerWrapper.setUserData(amazonAccount,
						"com.amazon.dcp.sso.property.deviceemail", deviceEmail);

				// The bundle holds only the email key, so the broadcast carries just the property
				// that changed.
				final Bundle bundle = new Bundle();
				bundle.putString("com.amazon.dcp.sso.property.deviceemail", deviceEmail);
				sendPropertyChangedBroadcast(AmazonAccountPropertyService.this, bundle);

				SSOMetrics.setAccountPropertiesSuccess(
					SSOMetrics.AccountProperties.DeviceEmail);

			} while(false);
		}

		@Override
		public String getDeviceEmail() throws RemoteException {
			// As with getDeviceName, null covers both a missing account and a missing value.
			String deviceEmail = null;

			do {
				final AccountManagerWrapper accountManagerWrapper =
					AccountManagerWrapper.get(AmazonAccountPropertyService.this);
				final Account amazonAccount = accountManagerWrapper.getAmazonAccount();
				if (amazonAccount == null) {
					Log.e(TAG, "Could not get the device email because there is no amazon account");
					break;
				}

				deviceEmail = accountManagerWrapper.getUserData(amazonAccount,
						"com.amazon.dcp.sso.property.deviceemail");

			} while(false);

			return deviceEmail;
		}
	};


	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "Has been bound to.");
		return mAmazonAccountProperty;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "Service has started.");
	}


	private final class AmazonAccountPropertyResponseWrapper
		implements IAmazonAccountPropertyResponse {

		private final IAmazonAccountPropertyResponse mResponse;

		/** Package name of calling program gotten from the binder */
		private final String mCallingPackageName;

		/**
		 * The caller's package name is resolved once, when the wrapper is made inside the incoming
		 * call, so the log lines name the caller of that call.
		 */
		public AmazonAccountPropertyResponseWrapper(final IAmazonAccountPropertyResponse response) {
			mResponse = response;
			mCallingPackageName = ServiceHelper.getPackageNameFromUID(AmazonAccountPropertyService.this);
		}

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onError(final int errorCode, final String errorMessage) throws RemoteException {
			// Only RuntimeException is caught; a RemoteException from the caller still propagates
			// to whoever called onError.
			try {
				mResponse.onError(errorCode, errorMessage);
			} catch (final RuntimeException e) {
				Log.e(TAG, mCallingPackageName + " caused the following exception in its onError implementation", e);
			}
		}

		@Override
		public void onResult(final Bundle bundle) throws RemoteException {
			try {
				mResponse.onResult(bundle);
			} catch (final RuntimeException e) {
				Log.e(TAG, mCallingPackageName + " caused the following exception in its onResult implementation", e);
			}
		}
	}

	/**
	 * Insert the device name into the account manager, broadcast the change
	 * and return the stored property in a bundle.
	 */
	public static Bundle storeDeviceName(final Context context, final Account account, final String deviceName) {
		final AccountManagerWrapper accountManagerWrapper = AccountManagerWrapper.get(context);
		accountManagerWrapper.setUserData(account, "com.amazon.dcp.sso.property.devicename", deviceName);

		final Bundle bundle = new Bundle();
		bundle.putString("com.amazon.dcp.sso.property.devicename", deviceName);

		// The broadcast is sent after setUserData, so a receiver that reads the account data when
		// the intent arrives sees the new value.
		sendPropertyChangedBroadcast(context, bundle);

		// The same bundle that was copied into the broadcast is returned; RenameDeviceCallback
		// sends it to the caller as the result.
		return bundle;
	}

	/**
	 * Store a device email into account manager, broadcast the change
	 * and return the stored property in a bundle.
	 */
	public static Bundle storeDeviceEmail(final Context context, final Account account, final String deviceEmail) {
		final AccountManagerWrapper accountManagerWrapper = AccountManagerWrapper.get(context);
		accountManagerWrapper.setUserData(account, "com.amazon.dcp.sso.property.deviceemail", deviceEmail);

		final Bundle bundle = new Bundle();
		bundle.putString("com.amazon.dcp.sso.property.deviceemail", deviceEmail);

		sendPropertyChangedBroadcast(context, bundle);

		return bundle;
	}

	/**
	 * Send a broadcast with the property changed message.
	 */
	private static void sendPropertyChangedBroadcast(
			final Context context,
			final Bundle bundle) {
		Log.v(TAG, "Sending property changed broadcast");
		final Intent intent =
			new Intent("com.amazon.dcp.sso.action.AmazonAccountPropertyService.property.changed");

        // Add all of the items in the bundle to the intent directly
        for (final String key : bundle.keySet()) {
            // Values are read with getString, so each value is copied as a string extra; every
            // bundle built in this class holds only string values.
            Log.v(TAG, String.format("Key = %s, Value = %s", key, bundle.getString(key)));
            intent.putExtra(key, bundle.getString(key));
        }

		// Only receivers that hold this permission get the intent.
		context.sendBroadcast(intent,
				"com.amazon.dcp.sso.permission.AmazonAccountPropertyService.property.changed");
		Log.v(TAG, "Sent property changed broadcast");

	}

	/**
	 * Receiver for account changed.
	 *
	 */
	public static class AccountChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Each account-changed intent leads to a fresh broadcast of the current name and email
			// read from the account.
			Account account = null;
			final AccountManagerWrapper am = AccountManagerWrapper.get(context);
			if (am != null) {
				account = am.getAmazonAccount();
			}

			final Bundle bundle = new Bundle();
			// With no wrapper or no account, both keys are still put with null values, so
			// receivers see both extras present but null.
			if ((am == null) || (account == null)) {
				bundle.putString("com.amazon.dcp.sso.property.devicename", null);
				bundle.putString("com.amazon.dcp.sso.property.deviceemail", null);
			} else {
				bundle.putString(
						"com.amazon.dcp.sso.property.devicename",
						am.getUserData(account, "com.amazon.dcp.sso.property.devicename"));
				bundle.putString(
						"com.amazon.dcp.sso.property.deviceemail",
						am.getUserData(account, "com.amazon.dcp.sso.property.deviceemail"));
			}

			sendPropertyChangedBroadcast(context, bundle);
		}
	}

}
