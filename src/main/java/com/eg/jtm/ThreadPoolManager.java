package com.eg.jtm;

import com.eg.apm.APMQueue;
import com.eg.apm.APMWorker;
import com.eg.apm.AgentStartupLogger;

import java.util.ArrayList;

/**
 * Process-wide singleton: a fixed set of APMWorker threads all consuming one shared bounded
 * APMQueue.
 */
public final  class ThreadPoolManager {

	
	private APMQueue<Object> myQueue = null;
	private static final String THREAD_NAME = "eG_BTM_Worker_";
	private static volatile ThreadPoolManager poolManager = null;

	private static final String	loggerDispStr	= "[ThreadPoolManager]";
	private ArrayList  workerList=null;
	private static final int DEFAULT_WORKERS = 5;
	private static final int DEFAULT_CAPACITY = 100000;
	private int maxQueueCapacity = DEFAULT_CAPACITY;
	private int  maxWorkers=DEFAULT_WORKERS;
	
	private ThreadPoolManager(int workers, int queueCapacity)
	{
		this.maxWorkers = workers;
		this.maxQueueCapacity = queueCapacity;
		workerList = new ArrayList();
		myQueue = new APMQueue<Object>(queueCapacity);
		initAllConsumers();
	}
	
	private void initAllConsumers()
	{
		for (int index = 1;index <= maxWorkers;index++)
		{
			APMWorker worker = new APMWorker(myQueue);
			Thread currentThread = new Thread(worker);
			// Daemon workers do not keep the JVM alive at shutdown.
			currentThread.setDaemon(true);
			currentThread.setName(THREAD_NAME + " " + index);
			currentThread.start();
			
			workerList.add(worker);
		}
		AgentStartupLogger.logger.info("{} eG Java BTM Threadpool created with - maxWokers {} , workers {} & queue size {} ",loggerDispStr, maxWorkers, workerList.size(),maxQueueCapacity);
	}
	
	public static ThreadPoolManager getThreadPoolManager(boolean createIfAbsent,int workers,int queueCapacity) {
		// Only the first successful creation sets the pool size; later calls with other workers or
		// queueCapacity values get the existing pool unchanged.
		if(poolManager == null && createIfAbsent == true) {
			synchronized (ThreadPoolManager.class) {
				if(poolManager == null) { 
					poolManager = new ThreadPoolManager(workers, queueCapacity);
				}
			}
		}
		return poolManager;
	}
	/**
	 * Returns the current thread pool, creating it with the default settings if none exists.
	 */
	public static ThreadPoolManager getInstance() {
		if(poolManager == null) {
			return getThreadPoolManager(true, DEFAULT_WORKERS, DEFAULT_CAPACITY);
		}
		return poolManager ;
	}
	/**
	 * submit task in the queue which one currently available thread from the threadpool picks
	 * @param task the task to enqueue
	 */
	public void submitTask(Object task) {
		myQueue.enqueue(task);
	}
	
	public int getQueueSize() {
		return myQueue.getSize();
	}
	
	
	public void clearThreadPoolManager() {
		
		if(workerList != null && workerList.size() > 0) {
			int size = workerList.size();
			AgentStartupLogger.logger.warn("{} Closing all APM Java BTM worker threads ",loggerDispStr);
			AgentStartupLogger.logger.info("{} Current APM Java BTM workerList size : {}",loggerDispStr,size);
			for (int i=0;i<size;i++) {
				APMWorker worker = (APMWorker)workerList.get(i);
				worker.setRunThis(false);
			}
			// One placeholder task per worker, sent after every stop flag is set, so each worker
			// blocked on the queue wakes, dequeues one and can see its flag.
			for (int i=0;i<size;i++) {
				submitTask(new Object());
			}
		}
		// A later getInstance or getThreadPoolManager call builds a new pool with fresh workers,
		// because poolManager is reset to null right after this.
		workerList = new ArrayList();
		poolManager = null;
	}
	
	
	
	
}
