/*
 * Drives certificate enrollment against a remote service: callers submit application forms, poll
 * status and check codes, then have a key pair made on a Device and the returned certificate
 * installed into a Container. Each server operation fetches a ServerManager for this instance's
 * context and onlineUrl, sends one request, and turns transport, response and encoding exceptions
 * into OnlineException carrying only the original message. doNew and doRenew run in a fixed order:
 * certInstallCheck, key generation, a PKCS#10 request, certInstall, install of the reply into the
 * container, then certInstallCallBack. The container field is shared state, reassigned by doNew,
 * doPostpone, doRenew and doRegain.
 */
package com.tellafen.crypto.enroll;

import android.content.Context;
import android.os.Handler;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.enroll.alipay.MAliPay;
import com.tellafen.crypto.enroll.alipay.Result;
import com.tellafen.crypto.enroll.alipay.ResultDataParseException;
import com.tellafen.crypto.enroll.server.HttpException;
import com.tellafen.crypto.enroll.server.NotRetryHttpException;
import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.crypto.enroll.server.ServerManager;
import com.tellafen.crypto.enroll.server.ServerResponseException;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.ApplyChargePlanRequest;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCheckRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertListQueryRequest;
import com.tellafen.crypto.enroll.server.request.CertRequestGenerateException;
import com.tellafen.crypto.enroll.server.request.CertStatusQueryRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataAllRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyFormRequest;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryResponse;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertApplyResponse;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertListQueryResponse;
import com.tellafen.crypto.enroll.server.response.CertResponseInstallException;
import com.tellafen.crypto.enroll.server.response.CertStatusQueryResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.enroll.server.response.SM2CertResponse;
import com.tellafen.crypto.enroll.server.response.SignCertAndEncryptCertResponse;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.x509.X509Extension;

/**
 * 
 * 在线办证接口
 * 
 *
 */
public class OnlineEnroll {

	/**
	 * Base service address. The one-argument constructor uses it with "/interface" appended
	 * through onlineUrl; the public constant itself carries no suffix.
	 */
	public static final String DEFAULT_ONLINE_URL = "http://online.example:9001/Service";
	/**
	 * Set by doNew, doRenew and doRegain as soon as the device creates the container, and by
	 * doPostpone once the name check passes. A later failure in the same flow leaves it pointing
	 * at that container.
	 */
	private Container container = null;
	/**
	 * Sign-algorithm value placed in CertInstallRequest by the RSA branches; SM2 below is the
	 * value used by the other branches.
	 */
	private static final String RSA = "0";
	private static final String SM2 = "1";
	/**
	 * Handed to ServerManager.getManager, the certificate response installers and MAliPay. Nothing
	 * in this class checks it for null.
	 */
	private Context context = null;	// 上下文
	/**
	 * Endpoint used by every server call and by alipay. The two-argument constructor replaces it
	 * as given, without appending "/interface".
	 */
	private String onlineUrl = DEFAULT_ONLINE_URL+"/interface";	// 默认在线办证地址
	/**
	 * Charset of every text part that certApply adds to the multipart body.
	 */
	private static final Charset ENCODING = Charset.forName("UTF-8");	// 默认编码
	
	/**
	 * 构造函数
	 * @param context
	 */
	public OnlineEnroll(Context context) {
		this.context = context;
	}
	
	/**
	 * 构造函数
	 * @param context
	 * @param onlineUrl
	 */
	public OnlineEnroll(Context context, String onlineUrl) {
		// Stored exactly as passed. Passing DEFAULT_ONLINE_URL here gives a different endpoint
		// from the one-argument constructor, which adds "/interface".
		this.onlineUrl = onlineUrl;
		this.context = context;
	}

