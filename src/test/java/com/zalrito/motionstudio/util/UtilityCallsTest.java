package com.zalrito.motionstudio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrito.motionstudio.Activator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;

public class UtilityCallsTest {

	private static void setPlugin(Activator plugin) throws Exception {
		Field field = Activator.class.getDeclaredField("plugin");
		field.setAccessible(true);
		field.set(null, plugin);
	}

	/** LoggingUtil writes through the plug-in's bundle log, which outside OSGi prints to standard out. */
	@Before
	public void standInForPlugin() throws Exception {
		Activator plugin = new Activator();
		Field bundle = Plugin.class.getDeclaredField("bundle");
		bundle.setAccessible(true);
		bundle.set(plugin, Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getSymbolicName") ? Activator.PLUGIN_ID : null));
		setPlugin(plugin);
	}

	@After
	public void removePlugin() throws Exception {
		setPlugin(null);
	}

	@Test
	public void logEntriesReachTopicSubscribers() {
		List<LoggingUtil.LogEntry> received = new ArrayList<>();
		LoggingUtil.TOPIC_LOG_ENTRY.subscribe(received::add);
		LoggingUtil.logWarning("battery low");
		LoggingUtil.logInfo("docked");
		assertEquals(2, received.size());
		assertEquals("battery low", received.get(0).message);
		assertTrue(received.get(0).warnOrError);
		assertEquals(IStatus.INFO, received.get(1).severity);
		assertFalse(received.get(1).warnOrError);
	}

	@Test
	public void childLookupsIncludeTheFirstChild() {
		Element root = XmlUtil.parseXMLFromString("<sensors><sensor id=\"1\"/><sensor id=\"2\"/></sensors>")
				.getDocumentElement();
		assertEquals("1", XmlUtil.getChildByTagName(root, "sensor").getAttribute("id"));
		assertNotNull(XmlUtil.getChildByTagAndAttribute(root, "sensor", "id", "1"));
		assertEquals("1", XmlUtil2.getChildByTagName(root, "sensor").getAttribute("id"));
		assertNotNull(XmlUtil2.getChildByTagAndAttribute(root, "sensor", "id", "1"));
		assertNull(XmlUtil.getChildByTagAndAttribute(root, "sensor", "id", "3"));
	}

	private static boolean doubleEntry(String text) {
		Event event = new Event();
		event.text = text;
		event.character = text.length() == 1 ? text.charAt(0) : 0;
		ValidateUtil.validDoubleEntry(event);
		return event.doit;
	}

	@Test
	public void doubleEntryAcceptsDecimals() {
		assertTrue(doubleEntry("1.5"));
		assertTrue(doubleEntry("."));
		assertTrue(doubleEntry("7"));
		assertTrue(doubleEntry(""));
		assertFalse(doubleEntry("x"));
		assertFalse(doubleEntry("1.5.2"));
	}

	@Test
	public void listSeparatorAvoidsTheDecimalMark() {
		Locale saved = LocaleUtil.locale;
		try {
			LocaleUtil.locale = Locale.GERMANY;
			assertEquals(';', LocaleUtil.getLocaleListSeparator());
			LocaleUtil.locale = Locale.US;
			assertEquals(',', LocaleUtil.getLocaleListSeparator());
		} finally {
			LocaleUtil.locale = saved;
		}
	}

	@Test
	public void serverPortIsTheFirstFreeOneFrom8000() throws Exception {
		Integer first = ServerUtil.findAvailableServerPort();
		assertTrue(first >= 8000 && first < 9000);
		try (ServerSocket taken = new ServerSocket(first, 1, InetAddress.getByName("127.0.0.1"))) {
			assertFalse(ServerUtil.isPortAvailable(first));
			assertTrue(ServerUtil.findAvailableServerPort() > first);
		}
	}
}
