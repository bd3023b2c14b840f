/*
 * Defines installing a certificate reply into a container; the install can fail with a login
 * error.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.exception.LoginException;

/**
 * 证书响应：安装到容器
 */
public interface CertResponse {
    void install(Container container) throws CertResponseInstallException, LoginException;
}
