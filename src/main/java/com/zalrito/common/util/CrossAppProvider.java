package com.zalrito.common.util;

/**
 * Facts about the running application that shared code needs: its product name and the base URL
 * of its local web server. The application registers one instance at start-up.
 */
public abstract class CrossAppProvider {

	private static CrossAppProvider instance;

	public static void registerInstance(CrossAppProvider provider) {
		instance = provider;
	}

	public static CrossAppProvider getInstance() {
		return instance;
	}

	public abstract String getProductName();

	public abstract String getUrlBase();
}
