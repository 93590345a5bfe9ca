/*
 * Runs a server SslHandler and a JDK client SSLEngine through a TLS handshake in memory, then
 * checks how decryptTo and encryptTo handle destinations that are too small. Before each test,
 * handshake() passes the bytes back and forth between the two sides. clientWrap and clientUnwrap
 * run the client's delegated tasks so its engine can move on, and clientIn holds partial records
 * between unwrap calls.
 */
package zeph.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SslHandler (server side, the self-signed test certificate) against a JDK client SSLEngine, in memory. */
class SslHandlerTest {

    SslHandler server;
    SSLEngine client;
    /**
     * Stays in write mode between clientUnwrap calls, because compact leaves any unread ciphertext
     * at the front.
     */
    ByteBuffer clientIn = ByteBuffer.allocate(1 << 16);

    @BeforeEach
    void handshake() throws Exception {
        String pem = Path.of(getClass().getResource("/zeph/ssl/localhost-cert.pem").toURI()).toString();
        server = new SslHandler(SslConfig.fromPem(pem, pem.replace("-cert", "-key")).createEngineWithAlpn());
        server.beginHandshake();
        client = SslConfig.forClientInsecure().createClientEngine("localhost", 443, true);
        client.beginHandshake();
        // Each round sends whatever the client wraps, which may be nothing, and feeds the server's
        // reply back, with null treated as no bytes. The loop stops after 20 rounds or once both
        // sides report the handshake done.
        for (int i = 0; i < 20 && !(server.isHandshakeComplete() && client.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING); i++) {
            byte[] reply = server.processHandshake(clientWrap(new byte[0]));
            clientUnwrap(reply == null ? new byte[0] : reply);
        }
    }

    void tasks() {
        for (Runnable task; (task = client.getDelegatedTask()) != null; ) {
            task.run();
        }
    }

    byte[] clientWrap(byte[] plain) throws SSLException {
        ByteBuffer src = ByteBuffer.wrap(plain), out = ByteBuffer.allocate(1 << 16);
        // An empty input still wraps while the engine asks for NEED_WRAP, so handshake messages go
        // out.
        while (src.hasRemaining() || client.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
            client.wrap(src, out);
            tasks();
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    byte[] clientUnwrap(byte[] net) throws SSLException {
        clientIn.put(net).flip();
        ByteBuffer out = ByteBuffer.allocate(1 << 16);
        // Stops on a non-OK status, such as a partial record, or when the client must wrap next,
        // and leaves the rest in clientIn.
        while (clientIn.hasRemaining() && client.getHandshakeStatus() != HandshakeStatus.NEED_WRAP
                && client.unwrap(clientIn, out).getStatus() == Status.OK) {
            tasks();
        }
        clientIn.compact();
        return Arrays.copyOf(out.array(), out.position());
    }

    @Test
    void decryptToKeepsPendingCiphertextWhenTheDestinationIsTooSmall() throws Exception {
        byte[] record = clientWrap("hello".getBytes());
        ByteBuffer dst = ByteBuffer.allocate(1 << 16);
        // Ten bytes are only part of a record, so no plaintext comes out. The 1-byte destination
        // then gets -1, but the held ciphertext still yields 5 bytes on the empty call.
        assertEquals(0, server.decryptTo(ByteBuffer.wrap(record, 0, 10), dst));
        assertEquals(-1, server.decryptTo(ByteBuffer.wrap(record, 10, record.length - 10), ByteBuffer.allocate(1)));
        assertEquals(5, server.decryptTo(ByteBuffer.allocate(0), dst));
        assertEquals("hello", new String(dst.array(), 0, 5));
    }

    @Test
    void encryptToWritesNothingUnlessAllRecordsFit() throws Exception {
        byte[] plain = new byte[20_000];
        ByteBuffer small = ByteBuffer.allocate(server.getSession().getPacketBufferSize() + 1000);
        // Twenty thousand bytes need more than one record, so they don't fit; -1 and position 0
        // show that nothing was written.
        assertEquals(-1, server.encryptTo(plain, small));
        assertEquals(0, small.position());
        ByteBuffer dst = ByteBuffer.allocate(1 << 16);
        int n = server.encryptTo(plain, dst);
        assertArrayEquals(plain, clientUnwrap(Arrays.copyOf(dst.array(), n)));
    }
}
