/*
 * Builds protobuf request messages for a remote signing and preservation service, hands each one
 * to InterfaceServiceImpl together with a target URL, and prints the JSON object that comes back.
 * Every demo method follows the same order: fill an outer builder with an interface code, mac key
 * and app id, fill a nested subject builder, build the subject, attach it to the outer builder,
 * build the outer message, then make one service call. The two query demos go one step further:
 * unless returnCode is "9998", they Base64-decode returnMessage and parse the bytes back into a
 * protobuf message. No state is shared between methods, since each creates its own builders,
 * formatter and service instance.
 */
package com.pelraRen;

import com.pelraRen.model.DataSecurityProto;
import com.pelraRen.model.FileSecurityProto;
import com.pelraRen.model.QueryDataProto;
import com.pelraRen.service.InterfaceServiceI;
import com.pelraRen.service.impl.InterfaceServiceImpl;
import com.pelraRen.util.FileUitl;
import com.pelraRen.util.StringUtil;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Holds only static demo methods; there are no fields, so each method can be run on its own
 * without any setup order.
 */
public class ClientTestDemo {
	/**
	 * Only dataSecurityDemo is invoked, so the file, query, verify and ceshi demos run only if a
	 * call to them is added here; each declares throws Exception, so any failure ends main with a
	 * stack trace.
	 */
	public static void main(String[] args) throws Exception {
		//电子印章
		dataSecurityDemo();
	}
	
