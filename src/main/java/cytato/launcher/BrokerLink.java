/*
 * Keeps a live connection to one of several MQTT endpoints on a background daemon thread and
 * reports each change to a listener as an immutable State. start() runs loop(), which picks
 * endpoints in rotation, sends CONNECT and checks CONNACK, then sends a PINGREQ every 4 s and
 * reports the round-trip time in milliseconds. On a failure it reports RECONNECTING, waits with a
 * growing back-off, and moves on to the next endpoint. retry() closes the current socket and
 * interrupts the thread from outside to force a quick reconnect, and close() stops the loop and
 * reports CLOSED. The running, socket and state fields are volatile because they are shared
 * between these threads.
 */
package cytato.launcher;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

final class BrokerLink implements AutoCloseable {
    final List<String> endpoints;
    private final Consumer<State> listener;
    private volatile boolean running;
    private volatile java.net.Socket socket;
    private Thread thread;
    /**
     * Readable through state() before start(); lastSeen 0 means no ONLINE report yet.
     */
    private volatile State state = new State(Phase.CONNECTING, "", 0, "Подключение к серверу", 0);

    BrokerLink(List<String> endpoints, Consumer<State> listener) {
        // An empty list is rejected because loop() picks an endpoint with attempt % size, which
        // would divide by zero.
        if (endpoints.isEmpty()) throw new IllegalArgumentException("Нет серверов");
        // A copy, so later changes to the caller's list do not change the rotation.
        this.endpoints = List.copyOf(endpoints);
        this.listener = listener;
    }

    State state() { return state; }

