// Stand-in for cc.alcina.framework.common.client.util.Topic (Alcina framework, not served by any
// registry): a publish/subscribe channel that delivers each message to its subscribers
// synchronously, in subscription order.
package cc.alcina.framework.common.client.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Topic<T> {

	private final List<Consumer<T>> subscribers = new CopyOnWriteArrayList<>();

	public static <T> Topic<T> create() {
		return new Topic<T>();
	}

	public void subscribe(Consumer<T> subscriber) {
		subscribers.add(subscriber);
	}

	public void publish(T message) {
		for (Consumer<T> subscriber : subscribers) {
			subscriber.accept(message);
		}
	}
}
