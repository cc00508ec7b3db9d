package com.zalrito.motionstudio.events.message;

import com.zalrito.common.util.events.message.MessageDispatcher;
import com.zalrito.common.util.events.message.MessageEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The event dispatcher is responsible for managing the lifecycle of events and
 * determining whether or not they have been dispatched to a certain client
 * before returning them.
 * <p>
 * Concerning the 'shuttingDown' property. getPendingMessage() below respects a
 * property shared with shutdown() that can be tested/set. Once it is set, no
 * further messages are handed out.
 */
public class MessageDispatcherRcpImpl extends MessageDispatcher {

	/**
	 * Assumes the registered dispatcher is this class; any other type throws ClassCastException.
	 */
	public static synchronized MessageDispatcherRcpImpl cast() {
		return (MessageDispatcherRcpImpl) MessageDispatcher.get();
	}

	/**
	 * Events are never removed while running, only on shutdown(). Each client sees each event
	 * once, in arrival order.
	 */
	private List<MessageEvent> messageQueue = new ArrayList<MessageEvent>();

	private boolean shuttingDown = false;

	private Object waitObject = new Object();

	@Override
	public void dispatchMessageEvent(MessageEvent evt) {
		synchronized (waitObject) {
			messageQueue.add(evt);
			waitObject.notifyAll();
		}
	}

	/**
	 * Checks if there is any event that has not been dispatched to the provided
	 * clientId. If so, it returns that event but keeps it in the queue. If not,
	 * it waits for up to 5 seconds and then returns null.
	 */
	@Override
	public MessageEvent getPendingMessage(long aClientId)
			throws InterruptedException {

		if (shuttingDown) {
			return null;
		} else {
			synchronized (waitObject) {
				for (Iterator<MessageEvent> iterator = messageQueue.iterator(); iterator
						.hasNext();) {
					MessageEvent message = iterator.next();
					// Marks the event before returning it, so the next call by the same client
					// moves on to the next event.
					if (!message.wasDispatchedToClient(aClientId)) {
						message.addDispatchedToClient(aClientId);
						return message;
					}
				}
				// Returns null after waking, even when a new event arrived. Callers poll again to
				// receive it.
				waitObject.wait(5000);

				return null;
			}
		}
	}

	/**
	 * Indicates to this MessageDispatcher that the application is shutting down:
	 * clears the queue and wakes any waiting callers.
	 */
	public void shutdown() {
		// Set before clearing, so callers that wake up after the clear return null.
		shuttingDown = true;
		synchronized (waitObject) {
			messageQueue.clear();
			waitObject.notifyAll();
		}
	}
}
