/*
 * Tests Validate._main on directory and zip images. The status is 0 when every listed component
 * has its folder, 2 when one is missing, 3 for an empty folder or a missing path, and 99 for an
 * image of version 3.00.
 */
package com.hp.systinet.soa.tools.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.soa.tools.image.util.CommonTasks;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class ValidateTest extends ImageToolTestSupport {

    private static int validate(File image) {
        Validate.Options opts = new Validate.Options();
        opts.image = image.getPath();
        return Validate._main(opts);
    }

    @Test
    public void imageWithEveryListedComponentPasses() throws IOException {
        File image = image("image", "4.00", "platform", "lifecycle");
        assertEquals(0, validate(image));
        // zip() packs the same image beside it, so the zip branch of ComponentsValidator sees the
        // same content.
        assertEquals(0, validate(zip(image)));
        assertTrue(output().contains("Validation passed."));
    }

    @Test
    public void missingComponentFailsDirectoryAndZipImages() throws IOException {
        File image = image("image", "4.00", "platform", "lifecycle");
        CommonTasks.deleteDirectory(new File(image, "lifecycle"));
        assertEquals(2, validate(image));
        assertEquals(2, validate(zip(image)));
        // Splitting with limit -1 keeps trailing pieces, so the count is the number of
        // occurrences. The fragment must appear exactly twice, once for each validation, and
        // platform, whose folder is present, is never reported.
        assertEquals(2, output().split("component lifecycle,", -1).length - 1);
        assertFalse(output().contains("component platform,"));
    }

    @Test
    public void inputThatIsNoFourImageIsRefused() throws IOException {
        // An empty folder has no descriptor and a missing path has no content, and both end with
        // status 3.
        assertEquals(3, validate(tmp.newFolder("empty")));
        assertEquals(3, validate(new File(tmp.getRoot(), "missing")));
        assertEquals(99, validate(image("old", "3.00", "platform")));
        assertTrue(output().contains("version 4.x is expected, but this image is of version 3.00"));
    }
}
