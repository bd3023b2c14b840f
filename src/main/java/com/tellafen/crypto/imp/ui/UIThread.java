/*
 * Runs one shared looper thread for dialogs. getUIThread starts it on demand, or restarts it after
 * it has died or been stopped. doModal posts dialog construction to this thread, then blocks the
 * calling thread on a latch until a Result listener records the user's choice. Calling doModal
 * from this thread itself would block the looper that has to show the dialog.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;

/**
 * 显示模态对话框的消息循环线程：调用者在自己的线程上等待，对话框在本线程上显示，直到用户作出选择。
 */
public class UIThread extends HandlerThread {

	/**
	 * Guarded by the class lock in all three static methods.
	 */
	private static UIThread uiThread = null;

	private Handler handler;

	private UIThread() {
		super("tellafen-ui");
	}

	public static synchronized void startUIThread() {
		if (uiThread == null || !uiThread.isAlive()) {
			uiThread = new UIThread();
			uiThread.start();
			// getLooper waits until the new thread has prepared its looper, so the handler is
			// ready before the lock is released.
			uiThread.handler = new Handler(uiThread.getLooper());
		}
	}

	public static synchronized void stopUIThread() {
		if (uiThread != null) {
			// The thread stops its looper, and the next getUIThread call creates a fresh thread.
			uiThread.quit();
			uiThread = null;
		}
	}

	public static synchronized UIThread getUIThread() {
		startUIThread();
		return uiThread;
	}

	/**
	 * 对话框的内容，由各界面类给出
	 */
	public interface DialogContent {
		/** 设置对话框内容；用户的选择通过 result.done(值) 返回 */
		void build(AlertDialog.Builder builder, Result result);
	}

	public static class Result implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		/**
		 * Counted down once; later done calls change value but release nothing further.
		 */
		private final CountDownLatch latch = new CountDownLatch(1);
		/**
		 * Starts as BUTTON_NEGATIVE, the value returned if the wait is interrupted. It is volatile
		 * so the caller sees the write made on the UI thread.
		 */
		private volatile int value = DialogInterface.BUTTON_NEGATIVE;

		public void done(int value) {
			this.value = value;
			latch.countDown();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			done(which);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			done(DialogInterface.BUTTON_NEGATIVE);
		}
	}

	/**
	 * 在本线程上显示对话框，并阻塞调用者直到用户作出选择
	 */
	public int doModal(final android.content.Context context, final DialogContent content) {
		final Result result = new Result();
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Installed before content.build, so back-key cancellation reports BUTTON_NEGATIVE
				// unless the content makes the dialog non-cancelable.
				builder.setOnCancelListener(result);
				content.build(builder, result);
				builder.show();
			}
		});
		try {
			result.latch.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns whatever value is set, normally
			// BUTTON_NEGATIVE.
			Thread.currentThread().interrupt();
		}
		return result.value;
	}
}
