/*
 * Unchecked localized exception for migration tool failures, built with an L10n message, a cause,
 * both, or neither.
 */
package com.hp.systinet.soa.tools.image.migration;

import org.hp.systinet.localization.L10n;
import org.hp.systinet.localization.LocalizedRuntimeException;

public class MigrationToolException extends LocalizedRuntimeException {

	private static final long serialVersionUID = 1L;

	public MigrationToolException() {
		super();
	}
	
	/**
	 * No message is set; the cause is attached with initCause after the base constructor runs.
	 */
	public MigrationToolException(Exception cause) {
		super();
		initCause(cause);
	}

	public MigrationToolException(L10n message) {
		super(message);
	}
	
	public MigrationToolException(L10n message, Exception e) {
		super(message, e);
	}
}
