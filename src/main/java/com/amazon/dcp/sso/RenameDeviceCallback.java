/*
 * Holds the timer, the account and the wrapped caller response for one rename request that
 * setProperty hands to RenameDeviceAction. On success it records the metric, stops the timer,
 * stores and broadcasts the new name through storeDeviceName, and returns that bundle to the
 * caller. On failure it records the error, stops the timer and sends back the error's value and
 * name. A RemoteException from the caller is only logged.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.metrics.MetricsTimer;

/**
 * Hooks for rename device.
 *
 */
class RenameDeviceCallback implements RenameDeviceAction.Listener {
	final AmazonAccountPropertyService service;
	final MetricsTimer renameDeviceTimer;
	final Account account;
	/**
	 * This is the wrapper made in setProperty, so runtime exceptions thrown by the caller's
	 * callback are already caught there.
	 */
	final IAmazonAccountPropertyResponse response;

	RenameDeviceCallback(final AmazonAccountPropertyService service,
			final MetricsTimer renameDeviceTimer,
			final Account account,
			final IAmazonAccountPropertyResponse response) {
		this.service = service;
		this.renameDeviceTimer = renameDeviceTimer;
		this.account = account;
		this.response = response;
	}

	@Override
	public void success(final String newDeviceName) {
		SSOMetrics.setAccountPropertiesSuccess(
			SSOMetrics.AccountProperties.DeviceName);
		// The timer stops before the name is stored, so the measured time covers the rename action
		// but not the account write or the broadcast.
		renameDeviceTimer.stop();
		final Bundle result = AmazonAccountPropertyService.storeDeviceName(
				service, account, newDeviceName);

		try {
			response.onResult(result);
		} catch (final RemoteException e) {
			Log.i(AmazonAccountPropertyService.TAG, "RemoteException: " + e.getMessage());
		}
	}

	@Override
	public void failure(final AccountConstants.DeviceRenameError error) {
		SSOMetrics.renameDeviceFailure(error);
		renameDeviceTimer.stop();

		try {
			// The caller receives error.value() as the code and the enum constant's name as the
			// message, for example "NO_AMAZON_ACCOUNT".
			response.onError(
				error.value(),
				error.name());
		} catch (final RemoteException e) {
			Log.i(AmazonAccountPropertyService.TAG, "RemoteException: " + e.getMessage());
		}

	}
}
