/*
 * Coroutine body that hands the outcome of an HTTP request back over a Flutter method channel. A
 * null result becomes an error reply, and any other result becomes a success reply carrying a map
 * of its status code, headers and body. create copies the captured result and reply sink into a
 * fresh instance bound to a new continuation. invoke runs that copy straight through, because the
 * body never suspends.
 */
package app.wifi;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class HttpResultReporter extends SuspendLambda implements Function2<Object, Object, Object> {
  public final HttpResult result;
  public final MethodChannel.Result callback;

  public HttpResultReporter(HttpResult httpResult, MethodChannel.Result resultSink, Continuation continuation) {
    super(2, continuation);
    this.result = httpResult;
    this.callback = resultSink;
  }

  @Override
  public final Continuation create(Object obj, Continuation continuation) {
    return new HttpResultReporter(this.result, this.callback, continuation);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    return ((HttpResultReporter) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
  }

  // Reports the HTTP result to the caller, or an error when no response arrived.
  @Override
  public final Object invokeSuspend(Object obj) {
    // Rethrows if the coroutine was resumed with a failure instead of a value.
    ResultKt.throwOnFailure(obj);
    MethodChannel.Result resultSink = this.callback;
    HttpResult httpResult = this.result;
    // Without a result, the caller gets the REQUEST_FAILED code and no details object.
    if (httpResult == null) {
      resultSink.error("REQUEST_FAILED", "No response over WiFi", null);
    } else {
      // The status code is boxed to an Integer, while headers and body are passed as held under
      // the fixed keys statusCode, headers and body.
      resultSink.success(MapsKt.mapOf(new Pair[] {new Pair("statusCode", httpResult.statusCode), new Pair("headers", httpResult.headers), new Pair("body", httpResult.body)}));
    }
    return Unit.INSTANCE;
  }
}
