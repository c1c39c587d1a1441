/*
 * Stand-in for the NTP server that HamTime asks (time.nist.gov, UDP port 123), which can't be
 * reached here. It answers client requests on 127.0.0.1:123 as an NTP server does (RFC 4330), from
 * this machine's clock plus an offset that its caller sets, so that a correction shows.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NtpServer implements AutoCloseable {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private final DatagramSocket socket;
    private final long offsetMillis;

    public NtpServer(long offsetMillis) throws IOException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
        Thread thread = new Thread(this::serve, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buf = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + offsetMillis;
                if (request.getLength() < 48 || (buf[0] & 0x7) != 3) continue; // only client requests
                byte[] reply = new byte[48];
                reply[0] = (byte) ((buf[0] & 0x38) | 4); // leap 0, the request's version, mode 4
                reply[1] = 1; // stratum 1: a primary server
                reply[2] = buf[2];
                reply[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4);
                writeTimestamp(reply, 16, received);
                System.arraycopy(buf, 40, reply, 24, 8); // originate: the client's transmit time
                writeTimestamp(reply, 32, received);
                writeTimestamp(reply, 40, System.currentTimeMillis() + offsetMillis);
                socket.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private static void writeTimestamp(byte[] packet, int at, long unixMillis) {
        long seconds = Math.floorDiv(unixMillis, 1000) + SECONDS_1900_TO_1970;
        long fraction = (Math.floorMod(unixMillis, 1000L) << 32) / 1000;
        long word = (seconds << 32) | fraction;
        for (int i = 0; i < 8; i++) {
            packet[at + i] = (byte) (word >>> (56 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
