/*
 * Stand-in for the maker's configuration library, which can't be had: tells and decrypts the
 * ENC(...) values of a configuration, with jasypt's standard PBE string encryption.
 */
package com.hp.systinet.configuration.pe;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.properties.PropertyValueEncryptionUtils;

public class EncryptionPasswordManager {

    private final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();

    public EncryptionPasswordManager(String passphrase) {
        encryptor.setPassword(passphrase);
    }

    public boolean isEncrypted(String value) {
        return PropertyValueEncryptionUtils.isEncryptedValue(value);
    }

    /**
     * Decrypts an ENC(...) value; fails when this passphrase does not decrypt it.
     */
    public String decrypt(String value) throws PasswordEncryptionException {
        try {
            return PropertyValueEncryptionUtils.decrypt(value, encryptor);
        } catch (EncryptionOperationNotPossibleException e) {
            throw new PasswordEncryptionException(e);
        }
    }
}
