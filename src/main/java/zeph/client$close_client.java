package zeph;

import clojure.lang.AFunction;

import zeph.client.HttpClientNio;

/** (close-client [client]): closes an HttpClientNio. */
public final class client$close_client extends AFunction {
    @Override
    public Object invoke(Object client) {
        ((HttpClientNio)client).close();
        return null;
    }
}
