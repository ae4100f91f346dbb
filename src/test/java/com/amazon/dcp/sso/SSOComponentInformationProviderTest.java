package com.amazon.dcp.sso;

import static com.amazon.dcp.sso.SsoHosts.app;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
        assertEquals("7.1", SsoHosts.await(ask()));
    }

    /** With no information service installed, the call answers null at once, without a bind. */
    @Test
    public void answersNullWhenNoServiceIsInstalled() throws Exception {
        assertEquals("no information", ask().poll(10, TimeUnit.SECONDS));
    }

    /** Asks on a worker thread, as the call requires; the queue gets the version or what went wrong. */
    private static LinkedBlockingQueue<String> ask() {
        final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        new Thread() {
            @Override public void run() {
                try {
                    SSOComponentInformationProvider.SSOComponentInformation information =
                            SSOComponentInformationProvider.getComponentInformationFor(app(),
                                    SSOComponentInformationProvider.SSOComponentType.ComponentTypeSSO)
                                    .get(5, TimeUnit.SECONDS);
                    answers.add(information == null ? "no information" : information.getVersion());
                } catch (Exception e) {
                    answers.add(e.toString());
                }
            }
        }.start();
        return answers;
    }
}
