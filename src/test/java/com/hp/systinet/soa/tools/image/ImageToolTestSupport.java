package com.hp.systinet.soa.tools.image;

import com.hp.systinet.soa.tools.image.util.CommonTasks;
import com.hp.systinet.soa.tools.image.util.ImageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each test on a temporary copy of the stand-in installation stubs/soa_home, with the
 * console captured: the log is set up again on the captured output, as the tools' silent mode
 * does, so output() holds what a user would see.
 */
public abstract class ImageToolTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File soaHome;

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    private final PrintStream realOut = System.out;

    private final InputStream realIn = System.in;

    @Before
    public void setUpInstallation() throws IOException {
        soaHome = tmp.newFolder("soa_home");
        CommonTasks.copyContent(new File("stubs/soa_home"), soaHome, false);
        CommonTasks.SOA_HOME = soaHome.getPath();
        System.setProperty("SOA_HOME", soaHome.getPath());
        System.setProperty("hpsoa.config.properties", config().getPath());
        System.clearProperty("password.encryption.passphrase");
        System.setOut(new PrintStream(console, true));
        CommonTasks.setSilentMode(false);
    }

    @After
    public void restoreConsole() {
        System.setOut(realOut);
        System.setIn(realIn);
        CommonTasks.setSilentMode(false);
    }

    protected String output() {
        return console.toString();
    }

    protected File config() {
        return new File(soaHome, "conf/configuration.properties");
    }

    /** The stand-in store's folder of a component. */
    protected File data(String component) {
        return new File(soaHome, "data/" + component);
    }

    protected static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A directory image of that version, listing the components and holding a folder each. */
    protected File image(String name, String version, String... components) throws IOException {
        File dir = tmp.newFolder(name);
        ImageInfo info = new ImageInfo(components);
        info.setProperty(ImageInfo.VERSION_KEY, version);
        info.save(dir.getPath());
        for (String component : components) {
            write(new File(dir, component + "/" + component + ".txt"), component);
        }
        return dir;
    }

    /** The image packed into a zip file beside it. */
    protected File zip(File image) throws IOException {
        File zip = new File(image.getPath() + ".zip");
        CommonTasks.zip(image, zip);
        return zip;
    }
}
