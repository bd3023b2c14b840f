package com.zf.nzsmart;

/**
 * Stand-in for ZhongFu's "nz" SKF SDK of the Bluetooth SIM key: the same SKF calls, blobs and
 * software tokens as the com.zf.smart stand-in (keys are put in range there, by Bluetooth name).
 */
public class SmartCTCAPI extends com.zf.smart.SmartCTCAPI {
}
