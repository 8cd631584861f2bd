/*
 * Tests the Migrate tool, which turns a version 3.00 image into a 4.00 one and is called through
 * _main with the Options that migrate() fills in. The tests cover a directory output, a validated
 * zip output that Import then accepts, and the working folder that keep leaves in the system's
 * temporary folder. They also cover the help task, a single task and an unknown one, and the
 * refusal with status 99 of an image that is already current or of an output that exists.
 */
package com.hp.systinet.soa.tools.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.soa.tools.image.migration.DescriptorMigrator;
import com.hp.systinet.soa.tools.image.util.CommonTasks;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class MigrateTest extends ImageToolTestSupport {

    private int migrate(File in, File out, boolean validate, boolean keep, String task) {
        Migrate.Options opts = new Migrate.Options();
        opts.inputImage = in.getPath();
        opts.outputImage = out.getPath();
        // Zip output is chosen by the output name alone, so any name ending in .zip gives a zip
        // image.
        opts.zipOutput = out.getName().endsWith(".zip");
        opts.validate = validate;
        opts.keep = keep;
        // A null task set runs the full migration, while one name runs just that task; the help
        // task lists the tasks and writes no output.
        opts.requestedTasks = task == null ? null : Collections.singleton(task);
        return new Migrate()._main(opts);
    }

    private File oldImage(String name) throws IOException {
        File image = image(name, "3.00", "platform", "lifecycle");
        // Appending owner=admin to the written descriptor gives an entry that migration must keep,
        // though no image code sets it.
        write(new File(image, "image.properties"), read(new File(image, "image.properties")) + "owner=admin\n");
        return image;
    }

    /** Working folders of a zip output are named after it in the system's temporary folder. */
    private static File[] workingFolders(File zip) {
        // Folders are matched by the zip name followed by a dash; each zip gets a nanoTime name,
        // so leftovers from other runs do not match.
        return new File(System.getProperty("java.io.tmpdir")).listFiles(
                (dir, name) -> name.startsWith(zip.getName() + "-"));
    }

    @Test
    public void oldImageBecomesACurrentDirectoryImage() throws IOException {
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, migrate(oldImage("old"), out, false, false, null));
        Properties descriptor = Validate.getImageProperties(out.getPath());
        assertEquals("4.00", descriptor.getProperty("version"));
        // migratedFrom records 3.00, while the extra owner entry and the component list are
        // carried over unchanged.
        assertEquals("3.00", descriptor.getProperty("migratedFrom"));
        assertEquals("admin", descriptor.getProperty("owner"));
        assertEquals("lifecycle", descriptor.getProperty("component.lifecycle"));
        assertEquals("platform", read(new File(out, "platform/platform.txt")));
    }

    @Test
    public void zipOutputIsValidatedImportableAndLeavesNoWorkingFolderUnlessKept() throws IOException {
        File zip = new File(tmp.getRoot(), "migrated" + System.nanoTime() + ".zip");
        // The input is itself a zip of the old image, so zip input and zip output are exercised
        // together.
        assertEquals(0, migrate(zip(oldImage("old")), zip, true, false, null));
        assertTrue(output().contains("Validation of the migrated image passed."));
        assertEquals(0, workingFolders(zip).length);

        assertEquals(0, new Import().run(new String[] { "--image", zip.getPath(), "--quiet" }));
        // Import reports the version the image was migrated from.
        assertTrue(output().contains("The image was migrated from version 3.00."));
        assertEquals("lifecycle", read(new File(data("lifecycle"), "lifecycle.txt")));

        File kept = new File(tmp.getRoot(), "kept" + System.nanoTime() + ".zip");
        assertEquals(0, migrate(oldImage("old2"), kept, false, true, null));
        File[] folders = workingFolders(kept);
        // With keep set, exactly one working folder remains and its path is printed. The test
        // deletes it because it lies outside the TemporaryFolder.
        assertEquals(1, folders.length);
        assertTrue(output().contains(folders[0].getAbsolutePath() + " is kept"));
        CommonTasks.deleteDirectory(folders[0]);
    }

    @Test
    public void tasksListRunOrAreRefused() throws IOException {
        File current = image("current", "4.00", "platform");

        // The help task prints each task with its description and creates no output.
        assertEquals(0, migrate(current, new File(tmp.getRoot(), "help"), false, false, "help"));
        assertTrue(output().contains(DescriptorMigrator.TASK + ": brings the image descriptor"));
        assertFalse(new File(tmp.getRoot(), "help").exists());

        File out = new File(tmp.getRoot(), "task");
        assertEquals(0, migrate(current, out, false, false, DescriptorMigrator.TASK));
        Properties descriptor = Validate.getImageProperties(out.getPath());
        assertEquals("4.00", descriptor.getProperty("version"));
        // A current image run through the descriptor task alone keeps version 4.00 and gets no
        // migratedFrom, which is written only for a 3.x version.
        assertNull(descriptor.getProperty("migratedFrom"));

        assertEquals(99, migrate(current, new File(tmp.getRoot(), "bogus"), false, false, "bogus"));
        assertTrue(output().contains("Unknown task: bogus"));
    }

    @Test
    public void currentImageOrExistingOutputIsRefused() throws IOException {
        File current = image("current", "4.00", "platform");
        // A full migration needs a 3.x input, so a 4.00 image is refused with status 99.
        assertEquals(99, migrate(current, new File(tmp.getRoot(), "out"), false, false, null));
        assertTrue(output().contains("version 3.x is expected, but this image is of version 4.00"));

        File existing = tmp.newFolder("existing");
        // An existing output folder is refused even when it is empty.
        assertEquals(99, migrate(oldImage("old"), existing, false, false, null));
        assertTrue(output().contains("The output " + existing.getPath() + " already exists."));
    }
}
