// Stand-in for cc.alcina.framework.common.client.util.Ax (Alcina framework, not served by any
// registry): string formatting with %s placeholders only.
package cc.alcina.framework.common.client.util;

public class Ax {

	/**
	 * Replaces each %s, in order, with the next argument; placeholders beyond the arguments are
	 * left as they are.
	 */
	public static String format(String template, Object... args) {
		StringBuilder result = new StringBuilder();
		int argIndex = 0;
		int start = 0;
		int found;
		while ((found = template.indexOf("%s", start)) != -1 && argIndex < args.length) {
			result.append(template, start, found).append(String.valueOf(args[argIndex++]));
			start = found + 2;
		}
		return result.append(template.substring(start)).toString();
	}
}
