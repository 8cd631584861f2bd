/*
 * Contract for checking a single file, returning pass or fail.
 */
package com.hp.systinet.soa.tools.image.validation;

import java.io.File;

public interface Validator {
	public boolean validate(File f);
}
