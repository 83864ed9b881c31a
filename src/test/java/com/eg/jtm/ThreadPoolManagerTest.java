/*
 * Tests that ThreadPoolManager runs submitted tasks on threads named with the "eG_BTM_Worker_"
 * prefix, that one throwing task leaves five live workers, and that clearing the pool stops them
 * all. After that, getInstance hands back a new manager whose workers run tasks again.
 */
package com.eg.jtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolManagerTest {

	private Vector runTasks(ThreadPoolManager pool, int count) throws Exception {
		// Vector, because worker threads add names concurrently and its methods are synchronized.
		Vector threadNames = new Vector();
		CountDownLatch done = new CountDownLatch(count);
		for (int i = 0; i < count; i++) {
			pool.submitTask((Runnable) () -> {
				threadNames.add(Thread.currentThread().getName());
				done.countDown();
			});
		}
		// Fails unless every task counted down within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return threadNames;
	}

	private int liveWorkers() {
		int live = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Scans all JVM threads by name prefix, so workers from any manager instance count.
			if (t.getName().startsWith("eG_BTM_Worker_") && t.isAlive()) live++;
		}
		return live;
	}

	@Test
	public void tasksRunOnWorkersAndAClearedPoolIsRebuilt() throws Exception {
		ThreadPoolManager pool = ThreadPoolManager.getInstance();
		// a failing task does not end its worker
		pool.submitTask((Runnable) () -> { throw new IllegalStateException("task failed"); });
		Vector names = runTasks(pool, 20);
		assertEquals(20, names.size());
		for (Object name : names) assertTrue(((String) name).startsWith("eG_BTM_Worker_"));
		assertEquals(5, liveWorkers());

		pool.clearThreadPoolManager();
		// Workers stop asynchronously after clearing, so this polls every 20 ms for up to ten
		// seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (liveWorkers() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(20);
		assertEquals(0, liveWorkers());

		ThreadPoolManager newPool = ThreadPoolManager.getInstance();
		assertNotSame(pool, newPool);
		assertEquals(3, runTasks(newPool, 3).size());
		assertFalse(liveWorkers() == 0);
		newPool.clearThreadPoolManager();
	}
}
