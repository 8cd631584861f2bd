/*
 * Base Migrator with defaults: an ordering number held in a settable field, preValidate returning
 * true, no extra options or tasks, and isInterested decided by the class's @ImageDirectory
 * annotation.
 */
package com.hp.systinet.soa.tools.image.migration;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;

public abstract class MigratorAbstract implements Migrator {

    private int orderingNumber;

    public void setOrderingNumber(int orderingNumber) {
        this.orderingNumber = orderingNumber;
    }

    public int getOrderingNumber() {
        return orderingNumber;
    }

    public boolean preValidate(File rootDir) {
        return true;
    }


    /**
     * Reads the annotation from the runtime subclass. For example, value "lib" makes the migrator
     * interested only when rootDir/lib exists. A subclass without the annotation must override
     * this method, or a RuntimeException is thrown.
     */
    public boolean isInterested(File rootDir) {
        Migrator.ImageDirectory annotation = getClass().getAnnotation(Migrator.ImageDirectory.class);

        if (annotation == null) {
            throw new RuntimeException("migrator " + getClass().getCanonicalName() +
                                       " MUST specify either annotation @ImageDirectory" +
                                       " - associated sub-directory in the migrated image, or it must override default implementation " +
                                       "of isInterested() method");
        }

        String imageDir = annotation.value();

        return new File(rootDir, imageDir).exists();
    }

    public List<Option> getRecognizedOptions() {
        return Collections.emptyList();
    }

    public Map<String, String> getRecognizedTasks() {
        return Collections.emptyMap();
    }
}
