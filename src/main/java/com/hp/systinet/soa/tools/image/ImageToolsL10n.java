package com.hp.systinet.soa.tools.image;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

/**
 * Provides message bundle for localization with respect to language.
 */

public class ImageToolsL10n extends L10n {
	/**
	 * The serial UID.
	 */
    static final long serialVersionUID = 3334245778876130869L;

    /** Resource bundle name. */
    private static final String BUNDLE_NAME = ImageToolsL10n.class.getPackage().getName() + ".toolsutil";
    
    /**
     * Creates message bundle for localization with respect to language.
     * @param aKey Message key
     */
    public ImageToolsL10n(String aKey) {
		super(aKey);
    }
    
    /**
     * Creates message bundle for localization with respect to language.
     * @param aKey Message key
     * @param args Variable formatting arguments
     */
    public ImageToolsL10n(String aKey, Object... args) {
		// args fill the placeholders of the message looked up by aKey.
		super(aKey, args);
    }
    
    /**
     * {@inheritDoc}
     */
	protected ResourceBundle getBundle(Locale aLocale) {
		// The bundle is looked up per call for the requested locale. Its base name is this package
		// plus ".toolsutil", so the toolsutil properties files must sit in this package.
		return ResourceBundle.getBundle(BUNDLE_NAME, aLocale);
	}
}
