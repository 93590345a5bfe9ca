package zeph;

import clojure.lang.AFunction;

import javax.net.ssl.SSLException;
import java.util.regex.Pattern;

/** (ssl-error? error): true when the error, or one of its causes, is a TLS/certificate failure. */
public final class cli$ssl_error_QMARK_ extends AFunction {
    public static final Pattern const__0 = Pattern.compile("(?i)ssl|tls|certificate|pkix|handshake");

    public Object invoke(Object error) {
        for (Object e = error; e instanceof Throwable; e = ((Throwable) e).getCause()) {
            if (e instanceof SSLException || const__0.matcher(String.valueOf(((Throwable) e).getMessage())).find()) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
