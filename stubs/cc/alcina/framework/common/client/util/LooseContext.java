// Stand-in for cc.alcina.framework.common.client.util.LooseContext (Alcina framework, not served by
// any registry): only the registration of the process-wide context provider.
package cc.alcina.framework.common.client.util;

import cc.alcina.framework.entity.util.ThreadlocalLooseContextProvider;

public class LooseContext {

	private static ThreadlocalLooseContextProvider provider;

	public static void register(ThreadlocalLooseContextProvider contextProvider) {
		provider = contextProvider;
	}
}
