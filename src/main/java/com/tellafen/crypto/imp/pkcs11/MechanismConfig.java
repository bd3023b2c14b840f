/*
 * Immutable pair of an algorithm name and a PKCS#11 mechanism, fixed at construction and exposed
 * through getters only.
 */
package com.tellafen.crypto.imp.pkcs11;

/**
 * 算法名与其 PKCS#11 机制（CKM_...）
 */
public class MechanismConfig {

	private String alg;
	private long mechanism;

	public MechanismConfig(String alg, long mechanism) {
		this.alg = alg;
		this.mechanism = mechanism;
	}

	public String getAlg() {
		return alg;
	}

	public long getMechanism() {
		return mechanism;
	}
}
