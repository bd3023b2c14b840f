package com.zf.nzcmdapi;

import android.app.Application;

/**
 * Stand-in for ZhongFu's "nz" SIM-key command channel: it only keeps the application it is given
 * (the SKF stand-in does the work).
 */
public class SimKeyCmd30 {

	private Application application;

	public void initContext(Application application) {
		this.application = application;
	}
}
