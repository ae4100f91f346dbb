/*
 * Extends a context so getSystemService also answers a set of "dcp_" names with the app's wrappers
 * and helpers; every other name falls through to the wrapped context. Most names build a fresh
 * object on each call. Device info comes from DeviceInfoHolder.getInstance and the metric database
 * from the application context. The "dcp_http_client" entry builds an Apache HttpClient whose
 * https connections go through the nested TlsSocketFactory. getAmazonPackageManager wraps the
 * package manager to reach a package operation outside the public API.
 */
package com.amazon.dcp.framework;

import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.amazon.dcp.download.DownloadManagerWrapper;
import com.amazon.dcp.ota.RecoverySystemWrapper;

import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * A context that also serves the app's own "dcp_*" services: wrappers of platform services and
 * helpers that tests can replace. Every other name goes to the wrapped context.
 */
public class ServiceWrappingContext extends ContextWrapper {
    public ServiceWrappingContext(Context base) {
        super(base);
    }

    @Override
    public Object getSystemService(String name) {
        if ("dcp_system".equals(name)) {
            // This and most entries below return a new instance per call; a caller that needs the
            // same object twice keeps what it got.
            return new SystemWrapper();
        } else if ("dcp_alarm".equals(name)) {
            return new AlarmManagerWrapper(this);
        } else if ("dcp_device_info".equals(name)) {
            // Unlike its neighbours, this entry goes through getInstance instead of building a new
            // object here.
            return DeviceInfoHolder.getInstance(this);
        } else if ("dcp_download".equals(name)) {
            // The platform DownloadManager is fetched through super, so the name goes straight to
            // the wrapped context without passing through this chain again.
            return new DownloadManagerWrapper(
                    (DownloadManager) super.getSystemService(Context.DOWNLOAD_SERVICE));
        } else if ("dcp_wifi".equals(name)) {
            return new WifiManagerWrapper(this);
        } else if ("dcp_power".equals(name)) {
            return new PowerManagerWrapper(this);
        } else if ("dcp_pending_intent_factory".equals(name)) {
            return new PendingIntentFactory();
        } else if ("dcp_mount".equals(name)) {
            return new MountServiceWrapper();
        } else if ("dcp_environment".equals(name)) {
            return new EnvironmentWrapper();
        } else if ("dcp_activity".equals(name)) {
            return new ActivityManagerWrapper(this);
        } else if ("dcp_trusted_package_man".equals(name)) {
            return new TrustedPackageManager(this);
        } else if ("dcp_synchronization_factory".equals(name)) {
            return new SynchronizationFactory();
        } else if ("dcp_recovery_system".equals(name)) {
            return new RecoverySystemWrapper(this);
        } else if ("dcp_os_version_code_helper".equals(name)) {
            return new OSVersionCodeHelper();
        } else if ("dcp_metric_db".equals(name)) {
            // One database for the whole process: the application serves it.
            return getApplicationContext().getSystemService(name);
        } else if ("dcp_http_client".equals(name)) {
            // No SSLConnectionSocketFactory: its static init fails where old org.apache.http.conn.ssl classes shadow it.
            return HttpClients.custom().useSystemProperties().setConnectionManager(new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.INSTANCE)
                            .register("https", new TlsSocketFactory()).build())).build();
        } else if ("dcp_connectivity".equals(name)) {
            return new ConnectivityManagerWrapper(this);
        }
        // Names not listed above, including every platform service name, reach the wrapped context
        // unchanged.
        return super.getSystemService(name);
    }

    /** TLS over the platform's default socket factory, checking the host name as the platform does for https. */
    static class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException {
            // Opens the plain TCP connection through the parent class, then layers TLS on that
            // socket using the requested host name, which is what the certificate is checked
            // against, not the resolved address.
            return createLayeredSocket(super.connectSocket(timeout, socket, host, remote, local, context),
                    host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // The autoClose argument is true, so closing the TLS socket also closes the plain
            // socket under it; the default factory supplies the default SSLContext's trust
            // settings.
            SSLSocket ssl = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // Without an endpoint identification algorithm the handshake checks the certificate
            // chain but not that it names the host; "HTTPS" adds that host-name check.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // Handshaking here makes certificate and host-name failures surface as an IOException
            // from connect, before any request is written.
            ssl.startHandshake();
            return ssl;
        }
    }

    public AmazonPackageManager getAmazonPackageManager() {
        return new AmazonPackageManager(getPackageManager());
    }

    /**
     * Package operations the public PackageManager API hides.
     */
    public static class AmazonPackageManager {
        private final PackageManager mPackageManager;

        AmazonPackageManager(PackageManager packageManager) {
            mPackageManager = packageManager;
        }

        public void clearApplicationUserData(String packageName) {
            // The null second argument means no observer is told when the clearing finishes.
            mPackageManager.clearApplicationUserData(packageName, null);
        }
    }
}
