/*
 * Fetches the default client through get-client and copies its connection pool Stats into a
 * keyword map. Calling it before any request therefore creates the client.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

import zeph.client.HttpClientConnectionPool;
import zeph.client.HttpClientNio;

/** (pool-stats []): the default client's pool statistics, {:hosts :idle :in-use :total}. */
public final class client$pool_stats extends AFunction {
    public static final Var getClientVar = RT.var("zeph.client", "get-client");
    public static final Keyword hostsKey = RT.keyword(null, "hosts");
    public static final Keyword idleKey = RT.keyword(null, "idle");
    public static final Keyword inUseKey = RT.keyword(null, "in-use");
    public static final Keyword totalKey = RT.keyword(null, "total");

    @Override
    public Object invoke() {
        HttpClientNio client = (HttpClientNio)((IFn)getClientVar.getRawRoot()).invoke();
        HttpClientConnectionPool.Stats stats = client.getPoolStats();
        // All four values come from the one Stats object fetched above, so they describe a single
        // moment rather than four separate reads of the pool.
        return RT.mapUniqueKeys(hostsKey, stats.hosts(), idleKey, stats.idle(), inUseKey, stats.inUse(),
                totalKey, stats.total());
    }
}
