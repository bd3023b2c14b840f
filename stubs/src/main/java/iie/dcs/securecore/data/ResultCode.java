// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): SKF result codes.
package iie.dcs.securecore.data;

public enum ResultCode {
	SAR_OK, SAR_FAIL, SAR_NOTSUPPORTYETERR, SAR_KEYNOTFOUNDERR, SAR_PIN_INCORRECT
}
