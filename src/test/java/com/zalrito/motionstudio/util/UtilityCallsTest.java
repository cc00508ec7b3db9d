/*
 * Tests several static helpers with no running platform. These cover topic delivery of log
 * entries, child lookup and parsing in XmlUtil and XmlUtil2, the SWT verify filters in
 * ValidateUtil, the locale list separator, and the free-port search in ServerUtil. Before each
 * test a new Activator becomes the static plugin, and its bundle is a dynamic proxy that answers
 * getSymbolicName with PLUGIN_ID and null for every other call. After each test the plugin is
 * cleared. The validation tests build Event objects by hand and read event.doit back as the
 * filter's verdict.
 */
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;

public class UtilityCallsTest {

	/**
	 * Sets Activator's private static plugin field by reflection; passing null removes the plugin.
	 */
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
		// Only getSymbolicName gets a real answer. Every other Bundle method returns null, so the
		// code under test must not depend on them.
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
		// The list is read right after the two log calls, so the test expects delivery to happen
		// inside those calls.
		LoggingUtil.TOPIC_LOG_ENTRY.subscribe(received::add);
		LoggingUtil.logWarning("battery low");
		LoggingUtil.logInfo("docked");
		assertEquals(2, received.size());
		assertEquals("battery low", received.get(0).message);
		// The warning is flagged warnOrError. The info entry is not, and its severity is
		// IStatus.INFO.
		assertTrue(received.get(0).warnOrError);
		assertEquals(IStatus.INFO, received.get(1).severity);
		assertFalse(received.get(1).warnOrError);
	}

	@Test
	public void childLookupsIncludeTheFirstChild() {
		Element root = XmlUtil.parseXMLFromString("<sensors><sensor id=\"1\"/><sensor id=\"2\"/></sensors>")
				.getDocumentElement();
		// The first matching child has id 1, so a lookup that skipped the first child would fail
		// here.
		assertEquals("1", XmlUtil.getChildByTagName(root, "sensor").getAttribute("id"));
		assertNotNull(XmlUtil.getChildByTagAndAttribute(root, "sensor", "id", "1"));
		assertEquals("1", XmlUtil2.getChildByTagName(root, "sensor").getAttribute("id"));
		assertNotNull(XmlUtil2.getChildByTagAndAttribute(root, "sensor", "id", "1"));
		// No child has id 3, so the attribute lookup returns null.
		assertNull(XmlUtil.getChildByTagAndAttribute(root, "sensor", "id", "3"));
	}

	@Test
	public void parsedStringsKeepNonAsciiText() {
		// The prolog declares ISO-8859-1 while the Java string already holds ü and ß. Both parsers
		// must return those same characters.
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><note>Gr\u00fc\u00dfe</note>";
		assertEquals("Gr\u00fc\u00dfe", XmlUtil.parseXMLFromString(xml).getDocumentElement().getTextContent());
		assertEquals("Gr\u00fc\u00dfe", XmlUtil2.parseXMLFromString(xml).getDocumentElement().getTextContent());
	}

	/**
	 * A single-character text also sets event.character; longer text leaves it at 0, as a paste
	 * does. The method returns doit, the filter's verdict.
	 */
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
		// Empty text, as a deletion sends, passes.
		assertTrue(doubleEntry(""));
		assertFalse(doubleEntry("x"));
		// A second decimal point is refused.
		assertFalse(doubleEntry("1.5.2"));
	}

	/** An edit of a field holding current: the typed character (0 for a paste), the text and its range. */
	private static Event edit(Text field, String current, char character, String text, int start, int end) {
		// The range filters work out the text after the edit from the widget's current text plus
		// the event's text and start/end range, so the widget must hold the starting value.
		field.setText(current);
		Event event = new Event();
		event.widget = field;
		event.character = character;
		event.text = text;
		event.start = start;
		event.end = end;
		return event;
	}

	@Test
	public void rangeFiltersCheckTheTextAsItReadsAfterTheEdit() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Text field = new Text(shell, SWT.SINGLE);
			// With a minimum of 100, 120 is typed key by key.
			Event event = edit(field, "1", '2', "2", 1, 1);
			// The result "12" is below 100 yet passes, so a partial number under the minimum is
			// allowed while typing.
			ValidateUtil.validIntegerRange(event, 100, 500);
			assertTrue(event.doit);
			// A digit typed in the middle: "12" becomes "192".
			event = edit(field, "12", '9', "9", 1, 1);
			ValidateUtil.validIntegerRange(event, 0, 150);
			// Typing 9 at position 1 of "12" gives 192, above 150, so the key is refused.
			assertFalse(event.doit);
			// A paste counts with the text around it, and a cleared field passes.
			event = edit(field, "12", (char) 0, "5", 2, 2);
			ValidateUtil.validIntegerRange(event, 0, 120);
			// Pasting 5 at position 2 gives 125, above 120.
			assertFalse(event.doit);
			event = edit(field, "12", (char) 0, "", 0, 2);
			ValidateUtil.validIntegerRange(event, 1, 120);
			// Replacing range 0..2 with nothing leaves an empty field, which passes even though
			// the minimum is 1.
			assertTrue(event.doit);

			event = edit(field, "0", '.', ".", 1, 1);
			ValidateUtil.validDoubleRange(event, 0.5, 2);
			// "0." is an unfinished decimal and passes, though 0 is below 0.5.
			assertTrue(event.doit);
			event = edit(field, "1.5", '9', "9", 1, 1);
			ValidateUtil.validDoubleRange(event, 0, 2);
			// Typing 9 at position 1 of "1.5" gives 19.5, above 2.
			assertFalse(event.doit);
			event = edit(field, "1.5", (char) 0, "", 0, 3);
			ValidateUtil.validDoubleRange(event, 0.5, 2);
			assertTrue(event.doit);
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void listSeparatorAvoidsTheDecimalMark() {
		// LocaleUtil.locale is a shared static, so the finally block restores it for other tests.
		Locale saved = LocaleUtil.locale;
		try {
			LocaleUtil.locale = Locale.GERMANY;
			// Germany uses a comma as its decimal mark, so the list separator becomes a semicolon;
			// the US keeps the comma.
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
		// The search is expected to begin at 8000 and find a free port below 9000.
		assertTrue(first >= 8000 && first < 9000);
		try (ServerSocket taken = new ServerSocket(first, 1, InetAddress.getByName("127.0.0.1"))) {
			assertFalse(ServerUtil.isPortAvailable(first));
			// With the first port held, the next search must return a higher one.
			assertTrue(ServerUtil.findAvailableServerPort() > first);
		}
	}
}
