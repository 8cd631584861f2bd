/*
 * Stand-in for the maker's configuration library, which can't be had: reads the server
 * configuration from a properties file, with its encrypted values as stored or decrypted with
 * the passphrase of the system property password.encryption.passphrase.
 */
package com.hp.systinet.ifwk.core;

import com.hp.systinet.configuration.pe.EncryptionPasswordManager;
import com.hp.systinet.configuration.pe.PasswordEncryptionException;
import com.hp.systinet.ifwk.core.pe.EncryptedPasswordHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class RuntimeContextFactory {

    private static RuntimeContext context;

    /**
     * Reads the configuration at location over the given defaults (may be null), each encrypted
     * value decrypted; a value that the passphrase does not decrypt stays as it is.
     */
    public static void init(String location, Properties defaults) {
        init(location, defaults, false);
    }

    /**
     * As init(location, defaults), but with plain set the values stay as stored.
     */
    public static void init(String location, Properties defaults, boolean plain) {
        Properties properties = new Properties(defaults);
        try (InputStream in = new FileInputStream(location)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the configuration " + location, e);
        }
        if (!plain) {
            decrypt(properties);
        }
        context = new RuntimeContext(properties);
    }

    /**
     * Decrypts each encrypted value that the passphrase decrypts; without a passphrase, or for a
     * value of another passphrase, the value stays as stored.
     */
    private static void decrypt(Properties properties) {
        EncryptionPasswordManager epm;
        try {
            epm = EncryptedPasswordHelper.createEPManager();
        } catch (PasswordEncryptionException e) {
            return;
        }
        for (Map.Entry<String, String> entry
                : EncryptedPasswordHelper.findEncryptedPasswordProperties(epm, properties).entrySet()) {
            try {
                properties.setProperty(entry.getKey(), epm.decrypt(entry.getValue()));
            } catch (PasswordEncryptionException e) {
                // not this passphrase's value: it stays encrypted
            }
        }
    }

    public static RuntimeContext getContext() {
        return context;
    }
}
