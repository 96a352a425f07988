/*
 * Declares native methods implemented in the jni_mencrypt library, which the static initializer
 * loads when the class is first initialized. The dh_ methods share a native object through an int
 * handle: dh_create returns it, the other dh_ calls take it, and dh_destroy ends it.
 */
package com.fenletro.util;

/**
 * Every native method needs the library; if it is missing, class initialization fails with
 * UnsatisfiedLinkError.
 */
public class MEncrypt
{
    /*================================================= jni_nid =================================================*/
    public native String nid_encode(String bm_key, long l_stamp, int iartifact_id);

    /*================================================= jni_mdes =================================================*/

    public native String mdes_enc_hex(byte[] pvalue, byte[] key);

    /**
     * Takes a hex-named String and returns bytes, the reverse shape of mdes_enc_hex.
     */
    public native byte[] mdes_dec_hex(String pvalue, byte[] key);


    /*================================================= jni_md5 =================================================*/

    public native byte[] md5_ex_encrypt(byte[] s);
    /*================================================= jni_dh =================================================*/

    // 创建对象
    public native int dh_create(String sp, String sg);

    // 获取公钥
    public native String dh_get_public_key(int oHandle);

    // 生成共享秘钥
    public native String dh_get_share_key(int oHandle, String spub);

    // 销毁对象
    public native int dh_destroy(int oHandle);

    /*================================================= Init MEncrypt =================================================*/
    static { System.loadLibrary("jni_mencrypt"); }
}
