/*
 * Process-wide counter that starts at 1; getAndIncrement gives each caller a distinct code, even
 * across threads.
 */
package id.pritafen.dangdutkoplooffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent, since equal intents with equal codes
 * would be reused.
 */
public final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator() {
	}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
