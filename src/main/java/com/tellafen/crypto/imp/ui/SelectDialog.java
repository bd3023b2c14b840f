/*
 * Shows a list dialog on the shared UI thread, blocks until the user chooses, and returns the
 * tapped item's index.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

/**
 * 列表选择对话框，取消时抛出 CancelException
 */
class SelectDialog {

	static int select(Context context, final String title, final String[] items) throws CancelException {
		int which = UIThread.getUIThread().doModal(context, new UIThread.DialogContent() {
			@Override
			public void build(AlertDialog.Builder builder, UIThread.Result result) {
				builder.setTitle(title).setItems(items, result).setNegativeButton("取消", result);
			}
		});
		// A tapped item gives its index, from 0 to length minus 1. The cancel button, the back key
		// and an interrupted wait give BUTTON_NEGATIVE (-2), which fails this check. With three
		// items, tapping the second returns 1.
		if (which < 0 || which >= items.length) {
			throw new CancelException();
		}
		return which;
	}
}
