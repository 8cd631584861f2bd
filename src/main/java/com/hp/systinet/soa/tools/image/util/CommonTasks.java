/*
 * Static helpers shared by the image command-line tools: option parsing, process exit, passphrase
 * setup for encrypted configuration, a scratch directory under SOA_HOME, and moving files between
 * directories and zip archives. copy is the entry point for file transfer; it picks unzip, zip or
 * copyContent from the shape of the source and target. unzip checks each entry path through
 * resolveEntryFile, and the copy and zip routines recurse through directories while reusing one
 * buffer from createCopyBuffer. DO_SYSTEM_EXIT, LAST_EXIT_CODE and SOA_HOME are static state read
 * from system properties at class load. handlePassphrase also communicates through the
 * password.encryption.passphrase system property, which it writes and then reads.
 */
package com.hp.systinet.soa.tools.image.util;

import com.hp.systinet.configuration.pe.EncryptionPasswordManager;
import com.hp.systinet.configuration.pe.PasswordEncryptionException;
import com.hp.systinet.ifwk.core.RuntimeContext;
import com.hp.systinet.ifwk.core.RuntimeContextFactory;
import com.hp.systinet.ifwk.core.SpringContextHelper;
import com.hp.systinet.ifwk.core.pe.EncryptedPasswordHelper;
import com.hp.systinet.soa.tools.image.ImageToolsL10n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.systinet.getopt.PassphraseUtil;

public class CommonTasks {

    private static final Log log = LogFactory.getLog(CommonTasks.class);

    public static final String OPTION_PREFIX = "-";

    /**
     * Read once at class load with a default of "true". Boolean.valueOf yields true only for
     * "true" in any case, so any other value makes exit record the code instead of ending the JVM.
     */
    public static boolean DO_SYSTEM_EXIT = Boolean.valueOf(System.getProperty("tool.doSystemExit", "true")).booleanValue();

    /**
     * Stays -1 until exit runs; after that it holds the latest status, but only when
     * DO_SYSTEM_EXIT is false, since System.exit does not return.
     */
    public static int LAST_EXIT_CODE = -1;

    /**
     * Read once at class load and null when the property is unset, which createTemporaryDirectory
     * rejects; AntRunner also hands this value to Ant as a user property.
     */
    public static String SOA_HOME = System.getProperty("SOA_HOME");

    public static void exit(int statusCode) {
        if (DO_SYSTEM_EXIT) {
            System.exit(statusCode);
        }
        LAST_EXIT_CODE = statusCode;
    }

    /**
     * Reports a missing option; checkValue below has the same test but reports an option given
     * without a value, the case where processArgs stores null.
     */
    public static boolean checkPresence(String option, String value) {
        if (value == null) {
            log.error(new ImageToolsL10n("commontasks.MISSING_OPTION_P1", option));
            return false;
        }
        return true;
    }

    public static boolean checkValue(String option, String value) {
        if (value == null) {
            log.error(new ImageToolsL10n("commontasks.MISSING_VALUE_P1", option));
            return false;
        }
        return true;
    }

    /**
     * Takes the passphrase from the first key in keys that args contains and stores it in a system
     * property. When encryption is enabled, it then checks that passphrase against the
     * configuration. Returns false, after logging, when the passphrase is needed but absent or
     * does not decrypt anything; returns true when encryption is disabled.
     */
    public static boolean handlePassphrase(Map<String, String> args, String[] keys) {
        // The hpsoa.config.properties property must be set, because new File(null) throws
        // NullPointerException.
        final String defaultConfigLocation =
            new File(System.getProperty("hpsoa.config.properties")).getPath();
        SpringContextHelper.init(System.getProperty("SOA_HOME"));

        RuntimeContextFactory.init(defaultConfigLocation, null, true);
        RuntimeContext plain = RuntimeContextFactory.getContext();

        // The break means only the first present key counts; a present key mapped to null fails at
        // once instead of falling through to the next key.
        for (String key: keys) {
            if (args.containsKey(key)) {
                String pass = args.get(key);
                if (!checkValue(key, pass)) {
                    return false;
                }
                System.setProperty("password.encryption.passphrase", pass);
                break;
            }
        }

        if (EncryptedPasswordHelper.isEncryptionEnabled(plain)) {
            // The passphrase may also have been set as a system property before this call, not
            // only by the loop above.
            if (System.getProperty("password.encryption.passphrase") == null) {
                log.error(new ImageToolsL10n("commontasks.noPassword"));
                return false;
            } else {
                // The context fetched after this second init is read alongside the plain one,
                // which was fetched earlier and is kept for finding the encrypted entries.
                RuntimeContextFactory.init(defaultConfigLocation, null);

                RuntimeContext decryptingContext = RuntimeContextFactory.getContext();
                try {
                    EncryptionPasswordManager epm = EncryptedPasswordHelper.createEPManager();
                    Map encrypted = EncryptedPasswordHelper.findEncryptedPasswordProperties(epm,
                        plain.getProperties());
                    // With no encrypted properties there is nothing to test the passphrase
                    // against, so it is accepted.
                    if (encrypted.isEmpty()) {
                        return true;
                    }

                    // the passphrase is accepted once any encrypted property gets decrypted
                    for (Object o : encrypted.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        // A property that was encrypted in the plain context but no longer reads
                        // as encrypted through the decrypting context shows the passphrase worked;
                        // one such property is enough.
                        if (!epm.isEncrypted(decryptingContext.getProperty((String) entry.getKey()))) {
                            return true;
                        }
                    }
                    log.error(new ImageToolsL10n("commontasks.wrongPassword"));
                    return false;

                } catch (PasswordEncryptionException e) {
                    // Wrapped unchecked so the method keeps its boolean, non-throwing signature.
                    throw new RuntimeException(e);
                }
            }
        }
        return true;
    }

