/*
 * Defines a CryptoException subtype whose default message text is registered under its own class
 * in ExceptionMessage when the class is initialized.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

public class CertResponseInstallException extends CryptoException {
    static {
        ExceptionMessage.setMessage(CertResponseInstallException.class, "证书回应安装异常");
    }

    public CertResponseInstallException() {
        super(CertResponseInstallException.class);
    }

    public CertResponseInstallException(Throwable cause) {
        super(CertResponseInstallException.class, cause);
    }

    /**
     * This constructor takes an explicit id instead of the class and also sets the detail message
     * from the cause.
     */
    public CertResponseInstallException(String id, Throwable cause) {
        super(id, cause);
        setDetailMessage(cause);
    }
}
