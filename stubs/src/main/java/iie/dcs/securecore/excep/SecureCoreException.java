// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): a call that returns data failed.
package iie.dcs.securecore.excep;

import iie.dcs.securecore.data.ResultCode;

public class SecureCoreException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ResultCode resultCode;

	public SecureCoreException(ResultCode resultCode) {
		super(resultCode.toString());
		this.resultCode = resultCode;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}
}
