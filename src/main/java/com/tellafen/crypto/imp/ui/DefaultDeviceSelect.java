/*
 * Lets the user pick a device from a modal list that shows each device's configured name and
 * label, and returns its index.
 */
package com.tellafen.crypto.imp.ui;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 设备选择对话框：列出设备名称，返回所选序号
 */
public class DefaultDeviceSelect implements DeviceSelect {

	private Context context;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int select(List<Device> devices) throws CancelException {
		String[] items = new String[devices.size()];
		for (int i = 0; i < items.length; i++) {
			Device d = devices.get(i);
			String label = null;
			// A device whose info cannot be read is still listed, by name only.
			try {
				label = d.getDeviceInfo().getLabel();
			} catch (Exception e) {
			}
			// Shows "name label" when a label exists, otherwise just the name.
			items[i] = d.getProvider().getConfig().getDeviceName() + (label != null ? " " + label : "");
		}
		return SelectDialog.select(context, "请选择设备", items);
	}
}
