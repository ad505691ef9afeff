package org.brarilio.tools.commons.eml2html;

import java.io.IOException;

/** The file is no readable e-mail message. */
public class EmlDamagedException extends IOException {

	public EmlDamagedException(String message, Throwable cause) {
		super(message, cause);
	}
}
