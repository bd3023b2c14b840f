/*
 * Performs SM2 public-key encryption and private-key decryption through a SecureCore container. In
 * encrypt mode, the device encrypts the input with the container's exported public key and the
 * resulting cipher blob is DER-encoded. In decrypt mode, that same DER structure is parsed back
 * into a blob and decrypted inside the container with the device PIN, after logging in if needed.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

public class AsymCrypterSecureCore implements AsymCrypter {

	private ContainerSecureCore container = null;

	/**
	 * Chooses the direction of crypt: true encrypts with the exported public key, false decrypts
	 * with the container's private key.
	 */
	private boolean  encrypt; 

	public AsymCrypterSecureCore(ContainerSecureCore container,boolean encrypt,String containerType) {
		this.container = container;
		this.encrypt = encrypt;
	}

	@Override
	public byte[] crypt(byte[] input) throws AsymCryptException, ConnectionException {
		try{
		
		DeviceSecureCore device = (DeviceSecureCore) this.container.getDevice();		
		ILocalContainer mContainer = this.container.mContainer;
		if(input==null||input.length<=0){
			AsymCryptException ex = new AsymCryptException();
			ex.setDetailMessage("输入为空");
			throw ex;
		}
		byte[] result = null;
		if(encrypt){
			//数字信封加密算法--统一用SM2加密
			byte[] pubkey=mContainer.SKF_ExportPublicKey(false);
			ECCPublicKeyBlob cryptPubKeyBlob=new ECCPublicKeyBlob();
			cryptPubKeyBlob.readFromByteArray(pubkey);
			ECCCipherBlob symKeyCipherBlob=new ECCCipherBlob();
			ResultCode rs=device.GetLocalDevice().SKF_ExtECCEncrypt(cryptPubKeyBlob,input,symKeyCipherBlob);
			if(rs!=ResultCode.SAR_OK){
				AsymCryptException ex = new AsymCryptException();
				ex.setDetailMessage(rs.toString());
				throw ex;
			}
			 // Output is SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING cipher
			 // }. The decrypt branch reads elements 0 to 3 in exactly this order, so both sides
			 // must change together.
			 ASN1EncodableVector v = new ASN1EncodableVector();
			 v.add(new DERInteger(symKeyCipherBlob.getXCoordinate()));
			 v.add(new DERInteger(symKeyCipherBlob.getYCoordinate()));
			 v.add(new DEROctetString(symKeyCipherBlob.getHASH()));
			 v.add(new DEROctetString(symKeyCipherBlob.getCipher())); 
			 result = new DERSequence(v).getDEREncoded();
		}
		else{
			// Decryption passes device.pin to the container, so the device must be logged in
			// first; the encrypt branch needs no login.
			if (!device.isLogined()){
				device.login();
			}
			ASN1Sequence seq = ASN1Sequence.getInstance(input);
			DERInteger dX = DERInteger.getInstance(seq.getObjectAt(0));
			DERInteger dY = DERInteger.getInstance(seq.getObjectAt(1));
			ASN1OctetString dHash = DEROctetString.getInstance(seq.getObjectAt(2));
			ASN1OctetString dCipher = DEROctetString.getInstance(seq.getObjectAt(3));
			
			ECCCipherBlob cipher = new ECCCipherBlob();
			byte [] bX= dX.getValue().toByteArray();
			byte [] bY= dY.getValue().toByteArray();
			byte [] bHash = dHash.getOctets();
			byte [] bCipher = dCipher.getOctets();
			
			cipher.setXCoordinate(bX);
			cipher.setYCoordinate(bY);
			cipher.setHASH(bHash);
			cipher.setCipher(bCipher);		
			result = mContainer.SKF_ECCDecrypt(device.pin, cipher);
		}
		return result;
		}catch(SecureCoreException e){
			throw new AsymCryptException(e);
		}catch(Exception e){
			throw new AsymCryptException(e);
		}
	}


}