    /**
     * For SOA_HOME /opt/soa the result is /opt/soa/tmp/imagetool followed by the current time in
     * milliseconds. Because mkdirs returns false for an existing directory, a second call within
     * the same millisecond throws.
     */
    public static File createTemporaryDirectory() {
        if (SOA_HOME == null) {
            throw new RuntimeException(new ImageToolsL10n("commontasks.noSOA_HOME").toString());
        }
        File soaHome = new File(SOA_HOME);
        if (!soaHome.exists() || !soaHome.isDirectory()) {
            throw new RuntimeException(new ImageToolsL10n("commontasks.wrongSOA_HOME_P1", SOA_HOME).toString());
        }
        File tmpDir = new File(soaHome, "tmp");
        tmpDir = new File(tmpDir, "imagetool" + System.currentTimeMillis());
        if (!tmpDir.mkdirs()) {
            throw new RuntimeException(
                                       new ImageToolsL10n("commontasks.failedToCreateTempDir_P1", tmpDir).toString());
        }
        return tmpDir.getAbsoluteFile();
    }

    /**
     * Deletes depth-first, so children go before their directory. Failed deletions are only warned
     * about, never thrown. A path that is missing or is not a directory is left alone.
     */
    public static void deleteDirectory(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        log.warn(new ImageToolsL10n("commontasks.deleteFailed_P1", file));
                    }
                } else if (file.isDirectory()) {
                    deleteDirectory(file);
                }
            }
            if (!dir.delete()) {
                log.warn(new ImageToolsL10n("commontasks.deleteDirectoryFailed_P1", dir));
            }
        }
    }

    /**
     * Returns false after logging any IOException; it does not throw. When isJar accepts the
     * source, the text after the first "!/" becomes an entry prefix and the text between
     * "jar:file:" and that marker becomes the archive path. For example,
     * "jar:file:/a/b.jar!/conf/" gives archive /a/b.jar and prefix "conf/".
     */
    public static boolean copy(String source, String target, boolean canMove) {
        String subdir = null;
        if (ExportImport.isJar(source)) {
            int p = source.indexOf("!/");
            subdir = source.substring(p + "!/".length());
            source = source.substring("jar:file:".length(), p);
        }
        File in = new File(source);
        File out = new File(target);
        // Extraction needs the source to be an existing regular file. Otherwise a zip target
        // causes packing, and any other target gets a plain copy into it.
        if ((ExportImport.isZip(source) || subdir != null) && in.isFile()) {
            try {
                unzip(in, out, subdir);
            } catch (IOException e) {
                log.error(new ImageToolsL10n("commontasks.unzipFailed_P2", in, out), e);
                return false;
            }
        } else {
            if (ExportImport.isZip(target)) {
                try {
                    zip(in, out);
                } catch (IOException e) {
                    log.error(new ImageToolsL10n("commontasks.zipFailed_P2", in, out), e);
                    return false;
                }
            } else {
                try {
                    copyContent(in, out, canMove);
                } catch (IOException e) {
                    log.error(new ImageToolsL10n("commontasks.copyContentFailed_P2", in, out), e);
                    return false;
                }
            }
        }
        return true;
    }

    public static void unzip(File in, File out) throws IOException {
        unzip(in, out, null);
    }

    /**
     * Keeps every extracted path inside out by comparing canonical paths. For out /x/out, the
     * entry "../evil" resolves to /x/evil, which lacks the prefix "/x/out/", so it throws. The
     * appended separator stops /x/outside from passing as a child of /x/out.
     */
    private static File resolveEntryFile(File out, String name) throws IOException {
        File file = new File(out, name);
        String base = out.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry " + name + " is outside of the directory " + out);
        }
        return file;
    }

    private static void createDir(File dir) throws IOException {
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                throw new IOException(new ImageToolsL10n("commontasks.unabletoCreateDir_P1", dir).toString());
            }
        }
    }

    /**
     * With a subdir, entries not starting with it are skipped and the prefix is cut off. So with
     * "conf/", entry "conf/a.xml" lands at out/a.xml. The entry "conf/" itself becomes "" and
     * resolves to out, which resolveEntryFile allows through its equality test.
     */
    public static void unzip(File in, File out, String subdir) throws IOException {
        if (!out.exists()) {
            if (!out.mkdirs()) {
                throw new IOException(new ImageToolsL10n("commontasks.unabletoCreateDir_P1", out).toString());
            }
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(in);
            Enumeration<? extends ZipEntry> zipEnum = zipFile.getEntries();
            while (zipEnum.hasMoreElements()) {
                ZipEntry entry = zipEnum.nextElement();
                // Extract from the zip file.
                String name = entry.getName();
                if (subdir != null) {
                    if (!name.startsWith(subdir)) {
                        continue;
                    }
                    name = name.substring(subdir.length());
                }
                if (entry.isDirectory()) {
                    createDir(resolveEntryFile(out, name));
                } else {
                    // Entries can arrive without a separate directory entry for their parent, so
                    // the parent is created here.
                    File newFile = resolveEntryFile(out, name);
                    // Make the parent directory, if needed.
                    createDir(newFile.getParentFile());

                    FileOutputStream fos = null;
                    InputStream is = null;
                    try {
                        fos = new FileOutputStream(newFile);
                        is = zipFile.getInputStream(entry);
                        byte[] buf = createCopyBuffer();
                        int len;
                        while ((len = is.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                log.warn(new ImageToolsL10n("commontasks.closeFailed_P2", newFile, e.getMessage()));
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                log.warn(new ImageToolsL10n("commontasks.closeZipEntryFailed_P2", name, e.getMessage()));
                            }
                        }
                    }
                }
            }
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }

    }

    /**
     * A directory's children are added at the archive root without the directory's own name. For
     * example, /d holding a.txt and sub/b.txt gives entries a.txt, sub/ and sub/b.txt. A single
     * file is added under its own name.
     */
    public static void zip(File in, File out) throws IOException {
        ZipOutputStream zipOutputStream = null;
        byte[] buffer = createCopyBuffer();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(out);
            zipOutputStream = new ZipOutputStream(fileOutputStream);
            if (in.isDirectory()) {
                File[] files = in.listFiles();
                for (File file : files) {
                    addToZip("", file, zipOutputStream, buffer);
                }
            } else {
                addToZip("", in, zipOutputStream, buffer);
            }
        } finally {
            if (zipOutputStream != null) {
                zipOutputStream.close();
            }
        }
    }

    private static void addToZip(String zipPath, File toAdd, ZipOutputStream zipOutputStream, byte[] buffer)
    throws IOException {
        // zipPath carries the parent entry path down the recursion; directory entries get a
        // trailing "/" before their children are added under it.
        zipPath += toAdd.getName();
        if (toAdd.isDirectory()) {
            zipPath += "/";
            zipOutputStream.putNextEntry(new ZipEntry(zipPath));
            File[] files = toAdd.listFiles();
            for (File file : files) {
                addToZip(zipPath, file, zipOutputStream, buffer);
            }
        } else {
            zipOutputStream.putNextEntry(new ZipEntry(zipPath));
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(toAdd);
                int count;
                while ((count = fis.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, count);
                }
            } finally {
                // Closing the entry in finally ends it even when reading fails, before the file
                // stream is closed.
                zipOutputStream.closeEntry();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        log.warn(new ImageToolsL10n("commontasks.closeFailed_P2", toAdd, e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * out is always treated as a directory and created if absent. in's children, or in itself when
     * it is a file, are copied into it; for example, in /a/f.txt and out /b give /b/f.txt.
     */
    public static void copyContent(File in, File out, boolean canMove) throws IOException {
        if (!out.exists()) {
            if (!out.mkdirs()) {
                throw new IOException(new ImageToolsL10n("commontasks.unabletoCreateDir_P1", out).toString());
            }
        }

        byte[] buffer = createCopyBuffer();
        if (in.isDirectory()) {
            File[] files = in.listFiles();
            for (File file : files) {
                copyFile(file, new File(out, file.getName()), buffer, canMove);
            }
        } else {
            copyFile(in, new File(out, in.getName()), buffer, canMove);
        }
    }

    /**
     * With canMove, a rename is tried first and the method stops when it succeeds. When it fails,
     * the data is copied and the source is left in place. Directories recurse with the same flag,
     * so each child again tries a rename. A null buffer gets a fresh one.
     */
    public static void copyFile(File in, File out, byte[] buffer, boolean canMove) throws IOException {
        if (buffer == null) {
            buffer = createCopyBuffer();
        }
        if (canMove && in.renameTo(out)) {
            return;
        }

        if (in.isDirectory()) {
            if (!out.exists()) {
                if (!out.mkdirs()) {
                    throw new IOException(new ImageToolsL10n("commontasks.unabletoCreateDir_P1", out).toString());
                }
            }
            File[] files = in.listFiles();
            for (File file : files) {
                copyFile(file, new File(out, file.getName()), buffer, canMove);
            }
        } else {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(in);
                fos = new FileOutputStream(out);
                int count;
                while ((count = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        log.warn(new ImageToolsL10n("commontasks.closeFailed_P2", in, e.getMessage()));
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        log.warn(new ImageToolsL10n("commontasks.closeFailed_P2", out, e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Pairs each argument starting with "-" with a following non-dash argument. Known options go
     * into parsed, with null when no value follows; unknown options and their values are returned
     * in order. For options {"-u"} and argv -u bob -x 1 -v, parsed holds -u=bob and the result is
     * [-x, 1, -v]. A bare argument not preceded by an option is only warned about and dropped, and
     * a value starting with "-" is taken as an option.
     */
    public static List<String> processArgs(String[] argv, Set<String> options, Map<String, String> parsed) {
        String lastOption = null;
        List<String> retVal = new ArrayList<String>();
        for (String arg : argv) {
            boolean isOption = arg.startsWith(OPTION_PREFIX);
            if (lastOption != null) { // the previous argument starts with prefix
                if (isOption) {
                    if (options.contains(lastOption)) {
                        parsed.put(lastOption, null);
                    } else {
                        retVal.add(lastOption);
                    }
                    lastOption = arg;
                } else {
                    if (options.contains(lastOption)) {
                        parsed.put(lastOption, arg);
                    }  else {
                        retVal.add(lastOption);
                        retVal.add(arg);
                    }
                    lastOption = null;
                }
            } else {
                if (isOption) {
                    lastOption = arg;
                } else {
                    log.warn(new ImageToolsL10n("commontasks.unrecognizedArg_P1", arg));
                }
            }
        }
        // An option at the very end has no value to pair with, so it is recorded here with null or
        // returned.
        if (lastOption != null) { // we need to handle the last argument
            if (options.contains(lastOption)) {
                parsed.put(lastOption, null);
            } else {
                retVal.add(lastOption);
            }
        }
        return retVal;
    }

    /**
     * Wraps each argument in double quotes and separates them with single spaces. For example, ["a
     * b", "c"] gives "a b" "c" with the quotes included, and an empty list gives an empty string.
     */
    public static String createLineOfArguments(List<String> args) {
        StringBuilder builder = new StringBuilder();
        boolean needSpace = false;
        for (String arg : args) {
            if (needSpace) {
                builder.append(' ');
            }
            builder.append('"').append(arg).append('"');
            needSpace = true;
        }
        return builder.toString();
    }

    public static void setSilentMode(boolean silent) {
        // The threshold is set as a system property before log4j is reconfigured from the URL in
        // log4j.configuration. Any failure, including an unset or malformed URL, is only logged.
        System.setProperty("stdout.threshold", silent ? "ERROR" : "INFO");
        try {
            PropertyConfigurator.configure(new URL(System
                .getProperty("log4j.configuration")));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Localizes each key in order. The passphrase help text is inserted at passphraseIdx when it
     * lies within 0 to the message count inclusive, where the count means append; a negative index
     * leaves it out.
     */
    public static String[] createHelp(int passphraseIdx, boolean skipLine,
                                      String ... helpKeys) {
        ArrayList<String> msgs = new ArrayList<String>(helpKeys.length);
        for (String key: helpKeys) {
            msgs.add(new ImageToolsL10n(key).toString());
        }

        if (passphraseIdx >= 0 && passphraseIdx <= msgs.size()) {
            msgs.add(passphraseIdx, PassphraseUtil.getPassphraseHelpString(
                skipLine, 3, 28, 78));
        }

        return msgs.toArray(new String[msgs.size()]);
    }

    /**
     * A new 4096-byte buffer on each call; the recursive copy and zip routines pass one buffer
     * down instead of calling this again.
     */
    private static byte[] createCopyBuffer() {
        return new byte[4096];
    }
}
