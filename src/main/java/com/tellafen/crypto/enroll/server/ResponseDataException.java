/*
 * Checked exception for bad response data, built from a message or a wrapped cause.
 */
package com.tellafen.crypto.enroll.server;

public class ResponseDataException extends Exception {
  public ResponseDataException(String msg) {
    super(msg);
  }

  public ResponseDataException(Throwable throwable) {
    super(throwable);
  }
}
