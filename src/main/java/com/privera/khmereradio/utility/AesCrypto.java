/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, both directions going
 * through doCipher with a key rebuilt on each call from the app's API key string. On any exception
 * the input array is returned unchanged, so callers cannot tell a failed cipher from a successful
 * one.
 */
package com.privera.khmereradio.utility;

import com.privera.khmereradio.app.EradioApp;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private static SecretKey createKey() {
        // getBytes() uses the platform default charset, and AES accepts only 16, 24 or 32 key
        // bytes.
        byte[] keyValue = EradioApp.getInstance().getApiKey().getBytes();
        return new SecretKeySpec(keyValue, "AES");
    }

    public static byte[] encrypt(byte[] strToEncrypt) {
        return doCipher(strToEncrypt, false);
    }

    private static byte[] doCipher(byte[] strToDecrypt, boolean decrypt) {
        try {
            SecretKey key = createKey();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            if (decrypt)
                cipher.init(Cipher.DECRYPT_MODE, key);
            else
                cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(strToDecrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Return input as-is if having error
        return strToDecrypt;
    }

    public static byte[] decrypt(byte[] strToDecrypt) {
        return doCipher(strToDecrypt, true);
    }

}
