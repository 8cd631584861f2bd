/*
 * Stand-in for the maker's IO helper library, which can't be had.
 */
package com.hp.systinet.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes the stream, skipping null; a failure to close is ignored.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing is left to do with a stream that does not close
            }
        }
    }
}
