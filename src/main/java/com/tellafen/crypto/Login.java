/*
 * Both Device and Container accept a Login, and login receives a device plus a container, so one
 * implementation can serve either caller.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

/**
 * 登录界面：取得口令后登录设备
 */
public interface Login {

	void setContext(Context context);

	void login(Device device, Container container) throws LoginException, ConnectionException;
}
