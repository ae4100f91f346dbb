// Stands in for the vendor's TPH push host: a plain UDP server on 127.0.0.1 and a free port that speaks the
// line protocol of com.DraroRa.TPH.TPHSession ("TPH1 HELLO ..." -> "TPH1 WELCOME <keepAliveSeconds>",
// "TPH1 KEEPALIVE ..." -> "TPH1 ACK", or "TPH1 PHONEHOME" once requestPhoneHome() was called) and records
// every packet it receives.
package pushhost;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LoopbackPushHost implements Closeable {
    private final DatagramSocket socket;
    private final long keepAliveSeconds;
    private final AtomicBoolean phoneHome = new AtomicBoolean();
    private final List<String> received = new CopyOnWriteArrayList<>();

    public LoopbackPushHost(long keepAliveSeconds) throws IOException {
        this.keepAliveSeconds = keepAliveSeconds;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "loopback-push-host");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return socket.getLocalPort(); }

    /** The next keep-alive is answered with a phone-home request. */
    public void requestPhoneHome() { phoneHome.set(true); }

    /** Packets received so far, as text. */
    public List<String> received() { return received; }

    @Override public void close() { socket.close(); }

    private void serve() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String line = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                received.add(line);
                String answer = null;
                if (line.startsWith("TPH1 HELLO ")) answer = "TPH1 WELCOME " + keepAliveSeconds;
                else if (line.startsWith("TPH1 KEEPALIVE ")) answer = phoneHome.getAndSet(false) ? "TPH1 PHONEHOME" : "TPH1 ACK";
                if (answer != null) {
                    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }
}
