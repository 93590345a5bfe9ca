package zeph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zeph.http.HttpResponse;
import zeph.http.HttpServer;

/** zeph client through zeph.cli against a local echo handler, then its item, key-path and JSON body rules. */
class CliClientTest {

    @BeforeAll
    static void load() {
        RT.var("clojure.core", "require").invoke(Symbol.intern("zeph.cli"));
    }

    static Object cli(String fn, Object... args) {
        return RT.var("zeph.cli", fn).applyTo(RT.seq(args));
    }

    static Map<?, ?> item(String type, String key, String value) {
        return (Map<?, ?>) RT.map(RT.keyword(null, "type"), RT.keyword(null, type), RT.keyword(null, "key"), key,
                                  RT.keyword(null, "value"), value);
    }

    @Test
    void clientSendsItemsAsJsonHeadersAndQuery() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpServer server = HttpServer.builder().host("127.0.0.1").port(port).workers(1).handler(req ->
            HttpResponse.ok(req.getMethod() + " " + req.getUri() + " " + req.getHeader("x-token") + " "
                + req.getHeader("content-type") + " " + new String(req.getBody(), StandardCharsets.UTF_8))).build();
        Thread t = new Thread(server::run);
        t.setDaemon(true);
        t.start();
        StringWriter out = new StringWriter();
        Var.pushThreadBindings(RT.map(RT.OUT, out));
        try {
            cli("-main", "client", "POST", ":" + port + "/echo", "name=zeph", "age:=3", "tags:=[\"a\"]", "a.b.0=x",
                "X-Token:abc", "q==1");
        } finally {
            Var.popThreadBindings();
            server.stop();
        }
        String shown = out.toString().replaceAll("\u001b\\[\\d+m", "");
        assertTrue(shown.startsWith("HTTP/1.1 200 OK\n"), shown);
        assertTrue(shown.endsWith("\n\nPOST /echo?q=1 abc application/json "
            + "{\"name\":\"zeph\",\"age\":3,\"tags\":[\"a\"],\"a\":{\"b\":[\"x\"]}}\n"), shown);
    }

    @Test
    void requestItemsAndKeyPaths() {
        assertEquals(item("header", "X-Token", "abc"), cli("parse-request-item", "X-Token: abc"));
        assertEquals(item("query", "q", "a=b"), cli("parse-request-item", "q==a=b"));
        assertEquals(item("data", "url", "http://x"), cli("parse-request-item", "url=http://x"));
        assertEquals(item("json", "tags", "[1]"), cli("parse-request-item", "tags:=[1]"));
        assertEquals(item("header", "Accept", ""), cli("parse-request-item", "Accept:"));
        assertNull(cli("parse-request-item", "zeph"));
        assertNull(cli("parse-request-item", "=x"));

        assertEquals(List.of("a", "b", 0L, "c"), cli("parse-key-path", "a.b.0.c"));
        assertEquals(List.of("a.b", 10L), cli("parse-key-path", "a\\.b.10"));
        assertEquals(List.of("", "x"), cli("parse-key-path", ".x"));
    }

    @Test
    void jsonBodyNestsFieldsInCommandLineOrder() {
        Object data = RT.vector(RT.assoc(item("data", "s", "say \"hi\"\n"), RT.keyword(null, "index"), 2L),
                                RT.assoc(item("data", "a.2.b", "x"), RT.keyword(null, "index"), 0L),
                                RT.assoc(item("data", "0.1", "y"), RT.keyword(null, "index"), 3L));
        Object json = RT.vector(RT.assoc(item("json", "a.0", "{\"n\":[1,null]}"), RT.keyword(null, "index"), 1L));
        assertEquals("{\"a\":[{\"n\":[1,null]},null,{\"b\":\"x\"}],\"s\":\"say \\\"hi\\\"\\n\",\"0\":[null,\"y\"]}",
                     cli("build-json-body", data, json));
        assertEquals("{\"n\":\"1\",\"n2\":2}", cli("build-json-body", RT.vector(item("data", "n", "1")),
                                                      RT.vector(item("json", "n2", "2"))));
        assertNull(cli("build-json-body", RT.vector(), null));
    }
}
