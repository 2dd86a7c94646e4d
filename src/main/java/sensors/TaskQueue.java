/*
 * A named thread-safe, non-blocking FIFO queue that adds no behaviour of its own to
 * ConcurrentLinkedQueue.
 */
package sensors;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * First in, first out queue of waiting sensor tasks.
 */
public class TaskQueue<E> extends ConcurrentLinkedQueue<E> {
	private static final long serialVersionUID = 1L;
}
