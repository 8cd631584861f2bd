package com.hp.systinet.soa.tools.image.migration;

import org.hp.systinet.localization.L10n;
import org.hp.systinet.localization.LocalizedRuntimeException;

// This is also tie to L10n and are not pure exceptions.
public class MigrationException extends LocalizedRuntimeException {

    public MigrationException() {
    }

    public MigrationException(L10n message, Throwable cause) {
        super(message, cause);
    }

    public MigrationException(L10n message) {
        super(message);
    }

    /**
     * Wraps another localized exception as the cause, with no message of its own.
     */
    public MigrationException(LocalizedRuntimeException cause) {
        super(cause);
    }
}