	/**
	 * 获取短信验证码
	 * 
	 * @param acceptNo
	 * @throws OnlineException
	 */
	public void getCheckCode(String acceptNo) throws OnlineException {
		// Asks the server to issue a check code for the acceptance number. Nothing is returned, so
		// the code reaches the applicant outside this call; it is later passed to certInstallCheck
		// and the do* methods. Only this method also catches JSONException.
		try {
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			manager.getCheckCode(acceptNo);
		} catch (HttpException e) {
			// Each failure becomes a new OnlineException that holds only the message text. Every
			// server wrapper below follows the same pattern.
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (JSONException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
	}

	/**
	 * 获取申请表模板
	 * 
	 * @param projectID
	 * @return
	 * @throws OnlineException
	 */
	public ApplyFormResponse getApplyForm(String projectID, String businessType) throws OnlineException {
		// Sends the project ID and business type in a GetApplyFormRequest and returns the form
		// template the server replies with. businessType is sent as given, with no check here.
		ApplyFormResponse response = new ApplyFormResponse();
		GetApplyFormRequest request = new GetApplyFormRequest();
		request.setProjectID(projectID);
		request.setType(businessType);

		try {
			ServerManager manager = ServerManager.getManager(context,onlineUrl);			
			response = manager.getApplyForm(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}

		return response;
	}

	/**
	 * 获取申请表数据
	 * 
	 * @param acceptNo
	 * @param columnNames
	 * @return
	 * @throws OnlineException
	 */
	public ApplyDataResponse getApplyData(String acceptNo, String columnNames)
			throws OnlineException {
		// columnNames selects which fields come back. doPostpone and doUnlock pass "certcn" and
		// read the first ApplyData entry's column data as the expected certificate name.
		ApplyDataResponse response = new ApplyDataResponse();
		GetApplyDataRequest request = new GetApplyDataRequest();

		try {
			request.setAcceptNo(acceptNo);
			request.setColumnNames(columnNames);
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			response = manager.getApplyData(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
		return response;
	}

	/**
	 * 申请证书
	 * 
	 * @param form
	 * @return
	 * @throws OnlineException
	 */
	private CertApplyResponse certApply(RequestForm form)
			throws OnlineException {

		try {
			// Builds one multipart body from every form entry, in the form's key-set iteration
			// order, then posts it in a single certApply call. The reply carries the acceptance
			// number that the request* methods return.
			CertApplyResponse response = new CertApplyResponse();
			MultipartEntity entity = new MultipartEntity();

			Set<String> key = form.keySet();
			Iterator<String> iterator = key.iterator();
			while (iterator.hasNext()) {

				String itemName = iterator.next();

				// String items become UTF-8 text parts. Any other item type is treated as a file
				// path, so such an entry has to name a readable file; otherwise
				// FileNotFoundException ends the call as OnlineException.
				if (form.getItemType(itemName) == RequestForm.STRINGITEM)// 文本信息
				{
					entity.addPart(itemName, new StringBody(form.getStringItem(itemName),ENCODING));
				} else {		
					File f = new File(form.getFilePath(itemName));
					// The file is streamed as a part whose file name is the item name. The stream
					// is opened here and handed to the entity, which reads it when the body is
					// sent.
					InputStreamBody ib = new InputStreamBody(new FileInputStream(f),
							 itemName);
					entity.addPart(itemName,ib);
				}
			}

			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			response = manager.certApply(entity);
			return response;

		} catch (OnlineException e) {
			throw e;
		} catch (NotRetryHttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (FileNotFoundException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}

	}

	/**
	 * 
	 * 申请收费套餐
	 * 
	 * @param acceptNo
	 * @param planID
	 * @throws OnlineException
	 */
	public void applyChargePlan(String acceptNo, String planID)
			throws OnlineException {

		try {
			// Sends the acceptance number and the chosen plan ID. Nothing is returned, so success
			// is signalled only by the absence of an OnlineException.
			ApplyChargePlanRequest request = new ApplyChargePlanRequest();
			request.setAcceptNo(acceptNo);
			request.setPlanID(planID);
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			manager.applyChargePlan(request);

		} catch (OnlineException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}

	}

	/**
	 * 新申请
	 * 
	 * @param form
	 * @return
	 * @throws OnlineException
	 */
	public String requestNew(RequestForm form) throws OnlineException {
		// Writes the business type into the caller's form before sending. The form object is
		// therefore changed by this call, and a later request* call on the same form overwrites
		// the "businesstype" entry.
		form.SetStringItem("businesstype", BusinessType.doNew);
		CertApplyResponse response = certApply(form);
		return response.getAcceptNo();

	}

	/**
	 * 延期
	 * 
	 * @param form
	 * @return
	 * @throws OnlineException
	 */
	public String requestPostpone(RequestForm form) throws OnlineException,
			SignException, LoginException {
		// Same path as requestNew, with BusinessType.doPostpone as the business type.
		form.SetStringItem("businesstype", BusinessType.doPostpone);
		CertApplyResponse response = certApply(form);
		return response.getAcceptNo();
	}

	/**
	 * 续费
	 * 
	 * @param form
	 * @return
	 * @throws OnlineException
	 */
	public String requestRenew(RequestForm form) throws OnlineException {
		// Same path as requestNew, with BusinessType.doReNew as the business type.
		form.SetStringItem("businesstype", BusinessType.doReNew);
		CertApplyResponse response = certApply(form);
		return response.getAcceptNo();
	}

	/**
	 * 补办
	 * 
	 * @param form
	 * @return
	 * @throws OnlineException
	 */
	public String requestRegain(RequestForm form) throws OnlineException {
		// Same path as requestNew, with BusinessType.doRegain as the business type.
		form.SetStringItem("businesstype", BusinessType.doRegain);
		CertApplyResponse response = certApply(form);
		return response.getAcceptNo();
	}

	/**
	 * 解锁
	 * 
	 * @param form
	 * @return
	 * @throws OnlineException
	 */
	public String requestUnlock(RequestForm form) throws OnlineException,
			SignException, LoginException {
		// Same path as requestNew, with BusinessType.doUnlock. doUnlock later accepts only
		// acceptance numbers whose first two characters equal that value.
		form.SetStringItem("businesstype", BusinessType.doUnlock);
		CertApplyResponse response = certApply(form);
		return response.getAcceptNo();
	}

	/**
	 * 获取证书状态
	 * 
	 * @return
	 * @throws OnlineException
	 */
	public OnlineStatus getStatus(String acceptNo) throws OnlineException {

		// Turns the server's status code string into OnlineStatus: "0" gives UnPay, "1"
		// WaitForCheck, "2" UnInstall and "3" Completed. Any other value leaves Unknown; for
		// example "03" stays Unknown because equals is an exact match.
		CertStatusQueryResponse response = new CertStatusQueryResponse();
		CertStatusQueryRequest request = new CertStatusQueryRequest();
		request.setAcceptNo(acceptNo);
		try {
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			response = manager.getCertStatus(request);
			OnlineStatus status = OnlineStatus.Unknown;
			// Each ternary keeps the previous status unless its own code matches. The four codes
			// are distinct, so at most one assignment changes the result.
			status = (response.getCertStatus().equals("0")) ? OnlineStatus.UnPay
					: status;
			status = (response.getCertStatus().equals("1")) ? OnlineStatus.WaitForCheck
					: status;
			status = (response.getCertStatus().equals("2")) ? OnlineStatus.UnInstall
					: status;
			status = (response.getCertStatus().equals("3")) ? OnlineStatus.Completed
					: status;
			return status;
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}

	}

	/**
	 * 获取证书
	 * 
	 * @param request
	 * @throws OnlineException
	 */
	private CertInstallResponse certInstall(CertInstallRequest request)
			throws OnlineException {

		// Sends the filled CertInstallRequest and returns the server's reply as is. The do*
		// methods unpack its lrainfo, sign certificate and encrypt certificate fields; nothing
		// here checks which fields are present.
		CertInstallResponse response = new CertInstallResponse();
		try {
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			response = manager.certInstall(request);
			return response;
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}

	}

	/**
	 * 立即下载
	 * 
	 * @param acceptNo
	 * @param device
	 *            硬件设备
	 * @param checkCode
	 * @param certName
	 * @throws CertResponseInstallException
	 * @throws CertRequestGenerateException
	 * @throws OnlineException
	 */
	public void doNew(String acceptNo, Device device, String checkCode,
			String certName, boolean rsaCert) throws OnlineException,
			CertRequestGenerateException, CertResponseInstallException {

		try {		

			// Verifies the acceptance number and check code first. A rejected pair fails with
			// OnlineException before any container is created or any key pair is generated on the
			// device.
			certInstallCheck(acceptNo, checkCode);
			if (rsaCert) {
				// RSA flows create a container named "RSA" with a 1024-bit key pair; SM2 flows
				// create one named "SM2" with a 256-bit key pair. The field keeps it so that the
				// request generator and the installer below work on the same container.
				container = device.createContainer("RSA");
				container.generateKeyPair(1024);
			} else {
				container = device.createContainer("SM2");
				container.generateKeyPair(256);
			}
			CertInstallRequest request = new CertInstallRequest();
			request.setAcceptNo(acceptNo);
			request.setCheckCode(checkCode);
			// certType "1" and keyType "123" are fixed values, sent unchanged in every install
			// request this class builds.
			request.setCertType("1");
			request.setKeyType("123");
			// Subject DN built by concatenation; for certName "demo" it becomes "CN=demo,C=CN".
			// certName is inserted without escaping.
			String subject = "CN=" + certName + ",C=CN";
			
			if (rsaCert) {
				request.setSignAlgorithm(RSA);
				
				
				// RSA Version
				ASN1ObjectIdentifier testOid =new ASN1ObjectIdentifier("1.2.156.112586.3.123456");
				// Only doNew's RSA request adds this extension. It is marked non-critical by the
				// false flag, its value is the bytes of "test" wrapped in an OCTET STRING, and it
				// is paired with the OID above. doRenew and doRegain pass null for both vectors.
				X509Extension testExt = new X509Extension(false,new DEROctetString("test".getBytes() ));
				
				// The OID and the extension go into separate one-element vectors, at the same
				// position in each.
				Vector oidVector = new Vector();
				oidVector.add(testOid);
				
				Vector extVector = new Vector();
				extVector.add(testExt);

				PKCS10CertRequest pkcs10CertRequest = new PKCS10CertRequest(
						"SHA1WithRSA", subject, oidVector, extVector);
				// generate builds and signs the request with the key pair just created in the
				// container. getPKCS10B64 then supplies the Base64 text placed in certReq.
				pkcs10CertRequest.generate(container);
				request.setCertReq(pkcs10CertRequest.getPKCS10B64());
				CertInstallResponse installResponse = certInstall(request);
				// lrainfo is split on the '|' character. The backslashes are needed because split
				// takes a regular expression, in which a bare | would split between every
				// character. "A|B" gives "A" and "B". With fewer than two fields, certB64[1]
				// throws ArrayIndexOutOfBoundsException, which none of the catch blocks convert.
				String[] certB64 = installResponse.getLrainfo().split("\\|");

				// The two fields and the fixed string "123456" go to PKCS7AndPFXCertResponse. Its
				// install writes the result into the container that holds the key pair just
				// generated.
				PKCS7AndPFXCertResponse pkcs7AndPFXCertResponse = new PKCS7AndPFXCertResponse(
						context, certB64[0], certB64[1], "123456");
				pkcs7AndPFXCertResponse.install(container);
			} else { // SM2 Virsion
				request.setSignAlgorithm(SM2);
				PKCS10CertRequest pkcs10CertRequest = new PKCS10CertRequest(
						"SM3WithSM2", subject, null,null);
				pkcs10CertRequest.generate(container);
				request.setCertReq(pkcs10CertRequest.getPKCS10B64());
				CertInstallResponse r = certInstall(request);
				String encryptCert = r.getEncryptCert();
				String signCert = r.getSignCert();
				// For SM2 only the second '|' field of lrainfo is used; the sign and encrypt
				// certificates come from their own response fields.
				String keys = r.getLrainfo().split("\\|")[1];
				SM2CertResponse sm2CertResponse = new SM2CertResponse(context,
						encryptCert, signCert, keys);
				sm2CertResponse.install(container);
			}

			// The success callback is sent only after install returns. Every callback in this
			// class reports isSuccess "1", so failures reach only the caller, as exceptions.
			CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
			callBackRequest.setAcceptNo(acceptNo);
			callBackRequest.setErrorMsg("");
			callBackRequest.setIsSuccess("1");
			certInstallCallBack(callBackRequest);

		}
		catch (ContainerException e) {
			// Device, container, login and key-generation failures all become
			// CertRequestGenerateException with the original message. The two exceptions the
			// method declares itself are rethrown unchanged, and OnlineException from the server
			// steps is not caught at all.
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
		catch (DeviceException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}catch (LoginException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}catch (GenKeyPairException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (CertRequestGenerateException e) {
			throw e;
		} catch (CertResponseInstallException e) {
			throw e;
		} 

	}

	/**
	 * 导入已下载的证书
	 * 
	 * @param acceptNo
	 * @param container
	 * @param checkCode
	 * @throws OnlineException
	 */
	public void doPostpone(String acceptNo, String checkCode,Container container,String certName, boolean rsaCert)
			throws OnlineException, ImportCertException, LoginException,
			NoCertExistException {

		try {
			// Unlike doNew, no key pair is generated. After the check code is verified, the
			// caller's existing container keeps its keys and only receives new sign and encrypt
			// certificates.
			certInstallCheck(acceptNo, checkCode);

			// The server's stored "certcn" value (first entry) has to equal the first GIVENNAME
			// item in the subject of the certificate that getCert(true) returns. On a mismatch the
			// method throws before the container field or the device is touched.
			ApplyDataResponse response = getApplyData(acceptNo, "certcn");
			ApplyData applyData = response.getApplyDatas().get(0);
			String newName = applyData.getColumnData();
			
			String oldName = container.getCert(true).getSubjectDN().getItem("GIVENNAME",0);
			
			if(!oldName.equals(newName)) {
				OnlineException ex = new OnlineException();
				ex.setDetailMessage("证书选择不正确");
				throw ex;	
			}
			
			this.container = container;
			
			CertInstallRequest request = new CertInstallRequest();
			request.setAcceptNo(acceptNo);
			request.setCheckCode(checkCode);
			request.setCertType("1");
			request.setKeyType("123");

			// RSA and SM2 differ here only in the sign algorithm. No certReq is set, so this
			// install request carries no PKCS#10.
			if (rsaCert) {
				request.setSignAlgorithm(RSA);
			} else { // SM2 Virsion
				request.setSignAlgorithm(SM2);
			}
			
			CertInstallResponse r = certInstall(request);			
			
			SignCertAndEncryptCertResponse signCertAndEncryptCertResponse = new SignCertAndEncryptCertResponse(context, r.getSignCert(), r.getEncryptCert());			
			
			signCertAndEncryptCertResponse.install(this.container);
			
		} catch (CertResponseInstallException e) {
			ImportCertException ex = new ImportCertException();
			ex.setDetailMessage(e.getMessage());
			throw ex;		
		} 
		// The callback sits after the try block. Because the single catch always rethrows, the
		// callback runs only when the whole try completed.
		CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
		callBackRequest.setAcceptNo(acceptNo);
		callBackRequest.setErrorMsg("");
		callBackRequest.setIsSuccess("1");
		certInstallCallBack(callBackRequest);

	}

	/**
	 * 立即下载
	 * @param acceptNo
	 * @param device
	 * @param checkCode
	 * @param certName
	 * @param rsaCert
	 * @throws OnlineException
	 * @throws CertRequestGenerateException
	 * @throws CertResponseInstallException
	 */
	public void doRenew(String acceptNo, Device device, String checkCode,
			String certName, boolean rsaCert) throws OnlineException,
			CertRequestGenerateException, CertResponseInstallException {
		try {				
			// Same sequence as doNew, except that the RSA PKCS#10 request carries no extensions;
			// the SM2 branch is identical.
			certInstallCheck(acceptNo, checkCode);
			if (rsaCert) {
				container = device.createContainer("RSA");
				container.generateKeyPair(1024);
			} else {
				container = device.createContainer("SM2");
				container.generateKeyPair(256);
			}
			CertInstallRequest request = new CertInstallRequest();
			request.setAcceptNo(acceptNo);
			request.setCheckCode(checkCode);
			request.setCertType("1");
			request.setKeyType("123");
			String subject = "CN=" + certName + ",C=CN";
			if (rsaCert) {
				request.setSignAlgorithm(RSA);
				PKCS10CertRequest pkcs10CertRequest = new PKCS10CertRequest(
						"SHA1WithRSA", subject, null, null);
				pkcs10CertRequest.generate(container);
				request.setCertReq(pkcs10CertRequest.getPKCS10B64());
				CertInstallResponse r = certInstall(request);
				// Same '|' split as doNew: field 0 and field 1 feed the PKCS7AndPFXCertResponse
				// installer, so at least two fields are needed.
				String[] certB64 = r.getLrainfo().split("\\|");
								
				PKCS7AndPFXCertResponse response = new PKCS7AndPFXCertResponse(
						context, certB64[0], certB64[1], "123456");
				response.install(container);
			} else { // SM2 Virsion
				request.setSignAlgorithm(SM2);
				PKCS10CertRequest pkcs10CertRequest = new PKCS10CertRequest(
						"SM3WithSM2", subject, null,null);
				pkcs10CertRequest.generate(container);
				request.setCertReq(pkcs10CertRequest.getPKCS10B64());
				CertInstallResponse r = certInstall(request);
				String encryptCert = r.getEncryptCert();
				String signCert = r.getSignCert();
				String keys = r.getLrainfo().split("\\|")[1];
				SM2CertResponse response = new SM2CertResponse(context,
						encryptCert, signCert, keys);
				response.install(container);
			}

			CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
			callBackRequest.setAcceptNo(acceptNo);
			callBackRequest.setErrorMsg("");
			callBackRequest.setIsSuccess("1");
			certInstallCallBack(callBackRequest);

		} catch (ContainerException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (DeviceException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}catch (LoginException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}catch (GenKeyPairException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (CertRequestGenerateException e) {
			throw e;
		} catch (CertResponseInstallException e) {
			throw e;
		} 
		
	}

	/**
	 * 立即下载
	 * @param acceptNo
	 * @param device
	 * @param checkCode
	 * @param certName
	 * @param rsaCert
	 * @throws OnlineException
	 * @throws CertRequestGenerateException
	 * @throws CertResponseInstallException
	 */

	public void doRegain(String acceptNo, Device device, String checkCode,
			String certName, boolean rsaCert) throws OnlineException,
			CertRequestGenerateException, CertResponseInstallException {
		try {
			// Begins directly with key generation. Unlike doNew and doRenew, no certInstallCheck
			// call comes first, so the check code only travels inside the certInstall request.
			if (rsaCert) {
				container = device.createContainer("RSA");
				container.generateKeyPair(1024);
			} else {
				container = device.createContainer("SM2");
				container.generateKeyPair(256);
			}
			CertInstallRequest request = new CertInstallRequest();
			request.setAcceptNo(acceptNo);
			request.setCheckCode(checkCode);
			request.setCertType("1");
			request.setKeyType("123");
			String subject = "CN=" + certName + ",C=CN";
			if (rsaCert) {
				request.setSignAlgorithm(RSA);
				PKCS10CertRequest pkcs10CertRequest = new PKCS10CertRequest(
						"SHA1WithRSA", subject, null, null);
				pkcs10CertRequest.generate(container);
				request.setCertReq(pkcs10CertRequest.getPKCS10B64());
				CertInstallResponse r = certInstall(request);
				// Same two-field '|' split and fixed "123456" argument as doNew and doRenew.
				String[] certB64 = r.getLrainfo().split("\\|");				
				PKCS7AndPFXCertResponse response = new PKCS7AndPFXCertResponse(
						context, certB64[0], certB64[1], "123456");
				response.install(container);
			} else { // SM2 Virsion
				request.setSignAlgorithm(SM2);
				PKCS10CertRequest pkcs10CertRequest = new PKCS10CertRequest(
						"SM3WithSM2", subject, null,null);
				pkcs10CertRequest.generate(container);
				request.setCertReq(pkcs10CertRequest.getPKCS10B64());
				CertInstallResponse r = certInstall(request);
				String encryptCert = r.getEncryptCert();
				String signCert = r.getSignCert();
				String keys = r.getLrainfo().split("\\|")[1];
				SM2CertResponse response = new SM2CertResponse(context,
						encryptCert, signCert, keys);
				response.install(container);
			}
			// As in the other flows, the success callback is reached only if key generation,
			// certInstall and install all returned normally.
			CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
			callBackRequest.setAcceptNo(acceptNo);
			callBackRequest.setErrorMsg("");
			callBackRequest.setIsSuccess("1");
			certInstallCallBack(callBackRequest);
		} catch (ContainerException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (DeviceException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}catch (LoginException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}catch (GenKeyPairException e) {
			CertRequestGenerateException ex = new CertRequestGenerateException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (CertRequestGenerateException e) {
			throw e;
		} catch (CertResponseInstallException e) {
			throw e;
		} 
	}

	/**
	 * 解锁
	 * @param acceptNo
	 * @param checkCode
	 * @param device
	 * @param password
	 * @throws OnlineException
	 * @throws SetPasswordException
	 * @throws DeviceException
	 * @throws NoCertExistException
	 */
	public void doUnlock(String acceptNo, String checkCode, Device device,
			String password) throws OnlineException, SetPasswordException,
			DeviceException, NoCertExistException {
		// The status query runs before the business-type check, so an acceptance number of the
		// wrong type still costs one server round trip.
		OnlineStatus status = getStatus(acceptNo);
		
		// The first two characters of acceptNo have to equal BusinessType.doUnlock. An acceptNo
		// shorter than two characters makes substring throw StringIndexOutOfBoundsException rather
		// than OnlineException.
		if(!(acceptNo.substring(0, 2)).equals(BusinessType.doUnlock)) {
			OnlineException e = new OnlineException();
			e.setDetailMessage("业务类型不正确");
			throw e;					
		}

		
		// Only UnInstall proceeds; UnPay, WaitForCheck, Completed and Unknown are all rejected
		// with the same message.
		if (!status.equals(OnlineStatus.UnInstall)) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage("证书状态异常");
			throw ex;
		}
		certInstallCheck(acceptNo, checkCode);
		
		// Same identity check as doPostpone, but against the GIVENNAME of the device's sign
		// certificate at index 0 instead of a container's certificate.
		ApplyDataResponse response = getApplyData(acceptNo, "certcn");
		ApplyData applyData = response.getApplyDatas().get(0);
		String certCn = applyData.getColumnData();
		String oldName = device.getSignCert(0).getSubjectDN().getItem("GIVENNAME",0);
		
		if(!oldName.equals(certCn)) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage("选择证书不正确");
			throw ex;
		}
		
		// Reached only after the type, status, check-code and name checks all pass.
		// device.initPassword gets the fixed first argument "123456" and the caller's password; if
		// it throws, the callback below is skipped.
		device.initPassword("123456", password);
		CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
		callBackRequest.setAcceptNo(acceptNo);
		callBackRequest.setErrorMsg("");
		callBackRequest.setIsSuccess("1");
		certInstallCallBack(callBackRequest);
	}

	@Deprecated
	public void certDownload(String acceptNo, String checkCode,
			String businessType) throws OnlineException,
			CertResponseInstallException {
		

	}

	
	@Deprecated
	public RequestForm getRequestForm(String businessId) throws OnlineException{
		return null;
	}

	/**
	 * 检验查询码和验证码
	 * 
	 * @param acceptNo
	 * @param checkCode
	 * @throws OnlineException
	 */
	public void certInstallCheck(String acceptNo, String checkCode)
			throws OnlineException {
		// Public, and also called first by doNew, doPostpone, doRenew and doUnlock. It returns
		// nothing, so success is signalled only by returning without an OnlineException.
		try {
			CertInstallCheckRequest request = new CertInstallCheckRequest();// 获取检验的Request
			request.setAcceptNo(acceptNo);
			request.setCheckCode(checkCode);
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			manager.certInstallCheck(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
	}

	public void certInstallCallBack(CertInstallCallBackRequest request)
			throws OnlineException {

		try {
			// Sends whatever the caller put in the request. Within this class it is always filled
			// with the acceptance number, an empty error message and isSuccess "1".
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			manager.certInstallCallBack(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}

	}

	/**
	 * 根据req信息生查询码 AcceptNoQueryRequest request 验证信息
	 * AcceptNoQueryResponse response 查询码接收类
	 */
	public AcceptNoQueryResponse acceptNoQuery(AcceptNoQueryRequest request)
			throws OnlineException {

		// Also catches org.apache.http.HttpException, written out in full because the simple name
		// HttpException already refers to the imported server exception. Both end as the same kind
		// of OnlineException.
		AcceptNoQueryResponse response = new AcceptNoQueryResponse();
		try {
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			response = manager.acceptNoQuery(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (org.apache.http.HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
		return response;
	}

	/**
	 * 该方法为根据证书序列号获取查询码 根据req信息生成Response
	 * 
	 * @param request
	 * @return
	 * @throws OnlineException
	 */
	public AcceptNoQueryBySerialResponse acceptNoQueryBySerial(
			AcceptNoQueryBySerialRequest request) throws OnlineException {

		AcceptNoQueryBySerialResponse response = new AcceptNoQueryBySerialResponse();
		try {
			// Passes the caller's request straight to the manager; nothing is validated or filled
			// in here.
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			response = manager.acceptNoQueryBySerial(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}

		return response;
	}

	/**
	 * 
	 * @param acceptNo
	 * @return
	 * @throws OnlineException
	 */
	public ApplyDataResponse getApplyDataAll(String acceptNo)
			throws OnlineException {
		ApplyDataResponse response = new ApplyDataResponse();

		GetApplyDataAllRequest request = new GetApplyDataAllRequest();
		// Unlike getApplyData there is no column filter: only the acceptance number is sent, and
		// the result is the same ApplyDataResponse type.
		request.setAcceptNo(acceptNo);
		try {
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			response = manager.getApplyDataAll(request);
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
		return response;
	}

	/**
	 * 获取可选的收费套餐
	 * 
	 * @param acceptNo
	 * @return
	 * @throws OnlineException
	 */
	public ChargePlanResponse getChargePlan(String acceptNo)
			throws OnlineException {
		ChargePlanResponse response = new ChargePlanResponse();
		try {
			// The acceptance number goes to the manager directly, not wrapped in a request object,
			// and the manager's response is returned unchanged.
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			response = manager.getChargePlan(acceptNo);

		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
		return response;
	}
	
	/**
	 * 
	 * 支付宝付款
	 * 
	 * @param _alipay_handler
	 * @param acceptNo
	 * @param serviceFee
	 * @param mediumFee
	 * @throws OnlineException
	 */
	public Result alipay(Handler _alipay_handler, String acceptNo,
			float serviceFee, float mediumFee) throws OnlineException {

		Result r;

		try {
			// Each call builds a new MAliPay with the given Handler and passes it the same
			// onlineUrl used for enrollment, plus both fees as floats. Only
			// ResultDataParseException is converted; any unchecked exception from MAliPay passes
			// through.
			MAliPay mAliPay = new MAliPay(context, _alipay_handler);

			r = mAliPay.pay(onlineUrl, acceptNo, serviceFee, mediumFee);

		} catch (ResultDataParseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}

		return r;
	}
	
	/**
	 * Result type of getStatus: codes "0" to "3" give UnPay, WaitForCheck, UnInstall and Completed
	 * in that order, and Unknown covers every other code. doUnlock continues only on UnInstall.
	 */
	public enum OnlineStatus {
		Unknown, UnPay, WaitForCheck, UnInstall, Completed
	}
	
	/**
	 * 
	 * 获取证书列表。
	 * 
	 * @param fullName
	 * @return
	 * @throws OnlineException
	 */
	public List<String> getCertList(String fullName) throws OnlineException {
		
		CertListQueryResponse response = new CertListQueryResponse();
		// Queries by full name and returns response.getCertList() as is, with the same exception
		// wrapping as the other server calls.
		CertListQueryRequest request = new CertListQueryRequest();
		request.setFullName(fullName);
		
		try {
			ServerManager manager = ServerManager.getManager(context,onlineUrl);
			response = manager.getCertList(request);
			return response.getCertList();
		} catch (UnsupportedEncodingException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ResponseDataException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (HttpException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		} catch (ServerResponseException e) {
			OnlineException ex = new OnlineException();
			ex.setDetailMessage(e.getMessage());
			throw ex;
		}
	}
	
}
