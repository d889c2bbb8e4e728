/*
 * Keeps the remembered account name and, optionally, its password in private shared preferences,
 * with the password encrypted by AES-GCM under a key held in the Android keystore. save writes
 * both in one commit and creates the key on first use. password reverses this, using the account
 * name as associated data, so the ciphertext only decrypts together with the account it was saved
 * with.
 */
package com.quadafen.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SavedLogin {
  private static final String ALIAS = "DMG-MU.login.v1";
  private static final String MODE = "AES/GCM/NoPadding";
  private final SharedPreferences prefs;

  SavedLogin(Context context) {
    this(context, "remembered-login");
  }

  SavedLogin(Context context, String name) {
    prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  String account() {
    return prefs.getString("account", "");
  }

  void forget() {
    prefs.edit().clear().commit();
  }

  void forgetPassword() {
    prefs.edit().remove("iv").remove("ciphertext").commit();
  }

  private SecretKey key(boolean create)
      throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // password asks with create false, so reading never generates a key.
    SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
    if (existing != null || !create) {
      return existing;
    }
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  String password() {
    if (!prefs.contains("ciphertext")) {
      return "";
    }
    try {
      Cipher cipher = Cipher.getInstance(MODE);
      byte[] iv = Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP);
      // With a 128-bit tag, any change to the ciphertext, IV or account name is rejected at
      // doFinal.
      cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
      cipher.updateAAD(account().getBytes(StandardCharsets.UTF_8));
      byte[] encrypted = Base64.decode(
          prefs.getString("ciphertext", ""), Base64.NO_WRAP);
      byte[] plain = cipher.doFinal(encrypted);
      try {
        return new String(plain, StandardCharsets.UTF_8);
      } finally {
        // The decrypted bytes are zeroed once the String has been built.
        Arrays.fill(plain, (byte) 0);
      }
    } catch (GeneralSecurityException | IOException
             | IllegalArgumentException ignored) {
      // Any decoding, keystore or authentication failure drops the stored IV and ciphertext and
      // reports no password, keeping the account name.
      forgetPassword();
      return "";
    }
  }

  void save(String account, String password)
      throws GeneralSecurityException, IOException {
    // Clearing first means that saving an empty password also removes any earlier ciphertext.
    SharedPreferences.Editor edit = prefs.edit().clear()
        .putString("account", account);
    if (!password.isEmpty()) {
      Cipher cipher = Cipher.getInstance(MODE);
      // No IV is supplied, so the cipher generates one; it is read back with getIV and stored next
      // to the ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, key(true));
      cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
      byte[] plain = password.getBytes(StandardCharsets.UTF_8);
      try {
        byte[] encrypted = cipher.doFinal(plain);
        edit.putString("ciphertext",
            Base64.encodeToString(encrypted, Base64.NO_WRAP));
        edit.putString("iv",
            Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
      } finally {
        Arrays.fill(plain, (byte) 0);
      }
    }
    // A failed synchronous write is reported to the caller as an IOException.
    if (!edit.commit()) {
      throw new IOException("Login preference write failed");
    }
  }
}
