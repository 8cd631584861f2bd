/*
 * Stand-in for the maker's localization library, which can't be had: a localized message made
 * of a key and its arguments, written with the members the tools call.
 */
package org.hp.systinet.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class L10n implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final List<Object> arguments = new ArrayList<Object>();

    protected L10n(String key) {
        this.key = key;
    }

    protected L10n(String key, Object... arguments) {
        this(key);
        this.arguments.addAll(Arrays.asList(arguments));
    }

    /**
     * Appends one formatting argument and returns this message.
     */
    public L10n arg(Object argument) {
        arguments.add(argument);
        return this;
    }

    /**
     * The bundle that holds this message's key for the given locale.
     */
    protected abstract ResourceBundle getBundle(Locale locale);

    /**
     * The message of the default locale, formatted with the arguments in order.
     */
    public String toString() {
        String pattern = getBundle(Locale.getDefault()).getString(key);
        return new MessageFormat(pattern, Locale.getDefault()).format(arguments.toArray());
    }
}
