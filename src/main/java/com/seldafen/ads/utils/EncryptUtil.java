/*
 * Wraps javax.crypto DES in CBC mode with PKCS5 padding. encode and decode build the key from the
 * password bytes and the IV from the iv bytes, and both return null on null input or any failure.
 * encryptUserData pads a string, encrypts it with the class's fixed key and IV, prepends a marker
 * byte and Base64-encodes the result. toMd5 digests a file's contents with MessageDigest.
 */
package com.seldafen.ads.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptUtil {

    private static final String DES_PASSWORD = "CHANGEME";
    private static final String DES_IV = "11223344";
    public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

    /**
     * DES解密
     *
     * @param encryptedData 要解密的byte[]
     * @param password      密钥
     * @param iv            向量
     */
    public static byte[] decode(String password, String iv, byte[] encryptedData) {
        // Null for any null argument; a key shorter than 8 bytes or an IV that is not 8 bytes
        // makes the setup below throw, and the catch also yields null.
        if (password == null || iv == null || encryptedData == null) {
            return null;
        }

        try {
            // DESKeySpec takes the first 8 bytes of the password as the key.
            DESKeySpec desKeySpec = new DESKeySpec(password.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(desKeySpec);

            IvParameterSpec iv_IvParameterSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv_IvParameterSpec);

            byte[] encryptedBytes = encryptedData;
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return decryptedBytes;
        } catch (Exception e) {
            SLog.e(e.getMessage());
            return null;
        }
    }

    /**
     * DES加密
     *
     * @param password 密钥
     * @param iv       向量
     */
    public static byte[] encode(String password, String iv, byte[] normalData) {
        // Mirrors decode step for step except for ENCRYPT_MODE, so the same password and IV
        // reverse each other's output.
        if (password == null || iv == null || normalData == null) {
            return null;
        }

        try {
            DESKeySpec desKeySpec = new DESKeySpec(password.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(desKeySpec);

            IvParameterSpec iv_IvParameterSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv_IvParameterSpec);

            byte[] normalBytes = normalData;
            byte[] encryptedBytes = cipher.doFinal(normalBytes);

            return encryptedBytes;
        } catch (Exception e) {
            SLog.e(e.getMessage());
            return null;
        }
    }

    /**
     * DES 加密 & BASE64编码
     */
    public static String encryptUserData(String userinfo) {
        // Pads with '&' to a multiple of 8 characters: length 13 gives 13 % 8 = 5 and adds three
        // for 16, while length 16 gives 0, and 8 - 0 is not below 8, so nothing is added. A null
        // userinfo throws here.
        String newStr = userinfo;
        int len = userinfo.length() % 8;
        if ((8 - len) < 8) {
            len = 8 - len;
            for (int i = 0; i < len; i++) {
                newStr += "&";
            }
        }

        byte[] data = null;
        try {
            data = EncryptUtil.encode(DES_PASSWORD, DES_IV, newStr.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When encryption fails, the input comes back unencrypted and without the marker byte.
        if (data == null) return userinfo;

        // The output is a byte 1 followed by the ciphertext, then Base64 without line breaks.
        byte[] newData = new byte[data.length + 1];
        newData[0] = 1;
        System.arraycopy(data, 0, newData, 1, data.length);
        return Base64.encodeToString(newData, Base64.NO_WRAP);
    }

    /**
     * 生成文件的md5
     */
    public static String toMd5(File file) {
        // Returns null for a missing path or a directory; read errors also return null.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The digest bytes are turned into a string by Utils.toHexString.
        return Utils.toHexString(digest.digest(), "");
    }
}
