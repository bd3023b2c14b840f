/*
 * Signs in two stages: signUpdate feeds input into an accumulator, then signFinal hashes it and
 * has zfSimKeyInterface sign the hash with the container's key. SM2 containers buffer the raw
 * input and hash it at the end with SM3Digest, built from the signing certificate's public key;
 * other containers are hashed incrementally with SHA-1. signFinal resets whichever accumulator it
 * used, so the signer can sign another message afterwards.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;
import com.tellafen.crypto.imp.lmkj.SM3Digest;

import java.io.ByteArrayOutputStream;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.crypto.digests.SHA1Digest;

public class SignerZfsim extends SignerBase {
    private static final int signFlag = 1;
    private ContainerZfsim container = null;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();


    private SHA1Digest sha1 = new SHA1Digest();
    private long[] hHash = new long[2];

    public SignerZfsim(ContainerZfsim container, String alg, String containerType) {
        super();
        this.container = container;

        // The container type picks the accumulator here and in every later call.
        if ("SM2".equals(this.container.getType())) {
            out.reset();
        } else {
            sha1.reset();
        }
    }

    @Override
    public void signUpdate(byte[] source, int start, int length) throws SignException {
        try {
            // Kept as raw bytes because the SM3 digest cannot be created until signFinal reads the
            // certificate.
            if ("SM2".equals(this.container.getType())) {
                out.write(source, start, length);
            } else {
                sha1.update(source, start, length);
            }
        } catch (Exception e) {
            throw new SignException(e);
        }
    }

    @Override
    public byte[] signFinal() throws SignException, ConnectionException {
        try {
            long[] hashValLen = new long[1];
            byte[] hashVal;
            // Opened before its hContainer handle is passed to Sign.
            container.open();
            byte[] sign;

            if ("SM2".equals(container.getType())) {
                byte[] buff = out.toByteArray();
                out.reset();
                SM3Digest digest = new SM3Digest(container.getSignX509Cert().getPublicKey());
                hashVal = digest.Digest(buff);
                hashValLen[0] = hashVal.length;
                // The key length is divided by 8, so a 256-bit key passes 32.
                int module = container.getKeyLen(true)/8;
                sign = zfSimKeyInterface.Sign(container.hContainer, hashVal, hashValLen[0], "SM2", module);
            } else {
                hashValLen[0] = sha1.getDigestSize();
                hashVal = new byte[(int) hashValLen[0]];
                // doFinal returns the byte count written, 20 for SHA-1.
                hashValLen[0] = sha1.doFinal(hashVal, 0);
                sha1.reset();
                int module = container.getKeyLen(true)/8;
                sign = zfSimKeyInterface.Sign(container.hContainer, hashVal, hashValLen[0], "RSA", module);
            }
            return sign;
        } catch (ConnectionException e) {
            // Connection failures pass through unchanged; any other failure is wrapped in
            // SignException.
            throw e;
        } catch (Exception e) {
            throw new SignException(e);
        }
    }

    /**
     * Takes r as the module bytes ending at the middle of the signature and s as the module bytes
     * ending at len, then DER-encodes them as a SEQUENCE of two INTEGERs; with len 128 and module
     * 32, r is bytes 32 to 63 and s is bytes 96 to 127.
     */
    private byte[] getAsn1Signature(byte[] signature, int len) {
        int module = container.getKeyLen(true)/8;
        byte[] r = new byte[module];
        System.arraycopy(signature, len / 2 - module, r, 0, module);
        byte[] s = new byte[module];
        System.arraycopy(signature, len - module, s, 0, module);
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(new DERInteger(r));
        vector.add(new DERInteger(s));
        DERSequence sign = new DERSequence(vector);
        return sign.getDEREncoded();
    }

    @Override
    public void cancel() throws SignException {
        // Cancelling is not supported; every call throws.
        SignException ex = new SignException();
        ex.setDetailMessage("不支持取消操作");
        throw ex;
    }

}
