/*
 * Crypto exception for a failed certificate-request build. A static block registers its default
 * message with ExceptionMessage when the class loads, and the message-and-cause constructor also
 * records the cause's detail.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

public class CertRequestGenerateException extends CryptoException {
  static {
    ExceptionMessage.setMessage(CertRequestGenerateException.class, "生成证书请求异常");
  }

  public CertRequestGenerateException() {
    super(CertRequestGenerateException.class);
  }

  public CertRequestGenerateException(Throwable cause) {
    super(CertRequestGenerateException.class, cause);
  }

  public CertRequestGenerateException(String msg, Throwable cause) {
    super(msg, cause);
    setDetailMessage(cause);
  }
}
