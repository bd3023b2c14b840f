/*
 * Counterpart of CertSelect for devices: setContext gives the UI context, and cancelling throws
 * CancelException.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 设备选择界面，返回所选设备在列表中的序号
 */
public interface DeviceSelect {

	void setContext(Context context);

	int select(List<Device> devices) throws CancelException;
}
