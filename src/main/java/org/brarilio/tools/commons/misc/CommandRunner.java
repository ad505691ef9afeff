package org.brarilio.tools.commons.misc;

import java.io.IOException;
import java.util.Arrays;

/** Runs a program with its output passed through and waits for it. */
public class CommandRunner {

	private final String[] cmd;

	public CommandRunner(String[] cmd) {
		this.cmd = cmd;
	}

	public void run() throws IOException {
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		int code;
		try {
			code = p.waitFor();
		} catch (InterruptedException e) {
			p.destroy();
			throw new IOException("Interrupted: " + cmd[0], e);
		}
		if (code != 0) {
			throw new IOException("Command failed with exit code " + code + ": " + Arrays.toString(cmd));
		}
	}
}
