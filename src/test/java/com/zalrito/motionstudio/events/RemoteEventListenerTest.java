/*
 * Feeds key codes to an anonymous RemoteEventListener that records which handler each key reached,
 * then checks the order of the handler calls.
 */
package com.zalrito.motionstudio.events;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class RemoteEventListenerTest {

	@Test
	public void remoteKeysReachTheirHandlers() {
		List<String> handled = new ArrayList<>();
		RemoteEventListener listener = new RemoteEventListener() {
			public void handleLeftKey() {
				handled.add("left");
			}

			public void handleRightKey() {
				handled.add("right");
			}

			public void handleStartKey() {
				handled.add("start");
			}

			public void handleStopKey() {
				handled.add("stop");
			}

			public void handleEnterKey() {
				handled.add("enter");
			}
		};
		Shell shell = new Shell(Display.getDefault());
		try {
			// Both kinds of remote: page keys, F5 or Esc to start, '.' or 'b' to stop; other keys do nothing.
			for (int keyCode : new int[] { SWT.PAGE_UP, SWT.PAGE_DOWN, SWT.F5, SWT.ESC, '.', 'b', SWT.CR, 'x' }) {
				Event event = new Event();
				// KeyEvent takes its source from event.widget, and java.util.EventObject rejects a
				// null source, so a throwaway shell fills it in.
				event.widget = shell;
				event.keyCode = keyCode;
				listener.keyPressed(new KeyEvent(event));
			}
		} finally {
			shell.dispose();
		}
		// Seven entries for eight keys: CR reaches the enter handler and 'x' reaches none.
		assertEquals(List.of("left", "right", "start", "start", "stop", "stop", "enter"), handled);
	}
}
