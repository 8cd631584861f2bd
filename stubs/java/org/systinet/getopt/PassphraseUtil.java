/*
 * Stand-in for the maker's command-line helper library, which can't be had: the help paragraph
 * of the --passphrase option that the tools print with their usage.
 */
package org.systinet.getopt;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class PassphraseUtil {

    private static final String OPTION = "--passphrase <value>";

    private static final String DESCRIPTION = "the passphrase that decrypts the encrypted passwords"
            + " of the server configuration. Required when password encryption is enabled, unless"
            + " the system property password.encryption.passphrase holds it.";

    /**
     * The option starts at column indent and its description at column column, wrapped so that
     * no line is longer than width; an empty line comes first when skipLine.
     */
    public static String getPassphraseHelpString(boolean skipLine, int indent, int column, int width) {
        String option = StringUtils.repeat(" ", indent) + OPTION + " ";
        String wrapped = WordUtils.wrap(DESCRIPTION, width - column, "\n", false);
        return (skipLine ? "\n" : "") + StringUtils.rightPad(option, column)
                + wrapped.replace("\n", "\n" + StringUtils.repeat(" ", column));
    }
}
