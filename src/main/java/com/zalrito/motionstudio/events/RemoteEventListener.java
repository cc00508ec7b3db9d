/*
 * Turns key presses from a wireless remote into calls on five handler methods, each of which does
 * nothing here, so a subclass overrides only the ones it needs. keyPressed first stores the event
 * in the public field e, so an overriding handler can read the key that triggered it. The checks
 * then run in the order left, right, start, stop, enter, and only the first match fires. Key
 * releases are ignored.
 */
package com.zalrito.motionstudio.events;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Key listener for events from the wireless remote.
 * 
 */
public class RemoteEventListener implements KeyListener
{

	static int LEFT_KEY = SWT.PAGE_UP;
	static int RIGHT_KEY = SWT.PAGE_DOWN;
	/**
	 * Start and stop each accept two key codes, an old one and a new one, so either key triggers
	 * the same handler.
	 */
	static int START_KEY_OLD = SWT.F5;
	static int START_KEY_NEW = SWT.ESC;
	/**
	 * The stop codes are raw numbers rather than SWT constants, and are compared directly against
	 * keyCode.
	 */
	static int STOP_KEY_OLD = 46;
	static int STOP_KEY_NEW = 98;
	static int ENTER_KEY = SWT.CR;
    public KeyEvent e;

	public void handleLeftKey()
	{
		return;
	}

	public void handleRightKey()
	{
		return;
	}

	public void handleEnterKey()
	{
		return;
	}

	public void handleStartKey()
	{
		return;
	}

	public void handleStopKey()
	{
		return;
	}

	boolean isEnterKey(KeyEvent e)
	{
		if (e.keyCode == ENTER_KEY)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	boolean isLeftKey(KeyEvent e)
	{
		if (e.keyCode == LEFT_KEY)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	boolean isRightKey(KeyEvent e)
	{
		if (e.keyCode == RIGHT_KEY)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	boolean isStartKey(KeyEvent e)
	{
		if ((e.keyCode == START_KEY_OLD) || (e.keyCode == START_KEY_NEW))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	boolean isStopKey(KeyEvent e)
	{
		if ((e.keyCode == STOP_KEY_OLD) || (e.keyCode == STOP_KEY_NEW))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void keyPressed(KeyEvent e)
	{
	    this.e = e;
		// Every pressed key code is printed to standard output, including keys that match no
		// handler.
		System.out.println("Key code: " + e.keyCode);
		if (isLeftKey(e))
		{
			handleLeftKey();
		}
		else if (isRightKey(e))
		{
			handleRightKey();
		}
		else if (isStartKey(e))
		{
			handleStartKey();
		}
		else if (isStopKey(e))
		{
			handleStopKey();
		}
		else if (isEnterKey(e))
		{
			handleEnterKey();
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}
}
