/*
 * setContext supplies the Android context the selection UI runs in; cancelling throws
 * CancelException instead of returning an index.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 证书选择界面，返回所选证书在列表中的序号
 */
public interface CertSelect {

	void setContext(Context context);

	int select(List<Cert> certs) throws CancelException;
}
