/*
 * Asks for a PIN in a modal password dialog on the shared UI thread, blocking the caller until a
 * button is pressed. It then logs the device in with that PIN on the caller's own thread.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

/**
 * 口令对话框：取得用户口令后登录设备，取消时抛出 LoginException
 */
public class DefaultLogin implements Login {

	private Context context;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void login(Device device, Container container) throws LoginException, ConnectionException {
		// A one-element array lets the anonymous listener, which runs on the UI thread, hand the
		// typed PIN back.
		final String[] pin = new String[1];
		int which = UIThread.getUIThread().doModal(context, new UIThread.DialogContent() {
			@Override
			public void build(AlertDialog.Builder builder, final UIThread.Result result) {
				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				builder.setTitle("请输入口令").setView(input)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The PIN is stored before done releases the waiting caller, so it
								// is already set when which is checked.
								pin[0] = input.getText().toString();
								result.done(which);
							}
						})
						.setNegativeButton("取消", result);
			}
		});
		// Cancel, the back key and an interrupted wait all yield BUTTON_NEGATIVE, so each one
		// counts as the user cancelling.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			LoginException e = new LoginException();
			e.setDetailMessage("用户取消登录");
			throw e;
		}
		// Wrong-PIN and connection errors from the device reach the caller unchanged; the dialog
		// is not shown again.
		device.login(pin[0]);
	}
}
