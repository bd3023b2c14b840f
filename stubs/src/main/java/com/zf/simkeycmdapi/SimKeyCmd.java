package com.zf.simkeycmdapi;

/**
 * Stand-in for ZhongFu's SIM-key command channel: only its type is used (the SKF stand-in does the
 * work).
 */
public class SimKeyCmd {
}
