// Stand-in for cc.alcina.framework.entity.util.ThreadlocalLooseContextProvider (Alcina framework,
// not served by any registry): the process-wide provider that LooseContext.register takes.
package cc.alcina.framework.entity.util;

public class ThreadlocalLooseContextProvider {

	private static ThreadlocalLooseContextProvider instance;

	public static synchronized ThreadlocalLooseContextProvider ttmInstance() {
		if (instance == null) {
			instance = new ThreadlocalLooseContextProvider();
		}
		return instance;
	}
}
