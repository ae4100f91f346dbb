package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoundServiceCallerTest {
    @Test
    public void remoteExceptionFromUseServiceUnbindsAndReportsFailure() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.example.peer", "com.example.peer.Service");
        shadowOf(app).setComponentNameAndServiceForBindService(component, new Binder());
        final int[] timedOut = {0};

        new BoundServiceCaller(app, new Intent().setComponent(component), Context.BIND_AUTO_CREATE) {
            @Override
            protected void useService(IBinder binder) throws RemoteException {
                throw new RemoteException();
            }

            @Override
            protected void serviceTimedOut() {
                timedOut[0]++;
            }
        }.call();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, timedOut[0]);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
