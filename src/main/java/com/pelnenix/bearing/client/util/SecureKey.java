/*
 * Keeps one AES key and IV per name in a table its subclass names, creates whatever is missing,
 * and returns a Cipher set up with them. getCipher reads the row, generates a key or IV where
 * needed, writes back only the columns it changed, then initializes the cipher. The whole sequence
 * runs under a single class-wide lock.
 */
package com.pelnenix.bearing.client.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gives ciphers (AES/CBC) whose keys are kept, one per key name, in the app database table
 * {@link #getTableName()} (columns key_name, secret_key, iv). A key is made the first time its name is asked
 * for; every encryption takes a fresh IV and stores it, which the next decryption uses.
 */
public abstract class SecureKey {

    /**
     * CBC with PKCS5 padding pads the plaintext to whole 16-byte blocks, so 20 bytes encrypt to
     * 32.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Filled from StorageManager.getInstance() on the first getCipher call while it is still null.
     */
    protected StorageManager storageManager;

    protected abstract String getTableName();

    protected Cipher getCipher(int opmode, String keyName)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        if (storageManager == null) {
            storageManager = StorageManager.getInstance();
        }
        SQLiteDatabaseHolder db = storageManager.getAppDatabase();
        // The read, generate and write run as one step across every subclass, so two first callers
        // for a name cannot each generate and insert a different key.
        synchronized (SecureKey.class) {
            byte[] key = null;
            byte[] iv = null;
            Cursor cursor = db.query(getTableName(), new String[]{"secret_key", "iv"}, "key_name = ?",
                    new String[]{keyName}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    key = Base64.decode(cursor.getString(0), Base64.NO_WRAP);
                    iv = cursor.isNull(1) ? null : Base64.decode(cursor.getString(1), Base64.NO_WRAP);
                }
            } finally {
                cursor.close();
            }
            ContentValues row = new ContentValues();
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey().getEncoded();
                row.put("key_name", keyName);
                row.put("secret_key", Base64.encodeToString(key, Base64.NO_WRAP));
            }
            // Encryption always gets a new random 16-byte IV. Decryption keeps the stored IV and
            // only creates and saves one when the row has none.
            if (opmode == Cipher.ENCRYPT_MODE || iv == null) {
                iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                row.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            }
            // key_name is in the row only for a new key, and that selects insert. Otherwise the
            // row holds just the IV and updates the existing row. A decryption that uses a stored
            // IV writes nothing.
            if (row.containsKey("key_name")) {
                db.insert(getTableName(), null, row);
            } else if (row.size() > 0) {
                db.update(getTableName(), row, "key_name = ?", new String[]{keyName});
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            try {
                cipher.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            } catch (InvalidAlgorithmParameterException e) {
                // Rethrown as InvalidKeyException so callers need handle only the declared
                // exceptions.
                throw new InvalidKeyException(e);
            }
            return cipher;
        }
    }
}
