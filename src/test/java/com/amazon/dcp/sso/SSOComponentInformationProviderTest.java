package com.amazon.dcp.sso;

import static com.amazon.dcp.sso.SsoHosts.app;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;

import peers.sso.StandInComponentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSOComponentInformationProviderTest {

    /** The call binds the installed information service and answers with its component version. */
    @Test
    public void answersThePeersComponentVersion() throws Exception {
        SsoHosts.signApp();
        SsoHosts.installService("com.amazon.sso", "com.example.sso.InformationService",
                SSOComponentInformationProvider.SSOComponentType.ComponentTypeSSO.getAction(), null,
                new StandInComponentInformation("7.1"));
        final LinkedBlockingQueue<String> versions = new LinkedBlockingQueue<String>();
        new Thread() {
            @Override public void run() {
                try {
                    versions.add(SSOComponentInformationProvider.getComponentInformationFor(app(),
                            SSOComponentInformationProvider.SSOComponentType.ComponentTypeSSO).get().getVersion());
                } catch (Exception e) {
                    versions.add(e.toString());
                }
            }
        }.start();
        assertEquals("7.1", SsoHosts.await(versions));
    }
}
