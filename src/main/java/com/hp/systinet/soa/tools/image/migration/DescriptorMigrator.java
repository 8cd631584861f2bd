package com.hp.systinet.soa.tools.image.migration;

import com.hp.systinet.soa.tools.image.Migrate;
import com.hp.systinet.soa.tools.image.Validate;
import com.hp.systinet.soa.tools.image.util.ImageInfo;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Brings the image descriptor to this tool's version: every entry is kept, the version becomes
 * ImageInfo.VERSION and, for a 3.x image, migratedFrom records the old version.
 */
public class DescriptorMigrator extends MigratorAbstract {

    /** The task that runs this migrator alone. */
    public static final String TASK = "descriptor";

    public void init(Migrate.Options opts) {
    }

    public boolean isInterested(File rootDir) {
        return new File(rootDir, ImageInfo.FILE_NAME).isFile();
    }

    public boolean migrate(File rootDir) {
        Properties old = Validate.getImageProperties(rootDir.getPath());
        if (old == null) {
            return false;
        }
        ImageInfo info = new ImageInfo();
        for (String key : old.stringPropertyNames()) {
            info.setProperty(key, old.getProperty(key));
        }
        String version = old.getProperty(ImageInfo.VERSION_KEY);
        info.setProperty(ImageInfo.VERSION_KEY, ImageInfo.VERSION);
        if (version.startsWith("3.")) {
            info.setProperty(ImageInfo.MIGRATION_KEY, version);
        }
        info.save(rootDir.getPath());
        return true;
    }

    public Map<String, String> getRecognizedTasks() {
        return Collections.singletonMap(TASK, new L10nMigration("task_descriptor").toString());
    }
}
