/*
 * Collects image metadata as properties and writes them to image.properties in an image directory,
 * with keys in sorted order. The constructor records the component count and one component.<name>
 * entry per name; setProperty can add more before save. save adds the current version only if none
 * was set and stamps the date on every call.
 */
package com.hp.systinet.soa.tools.image.util;

import com.hp.systinet.soa.tools.image.ImageToolsL10n;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageInfo {

   private static final Log log = LogFactory.getLog(ImageInfo.class);

   public static final String VERSION = "4.00";
   public static final List<String> VERSION_COMPATIBLE = Arrays.asList(new String[]{"4.0","4.00"});
   
   public static final String FILE_NAME = "image.properties";

   public static final String VERSION_KEY = "version";
   public static final String MIGRATION_KEY = "migratedFrom";

   protected Properties props = new SortedProperties();

   /**
    * With no names, nothing is set; duplicates count twice but share one entry, e.g. ("a","a")
    * gives components=2 and one component.a.
    */
   public ImageInfo(String ...components) {
       if (components.length > 0) {
           setProperty("components", String.valueOf(components.length));
           for (String component : components) {
               setProperty("component."+component, component);
           }
       }
   }

   public void setProperty(String key, String value) {
      props.setProperty(key, value);
   }

   /**
    * Overwrites any existing file; a write failure becomes a RuntimeException, while a close
    * failure is only logged.
    */
   public void save(String imageDir) {
      File f = new File(imageDir, FILE_NAME);
      if (!props.containsKey(VERSION_KEY)) {
         props.put(VERSION_KEY, VERSION);
      }
      // Pattern includes milliseconds and a numeric zone offset.
      props.put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));

      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(f);
         props.store(fos, "Image properties");
      } catch (Exception e) {
         throw new RuntimeException(new ImageToolsL10n("imageInfo.unableToSave_P1", f.toString()).toString(), e);
      } finally {
         if (fos != null) {
            try {
               fos.close();
            } catch (IOException e) {
               log.warn(new ImageToolsL10n("commontasks.closeFailed_P2", f, e.getMessage()));
            }
         }
      }
   }

   // storing ordered properties
   private static class SortedProperties extends Properties {
      /**
       * Returns the keys sorted in natural order; this relies on every key being a mutually
       * comparable String.
       */
      @SuppressWarnings({"unchecked"})
      public Enumeration<Object> keys() {
         ArrayList<Object> list = Collections.list(super.keys());
         Object[] a = list.toArray();
         Arrays.sort(a);
         return Collections.enumeration(Arrays.asList(a));
      }
   }

}
