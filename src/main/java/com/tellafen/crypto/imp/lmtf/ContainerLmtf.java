/*
 * An lmkj container typed to an lmtf device; the parent does all the work.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.ContainerLmkj;

public class ContainerLmtf extends ContainerLmkj{

	public ContainerLmtf(DeviceLmtf device, String type, String containerName) {
		super(device, type, containerName);
	}
}
