/*
 * Parses comma-separated component selections for image export and import into sets, checks them
 * against the components an image holds and the ones allowed, and spreads per-component
 * command-line options into Properties. Every getComponents overload ends in the five-argument
 * form; the one-argument form passes KNOWN_COMPONENTS as both the available and the valid set.
 * Separate helpers reject leftover arguments, ask for a typed confirmation on standard input, and
 * classify an image location as a zip file or a jar URL by its text alone.
 */
package com.hp.systinet.soa.tools.image.util;

import com.hp.systinet.soa.tools.image.ImageToolsL10n;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportImport {

   private static final Log log = LogFactory.getLog(ExportImport.class);

   public static final String ZIP_EXT = ".zip";

   public static final String JAR_PROTOCOL = "jar:file:";

   public static final String JAR_SEPARATOR = "!/";

   /**
    * Filled by the static block below and used by the one-argument getComponents as both the
    * available and the valid set.
    */
   public static HashSet<String> KNOWN_COMPONENTS = new HashSet<String>();

   public static String WILDCARD_ALL = "all";

   /**
    * Selects every available component except configuration and security.
    */
   public static String WILDCARD_CONTENT = "content";

   static {
      KNOWN_COMPONENTS.add("platform");
      KNOWN_COMPONENTS.add("configuration");
      KNOWN_COMPONENTS.add("lifecycle");
      KNOWN_COMPONENTS.add("reporting");
      KNOWN_COMPONENTS.add("security");
      KNOWN_COMPONENTS.add("policyManager");
      KNOWN_COMPONENTS.add("executions");
      KNOWN_COMPONENTS.add("userEvents");
   }

   public static Set<String> getComponents(String compstr, String defaultWildcard) {
      return getComponents(compstr, KNOWN_COMPONENTS, KNOWN_COMPONENTS, defaultWildcard, false);
   }

   public static Set<String> getComponents(String compstr, Set<String> available, Set<String> valid) {
      return getComponents(compstr, available, valid, false);
   }

   public static Set<String> getComponents(String compstr, Set<String> available, Set<String> valid, boolean relaxed) {

      return getComponents(compstr, available, valid, WILDCARD_ALL, relaxed);
   }

   /**
    * Wildcards match case-insensitively, but other tokens must match set entries exactly; e.g.
    * with available {platform, security}, "all" gives both, "content" gives only platform. A token
    * outside valid, or valid but not available while relaxed is false, logs an error and returns
    * null; with relaxed true such a token is skipped.
    */
   public static Set<String> getComponents(String compstr, Set<String> available, Set<String> valid, String defaultWildcard, boolean relaxed) {

      HashSet<String> comp = new HashSet<String>();

      // A null selection falls back to the wildcard, while an empty string yields no tokens and an
      // empty set.
      if (compstr == null) {
         compstr = defaultWildcard;
      }

      // Empty tokens are skipped, so "a,,b" gives two; spaces are kept, so " platform" fails
      // validation.
      StringTokenizer st = new StringTokenizer(compstr, ",");
      while (st.hasMoreTokens()) {
         String c = st.nextToken();
         if (c.equalsIgnoreCase(WILDCARD_ALL)) {
            comp.addAll(available);
         } else if (c.equalsIgnoreCase(WILDCARD_CONTENT)) {
            for (String cc : available) {
               if (!cc.equals("configuration") && !cc.equals("security")) {
                  comp.add(cc);
               }
            }
         } else {
            if (valid.contains(c)) {
               if (available.contains(c)) {
                  comp.add(c);
               } else {
                  if (!relaxed) {
                     log.error(new ImageToolsL10n("exportimport.notInImage_P1", c));
                     return null;
                  }
               }
            } else {
               log.error(new ImageToolsL10n("exportimport.invalidComponent_P1", c));
               return null;
            }
         }
      }
      return comp;
   }

   public static boolean noArgs(List<String> extraArgs) {
      // Fails and logs when the leftover arguments join into non-empty text.
      String extra = CommonTasks.createLineOfArguments(extraArgs);
      if (extra.length() > 0) {
         log.error(new ImageToolsL10n("exportimport.unknownParameters_P1", extra));
         return false;
      }
      return true;
   }

   /**
    * For each component in comp, writes COMP_<ct>=true, <prefix>_<ct> with its plain options and
    * <prefix>_<ct>_b64 where values are Base64-encoded but keys stay plain. Options naming a
    * component outside comp are dropped.
    */
   public static void setComponentArgs(Properties props, Set<String> comp, Map<String, String> args, String prefix) {
      HashMap<String, List<String>> cargs = new HashMap<String, List<String>>();
      HashMap<String, List<String>> cargsB64 = new HashMap<String, List<String>>();

      for (String ct : comp) {
         cargs.put(ct, new ArrayList<String>());
         cargsB64.put(ct, new ArrayList<String>());
      }

      for (String opt : args.keySet()) {
         String val = args.get(opt);

         // value is also kept Base64-encoded
         String valB64 = null;
         if (val != null) {
            // Encoded from the platform default charset bytes.
            valB64 = new String(Base64.encodeBase64(val.getBytes()));
         }

         // Splits off the component between the leading dash(es) and the next dash:
         // "--platform-user" gives k=2, p=10, ct "platform", key "--user"; "-security-pwd" gives
         // ct "security", key "-pwd". Options without that second dash are ignored.
         int k = opt.startsWith("--") ? 2 : 1;
         int p = opt.indexOf("-", k);
         if (p != -1) {
            String ct = opt.substring(k, p);
            String key = opt.substring(0, k) + opt.substring(k + ct.length() + 1);
            List<String> extra = cargs.get(ct);
            List<String> extraB64 = cargsB64.get(ct);
            if (extra != null && extraB64 != null) {
               extra.add(key);
               extraB64.add(key);
               // A null value adds only the key, so it acts as a flag.
               if (val != null) {
                  extra.add(val);
               }
               if (valB64 != null) {
                  extraB64.add(valB64);
               }
            }
         }
      }

      // Components with no options still get entries, with empty argument lines.
      for (String ct : cargs.keySet()) {
         props.put("COMP_" + ct, "true");
         props.put(prefix + "_" + ct, CommonTasks.createLineOfArguments(cargs.get(ct)));
         props.put(prefix + "_" + ct + "_b64", CommonTasks.createLineOfArguments(cargsB64.get(ct)));
      }

   }

   /**
    * Blocks on standard input; only "yes", trimmed and case-insensitive, confirms. End of input
    * returns false, and a read error is rethrown unchecked.
    */
   public static boolean confirm() {

      System.out.println(new ImageToolsL10n("exportimport.importantWarning"));
      System.out.println(new ImageToolsL10n("exportimport.confirmToContinue", "yes"));

      String line;
      try {
         line = new BufferedReader(new InputStreamReader(System.in)).readLine();
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
      if (line == null || !line.trim().equalsIgnoreCase("yes")) {
         return false;
      }
      System.out.println();
      return true;
   }

   public static boolean isZip(String image) {
      // Case-insensitive, so ".ZIP" also matches.
      return image.toLowerCase().endsWith(ZIP_EXT);
   }

   public static boolean isJar(String image) {
      // Needs the jar:file: prefix, case-insensitive, and a "!/" anywhere in the string.
      return image.toLowerCase().startsWith(JAR_PROTOCOL) && image.indexOf(JAR_SEPARATOR) != -1;
   }

}
