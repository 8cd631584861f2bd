/*
 * Tests the command-line behaviour that Export, Import and Reset share: their help output, and how
 * a --passphrase option is checked against a configuration with password encryption enabled or
 * not. Each test runs on the temporary installation of ImageToolTestSupport and reads the captured
 * console through output().
 */
package com.hp.systinet.soa.tools.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.soa.tools.image.util.CommonTasks;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class AbstractAntToolTest extends ImageToolTestSupport {

    /** "secret" encrypted by jasypt's command-line tool with the passphrase "s3cret-pass". */
    private static final String ENCRYPTED = "ENC(xc2LZLt5Gzzcw9BCrkqn2g==)";

    @Test
    public void helpEndsWithStatusFiveAndListsEveryOption() {
        // Both --help and -h end the run with status 5, not 0.
        assertEquals(5, new Export().run(new String[] { "--help" }));
        assertEquals(5, new Import().run(new String[] { "-h" }));
        assertHelpLists(Export.KNOWN_OPTIONS, "export.HELP", "export.HELP2");
        assertHelpLists(Import.KNOWN_OPTIONS, "import.HELP", "import.HELP2");
        assertHelpLists(Reset.KNOWN_OPTIONS, "reset.HELP");
    }

    private static void assertHelpLists(String[] options, String... keys) {
        // The help lines are joined with newlines, so an option counts as listed whether a space
        // follows it or it ends its line. A bare contains(option) would also pass for an option
        // that is only the start of a longer one, such as --validate inside --validate-only.
        String help = String.join("\n", CommonTasks.createHelp(1, true, keys));
        for (String option : options) {
            assertTrue(option, help.contains(option + " ") || help.contains(option + "\n"));
        }
        // The passphrase option must appear in every help, whatever each tool's own option list
        // holds.
        assertTrue(help.contains("--passphrase <value>"));
    }

    @Test
    public void enabledEncryptionNeedsTheRightPassphrase() throws IOException {
        // This replaces the copied configuration, turning encryption on with one encrypted value;
        // the file in platform lets the successful reset show itself by its removal.
        write(config(), "password.encryption.enabled=true\ndb.password=" + ENCRYPTED + "\n");
        write(new File(data("platform"), "a.txt"), "a");

        assertEquals(2, reset());
        assertTrue(output().contains(new ImageToolsL10n("commontasks.noPassword").toString()));

        // A wrong passphrase also ends with status 2, and the platform data is still there
        // afterwards, so the check comes before anything is deleted.
        assertEquals(2, reset("--passphrase", "wrong"));
        assertTrue(output().contains(new ImageToolsL10n("commontasks.wrongPassword").toString()));
        assertTrue(data("platform").exists());

        assertEquals(0, reset("--passphrase", "s3cret-pass"));
        assertFalse(data("platform").exists());
    }

    @Test
    public void disabledEncryptionAsksForNoPassphrase() {
        // The stub configuration does not enable encryption, so even a wrong passphrase gives
        // status 0 and no wrongPassword message.
        assertEquals(0, reset("--passphrase", "wrong"));
        assertFalse(output().contains(new ImageToolsL10n("commontasks.wrongPassword").toString()));
    }

    private static int reset(String... passphrase) {
        // Three fixed arguments select platform with --quiet, and any passphrase arguments follow
        // them: reset() builds 3 arguments and reset("--passphrase", "wrong") builds 5.
        String[] args = new String[passphrase.length + 3];
        args[0] = "--components";
        args[1] = "platform";
        args[2] = "--quiet";
        System.arraycopy(passphrase, 0, args, 3, passphrase.length);
        return new Reset().run(args);
    }
}
