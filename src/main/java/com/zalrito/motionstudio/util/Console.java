package com.zalrito.motionstudio.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * The application console: messages go, one line each, to the process's original standard
 * output. Usable from any thread and before any Display exists.
 */
public class Console {

	/** Standard output as it was before directStandardOut. */
	private static final PrintStream out = System.out;

	private static final Object lock = new Object();

	private static volatile boolean debug = false;

	private static boolean standardOutDirected = false;

	public static void writeToLogConsole(String message) {
		synchronized (lock) {
			out.println(message);
			out.flush();
		}
	}

	/**
	 * Written only while debug output is on (log level Debug or Info).
	 */
	public static void writeToDebugConsole(String message) {
		if (debug) {
			writeToLogConsole(message);
		}
	}

	public static void setDebug(boolean on) {
		debug = on;
	}

	/**
	 * Sends everything printed to System.out and System.err through the console, line by line.
	 * The console itself writes to the original standard output, so nothing loops.
	 */
	public static void directStandardOut() {
		synchronized (lock) {
			if (standardOutDirected) {
				return;
			}
			standardOutDirected = true;
			System.setOut(new PrintStream(new LineOutputStream(), true));
			System.setErr(new PrintStream(new LineOutputStream(), true));
		}
	}

	/**
	 * Collects bytes until a line ends, then writes the line to the log console. A flush does not
	 * end a line, so print and println pieces stay on one line.
	 */
	private static class LineOutputStream extends OutputStream {

		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		@Override
		public synchronized void write(int b) {
			if (b == '\n') {
				flushLine();
			} else if (b != '\r') {
				line.write(b);
			}
		}

		private void flushLine() {
			String text = new String(line.toByteArray(), Charset.defaultCharset());
			line.reset();
			writeToLogConsole(text);
		}
	}
}
