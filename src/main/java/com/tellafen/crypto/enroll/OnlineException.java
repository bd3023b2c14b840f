/*
 * Signals a failure in the online certificate business. The static block registers this class's
 * default message, which the first two constructors use by passing the class to the parent.
 */
package com.tellafen.crypto.enroll;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

public class OnlineException extends CryptoException {

    static {
        ExceptionMessage.setMessage(OnlineException.class, "证书在线业务异常");
    }

    public OnlineException() {
        super(OnlineException.class);
    }

    public OnlineException(Throwable cause) {
        super(OnlineException.class, cause);
    }

    public OnlineException(String message, Throwable cause) {
        super(message, cause);
        setDetailMessage(cause);
    }

}
