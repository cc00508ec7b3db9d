package com.zalrito.motionstudio.util;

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
		// With no typed character, the whole inserted text must parse and lie within [minVal,
		// maxVal] inclusive.
		if (character == 0) {
			try {
				double val = Double.parseDouble(event.text);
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

		// allow backspace
		if (character == '\b') {
			event.doit = true;
			return;
		}

		if (!event.doit) {
			return;
		}

		if (event.text.isEmpty()) {
			return;
		}

		// Edits at position 0 skip the range check. Otherwise the typed character is appended to
		// the end of the current text wherever it was inserted, e.g. "1" plus "5" checks 15.
		if (event.start == 0) {
			return;
		}

		String text = ((Text) event.widget).getText() + character;
		if (text.length() > 0) {
			try {
				if (Double.valueOf(text) > maxVal) {
					event.doit = false;
					return;
				} else if (Double.valueOf(text) < minVal) {
					event.doit = false;
				}
			} catch (NumberFormatException e) {
				event.doit = false;
				return;
			}
		}
	}

	/**
	 * Accepts letters, digits, space, underscore, hyphen and dot while the result stays within
	 * maxLength. Backspace and character-less events always pass.
	 */
	public static void validFileNameString(Event event, int maxLength) {
		event.doit = false;

		char character = event.character;
		String text = ((Text) event.widget).getText() + character;

		// allow backspace
		if (character == '\b') {
			event.doit = true;
			return;
		}

		if (character == (char) 0) {
			event.doit = true;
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
		if (character == 0) {
			try {
				long val = Long.parseLong(event.text);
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

		// allow backspace
		if (character == '\b') {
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

		String text = ((Text) event.widget).getText() + character;
		if (text.length() > 0) {
			// The value is parsed as a long and narrowed to int before the comparison.
			if (Long.valueOf(text).intValue() > maxVal) {
				event.doit = false;
				return;
			} else if (Long.valueOf(text).intValue() < minVal) {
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

		if (character == (char) 0) {
			event.doit = true;
			return;
		}

		if (text.length() <= maxLength) {
			event.doit = true;
		}
	}

}
