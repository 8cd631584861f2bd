/*
 * Localized message whose keys are looked up in the L10nMigrationMessages bundle of this package
 * for the requested locale; arguments are passed to the L10n base.
 */
package com.hp.systinet.soa.tools.image.migration;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

public class L10nMigration extends L10n {

	private static final long serialVersionUID = 1L;
	private static final String BUNDLE_NAME = L10nMigration.class.getPackage().getName() + ".L10nMigrationMessages";


	public L10nMigration(String key) {
		super(key);
	}

	public L10nMigration(String key, Object... arguments) {
		super(key, arguments);
	}

	protected ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}
}
