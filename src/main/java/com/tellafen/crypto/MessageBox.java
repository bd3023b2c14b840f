/*
 * Modal message box obtained from ObjectFactory. Creator fixes the setup order, context first and
 * then title, message and buttons, so the result is ready for doModal.
 */
package com.tellafen.crypto;

import android.content.Context;

/**
 * 模态消息框，doModal 返回按下的按钮（DialogInterface.BUTTON_POSITIVE/NEGATIVE/NEUTRAL）
 */
public interface MessageBox {

	void setContext(Context context);

	void setTitle(String title);

	void setMessage(String message);

	void setButtons(int[] buttons);

	int doModal();

	static class Creator {
		/**
		 * Any failure from ObjectFactory passes through to the caller unchanged as an Exception.
		 */
		public static MessageBox create(Context context, String title, String message, int[] buttons) throws Exception {
			MessageBox result = ObjectFactory.getInstance(context).createMessageBox();
			result.setContext(context);
			result.setTitle(title);
			result.setMessage(message);
			result.setButtons(buttons);
			return result;
		}
	}
}
