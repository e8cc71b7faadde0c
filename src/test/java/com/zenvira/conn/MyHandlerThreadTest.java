/*
 * Checks that a task registered with MyHandlerThread runs over and over once ConnZui is connected,
 * and stops after concelThreadI. Registration before init returns false. After cancelling, the run
 * count must stay the same over a further 100 ms, which is five sleep times of 20 ms.
 */
package com.zenvira.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvira.conn.MyHandlerThread.ThreadI;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MyHandlerThreadTest extends ConnTestBase {

	@Test
	public void registeredTaskRunsUntilCancelled() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		ThreadI task = s -> {
			runs.incrementAndGet();
			return null;
		};
		assertFalse(MyHandlerThread.getInstance().registThreadI(task));
		init();
		MyHandlerThread.getInstance().setSleepTime(20);
		assertTrue(MyHandlerThread.getInstance().registThreadI(task));
		waitFor(() -> runs.get() >= 3);
		assertTrue(MyHandlerThread.getInstance().concelThreadI(task));
		int cancelledAt = runs.get();
		Thread.sleep(100);
		assertEquals(cancelledAt, runs.get());
	}
}
