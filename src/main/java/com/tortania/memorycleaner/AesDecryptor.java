/*
 * Decrypts Base64 text with AES, using a 16-character key turned into raw key bytes, and returns
 * either the bytes or a UTF-8 string.
 */
package com.tortania.memorycleaner;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
  Cipher cipher = null;
  private SecretKeySpec keySpec = null;
  private byte[] keyBytes = null;

  /**
   * Any key whose length is not exactly 16 characters is rejected; the key bytes come from the
   * platform default charset.
   */
  public AesDecryptor(String key) throws IllegalArgumentException {
    if(key.length() != 16)
      throw new IllegalArgumentException("");
    keyBytes = key.getBytes();
  }

  protected byte[] decryptBytes(String inputString) {
    byte[] decrypted = null;
    try {

      // A new cipher is set up on every call; any decoding or decryption error is printed and
      // makes this method return null.
      cipher = Cipher.getInstance("AES");
      keySpec = new SecretKeySpec(keyBytes, "AES");
      cipher.init(Cipher.DECRYPT_MODE, keySpec);

      decrypted = cipher.doFinal(Base64.decode(inputString.getBytes(), Base64.DEFAULT));

    } catch (Exception e) {
      e.printStackTrace();
    }

    return decrypted;
  }

  public String decrypt(String inputString) {
    byte[] b = decryptBytes(inputString);
    return new String(b, Charset.forName("UTF-8"));
  }
}
