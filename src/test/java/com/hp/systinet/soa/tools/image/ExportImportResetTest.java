/*
 * Runs the Export, Import and Reset tools end to end on the temporary installation. Before each
 * test the store holds three small files in the platform and lifecycle folders. The tests check
 * which files an image carries, which a reset removes and which an import brings back. They cover
 * directory, zip and jar: URL images, refused inputs, the prompt read from standard input, the
 * --reset, --validate and --relaxed options, and silent mode. Status 0 marks success, 2 a refused
 * request and 3 a failed validation.
 */
package com.hp.systinet.soa.tools.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.soa.tools.image.util.CommonTasks;
import com.hp.systinet.soa.tools.image.util.ExportImport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

public class ExportImportResetTest extends ImageToolTestSupport {

    @Before
    public void storeSomeData() throws IOException {
        write(new File(data("platform"), "a.txt"), "a");
        // The nested sub/b.txt makes the image and import checks cover subfolders too.
        write(new File(data("platform"), "sub/b.txt"), "b");
        write(new File(data("lifecycle"), "l.txt"), "l");
    }

    private static int export(String... args) {
        return new Export().run(args);
    }

    private static int doImport(String... args) {
        return new Import().run(args);
    }

    private static String message(String key, Object... args) {
        return new ImageToolsL10n(key, args).toString();
    }

    private File exported(String name) {
        File image = new File(tmp.getRoot(), name);
        // Each image is a full export made with --quiet; a nonzero status fails the calling test
        // here, before the image is used.
        assertEquals(0, export("--image", image.getPath(), "--quiet"));
        return image;
    }

    @Test
    public void exportWritesTheStoredDataIntoADirectoryOrZipImage() throws IOException {
        File image = new File(tmp.getRoot(), "image");
        // The extra option is passed on to the executions component, as the logged arguments below
        // show.
        assertEquals(0, export("--image", image.getPath(), "--quiet", "--executions-flat-limit", "5"));

        Properties descriptor = Validate.getImageProperties(image.getPath());
        assertEquals("4.00", descriptor.getProperty("version"));
        // Each known component is listed in the descriptor with its own name as the value and has
        // a folder in the image, whether or not the store held data for it.
        for (String component : ExportImport.KNOWN_COMPONENTS) {
            assertEquals(component, descriptor.getProperty("component." + component));
            assertTrue(component, new File(image, component).isDirectory());
        }
        assertEquals("b", read(new File(image, "platform/sub/b.txt")));
        assertEquals("l", read(new File(image, "lifecycle/l.txt")));
        assertTrue(output().contains("Exporting executions, arguments: \"--flat-limit\" \"5\""));
        // Platform gets no extra arguments, so its log line ends right after the colon and space.
        assertTrue(output().contains("Exporting platform, arguments: " + System.lineSeparator()));

        File zip = new File(tmp.getRoot(), "image.zip");
        // A .zip name makes a zip image, and with only platform selected, lifecycle has no entry
        // in it.
        assertEquals(0, export("--image", zip.getPath(), "--components", "platform", "--quiet"));
        try (ZipFile entries = new ZipFile(zip)) {
            assertNotNull(entries.getEntry("image.properties"));
            assertNotNull(entries.getEntry("platform/sub/b.txt"));
            assertNull(entries.getEntry("lifecycle/"));
        }
        // Both exports must leave the installation's tmp folder empty, so no working copy may be
        // left behind.
        assertEquals(0, new File(soaHome, "tmp").list().length);
    }

    @Test
    public void exportRefusesBadComponentsAndTargetsAndAsksFirst() throws IOException {
        File target = new File(tmp.getRoot(), "target");
        // A single unknown name in the list is enough for status 2 and the invalidComponent
        // message.
        assertEquals(2, export("--image", target.getPath(), "--components", "platform,bogus", "--quiet"));
        assertTrue(output().contains(message("exportimport.invalidComponent_P1", "bogus")));

        write(new File(target, "x"), "x");
        // A directory target that already holds a file is refused, and so is a path that names an
        // existing file.
        assertEquals(2, export("--image", target.getPath(), "--quiet"));
        assertTrue(output().contains(message("export.targetNotEmpty")));

        assertEquals(2, export("--image", new File(target, "x").getPath(), "--quiet"));
        assertTrue(output().contains(message("export.targetExists")));

        File asked = new File(tmp.getRoot(), "asked");
        // Without --quiet the tool asks before exporting and reads the answer from the replaced
        // System.in. The answer no gives status 2 and leaves nothing written, and yes lets the
        // export go ahead.
        System.setIn(new ByteArrayInputStream("no\n".getBytes()));
        assertEquals(2, export("--image", asked.getPath()));
        assertFalse(asked.exists());
        System.setIn(new ByteArrayInputStream("yes\n".getBytes()));
        assertEquals(0, export("--image", asked.getPath()));
        assertTrue(new File(asked, "image.properties").isFile());
    }

