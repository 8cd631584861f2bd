/*
 * Contract for one migration step over an image root directory: set up by init, checked by
 * isInterested and preValidate, then run by migrate. It can also report its ordering, extra
 * command-line options and named tasks.
 */
package com.hp.systinet.soa.tools.image.migration;

import com.hp.systinet.soa.tools.image.Migrate;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;

public interface Migrator {

    void init(Migrate.Options opts);

    boolean isInterested(File rootDir);

    boolean preValidate(File rootDir);

    boolean migrate(File rootDir);

    int getOrderingNumber();

    List<Option> getRecognizedOptions();

    Map<String,String> getRecognizedTasks();


    /**
     * Retained at runtime so isInterested in MigratorAbstract can read the sub-directory name
     * through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface ImageDirectory {

        String value();
    }
}
