/*
 * Checked exception for HTTP failures that carries an optional status code; the code stays 0
 * unless the two-argument constructor or setHttpCode sets it.
 */
package com.tellafen.crypto.enroll.server;

public class HttpException extends Exception {
  private int httpCode;

  public HttpException(String msg) {
    super(msg);
  }

  public HttpException(int code, String msg) {
    super(msg);
    this.httpCode = code;
  }

  public HttpException(Throwable throwable) {
    super(throwable);
  }

  public int getHttpCode() {
    return httpCode;
  }

  public void setHttpCode(int httpCode) {
    this.httpCode = httpCode;
  }
}
