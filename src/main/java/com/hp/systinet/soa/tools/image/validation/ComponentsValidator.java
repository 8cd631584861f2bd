/*
 * Checks an image's descriptor against its content. validate reads the descriptor through
 * Validate.getImageProperties and takes each key with the component prefix. It then asks hasFolder
 * whether the named folder is present: for a directory image, as a subdirectory, and otherwise as
 * zip entries under that name. A missing folder is logged and sets the result to false without
 * stopping the loop, so all missing components are reported in one run.
 */
package com.hp.systinet.soa.tools.image.validation;

import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.Validate;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Passes an image, a directory or a zip file, when every component that its image.properties
 * lists (component.<name> keys) stands in it as a folder <name>/. Each missing one is logged.
 */
public class ComponentsValidator implements Validator {

    private static final Log log = LogFactory.getLog(ComponentsValidator.class);

    private static final String COMPONENT_PREFIX = "component.";

    public boolean validate(File image) {
        Properties props = Validate.getImageProperties(image.getPath());
        // A null result means no descriptor could be read, so the image fails at once, before any
        // folder is looked at.
        if (props == null) {
            return false;
        }
        boolean valid = true;
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(COMPONENT_PREFIX)) {
                // For the key component.platform this gives platform, the folder name that
                // hasFolder looks for.
                String component = key.substring(COMPONENT_PREFIX.length());
                if (!hasFolder(image, component)) {
                    LogSupport.error(log, new L10nValidation("err_component_missing", component));
                    valid = false;
                }
            }
        }
        return valid;
    }

    private static boolean hasFolder(File image, String name) {
        if (image.isDirectory()) {
            return new File(image, name).isDirectory();
        }
        // Anything that is not a directory is opened as a zip. A missing path or a file that is no
        // zip ends in the IOException branch, which logs the problem and reports the folder as
        // absent.
        try (ZipFile zip = new ZipFile(image)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Any entry under the prefix counts, so a folder holding only files passes even
                // without its own directory entry. The trailing slash keeps platform from matching
                // a sibling such as platformx/.
                if (entry.getName().startsWith(name + "/")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            LogSupport.error(log, new L10nValidation("err_problem_processing_input").arg(image.getPath()), e);
            return false;
        }
    }
}
