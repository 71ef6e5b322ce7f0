/*
 * Encrypts the values Repository keeps in SharedPreferences (credentials, tokens, a pending
 * trial) with AES-GCM. The key is 256 random bits made on first use and kept in a file in the
 * app's private files dir, so values written before a restart still decrypt after it.
 */
package com.talvilor.maxplayultra;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Vault {
    private final File keyFile;
    private SecretKey key;

    Vault(Context context) { keyFile = new File(context.getFilesDir(), "vault.key"); }

    // Made once under the lock, so two first calls cannot write different keys.
    private synchronized SecretKey key() throws Exception {
        if (key == null) {
            byte[] raw;
            if (keyFile.length() == 32) raw = Files.readAllBytes(keyFile.toPath());
            else { raw = new byte[32]; new SecureRandom().nextBytes(raw); Files.write(keyFile.toPath(), raw); }
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }

    /**
     * Base64 of the cipher's fresh 12-byte IV followed by ciphertext and tag, so it fits a
     * preference string and the same text never encrypts the same way twice.
     */
    String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV(), sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    // Throws on text that was altered or sealed with another key (the GCM tag does not match).
    String decrypt(String encrypted) throws Exception {
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
