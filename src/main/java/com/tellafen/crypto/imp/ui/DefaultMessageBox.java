/*
 * Holds the title, message and button set given by the setters. doModal shows them as a dialog on
 * the shared UI thread, blocks until a button is pressed and returns that button's constant.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tellafen.crypto.MessageBox;

/**
 * 模态消息框，按钮为 DialogInterface.BUTTON_POSITIVE(-1)、BUTTON_NEGATIVE(-2)、BUTTON_NEUTRAL(-3)
 */
public class DefaultMessageBox implements MessageBox {

	private Context context;
	private String title;
	private String message;
	/**
	 * Defaults to a single OK button when setButtons is never called.
	 */
	private int[] buttons = new int[] { DialogInterface.BUTTON_POSITIVE };

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void setButtons(int[] buttons) {
		this.buttons = buttons;
	}

	@Override
	public int doModal() {
		return UIThread.getUIThread().doModal(context, new UIThread.DialogContent() {
			@Override
			public void build(AlertDialog.Builder builder, UIThread.Result result) {
				// Not cancelable, so only a button press ends the dialog, and the result comes
				// from one of the shown buttons unless the wait is interrupted.
				builder.setTitle(title).setMessage(message).setCancelable(false);
				// Codes other than the three button constants are skipped.
				for (int b : buttons) {
					if (b == DialogInterface.BUTTON_POSITIVE) {
						builder.setPositiveButton("确定", result);
					} else if (b == DialogInterface.BUTTON_NEGATIVE) {
						builder.setNegativeButton("取消", result);
					} else if (b == DialogInterface.BUTTON_NEUTRAL) {
						builder.setNeutralButton("忽略", result);
					}
				}
			}
		});
	}
}
