package com.zalrito.motionstudio.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/**
 * SWT verify-event filters. Each starts by rejecting the edit (doit=false) and only sets doit back
 * to true for input it accepts.
 */
public class ValidateUtil {

	public static void validDoubleEntry(Event event) {
		event.doit = false;
		char character = event.character;

		// Every defined character, digits and backspace included, takes this branch. The edit
		// passes when the inserted text is empty (a deletion), a decimal point typed on its own, or
		// parses as a number. The checks below run only for undefined characters.
		if (Character.isDefined(character)) {
			if (event.text.isEmpty() || event.text.equals(".")) {
				event.doit = true;
				return;
			}
			try {
				Double.parseDouble(event.text);
			} catch (NumberFormatException e) {
				return;
			}
			event.doit = true;
			return;
		}

		if (Character.isDigit(character)) {
			event.doit = true;
		}

		// allow backspace
		if (character == '\b') {
			event.doit = true;
			return;
		}
	}

	public static void validDoubleRange(Event event, double minVal, double maxVal) {
		event.doit = false;

		char character = event.character;
		String current = ((Text) event.widget).getText();
		String text = current.substring(0, event.start) + event.text + current.substring(event.end);
		// With no typed character, the resulting text must be empty or parse and lie within
		// [minVal, maxVal] inclusive.
		if (character == 0) {
			if (text.isEmpty()) {
				event.doit = true;
				return;
			}
			try {
				double val = Double.parseDouble(text);
				if (val < minVal || val > maxVal) {
					event.doit = false;
					return;
				}
			} catch (NumberFormatException e) {
				event.doit = false;
				return;
			}
			event.doit = true;
			return;
		}

		if (Character.isDigit(character) || character == '.') {
			event.doit = true;
		}

		// allow backspace and delete
		if (character == '\b' || character == SWT.DEL) {
			event.doit = true;
			return;
		}

		if (!event.doit) {
			return;
		}

		if (event.text.isEmpty()) {
			return;
		}

		// Edits at position 0 skip the range check. Otherwise the text as it reads after the edit
		// must not exceed maxVal; a value below minVal may still grow with the next keys.
		if (event.start == 0) {
			return;
		}

		if (text.length() > 0) {
			try {
				if (Double.valueOf(text) > maxVal) {
					event.doit = false;
					return;
				}
			} catch (NumberFormatException e) {
				event.doit = false;
				return;
			}
		}
	}

	/**
	 * Accepts letters, digits, space, underscore, hyphen and dot while the result stays within
	 * maxLength. Backspace and delete always pass.
	 */
	public static void validFileNameString(Event event, int maxLength) {
		event.doit = false;

		char character = event.character;
		String text = ((Text) event.widget).getText() + character;

		// allow backspace and delete
		if (character == '\b' || character == SWT.DEL) {
			event.doit = true;
			return;
		}

		if (character == 0) {
			event.doit = event.text.matches("[\\p{L}\\p{Nd} _.-]*") && resultLength(event) <= maxLength;
			return;
		}

		if ((Character.isLetterOrDigit(character) || character == ' ' || character == '_' || character == '-'
				|| character == '.') && text.length() <= maxLength) {
			event.doit = true;
		}
	}

	public static void validIntegerEntry(Event event) {
		event.doit = false;
		char character = event.character;

		if (Character.isDefined(character)) {
			if (event.text.isEmpty()) {
				event.doit = true;
				return;
			}
			try {
				Long.parseLong(event.text);
			} catch (NumberFormatException e) {
				return;
			}
			event.doit = true;
			return;
		}

		if (Character.isDigit(character)) {
			event.doit = true;
		}

		// allow backspace
		if (character == '\b') {
			event.doit = true;
			return;
		}
	}

	public static void validIntegerRange(Event event, int minVal, int maxVal) {
		event.doit = false;

		char character = event.character;
		String current = ((Text) event.widget).getText();
		String text = current.substring(0, event.start) + event.text + current.substring(event.end);
		if (character == 0) {
			if (text.isEmpty()) {
				event.doit = true;
				return;
			}
			try {
				long val = Long.parseLong(text);
				if (val < minVal || val > maxVal) {
					event.doit = false;
					return;
				}
			} catch (NumberFormatException e) {
				event.doit = false;
				return;
			}
			event.doit = true;
			return;
		}

		if (Character.isDigit(character)) {
			event.doit = true;
		}

		// allow backspace and delete
		if (character == '\b' || character == SWT.DEL) {
			event.doit = true;
			return;
		}

		if (!event.doit) {
			return;
		}

		if (event.text.isEmpty()) {
			return;
		}

		if (event.start == 0) {
			return;
		}

		// A value below minVal may still grow with the next keys.
		if (text.length() > 0) {
			if (Long.valueOf(text) > maxVal) {
				event.doit = false;
				return;
			}
		}
	}

	/**
	 * Length counts the current text plus the typed character, so with maxLength 10 a field
	 * holding 10 characters rejects an eleventh.
	 */
	public static void validTextEntry(Event event, int maxLength) {
		event.doit = false;

		char character = event.character;
		String text = ((Text) event.widget).getText() + character;

		// allow backspace
		if (character == '\b') {
			event.doit = true;
			return;
		}

		if (character == 0) {
			event.doit = resultLength(event) <= maxLength;
			return;
		}

		if (text.length() <= maxLength) {
			event.doit = true;
		}
	}

	/** The length of the widget's text once the edit is applied. */
	private static int resultLength(Event event) {
		return ((Text) event.widget).getText().length() - (event.end - event.start) + event.text.length();
	}

}
