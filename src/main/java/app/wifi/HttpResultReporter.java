package app.wifi;

import kotlinx.coroutines.CoroutineScope;

public final class HttpResultReporter extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
  public final HttpResult result;
  public final io.flutter.plugin.common.MethodChannel.Result callback;

  public HttpResultReporter(HttpResult httpResult, io.flutter.plugin.common.MethodChannel.Result resultSink, kotlin.coroutines.Continuation continuation) {
    super(2, continuation);
    this.result = httpResult;
    this.callback = resultSink;
  }

  @Override
  public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
    // Each continuation gets a fresh instance carrying the same result and callback.
    return new HttpResultReporter(this.result, this.callback, continuation);
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    return ((HttpResultReporter) create((CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
  }

  // Reports the HTTP result to the caller, or an error when no response arrived.
  @Override
  public final Object invokeSuspend(Object obj) {
    kotlin.ResultKt.throwOnFailure(obj);
    io.flutter.plugin.common.MethodChannel.Result resultSink = this.callback;
    HttpResult httpResult = this.result;
    if (httpResult == null) {
      // REQUEST_FAILED is the only error code this reporter sends.
      resultSink.error("REQUEST_FAILED", "No response over WiFi", null);
    } else {
      // A success always carries all three keys, even when headers or body are empty.
      resultSink.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {new kotlin.Pair("statusCode", Integer.valueOf(httpResult.statusCode)), new kotlin.Pair("headers", httpResult.headers), new kotlin.Pair("body", httpResult.body)}));
    }
    return kotlin.Unit.INSTANCE;
  }
}
