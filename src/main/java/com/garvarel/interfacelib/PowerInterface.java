/*
 * Switches power for the card reader and fingerprint module, and sets or clears the hub reset.
 */
package com.garvarel.interfacelib;

/**
 * 电源控制接口：身份证、指纹模块上下电及 hub 复位。
 */
interface PowerInterface {

	String getModelName();

	int card_power_on();

	int card_power_off();

	int finger_power_on();

	int finger_power_off();

	int hubrest_on();

	int hubrest_off();
}
