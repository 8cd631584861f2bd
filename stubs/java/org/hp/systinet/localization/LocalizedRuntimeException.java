/*
 * Stand-in for the maker's localization library, which can't be had: an unchecked exception
 * whose message is the text of an L10n message.
 */
package org.hp.systinet.localization;

public class LocalizedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final L10n message;

    public LocalizedRuntimeException() {
        this.message = null;
    }

    public LocalizedRuntimeException(L10n message) {
        this.message = message;
    }

    public LocalizedRuntimeException(L10n message, Throwable cause) {
        super(cause);
        this.message = message;
    }

    public LocalizedRuntimeException(LocalizedRuntimeException cause) {
        this(null, cause);
    }

    public String getMessage() {
        return message == null ? null : message.toString();
    }
}
