/*
 * Value object holding an HTTP response's status code, insertion-ordered header map and body text,
 * with equality, hashing and a readable string form over all three fields.
 */
package app.wifi;

import java.util.LinkedHashMap;

public final class HttpResult {
  public final int statusCode;

  public final LinkedHashMap<String, String> headers;

  public final String body;

  public HttpResult(int statusCode, LinkedHashMap<String, String> headers, String body) {
    this.statusCode = statusCode;
    this.headers = headers;
    this.body = body;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof HttpResult)) {
      return false;
    }
    HttpResult httpResult = (HttpResult) obj;
    // Headers and body are compared with equals, so both must be non-null on this instance.
    return this.statusCode == httpResult.statusCode && this.headers.equals(httpResult.headers) && this.body.equals(httpResult.body);
  }

  public final int hashCode() {
    // Computes ((status * 31) + headers hash) * 31 + body hash, so results that are equal under
    // equals hash alike.
    return this.body.hashCode() + ((this.headers.hashCode() + Integer.hashCode(this.statusCode) * 31) * 31);
  }

  public final String toString() {
    return new StringBuilder("HttpResult(statusCode=").append(this.statusCode).append(", headers=").append(this.headers).append(", body=").append(this.body).append(")").toString();
  }
}
