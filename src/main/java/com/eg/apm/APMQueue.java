package com.eg.apm;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bounded first-in first-out queue shared by the APMWorker threads: enqueue waits for room,
 * dequeue waits for an item.
 */
public class APMQueue<T> {

	private LinkedBlockingQueue<T> queue = null;

	public APMQueue(int capacity)
	{
		// capacity must be at least 1, or the queue constructor throws IllegalArgumentException.
		queue = new LinkedBlockingQueue<T>(capacity);
	}

	public void enqueue(T item)
	{
		try
		{
			// put rejects null, so null never sits in the queue, and a null from dequeue can only
			// mean an interrupt.
			queue.put(item);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag. The item is dropped without being queued.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns null only when the waiting thread is interrupted.
	 */
	public T dequeue()
	{
		try
		{
			return queue.take();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public int getSize()
	{
		return queue.size();
	}
}
