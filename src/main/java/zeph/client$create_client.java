/*
 * Builds an HttpClientNio from an options map. Only the keys that are present are copied into
 * HttpClientOptions, so each absent key keeps the default that HttpClientOptions already holds.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;
import clojure.lang.Util;

import zeph.client.HttpClientNio;

/**
 * (create-client [] [opts]): a new HttpClientNio from :workers, :max-connections-per-host,
 * :max-total-connections, :idle-timeout and :connection-timeout. :backend and :ring-size name an
 * io_uring backend that is not part of this code: every client is an HttpClientNio.
 */
public final class client$create_client extends AFunction {
    public static final Keyword workersKey = RT.keyword(null, "workers");
    public static final Keyword maxPerHostKey = RT.keyword(null, "max-connections-per-host");
    public static final Keyword maxTotalKey = RT.keyword(null, "max-total-connections");
    public static final Keyword idleTimeoutKey = RT.keyword(null, "idle-timeout");
    public static final Keyword connectionTimeoutKey = RT.keyword(null, "connection-timeout");

    @Override
    public Object invoke() {
        // The zero-argument arity delegates with an empty map, so every setting keeps its default.
        return invoke(PersistentArrayMap.EMPTY);
    }

    @Override
    public Object invoke(Object opts) {
        HttpClientNio.HttpClientOptions options = new HttpClientNio.HttpClientOptions();
        Object v;
        // Each key is read once into v and applied only when non-nil. Counts go through intCast
        // and timeouts through longCast, so any numeric type is accepted.
        if ((v = RT.get(opts, workersKey)) != null) {
            options.workers(RT.intCast(v));
        }
        if ((v = RT.get(opts, maxPerHostKey)) != null) {
            options.maxConnectionsPerHost(RT.intCast(v));
        }
        if ((v = RT.get(opts, maxTotalKey)) != null) {
            options.maxTotalConnections(RT.intCast(v));
        }
        if ((v = RT.get(opts, idleTimeoutKey)) != null) {
            options.idleTimeout(RT.longCast(v));
        }
        if ((v = RT.get(opts, connectionTimeoutKey)) != null) {
            options.connectionTimeout(RT.longCast(v));
        }
        try {
            return new HttpClientNio(options);
        } catch (Exception e) {
            // A checked exception from the HttpClientNio constructor is rethrown unchanged rather
            // than wrapped.
            throw Util.sneakyThrow(e);
        }
    }
}