    synchronized void start() {
        // A second call while running does nothing, so only one loop thread exists at a time.
        if (running) return;
        running = true;
        thread = new Thread(this::loop, "server-connection");
        // A daemon thread does not keep the JVM alive after the launcher exits.
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void publish(Phase phase, String endpoint, int latency, String status) {
        // Once close() has cleared running, late reports from the loop thread are dropped and only
        // CLOSED gets through.
        if (!running && phase != Phase.CLOSED) return;
        // lastSeen is refreshed only on ONLINE reports; other phases carry the previous timestamp
        // forward.
        state = new State(phase, endpoint, latency, status,
                phase == Phase.ONLINE ? System.currentTimeMillis() : state.lastSeen);
        listener.accept(state);
    }

    private void loop() {
        int attempt = 0;
        while (running) {
            // Round-robin choice: with two endpoints, attempts 0, 1, 2 use index 0, 1, 0.
            String endpoint = endpoints.get(attempt % endpoints.size());
            publish(attempt == 0 ? Phase.CONNECTING : Phase.RECONNECTING, endpoint, 0,
                    "Подключение к серверу");
            try (java.net.Socket current = new java.net.Socket()) {
                // Published so retry() can close it from another thread, which unblocks connect or
                // read with an IOException.
                socket = current;
                InetSocketAddress address = address(endpoint);
                current.setTcpNoDelay(true);
                current.connect(address, 4000);
                // The 6 s read timeout is longer than the 4 s ping interval, so a missing PINGRESP
                // surfaces as a timeout IOException and starts a reconnect.
                current.setSoTimeout(6000);
                InputStream in = current.getInputStream();
                OutputStream out = current.getOutputStream();
                long started = System.nanoTime();
                // The client id is "sc-launcher-" plus the first 10 hex digits of a random UUID
                // with its dashes removed.
                connect(out, "sc-launcher-" + UUID.randomUUID().toString().replace("-", "")
                        .substring(0, 10));
                Packet connack = read(in);
                // A valid CONNACK has fixed header 0x20 and a 2-byte body whose second byte, the
                // return code, is 0.
                if (connack.header != 0x20 || connack.body.length != 2 || connack.body[1] != 0)
                    throw new IOException("Сервер отклонил подключение");
                publish(Phase.ONLINE, endpoint, (int) ((System.nanoTime() - started) / 1_000_000L),
                        "Соединение активно");
                // Resets rotation and back-off: after this session fails, the next try is attempt
                // 1, so it uses index 1 % size and waits 1 s.
                attempt = 0;
                while (running) {
                    Thread.sleep(4_000);
                    long sent = System.nanoTime();
                    // PINGREQ, expecting PINGRESP
                    out.write(new byte[]{(byte) 0xC0, 0});
                    out.flush();
                    Packet ack = read(in);
                    if (ack.header != 0xD0 || ack.body.length != 0) throw new IOException("Неверный ответ сервера");
                    publish(Phase.ONLINE, endpoint, (int) ((System.nanoTime() - sent) / 1_000_000L),
                            "Соединение активно");
                }
            } catch (InterruptedException ignored) {
                // An interrupt ends the session without a RECONNECTING report, and the flag is
                // cleared so that it does not cut short the back-off sleep.
                Thread.interrupted();
            } catch (IOException | IllegalArgumentException ignored) {
                // A malformed endpoint makes address() throw IllegalArgumentException, which is
                // handled like a network failure, so the rotation moves past it.
                publish(Phase.RECONNECTING, endpoint, 0, "Связь потеряна. Переподключение…");
            } finally {
                // Between sessions retry() finds no socket and can only interrupt the back-off
                // sleep.
                socket = null;
            }
            if (!running) break;
            attempt++;
            try {
                // The delay is 1000 << min(4, attempt / size) ms, capped at 15 s, so it doubles
                // once per full pass. With 2 endpoints: attempt 1 waits 1 s, attempts 2–3 wait 2
                // s, 4–5 wait 4 s, 6–7 wait 8 s, and attempt 8 onward waits 15 s.
                Thread.sleep(Math.min(15000L, 1000L << Math.min(4, attempt / Math.max(1, endpoints.size()))));
            } catch (InterruptedException ignored) {
                Thread.interrupted();
            }
        }
    }

    static InetSocketAddress address(String value) {
        try {
            URI uri = URI.create("mqtt://" + value);
            if (uri.getHost() == null || uri.getUserInfo() != null || (uri.getPath() != null && !uri.getPath().isEmpty())
                    || uri.getQuery() != null || uri.getFragment() != null) throw new IllegalArgumentException();
            int port = uri.getPort() < 0 ? 1883 : uri.getPort();
            if (port < 1 || port > 65535) throw new IllegalArgumentException();
            return new InetSocketAddress(uri.getHost(), port);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Неверный адрес сервера", ex);
        }
    }

    /**
     * Writes one CONNECT packet: fixed header 0x10, then the remaining length, then the variable
     * header and a payload holding only the client id. Flags byte 2 asks for a clean session, and
     * the 15 s keep-alive is longer than the 4 s ping interval.
     */
    private static void connect(OutputStream out, String clientId) throws IOException {
        byte[] id = clientId.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // MQTT CONNECT: protocol name, level 4, clean session, 15 s keep-alive, client id length
        body.write(new byte[]{0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 15,
                (byte) ((id.length >>> 8) & 255), (byte) (id.length & 255)});
        body.write(id);
        out.write(0x10);
        writeLength(out, body.size());
        body.writeTo(out);
        out.flush();
    }

    /**
     * Reads a fixed-header byte, then a remaining length of up to 4 bytes, 7 bits each with the
     * lowest group first, where 0x80 marks continuation. Bytes 0xC1 0x02 decode as 65 + 2·128 =
     * 321.
     */
    private static Packet read(InputStream in) throws IOException {
        int header = in.read();
        if (header < 0) throw new EOFException();
        int multiplier = 1;
        int length = 0;
        for (int i = 0; i < 4; i++) {
            int encoded = in.read();
            if (encoded < 0) throw new EOFException();
            length += (encoded & 0x7F) * multiplier;
            // Checked after every length byte, so a body larger than 4096 bytes is refused before
            // readNBytes allocates it.
            if (length > 4096) throw new IOException("Слишком большой ответ");
            if ((encoded & 0x80) == 0) {
                byte[] body = in.readNBytes(length);
                if (body.length != length) throw new EOFException();
                return new Packet(header, body);
            }
            multiplier *= 128;
        }
        // Reached when all four length bytes carry the continuation bit.
        throw new IOException("Неверный ответ");
    }

    /**
     * The inverse of the decoding in read(): 321 is written as 0xC1 (65 | 128) and then 0x02, and
     * 0 as a single 0x00.
     */
    private static void writeLength(OutputStream out, int length) throws IOException {
        do {
            int encoded = length % 128;
            length /= 128;
            if (length > 0) encoded |= 128;
            out.write(encoded);
        } while (length > 0);
    }

    /**
     * Needs no lock and may be called from any thread. Closing the socket ends the current session
     * with an IOException, and the interrupt cuts short a sleep in progress.
     */
    void retry() {
        try {
            java.net.Socket current = socket;
            if (current != null) current.close();
        } catch (IOException ignored) {
        }
        Thread current = thread;
        if (current != null) current.interrupt();
    }

    @Override
    public synchronized void close() {
        running = false;
        retry();
        publish(Phase.CLOSED, "", 0, "Лаунчер закрыт");
    }

    enum Phase { CONNECTING, ONLINE, RECONNECTING, CLOSED }
    /**
     * lastSeen is the epoch time in milliseconds of the last ONLINE report.
     */
    record State(Phase phase, String endpoint, int latency, String detail, long lastSeen) {
        boolean online() { return phase == Phase.ONLINE; }
    }
    private record Packet(int header, byte[] body) {}
    static final List<String> DEFAULTS = List.of("broker.emqx.io:1883", "broker.hivemq.com:1883");
}