    @Test
    public void resetDeletesTheSelectedComponentsAlone() {
        assertEquals(0, new Reset().run(new String[] { "--components", "platform", "--quiet" }));
        assertFalse(data("platform").exists());
        assertTrue(new File(data("lifecycle"), "l.txt").isFile());
    }

    @Test
    public void importBringsBackADirectoryZipOrJarImage() throws IOException {
        File image = exported("image");
        File zip = exported("image.zip");
        // The same zip is also given as a jar: URL whose !/ suffix points at its root. The data
        // folder is deleted before each import, so each check sees only that import's files.
        for (String source : new String[] { image.getPath(), zip.getPath(), "jar:file:" + zip + "!/" }) {
            CommonTasks.deleteDirectory(new File(soaHome, "data"));
            assertEquals(source, 0, doImport("--image", source, "--quiet"));
            assertEquals(source, "b", read(new File(data("platform"), "sub/b.txt")));
            assertEquals(source, "l", read(new File(data("lifecycle"), "l.txt")));
        }
        assertEquals(0, new File(soaHome, "tmp").list().length);
    }

    @Test
    public void importOfAComponentThatTheImageLacksNeedsRelaxed() throws IOException {
        File image = image("image", "4.00", "platform");
        // The image lists only platform, so asking for reporting too is refused with status 2, and
        // the store keeps its a.txt.
        assertEquals(2, doImport("--image", image.getPath(), "--components", "platform,reporting", "--quiet"));
        assertTrue(output().contains(message("exportimport.notInImage_P1", "reporting")));
        assertEquals("a", read(new File(data("platform"), "a.txt")));

        // With --relaxed the import goes on without the missing component; platform.txt is the
        // file that image() wrote into the image.
        assertEquals(0, doImport("--image", image.getPath(), "--components", "platform,reporting", "--quiet",
                "--relaxed"));
        assertEquals("platform", read(new File(data("platform"), "platform.txt")));
    }

    @Test
    public void importWithResetResetsTheSelectedComponentsFirst() throws IOException {
        File image = image("image", "4.00", "platform", "lifecycle");
        assertEquals(0, doImport("--image", image.getPath(), "--components", "lifecycle", "--reset", "--quiet"));
        // The reset must show in the output before the import of the same component. Platform, not
        // selected, is neither reset nor replaced, so its a.txt stays.
        int reset = output().indexOf("Resetting lifecycle");
        assertTrue(reset >= 0 && reset < output().indexOf("Importing lifecycle"));
        assertFalse(output().contains("Resetting platform"));
        assertFalse(new File(data("lifecycle"), "l.txt").exists());
        assertEquals("a", read(new File(data("platform"), "a.txt")));
    }

    @Test
    public void importValidatesTheImageWhenAsked() throws IOException {
        File image = image("image", "4.00", "platform");
        // --validate-only checks the image and imports nothing, so the stored a.txt stays.
        assertEquals(0, doImport("--image", image.getPath(), "--validate-only"));
        assertTrue(output().contains("Validation passed."));
        assertEquals("a", read(new File(data("platform"), "a.txt")));

        // Removing the platform folder makes validation fail, so with --validate the import ends
        // with status 3 and the store is unchanged.
        CommonTasks.deleteDirectory(new File(image, "platform"));
        assertEquals(3, doImport("--image", image.getPath(), "--validate", "--quiet"));
        assertTrue(output().contains("component platform,"));
        assertEquals("a", read(new File(data("platform"), "a.txt")));
    }

    @Test
    public void silentModeLeavesOnlyErrors() throws IOException {
        File image = exported("image");
        // Only the output written after this point is compared.
        int before = output().length();
        assertEquals(0, doImport("--image", image.getPath(), "--quiet", "--silent"));
        // With --silent the successful import prints nothing and the failing one prints only its
        // error line, so the new output is exactly that message and one line separator.
        assertEquals(2, doImport("--image", image.getPath(), "--components", "bogus", "--quiet", "--silent"));
        assertEquals(message("exportimport.invalidComponent_P1", "bogus") + System.lineSeparator(),
                output().substring(before));
    }
}
