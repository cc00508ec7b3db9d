/*
 * Resolves a locale once, lazily, from the user.language and user.country system properties. It
 * uses that pair only if "lang_country" matches an available locale's string form, and otherwise
 * falls back to the JVM default. The decimal symbol and a list separator are then derived from
 * that locale.
 */
package com.zalrito.motionstudio.util;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LocaleUtil {
	static Locale locale;
	
	public static Locale getLocale() {
		if(locale == null) {
			setLocale();
		}
		return locale;
	}
	
	public static char getLocaleDecimalSymbol() {
		DecimalFormatSymbols df = new DecimalFormatSymbols(getLocale());
		return df.getDecimalSeparator();
	}
	
	/**
	 * Picks ';' when the decimal symbol is ',' so that lists of decimal numbers stay unambiguous:
	 * a decimal ',' gives ';' and a decimal '.' gives ','.
	 */
	public static char getLocaleListSeparator() {
		char dec = getLocaleDecimalSymbol();
		if(dec == ',') {
			return ';';
		}
		return ',';
	}
	
	private static boolean isValidLocale(String str) {
		Locale[] locales = Locale.getAvailableLocales();
		for (Locale existing : locales) {
			if(str.equals(existing.toString())) {
				// We found the locale, return true
				return true;
			}
		}
		return false;
	}
	
	private static void setLocale() {
		String lang = System.getProperty("user.language");
		String country = System.getProperty("user.country");
		String checkIfExistsStr = lang + "_" + country;		
	
		if(isValidLocale(checkIfExistsStr)) {
			locale = new Locale(lang, country);
		} else {
			// Fall back to the JVM's default locale
            locale = Locale.getDefault();
		}
	}
}
