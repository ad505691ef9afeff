package org.brarilio.tools.commons.logger;

/** Logs a line to standard output. */
public class StreamLogger {

	public void log(String msg) {
		System.out.println(msg);
	}
}
