/*
 * Stand-in for the maker's configuration library, which can't be had.
 */
package com.hp.systinet.configuration.pe;

public class PasswordEncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordEncryptionException(String message) {
        super(message);
    }

    public PasswordEncryptionException(Throwable cause) {
        super(cause);
    }
}
