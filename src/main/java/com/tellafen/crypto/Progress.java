/*
 * Progress indicator obtained from ObjectFactory; Creator sets the context, after which callers
 * run beginProgress with a maximum, then setProgress, then endProgress.
 */
package com.tellafen.crypto;

import android.content.Context;

/**
 * 进度提示
 */
public interface Progress {

	void setContext(Context context);

	void beginProgress(String title, String msg, int max);

	void setProgress(int value);

	void endProgress();

	static class Creator {
		public static Progress create(Context context) throws Exception {
			Progress result = ObjectFactory.getInstance(context).createProgress();
			result.setContext(context);
			return result;
		}
	}
}
