/*
 * Encrypts with a container's public key and decrypts with its private key, for RSA and for SM2,
 * through zfSimKeyInterface. crypt() rejects empty input, opens the container and branches on
 * direction and type. Any type other than "SM2" takes the RSA path. For encryption it exports the
 * public key blob, then either pads RSA input itself with PKCS#1 v1.5 or hands SM2 input to
 * EccPublicEncrypt. For decryption it calls the private-key operation and then strips the RSA
 * padding, or it unpacks the SM2 ciphertext before the call. SM2 ciphertext leaves and enters as a
 * DER SEQUENCE of x, y, hash and cipher, built by getAsn1Encrypt and read back by getCipherBlob.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.zf.smart.SmartCTCAPI;

import java.security.SecureRandom;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

/**
 * 描述: 非对称加密接口的SM2/RSA实现类
 */
public class AsymCrypterZfsim implements AsymCrypter{
    private ContainerZfsim container = null;
    private boolean encrypt;

    /**
     * 构造函数
     * @param container   Container接口实现类对象
     * @param encrypt true为加密、false为解密
     * @param containerType
     */
    public AsymCrypterZfsim(ContainerZfsim container, boolean encrypt, String containerType) {
        this.container = container;
        this.encrypt = encrypt;        
       
    }

    /**
     * 加密或解密
     */
    @Override
    public byte[] crypt(byte[] input) throws AsymCryptException, ConnectionException 
    {
        try { 
           
           // Null or empty input is rejected before the container is opened.
           if (input == null || input.length <= 0) {
               throw new AsymCryptException();
           }
           container.open();
           if(encrypt){

        	   long[] lenBlob = new long[2];
               // Called twice: first with a null buffer so that lenBlob[0] receives the blob size,
               // then with a buffer of that size to receive the key.
               if (0 != zfSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), false, null, lenBlob)) {           	  
                   throw new AsymCryptException();
               }
               byte[] publicKeyBlob = new byte[(int)lenBlob[0]];
               if (0 != zfSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), false, publicKeyBlob,  lenBlob)) {              	  
                   throw new AsymCryptException();
               }
               
               if(!"SM2".equals(container.getType())){                  
                   SmartCTCAPI.RSAPUBLICKEYBLOB[]blobKey = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
                   zfSimKeyInterface.Byte2RSAPublickeyBlob(publicKeyBlob, blobKey);
                             
                   // The modulus length in bytes limits the input, because PKCS#1 v1.5 needs at
                   // least 11 bytes of overhead; a 1024-bit key (128 bytes) takes at most 117
                   // input bytes.
                   int moduleLen = (int)blobKey[0].BitLen/8;
                   if(input.length > (moduleLen - 11)){
                	   throw new AsymCryptException();
                   }
                   // PKCS#1 v1.5 加密填充
                   byte[] p1padding = new byte[moduleLen];
                   p1padding[0] = 0x00;
                   p1padding[1] = 0x02;
                   SecureRandom random = new SecureRandom();                 
                   // nextInt(255)+1 yields 1 to 255, so padding bytes are never zero and the zero
                   // separator stays unambiguous. For 10 input bytes and a 128-byte modulus, bytes
                   // 2–116 are random, byte 117 is 0 and bytes 118–127 hold the input.
                   for (int i = 2; i < moduleLen - 1 - input.length; i++) {
                       p1padding[i] = (byte) (random.nextInt(255) + 1);
                   } 
                   p1padding[moduleLen-1-input.length] = 0x00;   
                   System.arraycopy(input, 0, p1padding, moduleLen-input.length, input.length);

                   long[] outputLen = new long[2];
                   // Uses the same two-call pattern: the null output asks only for the length, and
                   // the second call encrypts the whole padded block with the exported key blob.
                   if (0 != zfSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(), container.getType(), blobKey[0],
                           p1padding, p1padding.length, null,  outputLen)) {                 	  
                       throw new AsymCryptException();
                   }
                   byte[] output = new byte[(int)outputLen[0]];
                   if (0 != zfSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(), container.getType(), blobKey[0],
                           p1padding, p1padding.length, output, outputLen)) {                
                       throw new AsymCryptException();
                   }                  
                   
                   byte[]  result = new byte[(int)outputLen[0]];
                   System.arraycopy(output, 0, result, 0, (int)outputLen[0]);
                   return result;
               }   
               else{
                   //SM2加密
                   SmartCTCAPI.ECCCIPHERBLOB blob = new SmartCTCAPI.ECCCIPHERBLOB();
                   // SM2 input is passed unpadded; the device fills blob, which is returned
                   // DER-encoded by getAsn1Encrypt.
                   if(0 !=zfSimKeyInterface.EccPublicEncrypt(container.dev.getDeviceHandle(), container.getType(), publicKeyBlob, lenBlob, input, input.length, blob))
                   {
                	   throw new AsymCryptException();
                   }
                   return getAsn1Encrypt(blob);
                   
               }
           }
           else{
               if(!"SM2".equals(container.getType())){
                   long[] outputLen = new long[2];
                   if (0 != zfSimKeyInterface.RSAPrivateDecrypt(container.hContainer, input, input.length, null,
                		   outputLen)) {
                       throw new AsymCryptException();
                   }
                   byte[] output = new byte[(int)outputLen[0]];
                   if (0 != zfSimKeyInterface.RSAPrivateDecrypt(container.hContainer, input, input.length, output,
                		   outputLen)) {
                       throw new AsymCryptException();
                   }
                   // 跳过PKCS#1填充，查找分隔的0x00
                   int offset = 2;
                   // Bytes 0 and 1 are the 00 02 header, so the search for the separating zero
                   // starts at index 2 and everything after that zero is the message. With a
                   // 128-byte result and the zero at index 117, 10 bytes are returned.
                   while(offset < outputLen[0] && output[offset] != 0x00){
                	   ++offset;
                   }

                   byte[]  result = new byte[(int)outputLen[0] - 1 - offset];    
                   System.arraycopy(output, offset+1, result, 0, (int)outputLen[0] - 1 - offset);
                   return result;
               }
               else{
                   SmartCTCAPI.ECCCIPHERBLOB blobCipher = getCipherBlob(input);            
                   // The DER input also carries the point and hash, so its length is used as the
                   // plaintext capacity.
                   byte[] output = new byte[input.length];
                   long[]  outputLen = new long[1];
                   if(0 !=zfSimKeyInterface.ECCPrivateDecrypt(container.hContainer,blobCipher, output, outputLen))
                   {
                	   throw new AsymCryptException();
                   }
                   
                   byte[]  result = new byte[(int)outputLen[0]];
                   System.arraycopy(output, 0, result, 0, (int)outputLen[0]);
                   return result;
               }
           }
          
      
        } catch (ConnectionException e) {                 
            // A ConnectionException passes through unchanged; every other exception, including a
            // non-zero device status, is wrapped in AsymCryptException.
            throw e;
        }
        catch (Exception e) {                               
            throw new AsymCryptException(e);
        } 
    }
    /**
     * Encodes the device blob as SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING
     * cipher }, the layout getCipherBlob reads when decrypting.
     */
    private byte[] getAsn1Encrypt(SmartCTCAPI.ECCCIPHERBLOB blob){

        ASN1EncodableVector vector = new ASN1EncodableVector();  
        vector.add(new DERInteger(blob.XCoordinate));  
        vector.add(new DERInteger(blob.YCoordinate)); 
        vector.add(new DEROctetString(blob.HASH)); 
        vector.add(new DEROctetString(blob.Cipher)); 

        DERSequence result = new DERSequence(vector);
        return result.getDEREncoded();
    }
    
    private SmartCTCAPI.ECCCIPHERBLOB getCipherBlob(byte[] encrypted){
        SmartCTCAPI.ECCCIPHERBLOB blob = new SmartCTCAPI.ECCCIPHERBLOB();
        
        int i = container.getKeyLen(true)/8;
        
        ASN1Sequence seq = ASN1Sequence.getInstance(encrypted);
        DERInteger dx = DERInteger.getInstance(seq.getObjectAt(0));
        DERInteger dy = DERInteger.getInstance(seq.getObjectAt(1));
        ASN1OctetString dhash = DEROctetString.getInstance(seq.getObjectAt(2));
        ASN1OctetString dcipher = DEROctetString.getInstance(seq.getObjectAt(3)); 
        
        int cipherLen = dcipher.getOctets().length;  
        
        // Coordinates are right-aligned in 64-byte fields with leading zeros, so a 32-byte x value
        // fills bytes 32–63. The hash and cipher octets are used as they are.
        blob.XCoordinate = new byte[64];
        byte[] bx = dx.getValue().toByteArray();
        System.arraycopy(bx, 0, blob.XCoordinate, 64 - bx.length, bx.length);
        
        blob.YCoordinate = new byte[64];  
        byte[] by = dy.getValue().toByteArray();
        System.arraycopy(by, 0, blob.YCoordinate, 64 - by.length, by.length);
        
        blob.HASH = dhash.getOctets(); 
        blob.CipherLen = cipherLen;
        blob.Cipher = dcipher.getOctets();  
        
        return blob;
    }
}
