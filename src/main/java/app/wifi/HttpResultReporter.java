package app.wifi;

import H5.v_2;

public final class HttpResultReporter extends p5.h_2 implements w5.p_2 {
  public final HttpResult result;
  public final R4.i_2 callback;

  public HttpResultReporter(HttpResult httpResult, R4.i_2 resultSink, n5.c_2 continuation) {
    super(2, continuation);
    this.result = httpResult;
    this.callback = resultSink;
  }

  @Override
  public final n5.c_2 create(Object obj, n5.c_2 continuation) {
    // Each continuation gets a fresh instance carrying the same result and callback.
    return new HttpResultReporter(this.result, this.callback, continuation);
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    return ((HttpResultReporter) create((v_2) obj, (n5.c_2) obj2)).invokeSuspend(k5.v_2.a);
  }

  // Reports the HTTP result to the caller, or an error when no response arrived.
  @Override
  public final Object invokeSuspend(Object obj) {
    b3.a_2.S(obj);
    R4.i_2 resultSink = this.callback;
    HttpResult httpResult = this.result;
    if (httpResult == null) {
      // REQUEST_FAILED is the only error code this reporter sends.
      resultSink.error("REQUEST_FAILED", "No response over WiFi", null);
    } else {
      // A success always carries all three keys, even when headers or body are empty.
      resultSink.success(l5.w_2.k(new k5.g_2[] {new k5.g_2("statusCode", Integer.valueOf(httpResult.statusCode)), new k5.g_2("headers", httpResult.headers), new k5.g_2("body", httpResult.body)}));
    }
    return k5.v_2.a;
  }
}
