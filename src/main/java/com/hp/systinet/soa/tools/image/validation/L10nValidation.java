package com.hp.systinet.soa.tools.image.validation;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

public class L10nValidation extends L10n{
	   /** Serial version UID. */
   private static final long serialVersionUID = 1L;
   
   /**
    * This resolves to the L10nValidationMessages bundle in this class's package and is looked up
    * per locale on each call.
    */
   private static final String BUNDLE_NAME = L10nValidation.class.getPackage().getName() + ".L10nValidationMessages";

   /**
    * Common constructor.
    * @param key message key
    */
   public L10nValidation(String key) {
      super(key);
   }

   /**
    * Common constructor.
    * @param key message key
    * @param arguments formatting arguments
    */
   public L10nValidation(String key, Object ...arguments) {
      super(key, arguments);
   }

   @Override
   protected ResourceBundle getBundle(Locale locale) {
      return ResourceBundle.getBundle(BUNDLE_NAME, locale);
   }
}
