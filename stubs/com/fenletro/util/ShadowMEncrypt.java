package com.fenletro.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the maker's native crypto library libjni_mencrypt, which can't be had here: a
 * Robolectric shadow of MEncrypt's native methods, done with the JDK's own crypto. nid_encode is not
 * the maker's encoding: it gives the hex MD5 of its three values joined.
 */
@Implements(MEncrypt.class)
public class ShadowMEncrypt {
    private final HashMap<Integer, BigInteger[]> dhKeys = new HashMap<Integer, BigInteger[]>();
    private int lastHandle = 0;

    @Implementation
    protected String nid_encode(String bm_key, long l_stamp, int iartifact_id) {
        return hex(md5_ex_encrypt((bm_key + "|" + l_stamp + "|" + iartifact_id).getBytes(StandardCharsets.UTF_8)));
    }

    @Implementation
    protected String mdes_enc_hex(byte[] pvalue, byte[] key) {
        return hex(des(Cipher.ENCRYPT_MODE, pvalue, key));
    }

    // Two hex digits a byte, leading zeros kept.
    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Implementation
    protected byte[] mdes_dec_hex(String pvalue, byte[] key) {
        byte[] encrypted = new byte[pvalue.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) Integer.parseInt(pvalue.substring(2 * i, 2 * i + 2), 16);
        }
        return des(Cipher.DECRYPT_MODE, encrypted, key);
    }

    // DES in ECB mode with PKCS5 padding, keyed by the key's first 8 bytes.
    private static byte[] des(int mode, byte[] value, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
            return cipher.doFinal(value);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected byte[] md5_ex_encrypt(byte[] s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // Keeps p, g and a private exponent x from 1 to p-2 under a new handle.
    @Implementation
    protected int dh_create(String sp, String sg) {
        BigInteger p = new BigInteger(sp, 16);
        BigInteger x = new BigInteger(p.bitLength(), new SecureRandom())
                .mod(p.subtract(BigInteger.valueOf(2))).add(BigInteger.ONE);
        dhKeys.put(++lastHandle, new BigInteger[] { p, new BigInteger(sg, 16), x });
        return lastHandle;
    }

    @Implementation
    protected String dh_get_public_key(int oHandle) {
        BigInteger[] key = dhKeys.get(oHandle);
        return key[1].modPow(key[2], key[0]).toString(16);
    }

    @Implementation
    protected String dh_get_share_key(int oHandle, String spub) {
        BigInteger[] key = dhKeys.get(oHandle);
        return new BigInteger(spub, 16).modPow(key[2], key[0]).toString(16);
    }

    @Implementation
    protected int dh_destroy(int oHandle) {
        return dhKeys.remove(oHandle) == null ? -1 : 0;
    }
}
