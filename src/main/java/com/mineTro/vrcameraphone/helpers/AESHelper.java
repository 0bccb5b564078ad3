package com.mineTro.vrcameraphone.helpers;

import android.content.Context;
import android.util.Base64;

import com.mineTro.vrcameraphone.R;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

    static String seed = "";

    public static void init(Context context){
        seed = context.getString(R.string.aes_seed);
    }

    public static String encrypt(String plainText) throws Exception {
        try {

            // Key bytes come from the seed loaded in init()
            byte[] encodedKey = seed.getBytes();
            // Convert the key bytes into a SecretKey
            SecretKey secretKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
            // Encrypt the message
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));

            return Base64.encodeToString(cipherText, Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String encrypted) throws Exception {
        try {

            // Key bytes come from the seed loaded in init()
            byte[] encodedKey = seed.getBytes();
            // Convert the key bytes into a SecretKey
            SecretKey secretKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
            // Decrypt the message
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] cipherText = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

            return new String(cipherText, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
