package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.Container;

/**
 * A certificate request made from the keys of a container.
 */
public interface CertRequest {
	void generate(Container container) throws CertRequestGenerateException;
}
