package zeph;

import clojure.lang.AFunction;

import zeph.http.HttpResponse;

/** (error-response []): a 500 Internal Server Error response. */
public final class ring$error_response extends AFunction {
    public Object invoke() {
        return HttpResponse.serverError();
    }
}