	/**
	 * Sends one seal record (interface code "0001") and prints the reply, following the
	 * outer-builder, subject-builder, build, send order described above.
	 */
	public static void dataSecurityDemo() throws Exception{
		// 服务ip:端口/xinbibao/appService/dataSecurity
		String url = "http://192.168.3.201:8080/xinbibao/appService/dataSecurity";
		// The key travels inside the message as an ordinary field via setMackey below, not as a
		// transport header, so it has to be set before builder.build() for the request to carry
		// it.
		String mackey = "YOUR_MAC_KEY"; // 秘钥
		String appId = "YOUR_APP_ID";
        // Captured once, so the signTime set later reflects the moment this method started rather
        // than the moment the request is sent.
        Date date=new Date();
        // The pattern keeps only year, month and day, so signTime holds no time of day and two
        // runs on the same day produce identical signTime values.
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
		
		// The outer message carries routing and credentials (interface code, mac key, app id),
		// while the record itself goes in the nested DataSubject attached later.
		DataSecurityProto.DataSecurity.Builder builder = DataSecurityProto.DataSecurity.newBuilder();
		// interfaceCode接口码
		builder.setInterfaceCode("0001");
		builder.setMackey(mackey); // 秘钥
		builder.setAppId(appId);// 业务系统ID
		// The subject is filled through its own builder and only joins the outer builder as a
		// finished message, which is why every subject setter must come before
		// subjectBuilder.build().
		DataSecurityProto.DataSecurity.DataSubject.Builder subjectBuilder = DataSecurityProto.DataSecurity.DataSubject.newBuilder();
		subjectBuilder.setAppName("PACS");
		// Generated on every call, unlike the fixed business ids in the query demos, so each run
		// submits under a new business id; the query demos then need the id the server actually
		// stored, not this one.
		subjectBuilder.setBusinessId(StringUtil.getRandomCode(8, 0));//8位随机业务标识
		subjectBuilder.setBusinesstype("检查999");  // 检查检验/财务ms账单/合同
		subjectBuilder.setOperationtype("审核检查报告");  // 录入、审核检查报告，财务账单,合同下载
		subjectBuilder.setSignuser("刘医生9999999");  // 签名人名称
		subjectBuilder.setSignuserid("10000015");
		subjectBuilder.setOpObjectName("张三");  // 操作对象名称
		subjectBuilder.setOpObjectID("111"); // 操作对象标识
		// SIGNSEAL goes together with the seal image set further down; per the inline note, a
		// plain signature would use "SIGNATURE" instead.
		subjectBuilder.setDatatype("SIGNSEAL");// 签章：SIGNSEAL；签名："SIGNATURE"
		
		
		// The original data, signature and certificate are forwarded exactly as written, with no
		// encoding, hashing or checking in this method, so the server receives them as text
		// fields.
		String sourcedata = "测试";//原文数据
		String signature = "MEUCIQC5xPj7D1KdLYEAeR2VT6iz2qgjITHmdTpbJUEVQOZsjgIgS+1kFr2MV/GxXvgaWZGDxNPkpZy4ETrjoKlO42b6rJU=";//数字签名的值
		String signCertBASE64 = "MIID7TCCAtWgAwIBAgIIcxIA0wAFdrcwDQYJKoZIhvcNAQEFBQAwaTELMAkGA1UEBhMCQ04xDjAMBgNVBAgTBUhlYmVpMRUwEwYDVQQHEwxTaGlqaWF6aHVhbmcxDjAMBgNVBAoTBWhlYmNhMQ4wDAYDVQQLEwVoZWJjYTETMBEGA1UEAxMKSGVCZWlSU0FDQTAeFw0xODA3MjQwNzQ0MTVaFw0xOTA3MjQwNzQ0MTVaMIGqMRIwEAYDVQQIDAnmsrPljJfnnIExDjAMBgNVBAoMBWhlYmNhMQ4wDAYDVQQLDAVoZWJjYTEpMCcGA1UECwwgNDAyODQ5ZWU2MDM1OGVjZjAxNjA0NDVkMDY2YzEwMDgxGDAWBgNVBCoMD+mrmOS/iumjnjY5MjkxNjEbMBkGA1UEAQwSMTMwMTIxMTk4OTAyMTgxODM2MRIwEAYDVQQDDAnpq5jkv4rpo54wWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATsdUit2h7/s78PodtQhZVHmmcXpm4n+smVxVIdg1TQAi2OmjM/FehKkTmuMmk71s5Tdpk/mxf5M0EUzJ4N8XB7o4IBIDCCARwwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBS36HwLV2aA9lGeUCcH9wBPvW1+ZzBABgNVHR8EOTA3MDWgM6Axhi9odHRwOi8vY3JsLmhlYmNhLmNvbS9jcmxkb3dubG9hZC9IZUJlaVJTQUNBLmNybDBLBggrBgEFBQcBAQQ/MD0wOwYIKwYBBQUHMAKGL2h0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hlQmVpUlNBQ0EuY2VyMB0GA1UdDgQWBBSQZ911jcHUCYgdGUKxgzUMMg+S4zANBgkqhkiG9w0BAQUFAAOCAQEAQNaqCzKDW5qbqqlwEDp13n0HuXvaVhXGZFEHYGkaw7vwu406tJk2PQpz4KmKeia+M+oHsiv17OCRYoe8rYHFaIeeRH0veGIvbEadk80bB6cuHWdr0fYlOwn9yTEORnl3QbszWGSfMZlzMuQ7+PmZsSZ9NEDunAsrxxJT/jTOq7/iKtKsYpFAvmm48U3ugjX/YQfQbnvvatvYuWFjZfa0VgO/aLngcndgdZ/kESLr6k3W8IL/OiqTBLCOE4/nL6BAjKQoSdpzOxJQPo592bLorODzplprR5BgMvzQv6gMKAYvqVtnpYZ61Ro4/XOuaWLq3U3vuhaTk9uKBkcUR7D4uw==";
        // The four setters below fill the signature part of the subject; their order among
        // themselves does not matter, because only the final build() freezes the values.
        subjectBuilder.setSourcedata(sourcedata);
        subjectBuilder.setSignature(signature);
        // format.format(date) is evaluated here, so signTime uses the pattern from the formatter
        // created at the top of the method.
        subjectBuilder.setSignTime(format.format(date));
        subjectBuilder.setSignCertBASE64(signCertBASE64);
      
		  // A Base64 blob passed through unchanged into timeStampData; nothing in this class
		  // parses or validates it.
		  String timeStampData = "MIIHQDAVAgEAMBAMDk9wZXJhdGlvbiBPa2F5MIIHJQYJKoZIhvcNAQcCoIIHFjCCBxICAQMxCzAJBgUrDgMCGgUAMF0GCyqGSIb3DQEJEAEEoE4ETDBKAgEBBgMqAwQwITAJBgUrDgMCGgUABBSagD5um7KDdsQO8zytbDP01AvIBAIJAK98cAs2RU4/GA8yMDE4MDMxOTAzMTgyMVoCAWSgggU1MIIFMTCCBBmgAwIBAgIIS7gAjAAAHTQwDQYJKoZIhvcNAQEFBQAwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0EwHhcNMTYxMDI2MDI1NjExWhcNMjExMDI1MDI1NjExWjCBgjELMAkGA1UEBhMCQ04xEjAQBgNVBAgMCeays+WMl+ecgTESMBAGA1UEBwwJ55+z5a625bqEMRUwEwYDVQQKDAzmsrPljJfohb7nv5QxFTATBgNVBAsMDOaKgOacr+aUr+aMgTEdMBsGA1UEAwwU5rKz5YyXQ0HmioDmnK/mlK/mjIEwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMfJAnqf9ALyMJ49DTmceDr9SZtFXUjF9WoOsOA/BMfP8tO/Q3/97faUHyhcn2GiyN6htlPaaYRB4hLpuln3OySRwtmpSmBwzu4NNJOjuimaZK5obVqRJ2xgCVfYVlWP+B7Tu+gsP9O++Vb677e0u8m1KanZCLCNSz2PnF6+aiTFAgMBAAGjggKJMIIChTAMBgNVHRMEBTADAQEAMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDCDALBgNVHQ8EBAMCAMAwEQYJYIZIAYb4QgEBBAQDAgBAMB8GA1UdIwQYMBaAFO6sjAQTHJnpPJ4pTJaJG6HrKeHwMIH8BgNVHR8EgfQwgfEwge6ggeuggeiGgaNsZGFwOi8vMTkyLjE2OC4yMDMuMTQ1OjM4OS9DTj1IZWJjYVN1YkNBUlNBZ3JvdXAwLENOPUhlYmNhU3ViQ0FSU0EsIE9VPUNSTERpc3RyaWJ1dGVQb2ludHMsIG89aGViY2E/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdD9iYXNlP29iamVjdGNsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50hkBodHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlYmNhU3ViQ0FSU0Fncm91cDAuY3JsMIH2BggrBgEFBQcBAQSB6TCB5jCBmwYIKwYBBQUHMAKGgY5sZGFwOi8vMTkyLjE2OC4yMDMuMTQ1OjM4OS9DTj1IZWJjYVN1YkNBUlNBLENOPUhlYmNhU3ViQ0FSU0EsIE9VPWNBQ2VydGlmaWNhdGVzLCBvPWhlYmNhP2NBQ2VydGlmaWNhdGU/YmFzZT9vYmplY3RDbGFzcz1jZXJ0aWZpY2F0aW9uQXV0aG9yaXR5MEYGCCsGAQUFBzAChjpodHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlYmNhU3ViQ0FSU0EuY2VyMB0GA1UdDgQWBBQSfX+X+BbR2wgohkbAV/2MiXly9jANBgkqhkiG9w0BAQUFAAOCAQEAXIBTN/3NYwusS48acoo0T7x5gPbxvYwCC/pvwGf+MaxBKyTTk170bj2AAhQxICJxjGs+oNbsrAKjyOHb10JVYp+qdFAdZEOfhfJUpq132hNVly8DZRS/1KisoJziAnllblwm5qI1GVGnIOFEoqHfLwlDz0VB9M5l3CebsdXufo9rPESh1Ga10SGadxbXFT2jpMQUWGGpJe8H/3oE9ouQDXySdjldZ2PyfW2yubUnp1QlNs8r+H/nlZiGBtFlEaDqv0GRo0rCg/8f1pMPSlKmeTlI6mJFxKeznHDFiqVU48dfKUhcWNtf2ZrCZD5mxglHbjZgR+hR8BXOcltxBn9z9zGCAWYwggFiAgEBMDEwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0ECCEu4AIwAAB00MAkGBSsOAwIaBQCggYwwGgYJKoZIhvcNAQkDMQ0GCyqGSIb3DQEJEAEEMBwGCSqGSIb3DQEJBTEPFw0xODAzMTkwMzE4MjFaMCMGCSqGSIb3DQEJBDEWBBQpPbR6a8cs0q8RRgTMAuld/UaRmzArBgsqhkiG9w0BCRACDDEcMBowGDAWBBQm/mMs5mKRq7o5slQueVWQazwv5zANBgkqhkiG9w0BAQEFAASBgKItAezwrIPDKtp8033RbsZgDXdOzLxI3RopsUPuz8bE54VH60obM5R0VRTRqp4yW9b1GT0WZNrilALVrahu/RsELctnfvTuQonHxDZly9dKPnqMOvr0R6eVoMUZpC6ACzB6M/No2TRdgagiqVUzhvdg1TWAw8PTCVDtjmxcXtLq";
		  subjectBuilder.setTimeStampData(timeStampData);//时间戳数据
		  
		  // Stored on its own field next to timeStampData, so the server receives the time-stamp
		  // certificate separately from the signer certificate set earlier.
		  String timeStampCertBase64 = "MIIDGzCCAr6gAwIBAgIIS8MA4gAADNMwDAYIKoEcz1UBg3UFADBpMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRMwEQYDVQQDDApIZUJlaVNNMkNBMB4XDTE2MDYwNTE2MDAwMFoXDTE5MDYwNjAwNDkwMFowfzESMBAGA1UECAwJ5rKz5YyX55yBMQ4wDAYDVQQKDAVoZWJjYTEOMAwGA1UECwwFaGViY2ExGDAWBgNVBCoMD+adjuaFp+i2hTgwNDE5NTEbMBkGA1UEAQwSMTQwMzIxMTk4NzEwMjEwOTE0MRIwEAYDVQQDDAnmnY7mhafotoUwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATJe1eT3bH8uirv67hRkgwQtm1RkcqkuzC7swutYFhHSmSQfXpuNmkFTwr2YUimzO6g+1VAzKnlBIZu1HgNa4q+o4IBNjCCATIwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBTbvkKWXhLQo5GSHMOkrUhEZHwdFTBOBgNVHR8ERzBFMEOgQaA/hj1odHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlQmVpU00yQ0Fncm91cDAuY3JsMFMGCCsGAQUFBwEBBEcwRTBDBggrBgEFBQcwAoY3aHR0cDovL2NlcnQucHVibGlzaC5zZXJ2ZXI6ODg4MC9kb3dubG9hZC9IZUJlaVNNMkNBLmNlcjAdBgNVHQ4EFgQUcLSiBqUZkPReA3pktfYVSCNtIEQwDAYIKoEcz1UBg3UFAANJADBGAiEAkWspu5xabRTYf8Fjgn5lt8kuFvqWnJfFDZ/eBiS4Zn8CIQCi+XNauCjOkHWtzNCMlrWYJeUE0EK5ao5bu8e+Nn5IRg==";
		  subjectBuilder.setTimeStampCertBase64(timeStampCertBase64);//时间戳证书
		  // Base64 text for the seal image; it goes with datatype SIGNSEAL and is attached
		  // unchanged.
		  String sealBase64 = "MIIGGjCCBfYCAQECCAIUcqnMOu7gMAcGBSsOAwIaAgEBAgEADBYyJjEyNzg3MDc1MzEzMDk2ODM3MjU2DAMyJjEwPDELMAkGA1UEBgwCQ04xLTArBgNVBAMMJOays+WMl+iFvue/lOi9r+S7tuenkeaKgOaciemZkOWFrOWPuDAbMQswCQYDVQQGDAJDTjEMMAoGA1UEAwwDMiYxMBsxCzAJBgNVBAYMAkNOMQwwCgYDVQQDDAMyJjEwIwIBAQQeMBwGA1UEKgwV5Y+45rOV5Y6F5rWL6K+VMzQ3MzIwFw0xNzA2MjkwMzQwMTJaMIIFCwIBFAIBChYDZ2lmA4IE/ABHSUY4OWGdAE8AogcANjY1mJiX8/Pz19fWbm5surq5AAAA////IfkEAQAABwAsAAAAAJ0ATwAAA/94utz+MMpJq7046827/2AojmRpnmiqrmzrvnAsz3Rt33iu73zv/8BgrwAoyASEgECoCxgMyxfhCYgyT0iCNSJ4Gh2CwnfkNGivqa5hzAWsHQM3dDQ1BH6CgX6LfRIoA14NZQZVImV3O2EBck+FA2lPiRIFT5AKA3WCIYg6AwUEcgBJn4x2KIFvE5WGB3GOAJcgnTiZsAV8B2qyJKm8ArlTfweESbkcZcM2toUEvA0CbpMkZbJEpwvRp2VF1JItRGwLr4W4q5sk2nNIjtOVa3WtIezYLKlb9GbHDlPyI6l/yHXL5oZAvH0b1IlToe2SAFNmnkUAaEKhJiWDqPhBqEH/IYyGrkQtbFOII4dUjiI+aGRphLZYMtwU4IbxQpmRs1ISwPlOoz4QHmMW2phBm7J0jnZKaKSFm0kK6p6eaORPQbgGoJq2NFFn2oOeyq7B9PAQJwtRx/oxKPbNRCoAFNAyeClVw6e6HNRUXVBQQT65XLfOtYJyoRqvIqRlw2vBFwRtd8hpeYc4xFtocc4ckFP5gLATZYCFGivinURMltRpoVtRzoCHARjJLQxhD4p+SU93qFZbEmdgrkF/UwMrwBeAjMncCmxAN6FyqOuVcNMq087XDQbU/Ehor4OZxi/U2aeJdL/kFmgBIUeFI7NCFl4+zj2ubQm96F08pDJTcHZN/zvVRdEDN811nnDSKXINNiBhFU8AukXwzkiQQROAM4vlt1JJUG23wiei8KKYXwsC4KFN/tXX3AN5gCIKhh8Q0RkDr0RYQj8Q8lPSQyJp6BmHOvrDY0pEktYBMBO8ohkLeeyDiCgnaqAWGPaFQdUoBbxW4QrveDcDSoVEucGUDRxIDJTYNdBXGnWcEQ0Ao0Cohx5iGCeGjR28tyQIZKpoxHti6kJdGnJoNiSRiMKCJwb5mFFCVkHq6Z59j/4Gh2yIwkmVjwyU6EcLbyk6wX6qlMANnnnMqWUecph1AakmGsUkS3bso92FgLl06pEGuWrBgm4OusJzMIKhSUoz5nUQDv/0DCQofMPyJ+GVjizK6LK63CWDZPgIu0Ie0yaFi6wuWRrSpxIGysGCiMlXw3v1FCiCagS14xc+2Ob0CIvexvBXjtEd9QE5kzxniGyXLJigsu091u8LJZrDQB3WVsCuX8eukc8dzyV7AcEIsfYCRLE6oF6MjphDcHvHxoZsCD35KjKTAB4zswcE6xKPHpLEk6iv6VFhLXWcXhBxBHUA/eun9GD43BpgQqfvnks9UTQgFyF08geL+MWIMi3rolNRLCaDwXhpdGfjW1dLsMVzkHADNDB0jqbjT+JZXRGpUpM0xwvqKNFmLnTPNFqiBlJqAcW9wImsSUHBkEks1ElMIkTAiRYyCi9d8SEGR0k33s6i9CiNxeAkhpJonHem+d9ITrgaegm2QdUVDTmHoXpKcdZOFpAEonPE7TOI9cnuVJDStpqlmiy8CmJ0ytkMsF5IZIDQ7xt88yo4YZz1YX6ZcfKWR8u9AvK28HSxMDxNhbopJM3H1h/OlCX1T2O5/Abv7NkqGsrJzf480L8osA2ApalcDwgWMwS6BEk+aJSjHEjBClrwghjMoAY3yMEOevCDIAyhCEdIwhKa8IQoTKEKa5AAADswADAHBgUrDgMCGgMVAVAm/EER5UhDw/uhJGyFunkpl6De";
		  subjectBuilder.setSealBase64(sealBase64);//印章图片
		 
		// The subject is built before it is set on the outer builder. Built protobuf messages are
		// immutable, so edits to subjectBuilder after this line don't reach the request.
		DataSecurityProto.DataSecurity.DataSubject dataSubject = subjectBuilder.build();
		// Attaches the already-built subject; setting the subject a second time would replace this
		// one rather than add another.
		builder.setDataSubject(dataSubject);
		
		// From here on dataSecurity is immutable, so the service call below sees exactly the
		// fields set above.
		DataSecurityProto.DataSecurity dataSecurity  = builder.build();
		// A new service object is created in each demo; none is reused across calls.
		InterfaceServiceI service = new InterfaceServiceImpl();
		// The whole protobuf message and the URL go to the service, which returns a JSONObject;
		// the println below calls toString on it directly, so a null return would throw there.
		JSONObject json = service.DataSecurityProtoService(url, dataSecurity);
		System.out.println("--------------json----------------"  + json.toString() );
	}
	//电子文档
	public static void fileSecurityDemo() throws Exception{
		// 服务ip:端口/preservation/appService/fileSecurity
		String url = "http://192.168.3.201:8080/preservation/appService/fileSecurity";
		// Copied into the FileSecurity message with setMackey below, exactly as in the seal demo.
		String mackey = "YOUR_MAC_KEY"; // 秘钥
		String appId = "YOUR_APP_ID";
        
		// Same envelope pattern as the seal demo, but built with interface code "0002" and
		// carrying a FileSubject instead of a DataSubject.
		FileSecurityProto.FileSecurity.Builder builder =  FileSecurityProto.FileSecurity.newBuilder();
		// interfaceCode接口码
		builder.setInterfaceCode("0002");
		builder.setMackey(mackey); // 秘钥
		builder.setAppId(appId);// 业务系统ID
		
		FileSecurityProto.FileSecurity.FileSubject.Builder subjectBuilder = FileSecurityProto.FileSecurity.FileSubject.newBuilder();
		// A fresh random business id per run, so the same document uploaded twice gets two
		// different ids.
		subjectBuilder.setBusinessId(StringUtil.getRandomCode(8, 0));//8位随机业务标识
		// setYwgxr takes a free-text value; it is just one more string field on the subject.
		subjectBuilder.setYwgxr("担保机构与投标人员");
		subjectBuilder.setBusinessName("电子保函测试"); 
		// The document is read from a fixed drive path on the machine running this code, and the
		// returned string goes into fileData; if that file is missing or unreadable,
		// encodeBase64File decides what happens and the request is never built.
		String fileData  = FileUitl.encodeBase64File("D:\\aaa.doc");
		subjectBuilder.setFileData(fileData);  //文档的base64数据
		// The type string is set independently of the path above, so if a different file is read
		// here this value has to be changed to match it.
		subjectBuilder.setFileType("doc");  // 文档类型
		
		// As in the seal demo, the subject is built first and then attached, so later changes to
		// subjectBuilder would not reach fileSecurity.
		FileSecurityProto.FileSecurity.FileSubject fileSubject = subjectBuilder.build();
		builder.setFileSubject(fileSubject);
		
		FileSecurityProto.FileSecurity fileSecurity  = builder.build();
		InterfaceServiceI service = new InterfaceServiceImpl();
		// Uses the FileSecurityProto service method rather than DataSecurityProtoService, so the
		// two message types go through separate service calls.
		JSONObject json = service.FileSecurityProto(url, fileSecurity);
		System.out.println("--------------json----------------"  + json.toString() );
	}
	//获取数据
	public static void getDataSecurityDemo() throws Exception{
		
		// 服务ip:端口/preservation/appService/queryData
		String url = "http://127.0.0.1:8081/preservation/appService/queryData";
		// Query requests also carry the mac key and app id in the message body, so they need the
		// same credentials as the submission demos.
		String mackey = "YOUR_MAC_KEY"; // 秘钥
		String appId = "YOUR_APP_ID";
        
		// Queries reuse one QueryData message type, and interface codes "1001", "1002" and "1003"
		// pick which lookup the server runs.
		QueryDataProto.QueryData.Builder builder = QueryDataProto.QueryData.newBuilder();
		// interfaceCode接口码
		builder.setInterfaceCode("1001");
		builder.setMackey(mackey); // 秘钥
		builder.setAppId(appId);// 业务系统ID
		
		QueryDataProto.QueryData.QuerySubject.Builder subjectBuilder = QueryDataProto.QueryData.QuerySubject.newBuilder();
		// Fixed values rather than random ones: a lookup only finds a record if both the business
		// id and the data save code match what the server holds.
		subjectBuilder.setBusinessId("64764151");//业务标识ID
		// The save code is passed as-is and no format check is made here.
		subjectBuilder.setDataSaveCode("SJBQ20180807180300819");//数据标签号
		QueryDataProto.QueryData.QuerySubject querySubject = subjectBuilder.build();
		builder.setQuerySubject(querySubject);
		
		QueryDataProto.QueryData queryData  = builder.build();
		InterfaceServiceI service = new InterfaceServiceImpl();
		// The reply is expected to hold a returnCode and, when it succeeds, a returnMessage
		// containing Base64-encoded protobuf bytes.
		JSONObject json = service.QueryDataProto(url, queryData);
		System.out.println("--------------json----------------"  + json.toString() );
		// getString throws JSONException if returnCode is absent. Only "9998" skips decoding;
		// every other code, including unexpected ones, falls through to the Base64 and parse
		// steps.
		if(!json.getString("returnCode").equals("9998")){
			// Turns the Base64 text in returnMessage back into the raw serialized bytes of a
			// DataSecurity message.
			byte[] byteArray = Base64.decode(json.getString("returnMessage"));
			// parseFrom throws InvalidProtocolBufferException if the bytes do not form a valid
			// message, so a non-"9998" reply that carries ordinary text instead of encoded data
			// ends the method there.
			DataSecurityProto.DataSecurity  data  = DataSecurityProto.DataSecurity.parseFrom(byteArray);
			// Prints the protobuf text form, which lists every populated field, including the
			// credentials carried in the decoded message.
			System.out.print(data.toString() );
		}
	}
	//获取文档数据
		public static void getDocumentDataDemo() throws Exception{
			// 服务ip:端口/preservation/appService/queryData
			String url = "http://127.0.0.1:8081/preservation/appService/queryData";
			// Same credential pair as the other demos, sent in the query message.
			String mackey = "YOUR_MAC_KEY"; // 秘钥
			String appId = "YOUR_APP_ID";
	        
			QueryDataProto.QueryData.Builder builder = QueryDataProto.QueryData.newBuilder();
			// interfaceCode接口码
			builder.setInterfaceCode("1002");
			builder.setMackey(mackey); // 秘钥
			builder.setAppId(appId);// 业务系统ID
			
			QueryDataProto.QueryData.QuerySubject.Builder subjectBuilder = QueryDataProto.QueryData.QuerySubject.newBuilder();
			// As in the data query, both ids must match a stored record for the server to return
			// one.
			subjectBuilder.setBusinessId("69295745");//业务标识ID
			subjectBuilder.setDataSaveCode("SFCZ20180801124657763");//数据标签号
			QueryDataProto.QueryData.QuerySubject querySubject = subjectBuilder.build();
			builder.setQuerySubject(querySubject);
			
			QueryDataProto.QueryData queryData  = builder.build();
			InterfaceServiceI service = new InterfaceServiceImpl();
			JSONObject json = service.QueryDataProto(url, queryData);
			System.out.println("--------------json----------------"  + json.toString() );
			// Same gate as the data query: decoding is attempted for any returnCode other than
			// "9998", and a missing key throws JSONException.
			if(!json.getString("returnCode").equals("9998")){
				byte[] byteArray = Base64.decode(json.getString("returnMessage"));
				// Parses the decoded bytes as a FileSecurity message; a reply holding a
				// DataSecurity record would either fail to parse or yield mismatched fields.
				FileSecurityProto.FileSecurity  fileSecurity  = FileSecurityProto.FileSecurity.parseFrom(byteArray);
				// Prints only fileData, the Base64 document text, not the whole message; decoding
				// it back to a file would be a separate step.
				System.out.print(fileSecurity.getFileSubject().getFileData());
			}
		}
		/**
		 * Sends a verification request (interface code "1003") that identifies a stored record and
		 * supplies a fingerprint, then prints the raw JSON reply without checking returnCode or
		 * decoding anything.
		 */
		public static void getVerifyCertSign() throws Exception{
			// 服务ip:端口/preservation/appService/verifyData
			String url = "http://192.168.3.201:8080/preservation/appService/verifyData";
			// Carried in the QueryData message like the other query demos.
			String mackey = "YOUR_MAC_KEY"; // 秘钥
			String appId = "YOUR_APP_ID";
	        
			QueryDataProto.QueryData.Builder builder = QueryDataProto.QueryData.newBuilder();
			// interfaceCode接口码
			builder.setInterfaceCode("1003");
			builder.setMackey(mackey); // 秘钥
			builder.setAppId(appId);// 业务系统ID
			
			QueryDataProto.QueryData.QuerySubject.Builder subjectBuilder = QueryDataProto.QueryData.QuerySubject.newBuilder();
			// Refers to the same record as the data query demo, so the verification runs against
			// that stored entry.
			subjectBuilder.setBusinessId("64764151");//业务标识ID
			subjectBuilder.setDataSaveCode("SJBQ20180807180300819");//数据标签号
			// The fingerprint string is sent exactly as written, with no hashing in this method;
			// the server compares whatever it derives with this value.
			subjectBuilder.setDataFingerPrint("测试");//数据指纹
			QueryDataProto.QueryData.QuerySubject querySubject = subjectBuilder.build();
			builder.setQuerySubject(querySubject);
			
			QueryDataProto.QueryData queryData  = builder.build();
			InterfaceServiceI service = new InterfaceServiceImpl();
			// Uses VerifyDataProto, a different service method from QueryDataProto even though the
			// message type is the same.
			JSONObject json = service.VerifyDataProto(url, queryData);
			// print rather than println, so no newline follows the JSON output.
			System.out.print(json.toString());
		}
		
