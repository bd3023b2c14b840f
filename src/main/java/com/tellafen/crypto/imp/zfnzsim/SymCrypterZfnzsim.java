/*
 * Runs symmetric encryption or decryption on the device through zfnzSimKeyInterface. The
 * constructor maps the algorithm name to a device algorithm id and a padding flag, imports the key
 * to get a session-key handle, and initializes the cipher with the IV and direction. A non-zero
 * return from either device step is reported as NoSuchAlgorithmException. symCryptUpdate() and
 * symCryptFinal() then feed data through that handle.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 对称加密实现类
 */
public class SymCrypterZfnzsim extends SymCrypterBase {
	
	/**
	 * Only these transformation names are accepted. CBC with NoPadding and CBC with PKCS5Padding
	 * share one id and differ only in the padding flag that GetAlg sets.
	 */
	private static Map<String, Long> algMapZFSim = new HashMap<String, Long>();
	 static {
		 algMapZFSim.put("DESede/ECB/NoPadding", 0x00000001L);	 
		 algMapZFSim.put("SSF33/ECB/NoPadding", 0x00000201L);	 
		 algMapZFSim.put("SSF33/CBC/NoPadding", 0x00000202L);
		 algMapZFSim.put("SSF33/CBC/PKCS5Padding", 0x00000202L);
		 algMapZFSim.put("SCB2/ECB/NoPadding", 0x00000101L);	 
		 algMapZFSim.put("SMS4/ECB/NoPadding", 0x00000401L);	 
		 algMapZFSim.put("SMS4/CBC/NoPadding", 0x00000402L);
		 algMapZFSim.put("SMS4/CBC/PKCS5Padding", 0x00000402L);
	 }
	  private DeviceZfnzsim device; // 此次会话使用的设备
	  private String alg; // 使用的算法
	  private boolean encrypt; // 加密还是解密
	  private byte[] key; // 对称密钥
	  private byte[] iv; // 初始向量
	  private long[] hSessionKey; // 会话密钥句柄
	  private long ulAlg; 
	  private ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * 构造函数
	 * 
	 * @param device
	 *                安全设备
	 * @param alg
	 *                加密算法标识符
	 * @param encrypt
	 *                true为加密，否则为解密
	 * @param key
	 *                对称密钥
	 * @param iv
	 *                初始向量
	 * @throws NoSuchAlgorithmException
	 *                 如果算法不支持
	 */
	public SymCrypterZfnzsim(DeviceZfnzsim device, String alg, boolean encrypt,
			byte[] key, byte[] iv) throws NoSuchAlgorithmException {
		super(alg);
	    this.device = device;
	    this.alg = alg;
	    this.encrypt = encrypt;
	    this.key = key;
	    this.iv = iv;
	    
	    out.reset();
		    
	    long[] algZF = new long[1];
	    long[] padding = new long[1];
	    GetAlg(algZF, padding);
	    
	    hSessionKey = new long[1];
		// hSessionKey is an out-parameter; on success its first element holds the handle used by
		// every later cipher call.
		if (zfnzSimKeyInterface.SetSymmKey(device.getDeviceHandle(), key, algZF[0], hSessionKey) != 0)
		{
			throw new NoSuchAlgorithmException();
		}
		
		if (zfnzSimKeyInterface.SymCipherInit(hSessionKey[0], padding[0], iv, encrypt) != 0)
		{
			throw new NoSuchAlgorithmException();
		}  
		
			   
	}
    

	@Override
	public int symCryptUpdate(byte[] in, int inOffset, int inLen, byte[] out,
	      int outOffset) throws SymCryptException {
	    try {
		      
		    long[] outlen = new long[1];
		    byte[] data = new byte[inLen];
		    System.arraycopy(in, inOffset, data, 0, inLen);	
		    // Output capacity is the key length plus the input length, so a 16-byte key and 32
		    // input bytes give a 48-byte buffer. outlen passes that capacity in and gets back the
		    // number of bytes written.
		    outlen[0] = key.length + inLen;
		    
		    byte[] outBuff = new byte[(int)outlen[0]];
		    if (zfnzSimKeyInterface.SymCipherUpdate(hSessionKey[0], data, inLen, outBuff, outlen, encrypt) != 0)
		    	throw new SymCryptException();
		    // Here out is the caller's array parameter, which hides the field of the same name;
		    // the produced bytes are placed at outOffset.
		    System.arraycopy(outBuff, 0, out, outOffset, (int)outlen[0]);
		      
		    return (int)outlen[0];
	
		} catch (Exception e) {
		  throw new SymCryptException(e);
		}
	}

	@Override
	public int symCryptFinal(byte[] in, int inOffset, int inLen, byte[] out,
		      int outOffset) throws SymCryptException {
		    try {
		    	      
		      long[] outlen = new long[1];
		      byte[] data = new byte[inLen];
		      System.arraycopy(in, inOffset, data, 0, inLen);	
		      
		      outlen[0] = key.length + inLen;
		      
		      int oflen = 0;
		      
		      byte[] outBuff = new byte[(int)outlen[0]];
			  if (zfnzSimKeyInterface.SymCipherUpdate(hSessionKey[0], data, inLen, outBuff, outlen, encrypt) != 0)
				  throw new SymCryptException();
			  System.arraycopy(outBuff, 0, out, outOffset, (int)outlen[0]);
			  // Final first runs one more update for the remaining input, then SymCipherFinal
			  // writes its bytes right after them. With 32 bytes from the update and 16 from the
			  // final step, 48 bytes land from outOffset.
			  oflen = oflen + (int)outlen[0];
		      
			  // The full buffer length is restored as capacity because the update call overwrote
			  // outlen with the count it produced.
			  outlen[0] = outBuff.length;
			  if (zfnzSimKeyInterface.SymCipherFinal(hSessionKey[0], outBuff, outlen, encrypt) != 0)
				  throw new SymCryptException();
			  System.arraycopy(outBuff, 0, out, outOffset + oflen, (int)outlen[0]);
		      
		      return (int)outlen[0] + oflen ;
		  
		    } catch (Exception e) {
		      throw new SymCryptException(e);
		    }
		  }	
	

	public void GetAlg(long[] algRet, long[] padding) throws NoSuchAlgorithmException {
	    
	    
	    if (!algMapZFSim.containsKey(alg)) {     	
	      throw new NoSuchAlgorithmException("不支持算法" + alg);
	    }
	    
	    algRet[0] =  algMapZFSim.get(alg);
	    
	    // The padding flag comes from the name's suffix: 0 for NoPadding and 1 for PKCS5Padding.
	    // Any other suffix is rejected.
	    if (alg.endsWith("NoPadding")) {
	    	padding[0] = 0x00000000;
	    }
	    else if(alg.endsWith("PKCS5Padding")){
	    	padding[0] = 0x00000001;
	    }
	    else{
	    	throw new NoSuchAlgorithmException("不支持算法" + alg);
	    }
	}

}
