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
        if (!plain && System.getProperty(EncryptedPasswordHelper.PASSPHRASE_PROPERTY) != null) {
            try {
                EncryptionPasswordManager epm = EncryptedPasswordHelper.createEPManager();
                for (Object name : EncryptedPasswordHelper.findEncryptedPasswordProperties(epm, properties).keySet()) {
                    try {
                        properties.setProperty((String) name, epm.decrypt(properties.getProperty((String) name)));
                    } catch (PasswordEncryptionException e) {
                        // not this passphrase's value: it stays encrypted
                    }
                }
            } catch (PasswordEncryptionException e) {
                throw new IllegalStateException(e);
            }
        }
        context = new RuntimeContext(properties);
    }

    public static RuntimeContext getContext() {
        return context;
    }
}