		/**
		 * Builds the same DataSecurity request as dataSecurityDemo, with only a few subject values
		 * different, and sends it to the dataSecuritycs path through service.ceshi instead of
		 * DataSecurityProtoService.
		 */
		public static void ceshi() throws Exception{
			// 服务ip:端口/preservation/appService/dataSecuritycs
			String url = "http://192.168.3.201:8080/preservation/appService/dataSecuritycs";
			// Set into the message through setMackey, as in the other demos.
			String mackey = "YOUR_MAC_KEY"; // 秘钥
			String appId = "YOUR_APP_ID";
	        // Captured once and formatted as yyyy-MM-dd below, so signTime again has day precision
	        // only.
	        Date date=new Date();
	        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
			
			DataSecurityProto.DataSecurity.Builder builder = DataSecurityProto.DataSecurity.newBuilder();
			// interfaceCode接口码
			builder.setInterfaceCode("0001");
			builder.setMackey(mackey); // 秘钥
			builder.setAppId(appId);// 业务系统ID
			DataSecurityProto.DataSecurity.DataSubject.Builder subjectBuilder = DataSecurityProto.DataSecurity.DataSubject.newBuilder();
			subjectBuilder.setAppName("PACS");
			// A new random business id on every run, as in dataSecurityDemo.
			subjectBuilder.setBusinessId(StringUtil.getRandomCode(8, 0));//8位随机业务标识
			// One of the subject values that differ from dataSecurityDemo; the signer name and
			// signer id set below also differ, while everything else matches.
			subjectBuilder.setBusinesstype("检查");  // 检查检验/财务ms账单/合同
			subjectBuilder.setOperationtype("审核检查报告");  // 录入、审核检查报告，财务账单,合同下载
			subjectBuilder.setSignuser("刘医生");  // 签名人名称
			subjectBuilder.setSignuserid("115");
			subjectBuilder.setOpObjectName("张三");  // 操作对象名称
			subjectBuilder.setOpObjectID("111"); // 操作对象标识
			// SIGNSEAL again, paired with the seal image attached further down.
			subjectBuilder.setDatatype("SIGNSEAL");// 签章：SIGNSEAL；签名："SIGNATURE"
			
			
			// The data, signature and certificate are the same text as in dataSecurityDemo and are
			// forwarded unchanged.
			String sourcedata = "测试";//原文数据
			String signature = "MEUCIQC5xPj7D1KdLYEAeR2VT6iz2qgjITHmdTpbJUEVQOZsjgIgS+1kFr2MV/GxXvgaWZGDxNPkpZy4ETrjoKlO42b6rJU=";//数字签名的值
			String signCertBASE64 = "MIID7TCCAtWgAwIBAgIIcxIA0wAFdrcwDQYJKoZIhvcNAQEFBQAwaTELMAkGA1UEBhMCQ04xDjAMBgNVBAgTBUhlYmVpMRUwEwYDVQQHEwxTaGlqaWF6aHVhbmcxDjAMBgNVBAoTBWhlYmNhMQ4wDAYDVQQLEwVoZWJjYTETMBEGA1UEAxMKSGVCZWlSU0FDQTAeFw0xODA3MjQwNzQ0MTVaFw0xOTA3MjQwNzQ0MTVaMIGqMRIwEAYDVQQIDAnmsrPljJfnnIExDjAMBgNVBAoMBWhlYmNhMQ4wDAYDVQQLDAVoZWJjYTEpMCcGA1UECwwgNDAyODQ5ZWU2MDM1OGVjZjAxNjA0NDVkMDY2YzEwMDgxGDAWBgNVBCoMD+mrmOS/iumjnjY5MjkxNjEbMBkGA1UEAQwSMTMwMTIxMTk4OTAyMTgxODM2MRIwEAYDVQQDDAnpq5jkv4rpo54wWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATsdUit2h7/s78PodtQhZVHmmcXpm4n+smVxVIdg1TQAi2OmjM/FehKkTmuMmk71s5Tdpk/mxf5M0EUzJ4N8XB7o4IBIDCCARwwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBS36HwLV2aA9lGeUCcH9wBPvW1+ZzBABgNVHR8EOTA3MDWgM6Axhi9odHRwOi8vY3JsLmhlYmNhLmNvbS9jcmxkb3dubG9hZC9IZUJlaVJTQUNBLmNybDBLBggrBgEFBQcBAQQ/MD0wOwYIKwYBBQUHMAKGL2h0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hlQmVpUlNBQ0EuY2VyMB0GA1UdDgQWBBSQZ911jcHUCYgdGUKxgzUMMg+S4zANBgkqhkiG9w0BAQUFAAOCAQEAQNaqCzKDW5qbqqlwEDp13n0HuXvaVhXGZFEHYGkaw7vwu406tJk2PQpz4KmKeia+M+oHsiv17OCRYoe8rYHFaIeeRH0veGIvbEadk80bB6cuHWdr0fYlOwn9yTEORnl3QbszWGSfMZlzMuQ7+PmZsSZ9NEDunAsrxxJT/jTOq7/iKtKsYpFAvmm48U3ugjX/YQfQbnvvatvYuWFjZfa0VgO/aLngcndgdZ/kESLr6k3W8IL/OiqTBLCOE4/nL6BAjKQoSdpzOxJQPo592bLorODzplprR5BgMvzQv6gMKAYvqVtnpYZ61Ro4/XOuaWLq3U3vuhaTk9uKBkcUR7D4uw==";
	        subjectBuilder.setSourcedata(sourcedata);
	        subjectBuilder.setSignature(signature);
	        subjectBuilder.setSignTime(format.format(date));
	        subjectBuilder.setSignCertBASE64(signCertBASE64);
	      
			  // Identical time-stamp data to the seal demo, passed through without any parsing.
			  String timeStampData = "MIIHQDAVAgEAMBAMDk9wZXJhdGlvbiBPa2F5MIIHJQYJKoZIhvcNAQcCoIIHFjCCBxICAQMxCzAJBgUrDgMCGgUAMF0GCyqGSIb3DQEJEAEEoE4ETDBKAgEBBgMqAwQwITAJBgUrDgMCGgUABBSagD5um7KDdsQO8zytbDP01AvIBAIJAK98cAs2RU4/GA8yMDE4MDMxOTAzMTgyMVoCAWSgggU1MIIFMTCCBBmgAwIBAgIIS7gAjAAAHTQwDQYJKoZIhvcNAQEFBQAwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0EwHhcNMTYxMDI2MDI1NjExWhcNMjExMDI1MDI1NjExWjCBgjELMAkGA1UEBhMCQ04xEjAQBgNVBAgMCeays+WMl+ecgTESMBAGA1UEBwwJ55+z5a625bqEMRUwEwYDVQQKDAzmsrPljJfohb7nv5QxFTATBgNVBAsMDOaKgOacr+aUr+aMgTEdMBsGA1UEAwwU5rKz5YyXQ0HmioDmnK/mlK/mjIEwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMfJAnqf9ALyMJ49DTmceDr9SZtFXUjF9WoOsOA/BMfP8tO/Q3/97faUHyhcn2GiyN6htlPaaYRB4hLpuln3OySRwtmpSmBwzu4NNJOjuimaZK5obVqRJ2xgCVfYVlWP+B7Tu+gsP9O++Vb677e0u8m1KanZCLCNSz2PnF6+aiTFAgMBAAGjggKJMIIChTAMBgNVHRMEBTADAQEAMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDCDALBgNVHQ8EBAMCAMAwEQYJYIZIAYb4QgEBBAQDAgBAMB8GA1UdIwQYMBaAFO6sjAQTHJnpPJ4pTJaJG6HrKeHwMIH8BgNVHR8EgfQwgfEwge6ggeuggeiGgaNsZGFwOi8vMTkyLjE2OC4yMDMuMTQ1OjM4OS9DTj1IZWJjYVN1YkNBUlNBZ3JvdXAwLENOPUhlYmNhU3ViQ0FSU0EsIE9VPUNSTERpc3RyaWJ1dGVQb2ludHMsIG89aGViY2E/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdD9iYXNlP29iamVjdGNsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50hkBodHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlYmNhU3ViQ0FSU0Fncm91cDAuY3JsMIH2BggrBgEFBQcBAQSB6TCB5jCBmwYIKwYBBQUHMAKGgY5sZGFwOi8vMTkyLjE2OC4yMDMuMTQ1OjM4OS9DTj1IZWJjYVN1YkNBUlNBLENOPUhlYmNhU3ViQ0FSU0EsIE9VPWNBQ2VydGlmaWNhdGVzLCBvPWhlYmNhP2NBQ2VydGlmaWNhdGU/YmFzZT9vYmplY3RDbGFzcz1jZXJ0aWZpY2F0aW9uQXV0aG9yaXR5MEYGCCsGAQUFBzAChjpodHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlYmNhU3ViQ0FSU0EuY2VyMB0GA1UdDgQWBBQSfX+X+BbR2wgohkbAV/2MiXly9jANBgkqhkiG9w0BAQUFAAOCAQEAXIBTN/3NYwusS48acoo0T7x5gPbxvYwCC/pvwGf+MaxBKyTTk170bj2AAhQxICJxjGs+oNbsrAKjyOHb10JVYp+qdFAdZEOfhfJUpq132hNVly8DZRS/1KisoJziAnllblwm5qI1GVGnIOFEoqHfLwlDz0VB9M5l3CebsdXufo9rPESh1Ga10SGadxbXFT2jpMQUWGGpJe8H/3oE9ouQDXySdjldZ2PyfW2yubUnp1QlNs8r+H/nlZiGBtFlEaDqv0GRo0rCg/8f1pMPSlKmeTlI6mJFxKeznHDFiqVU48dfKUhcWNtf2ZrCZD5mxglHbjZgR+hR8BXOcltxBn9z9zGCAWYwggFiAgEBMDEwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0ECCEu4AIwAAB00MAkGBSsOAwIaBQCggYwwGgYJKoZIhvcNAQkDMQ0GCyqGSIb3DQEJEAEEMBwGCSqGSIb3DQEJBTEPFw0xODAzMTkwMzE4MjFaMCMGCSqGSIb3DQEJBDEWBBQpPbR6a8cs0q8RRgTMAuld/UaRmzArBgsqhkiG9w0BCRACDDEcMBowGDAWBBQm/mMs5mKRq7o5slQueVWQazwv5zANBgkqhkiG9w0BAQEFAASBgKItAezwrIPDKtp8033RbsZgDXdOzLxI3RopsUPuz8bE54VH60obM5R0VRTRqp4yW9b1GT0WZNrilALVrahu/RsELctnfvTuQonHxDZly9dKPnqMOvr0R6eVoMUZpC6ACzB6M/No2TRdgagiqVUzhvdg1TWAw8PTCVDtjmxcXtLq";
			  subjectBuilder.setTimeStampData(timeStampData);//时间戳数据
			  
			  // Same time-stamp certificate as the seal demo, stored on its own field.
			  String timeStampCertBase64 = "MIIDGzCCAr6gAwIBAgIIS8MA4gAADNMwDAYIKoEcz1UBg3UFADBpMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRMwEQYDVQQDDApIZUJlaVNNMkNBMB4XDTE2MDYwNTE2MDAwMFoXDTE5MDYwNjAwNDkwMFowfzESMBAGA1UECAwJ5rKz5YyX55yBMQ4wDAYDVQQKDAVoZWJjYTEOMAwGA1UECwwFaGViY2ExGDAWBgNVBCoMD+adjuaFp+i2hTgwNDE5NTEbMBkGA1UEAQwSMTQwMzIxMTk4NzEwMjEwOTE0MRIwEAYDVQQDDAnmnY7mhafotoUwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATJe1eT3bH8uirv67hRkgwQtm1RkcqkuzC7swutYFhHSmSQfXpuNmkFTwr2YUimzO6g+1VAzKnlBIZu1HgNa4q+o4IBNjCCATIwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBTbvkKWXhLQo5GSHMOkrUhEZHwdFTBOBgNVHR8ERzBFMEOgQaA/hj1odHRwOi8vY2VydC5wdWJsaXNoLnNlcnZlcjo4ODgwL2Rvd25sb2FkL0hlQmVpU00yQ0Fncm91cDAuY3JsMFMGCCsGAQUFBwEBBEcwRTBDBggrBgEFBQcwAoY3aHR0cDovL2NlcnQucHVibGlzaC5zZXJ2ZXI6ODg4MC9kb3dubG9hZC9IZUJlaVNNMkNBLmNlcjAdBgNVHQ4EFgQUcLSiBqUZkPReA3pktfYVSCNtIEQwDAYIKoEcz1UBg3UFAANJADBGAiEAkWspu5xabRTYf8Fjgn5lt8kuFvqWnJfFDZ/eBiS4Zn8CIQCi+XNauCjOkHWtzNCMlrWYJeUE0EK5ao5bu8e+Nn5IRg==";
			  subjectBuilder.setTimeStampCertBase64(timeStampCertBase64);//时间戳证书
			  // Same seal image text as the seal demo, attached unchanged.
			  String sealBase64 = "MIIGGjCCBfYCAQECCAIUcqnMOu7gMAcGBSsOAwIaAgEBAgEADBYyJjEyNzg3MDc1MzEzMDk2ODM3MjU2DAMyJjEwPDELMAkGA1UEBgwCQ04xLTArBgNVBAMMJOays+WMl+iFvue/lOi9r+S7tuenkeaKgOaciemZkOWFrOWPuDAbMQswCQYDVQQGDAJDTjEMMAoGA1UEAwwDMiYxMBsxCzAJBgNVBAYMAkNOMQwwCgYDVQQDDAMyJjEwIwIBAQQeMBwGA1UEKgwV5Y+45rOV5Y6F5rWL6K+VMzQ3MzIwFw0xNzA2MjkwMzQwMTJaMIIFCwIBFAIBChYDZ2lmA4IE/ABHSUY4OWGdAE8AogcANjY1mJiX8/Pz19fWbm5surq5AAAA////IfkEAQAABwAsAAAAAJ0ATwAAA/94utz+MMpJq7046827/2AojmRpnmiqrmzrvnAsz3Rt33iu73zv/8BgrwAoyASEgECoCxgMyxfhCYgyT0iCNSJ4Gh2CwnfkNGivqa5hzAWsHQM3dDQ1BH6CgX6LfRIoA14NZQZVImV3O2EBck+FA2lPiRIFT5AKA3WCIYg6AwUEcgBJn4x2KIFvE5WGB3GOAJcgnTiZsAV8B2qyJKm8ArlTfweESbkcZcM2toUEvA0CbpMkZbJEpwvRp2VF1JItRGwLr4W4q5sk2nNIjtOVa3WtIezYLKlb9GbHDlPyI6l/yHXL5oZAvH0b1IlToe2SAFNmnkUAaEKhJiWDqPhBqEH/IYyGrkQtbFOII4dUjiI+aGRphLZYMtwU4IbxQpmRs1ISwPlOoz4QHmMW2phBm7J0jnZKaKSFm0kK6p6eaORPQbgGoJq2NFFn2oOeyq7B9PAQJwtRx/oxKPbNRCoAFNAyeClVw6e6HNRUXVBQQT65XLfOtYJyoRqvIqRlw2vBFwRtd8hpeYc4xFtocc4ckFP5gLATZYCFGivinURMltRpoVtRzoCHARjJLQxhD4p+SU93qFZbEmdgrkF/UwMrwBeAjMncCmxAN6FyqOuVcNMq087XDQbU/Ehor4OZxi/U2aeJdL/kFmgBIUeFI7NCFl4+zj2ubQm96F08pDJTcHZN/zvVRdEDN811nnDSKXINNiBhFU8AukXwzkiQQROAM4vlt1JJUG23wiei8KKYXwsC4KFN/tXX3AN5gCIKhh8Q0RkDr0RYQj8Q8lPSQyJp6BmHOvrDY0pEktYBMBO8ohkLeeyDiCgnaqAWGPaFQdUoBbxW4QrveDcDSoVEucGUDRxIDJTYNdBXGnWcEQ0Ao0Cohx5iGCeGjR28tyQIZKpoxHti6kJdGnJoNiSRiMKCJwb5mFFCVkHq6Z59j/4Gh2yIwkmVjwyU6EcLbyk6wX6qlMANnnnMqWUecph1AakmGsUkS3bso92FgLl06pEGuWrBgm4OusJzMIKhSUoz5nUQDv/0DCQofMPyJ+GVjizK6LK63CWDZPgIu0Ie0yaFi6wuWRrSpxIGysGCiMlXw3v1FCiCagS14xc+2Ob0CIvexvBXjtEd9QE5kzxniGyXLJigsu091u8LJZrDQB3WVsCuX8eukc8dzyV7AcEIsfYCRLE6oF6MjphDcHvHxoZsCD35KjKTAB4zswcE6xKPHpLEk6iv6VFhLXWcXhBxBHUA/eun9GD43BpgQqfvnks9UTQgFyF08geL+MWIMi3rolNRLCaDwXhpdGfjW1dLsMVzkHADNDB0jqbjT+JZXRGpUpM0xwvqKNFmLnTPNFqiBlJqAcW9wImsSUHBkEks1ElMIkTAiRYyCi9d8SEGR0k33s6i9CiNxeAkhpJonHem+d9ITrgaegm2QdUVDTmHoXpKcdZOFpAEonPE7TOI9cnuVJDStpqlmiy8CmJ0ytkMsF5IZIDQ7xt88yo4YZz1YX6ZcfKWR8u9AvK28HSxMDxNhbopJM3H1h/OlCX1T2O5/Abv7NkqGsrJzf480L8osA2ApalcDwgWMwS6BEk+aJSjHEjBClrwghjMoAY3yMEOevCDIAyhCEdIwhKa8IQoTKEKa5AAADswADAHBgUrDgMCGgMVAVAm/EER5UhDw/uhJGyFunkpl6De";
			  subjectBuilder.setSealBase64(sealBase64);//印章图片
			 
			// Built before being set on the outer builder. Later changes to subjectBuilder are not
			// carried into the request.
			DataSecurityProto.DataSecurity.DataSubject dataSubject = subjectBuilder.build();
			// The subject becomes part of the outer builder only here, so every subject setter
			// above must run before this line.
			builder.setDataSubject(dataSubject);
			
			DataSecurityProto.DataSecurity dataSecurity  = builder.build();
			InterfaceServiceI service = new InterfaceServiceImpl();
			// service.ceshi takes the same url-and-message pair as DataSecurityProtoService and
			// returns a JSONObject that is printed below.
			JSONObject json = service.ceshi(url, dataSecurity);
			System.out.println("--------------json----------------"  + json.toString() );
	}
}
