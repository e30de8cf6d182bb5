package com.sollarix.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA envelope of every request and answer: requests are encrypted with the public key below in
 * 245-byte blocks, answers are encrypted by the server's private key and decrypted here. Errors
 * become IllegalStateException, so callers need catch no checked exception.
 */
public class RsaUtil {

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq5KisRreTzgi3nhMbd5iqh6+Bmsd/mv/DTJxtjxVQohqqJsrjvOWZLpmCZEPSiHMFhpgVnmfsEIiT/UNhjW8wdZcRTNwRUzbTrsUn4JifpnyDaMPLDH1ZQaZYGG3Z3TVqhLsfewOB9jQl39TForHnZmvx4QDaQ0IP/PZXOpJyHOTxL/9682UU9GbNzQ26I40ZaVMEWih6A5nNozwysxiBdj7V0Gr/iT5YnouBoAfxq4yHeZ+sVRkBiOi4Mj/kEJY54mB2H+GON2zZhrVy08389pJ3KyymHjZW2el2FDWQbjCY+2ykZx/OXa/6IDP5LJ12Z2LKoLKzXd8QkhALngyMQIDAQAB";

    public static String rsaEncrypt(String plain) {
        return Base64.encodeToString(doFinal(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8), 245), Base64.NO_WRAP);
    }

    public static String rsaDecrypt(String encrypted) {
        return new String(doFinal(Cipher.DECRYPT_MODE, Base64.decode(encrypted, Base64.NO_WRAP), 256), StandardCharsets.UTF_8);
    }

    private static byte[] doFinal(int mode, byte[] data, int block) {
        try {
            Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("rsa failed: " + e.getMessage(), e);
        }
    }
}
