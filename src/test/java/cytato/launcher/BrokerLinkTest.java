/*
 * Checks BrokerLink's address parsing and the phase it reaches after an MQTT handshake with a
 * local fake broker. peer starts a thread that accepts one connection, reads the CONNECT packet,
 * answers CONNACK with the given return code and then answers pings. firstPast reads the states
 * the link reports until one is no longer CONNECTING, and the second test expects ONLINE for an
 * accepted connection and RECONNECTING for a refused one.
 */
package cytato.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BrokerLinkTest {
    @Test void addressesAreHostAndOptionalPort() {
        // Without a port the address gets 1883.
        assertEquals(1883, BrokerLink.address("example.org").getPort());
        assertEquals(2000, BrokerLink.address("example.org:2000").getPort());
        for (String bad : List.of("", "a b", "user@example.org", "example.org/x", "example.org:0", "example.org:70000", "example.org?x"))
            assertThrows(IllegalArgumentException.class, () -> BrokerLink.address(bad), bad);
    }

    /** A one-connection MQTT peer that answers CONNECT with the given CONNACK return code. */
    static ServerSocket peer(int returnCode) throws Exception {
        // Port 0 picks a free port, and a backlog of 1 suits the single connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // 0x10 is the MQTT CONNECT packet type; any other first byte ends the peer without
                // answering.
                if (in.read() != 0x10) return;
                // Takes the next single byte as the remaining length, which covers CONNECT packets
                // shorter than 128 bytes.
                in.readFully(new byte[in.read()]);
                // CONNACK: type 0x20, remaining length 2, flags 0, then the return code under
                // test.
                socket.getOutputStream().write(new byte[]{0x20, 2, 0, (byte) returnCode});
                while (in.read() == 0xC0 && in.read() == 0) socket.getOutputStream().write(new byte[]{(byte) 0xD0, 0});
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive if accept is still waiting.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    static BrokerLink.Phase firstPast(BlockingQueue<BrokerLink.State> states) throws Exception {
        // Each poll waits up to 10 seconds; a timeout returns null, which the assertion then
        // reports as a wrong phase.
        for (BrokerLink.State state; (state = states.poll(10, TimeUnit.SECONDS)) != null; )
            if (state.phase() != BrokerLink.Phase.CONNECTING) return state.phase();
        return null;
    }

    @Test void onlineAfterAcceptedConnackReconnectingAfterRefused() throws Exception {
        // Return code 0 accepts the connection and 5 refuses it.
        for (int code : new int[]{0, 5}) {
            try (ServerSocket server = peer(code)) {
                BlockingQueue<BrokerLink.State> states = new LinkedBlockingQueue<>();
                BrokerLink link = new BrokerLink(List.of("127.0.0.1:" + server.getLocalPort()), states::add);
                link.start();
                try {
                    assertEquals(code == 0 ? BrokerLink.Phase.ONLINE : BrokerLink.Phase.RECONNECTING, firstPast(states));
                } finally {
                    // Closing in finally stops the link even when the assertion fails, and
                    // afterwards its phase must be CLOSED.
                    link.close();
                }
                assertEquals(BrokerLink.Phase.CLOSED, link.state().phase());
            }
        }
    }
}
