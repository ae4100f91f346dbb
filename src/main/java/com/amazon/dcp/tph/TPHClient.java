/*
 * Sets up one device type's TPH session. The caller first supplies the client IP, MAC, serial
 * number and context through the setters. configure() then opens a UDP socket on a system-chosen
 * local port, loads those values into a session builder, and builds the session. It also attaches
 * a delegate, which receives the socket, and a state-change listener. start() and end() forward to
 * the session and do nothing until a session exists. The static helpers build broadcast intents
 * for state changes, phone-home and last-packet events; the last two carry a local-time stamp.
 */
package com.amazon.dcp.tph;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.DraroRa.TPH.ITPHStateChangeListener;
import com.DraroRa.TPH.TPHSession;
import com.DraroRa.TPH.TPHSessionBuilder;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TPHClient {
	private final static String TAG = TPHClient.class.getName();
	private Context  mContext;
	public final ComponentName mComponentName;
	public final String mDeviceType;
	public final String mTodoIntentAction;
	private DatagramSocket mSocket;
	private  int mClientPort;
	static int sClientPort;
	private InetAddress mClientIP;
	private String mClientMac;
	private String mDeviceSerialNumber;
	private TPHSessionBuilder mSessionBuilder;
	private TPHSession mSession;
	private TPHSessionDelegate mSessionDelegate;
	private ITPHStateChangeListener mStateChangeListener;

	/**
	 * IP and MAC start null, so configure() fails unless setClientIP is called first with a
	 * non-null address.
	 */
	public TPHClient(ComponentName compName,
					 String deviceType,
					 String todoIntentAction) {
		mComponentName = compName;
		mDeviceType = deviceType;
		mTodoIntentAction = todoIntentAction;
		mClientIP = null;
		mClientMac = null;
	}

	/**
	 * Throws TPHClientException in four cases: no IP, socket creation failure, incomplete builder
	 * parameters, or a session that reports it cannot start. The socket is closed in the last two
	 * cases.
	 */
	public void configure() throws TPHClientException {
		if (mClientIP == null) {
			throw new TPHClientException("Could not resolve the ipAddress for the device");
		}
		try {
			// The no-argument constructor binds to an ephemeral port, and that port is what the
			// builder advertises as the client port.
			mSocket = new DatagramSocket();
			mClientPort = mSocket.getLocalPort();
		} catch(SocketException e){
			throw new TPHClientException("error creating socket, " + e.getMessage());
		}

		// A builder injected through setTPHSessionBuilder is reused instead of a new one being
		// created.
		if(mSessionBuilder == null)
			mSessionBuilder = new TPHSessionBuilder();
		mSessionBuilder.setClientIpAddress(mClientIP);
		mSessionBuilder.setClientMacAddress(mClientMac);
		mSessionBuilder.setClientPort(mClientPort);
		mSessionBuilder.setDeviceType(mDeviceType);
		mSessionBuilder.setDeviceSerialNumber(mDeviceSerialNumber);

		Log.v(TAG, "TPH clientIP:" + mClientIP.getHostAddress());
		Log.v(TAG, "TPH clientMac:" + mClientMac);
		Log.v(TAG, "TPH clientPort:" + mClientPort);
		Log.v(TAG, "TPH deviceType:" + mDeviceType);
		Log.v(TAG, "TPH deviceSerialNumber:" + mDeviceSerialNumber);

		if(!mSessionBuilder.canBuild()) {
			mSocket.close();
			throw new TPHClientException("Cannot build TPH Session: Incomplete parameters");
		}

		// The delegate is built only after mSocket exists because buildSessionDelegate hands that
		// socket to it.
		mStateChangeListener = buildStateChangeListener();
		mSession = mSessionBuilder.build();
		mSessionDelegate = buildSessionDelegate();
		mSession.setSessionDelegate(mSessionDelegate);
		mSession.setStateChangeListener(mStateChangeListener);

		if (mSession == null || !mSession.canStart()) {
			mSocket.close();
			throw new TPHClientException("Error Occurred while TPHClient. TPH Session cannot start for "
					+ mDeviceType);
		}
	}

	public void start() {
		if (mSession!=null){
			mSession.start();
		}
	}

	public void end() {
		if (mSession!=null){
			mSession.end();
		}
	}

	public void setClientIP(InetAddress clientIP) {
		mClientIP = clientIP;
	}

	public void setClientMac(String clientMac) {
		mClientMac = clientMac;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber){
		mDeviceSerialNumber = deviceSerialNumber;
	}

	public void setContext(Context context){
		mContext = context;
	}

	/**
	 * Both factories read mContext, so setContext must run before configure(); they are protected
	 * so a subclass can return its own listener or delegate.
	 */
	protected ITPHStateChangeListener buildStateChangeListener() {
		return new TPHStateChangeListener(mContext, mDeviceType);
	}

	protected TPHSessionDelegate buildSessionDelegate() {
		return new TPHSessionDelegate(mSocket, mContext, mDeviceType, mTodoIntentAction, mComponentName);
	}

	ComponentName getComponentName() {
		return mComponentName;
	}

	String getDeviceType() {
		return mDeviceType;
	}

	String getTodoIntentAction(){
		return mTodoIntentAction;
	}

	Context getContext() {
		return mContext;
	}

	DatagramSocket getSocket(){
		return mSocket;
	}

	void setTPHSessionBuilder(TPHSessionBuilder builder) {
		mSessionBuilder = builder;
	}

	void setTPHSession(TPHSession session) {
		mSession = session;
	}

	TPHSession getTPHSession() {
		return mSession;
	}

	int getClientPort() {
		return mClientPort;
	}

	public static Intent createTphStatusStateChangeIntent(String state){
		Intent tphStatusChangeIntent = new Intent("com.amazon.dcp.tph.TPHStatusStateChange");
		tphStatusChangeIntent.putExtra("com.amazon.dcp.tph.EXTRA_TPH_STATE", state);
		return tphStatusChangeIntent;
	}

	public static Intent createTphPhoneHomeIntent(String deviceType){
		Intent tphPhoneHomeIntent = new Intent("com.amazon.dcp.tph.TPHStatusPhoneHome");
		tphPhoneHomeIntent.putExtra("com.amazon.dcp.tph.EXTRA_DEVICE_TYPE", deviceType);
		tphPhoneHomeIntent.putExtra("com.amazon.dcp.tph.EXTRA_TIME_STAMP", getTimeStamp());
		return tphPhoneHomeIntent;
	}

	public static Intent createTphLastPacketIntent(){
		Intent tphLastPacketIntent = new Intent("com.amazon.dcp.tph.TPHStatusLastPacket");
		tphLastPacketIntent.putExtra("com.amazon.dcp.tph.EXTRA_TIME_STAMP", getTimeStamp());
		return tphLastPacketIntent;
	}

	/**
	 * A new formatter is built on every call and uses the default time zone, giving a 19-character
	 * 24-hour value laid out as year-month-day hour:minute:second.
	 */
	private static String getTimeStamp(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}
}
