/*
 * Runs symmetric encryption or decryption on a device through zfSimKeyInterface. The constructor
 * turns the transformation name into a device algorithm id and padding flag, loads the key into a
 * device session and initializes the cipher with the IV and direction. symCryptUpdate and
 * symCryptFinal then pass data through that session. Results come back through one-element arrays
 * used as output parameters, and any nonzero return code is treated as failure.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 该类继承于SymCrypterBase，对设备的对称加解密接口进行封装。
 */
public class SymCrypterZfsim extends SymCrypterBase {

    /**
     * Keys are full transformation names; CBC with and without PKCS5Padding share one id because
     * padding is chosen separately by GetAlg.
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

    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private DeviceZfsim device;
    private String alg;
    private boolean encrypt;
    private byte[] key;
    private byte[] iv;
    /**
     * One-element array that SetSymmKey fills with the session handle used by every later cipher
     * call.
     */
    private long[] hSessionKey;
    private long ulAlg;

    public SymCrypterZfsim(DeviceZfsim device, String alg, boolean encrypt, byte[] key, byte[] iv)
            throws NoSuchAlgorithmException {
        super(alg);
        this.device = device;
        this.alg = alg;
        this.encrypt = encrypt;
        this.key = key;
        this.iv = iv;

        out.reset();

        long[] algZF = new long[1];
        long[] padding = new long[1];
        // Runs before any device call, so an unsupported name fails without creating a session;
        // alg must already be assigned.
        GetAlg(algZF, padding);

        hSessionKey = new long[1];
        if (zfSimKeyInterface.SetSymmKey(this.device.getDeviceHandle(), key, algZF[0], hSessionKey) != 0)
            throw new NoSuchAlgorithmException();
        if (zfSimKeyInterface.SymCipherInit(hSessionKey[0], padding[0], iv, encrypt) != 0)
            throw new NoSuchAlgorithmException();

    }


    /**
     * 加密/解密
     *
     * @param source 原始数据
     * @param start  偏移量
     * @param len    长度
     * @return 加密/解密后
     * @throws SymCryptException
     */
    @Override
    public int symCryptUpdate(byte[] source, int start, int len, byte[] dest, int offset)
            throws SymCryptException {
        try {
            byte[] input = new byte[len];
            System.arraycopy(source, start, input, 0, len);
            long[] destLen = new long[1];
            // destLen goes in as the buffer capacity, input length plus key length (32 bytes with
            // a 16-byte key gives 48), and comes back as the bytes actually produced.
            destLen[0] = len + key.length;
            byte[] destBytes = new byte[(int) destLen[0]];
            if (zfSimKeyInterface.SymCipherUpdate(this.hSessionKey[0], input, len, destBytes, destLen, this.encrypt) != 0)
                throw new SymCryptException();
            // Only the produced bytes are copied, so dest needs that much room from offset.
            System.arraycopy(destBytes, 0, dest, offset, (int) destLen[0]);
            return (int) destLen[0];
        } catch (Exception e) {
            throw new SymCryptException(e);
        }
    }

    @Override
    public int symCryptFinal(byte[] source, int start, int len, byte[] dest, int offset)
            throws SymCryptException {
        try {
            int ret = 0;
            byte[] input = new byte[len];
            System.arraycopy(source, start, input, 0, len);
            long[] destLen = new long[1];
            destLen[0] = len + key.length;
            byte[] destBytes = new byte[(int) destLen[0]];
            // The last input goes through SymCipherUpdate first; SymCipherFinal then flushes
            // whatever the session still holds.
            if (zfSimKeyInterface.SymCipherUpdate(this.hSessionKey[0], input, len, destBytes, destLen, this.encrypt) != 0)
                throw new SymCryptException();
            System.arraycopy(destBytes, 0, dest, offset, (int) destLen[0]);
            ret += destLen[0];

            // Reset to full capacity because the update call overwrote it with its output length;
            // destBytes is reused.
            destLen[0] = destBytes.length;
            if (zfSimKeyInterface.SymCipherFinal(this.hSessionKey[0],destBytes,destLen,this.encrypt) != 0)
                throw new SymCryptException();
            // Final output is appended after the update output, e.g. 16 update bytes plus 16 final
            // bytes fill dest from offset to offset+31.
            System.arraycopy(destBytes, 0, dest, offset + ret, (int) destLen[0]);
            ret += destLen[0];

            return ret;
        } catch (Exception e) {
            throw new SymCryptException(e);
        }

    }

    /**
     * Fills algRet with the mapped id and paddingRet with 0 for NoPadding or 1 for PKCS5Padding;
     * every map key ends in one of these suffixes, so unknown names are rejected by the map check.
     */
    public void GetAlg(long[] algRet, long[] paddingRet) throws NoSuchAlgorithmException {
        if (!algMapZFSim.containsKey(alg)) {
            throw new NoSuchAlgorithmException("不支持算法" + alg);
        }
        algRet[0] = algMapZFSim.get(alg);
        if (alg.endsWith("NoPadding")) {
            paddingRet[0] = 0;
        } else if (alg.endsWith("PKCS5Padding")) {
            paddingRet[0] = 1;
        } else {
            throw new NoSuchAlgorithmException("不支持算法" + alg);
        }
    }
}
