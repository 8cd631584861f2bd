/*
 * Stand-in for the maker's configuration library, which can't be had: finds the encrypted
 * values of a configuration and whether it enables password encryption.
 */
package com.hp.systinet.ifwk.core.pe;

import com.hp.systinet.configuration.pe.EncryptionPasswordManager;
import com.hp.systinet.configuration.pe.PasswordEncryptionException;
import com.hp.systinet.ifwk.core.RuntimeContext;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class EncryptedPasswordHelper {

    /** The configuration property that enables password encryption. */
    public static final String ENABLED_PROPERTY = "password.encryption.enabled";

    /** The system property that holds the passphrase. */
    public static final String PASSPHRASE_PROPERTY = "password.encryption.passphrase";

    public static boolean isEncryptionEnabled(RuntimeContext context) {
        return Boolean.parseBoolean(context.getProperty(ENABLED_PROPERTY));
    }

    /**
     * A manager for the passphrase of the system property, which must be set.
     */
    public static EncryptionPasswordManager createEPManager() throws PasswordEncryptionException {
        String passphrase = System.getProperty(PASSPHRASE_PROPERTY);
        if (passphrase == null) {
            throw new PasswordEncryptionException("no passphrase in " + PASSPHRASE_PROPERTY);
        }
        return new EncryptionPasswordManager(passphrase);
    }

    /**
     * The entries of properties whose values are encrypted.
     */
    public static Map<String, String> findEncryptedPasswordProperties(EncryptionPasswordManager epm,
            Properties properties) {
        Map<String, String> encrypted = new TreeMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            if (epm.isEncrypted(properties.getProperty(name))) {
                encrypted.put(name, properties.getProperty(name));
            }
        }
        return encrypted;
    }
}
