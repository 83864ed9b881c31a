package com.eg.apm;

/**
 * Takes tasks from the shared queue and runs each one that is a Runnable, until its run flag is
 * turned off.
 */
public class APMWorker implements Runnable {

	private APMQueue<Object> myQueue = null;
	/**
	 * volatile, so a change made from another thread is seen. The flag is checked only between
	 * tasks: a worker waiting in dequeue stays there until an item arrives or it is interrupted.
	 */
	private volatile boolean runThis = true;

	public APMWorker(APMQueue<Object> queue)
	{
		this.myQueue = queue;
	}

	public void setRunThis(boolean runThis)
	{
		this.runThis = runThis;
	}

	public void run()
	{
		while (runThis)
		{
			Object task = myQueue.dequeue();
			// Items that are not Runnable are taken and dropped without notice.
			if (task instanceof Runnable)
			{
				try
				{
					((Runnable) task).run();
				}
				catch (Throwable t)
				{
					// Catching Throwable keeps this worker taking tasks after one fails.
					AgentStartupLogger.logger.warn("[APMWorker] {} task failed : {}", Thread.currentThread().getName(), t.toString());
				}
			}
			else if (task == null)
			{
				// interrupted while waiting
				return;
			}
		}
	}
}
