package zeph;

import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import zeph.client.HttpClientNio;
import zeph.client.HttpClientRequest;
import zeph.client.HttpClientResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The zeph command through zeph.cli: servers and exits run in their own JVM, help and version in this one. */
@Timeout(120)
class CliTest {

    private static Process zeph(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "zeph.cli"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String pem(String name) throws Exception {
        return Path.of(CliTest.class.getResource("/zeph/ssl/localhost-" + name + ".pem").toURI()).toString();
    }

    private static void awaitListening(Process p) throws IOException {
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.contains("listening on http")) return;
        }
        fail("zeph exited before listening");
    }

    private static String main(String... args) {
        RT.var("clojure.core", "require").invoke(Symbol.intern("zeph.cli"));
        StringWriter out = new StringWriter();
        Var.pushThreadBindings(RT.map(RT.OUT, out));
        try {
            RT.var("zeph.cli", "-main").applyTo(RT.seq(args));
        } finally {
            Var.popThreadBindings();
        }
        return out.toString();
    }

    @Test
    void serverServesTheFilesOfItsRootOverHttpAndHttps(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "zeph file");
        try (HttpClientNio client = new HttpClientNio(new HttpClientNio.HttpClientOptions().workers(1))) {
            for (String scheme : new String[]{"http", "https"}) {
                int port = freePort();
                List<String> args = new ArrayList<>(List.of("server", "-p", "" + port, "--host", "127.0.0.1",
                        "-r", dir.toString()));
                if (scheme.equals("https")) {
                    args.addAll(List.of("--ssl", "--cert", pem("cert"), "--key", pem("key")));
                }
                Process p = zeph(args.toArray(new String[0]));
                try {
                    awaitListening(p);
                    HttpClientResponse r = client.request(new HttpClientRequest()
                            .url(scheme + "://127.0.0.1:" + port + "/a.txt").insecure(true)).get(20, TimeUnit.SECONDS);
                    assertEquals("zeph file", new String(r.getBody(), StandardCharsets.UTF_8), scheme);
                } finally {
                    p.destroy();
                    p.waitFor();
                }
            }
        }
    }

    @Test
    void benchAnswersEachPipelinedRequest() throws Exception {
        int port = freePort();
        Process p = zeph("bench", "-p", "" + port, "--host", "127.0.0.1");
        try (Socket s = new Socket()) {
            awaitListening(p);
            s.connect(new InetSocketAddress("127.0.0.1", port));
            s.setSoTimeout(5000);
            s.getOutputStream().write("GET / HTTP/1.1\r\nHost: a\r\n\r\nGET / HTTP/1.1\r\nHost: a\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            InputStream in = s.getInputStream();
            String got = "";
            byte[] buf = new byte[4096];
            while (got.split("\r\n\r\nHello", -1).length < 3) {
                int n = in.read(buf);
                assertTrue(n > 0, "connection closed after: " + got);
                got += new String(buf, 0, n, StandardCharsets.US_ASCII);
            }
            assertTrue(got.startsWith("HTTP/1.1 200"), got);
        } finally {
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    void helpAndVersion() {
        for (String[] args : new String[][]{{}, {"help"}, {"-h"}, {"--help"}}) {
            assertTrue(main(args).contains("Usage: zeph <command>"), String.join(" ", args));
        }
        assertEquals("zeph 0.2.1", main("version").trim());
    }

    @Test
    void refusalsExitNonZeroWithAMessage() throws Exception {
        String[][] runs = {{"frobnicate"}, {"server", "-p", "70000"}, {"server", "--ssl"}};
        String[] messages = {"Unknown command: frobnicate", "Port must be between 1 and 65535", "--cert FILE"};
        for (int i = 0; i < runs.length; i++) {
            Process p = zeph(runs[i]);
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, p.waitFor(), out);
            assertTrue(out.contains(messages[i]), out);
        }
    }
}
