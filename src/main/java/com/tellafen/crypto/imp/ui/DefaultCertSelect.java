/*
 * Lets the user pick a certificate from a modal list and returns its index in the given list.
 */
package com.tellafen.crypto.imp.ui;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 证书选择对话框：列出证书主题和有效期，返回所选序号
 */
public class DefaultCertSelect implements CertSelect {

	private Context context;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int select(List<Cert> certs) throws CancelException {
		final String[] items = new String[certs.size()];
		for (int i = 0; i < items.length; i++) {
			Cert c = certs.get(i);
			// Each entry is the first CN of the subject followed by the not-after date in
			// parentheses. Entries keep the order of certs, so the dialog's index maps straight
			// back.
			items[i] = c.getSubjectItem("CN", 0) + " (" + c.getNotAfterDateString() + ")";
		}
		// Cancelling becomes a CancelException inside SelectDialog.
		return SelectDialog.select(context, "请选择证书", items);
	}
}
