/*
 * Shows a progress dialog that can be driven from any thread. Each call posts its work to the
 * shared UI thread's looper, so begin, updates and end run there in the order they were called.
 * The dialog field is touched only on that thread.
 */
package com.tellafen.crypto.imp.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.tellafen.crypto.Progress;

/**
 * 进度对话框，max 为 0 时不显示具体进度
 */
@SuppressWarnings("deprecation")
public class DefaultProgress implements Progress {

	private Context context;
	private ProgressDialog dialog;
	private Handler handler;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	private void post(Runnable r) {
		if (handler == null) {
			// Created on first use, which also starts the UI thread if needed.
			handler = new Handler(UIThread.getUIThread().getLooper());
		}
		handler.post(r);
	}

	@Override
	public void beginProgress(final String title, final String msg, final int max) {
		post(new Runnable() {
			@Override
			public void run() {
				dialog = new ProgressDialog(context);
				dialog.setTitle(title);
				dialog.setMessage(msg);
				dialog.setCancelable(false);
				// A max of 0 gives a spinner without numbers. A max of 1000 gives a horizontal bar
				// on which setProgress(250) shows a quarter.
				dialog.setIndeterminate(max == 0);
				if (max != 0) {
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setMax(max);
				}
				dialog.show();
			}
		});
	}

	@Override
	public void setProgress(final int value) {
		post(new Runnable() {
			@Override
			public void run() {
				// Updates sent before beginProgress or after endProgress are dropped.
				if (dialog != null) {
					dialog.setProgress(value);
				}
			}
		});
	}

	@Override
	public void endProgress() {
		post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
					// Cleared so that late updates are ignored and the next beginProgress starts
					// fresh.
					dialog = null;
				}
			}
		});
	}
}
