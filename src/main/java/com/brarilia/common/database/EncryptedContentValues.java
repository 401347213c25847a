package com.brarilia.common.database;

import android.content.ContentValues;

import com.brarilia.common.security.new_aes.EncryptionProviderAes;

/**
 * Used for inserting encrypted values to database.
 */
public class EncryptedContentValues {

    private ContentValues mContentValues;

    private EncryptionProvider mEncryptionProvider;

    private EncryptionProviderAes mEncryptionAes;

    /**
     * Only the provider matching SecureDB.isInitialized() at this point is set. The put methods
     * ask again, so that state must not change while an instance is in use, or the other, unset
     * field is used.
     */
    public EncryptedContentValues() {
        mContentValues = new ContentValues();
        if (SecureDB.isInitialized()) {
            mEncryptionAes = EncryptionProviderAes.getInstance();
        } else {
            mEncryptionProvider = EncryptionProvider.getInstance();
        }
    }

    /**
     * Adds encrypted string to content values.
     */
    public EncryptedContentValues put(String key, String value) {
        if (SecureDB.isInitialized()) {
            mContentValues.put(key, mEncryptionAes.encryptToString(value));
        } else {
            // The legacy provider derives its IV from the column key, so the value can only be
            // decrypted with the same key.
            mContentValues.put(key, mEncryptionProvider.encrypt(value, key));
        }
        return this;
    }

    /**
     * Adds encrypted long to content values.
     */
    public EncryptedContentValues put(String key, long value) {
        if (SecureDB.isInitialized()) {
            mContentValues.put(key, mEncryptionAes.encryptToString(String.valueOf(value)));
        } else {
            mContentValues.put(key, mEncryptionProvider.encrypt(String.valueOf(value), key));
        }
        return this;
    }

    /**
     * Adds encrypted byte[] to content values, developer is in charge casting to string
     * the received byte[] and then decrypt it
     */
    public EncryptedContentValues put(String key, byte[] value) {
        if (SecureDB.isInitialized()) {
            // A byte[] is also stored as a string column.
            mContentValues.put(key, mEncryptionAes.encryptToString(value));
        } else {
            mContentValues.put(key, mEncryptionProvider.encrypt(value, key));
        }
        return this;
    }

    /**
     * Returns encrypted content values.
     */
    public ContentValues getContentValues() {
        // Returns the internal instance, so later put calls still change it.
        return mContentValues;
    }

}
