/*
 * Checks RequestZuiInfo's listeners against the values ExternalService keeps per path. The system,
 * bt and dvr listeners first get every key of their path and then only keys whose value changed; a
 * null system listener stops its reports. A custom listener brings its own task, section and 1000
 * ms interval, runs once per interval as SystemClock advances, and hands on the keys of its
 * section. The last test checks that removing the last custom listener does not hold the listener
 * set's monitor while it waits for a running round.
 */
package com.zenvira.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvira.conn.MyHandlerThread.ThreadI;
import com.zenvira.conn.RequestZuiInfo.DataCustomeListener;
import com.zenvira.conn.ZuiDataCallback.DataChangeListener;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RequestZuiInfoTest extends ConnTestBase {

	@Test
	public void systemBtAndDvrListenersGetNewAndChangedKeys() throws Exception {
		service.put("/system", "volume", "7");
		service.put("/system", "source", "13");
		service.put("/bt", "state", "3");
		service.put("/dvr", "rec", "1");
		init();
		List<String> system = new ArrayList<String>();
		List<String> bt = new ArrayList<String>();
		List<String> dvr = new ArrayList<String>();
		RequestZuiInfo info = RequestZuiInfo.getInstance();
		info.setSystemDataListener((k, v) -> system.add(k + "=" + v), 20);
		info.setBtDataListener((k, v) -> bt.add(k + "=" + v));
		info.setDvrDataListener((k, v) -> dvr.add(k + "=" + v), 20);
		waitFor(() -> system.size() == 2 && bt.size() == 1 && dvr.size() == 1);
		// The sets are compared because the order of the two system keys is not part of the check.
		assertEquals(new HashSet<String>(Arrays.asList("volume=7", "source=13")), new HashSet<String>(system));

		service.put("/system", "volume", "9");
		service.put("/bt", "state", "6");
		service.put("/dvr", "rec", "0");
		// Only changed keys add entries: one more on each list, volume=9, state=6 and rec=0.
		waitFor(() -> system.size() == 3 && bt.size() == 2 && dvr.size() == 2);
		info.setSystemDataListener(null, 0);
		// This value is set after the system listener is removed, so volume=11 must never arrive;
		// the 100 ms sleep and idle give it the chance, and the size stays 3.
		service.put("/system", "volume", "11");
		Thread.sleep(100);
		idle();
		assertEquals("volume=9", system.get(2));
		assertEquals(Arrays.asList("state=3", "state=6"), bt);
		assertEquals(Arrays.asList("rec=1", "rec=0"), dvr);
		assertEquals(3, system.size());
	}

	@Test
	public void customListenerRunsAtItsOwnIntervalUntilRemoved() throws Exception {
		init();
		MyHandlerThread.getInstance().setSleepTime(20);
		AtomicInteger runs = new AtomicInteger();
		String[] answer = {null};
		List<String> got = new ArrayList<String>();
		DataCustomeListener listener = listener(s -> {
			runs.incrementAndGet();
			return answer[0];
		}, (k, v) -> got.add(k + "=" + v));
		RequestZuiInfo.getInstance().addCustomeListener(listener);
		// Advancing one full interval makes the first run due, and waitFor then sees exactly one
		// run.
		advance();
		waitFor(() -> runs.get() == 1);
		answer[0] = "{\"data\":{\"k\":\"1\"}}";
		// Adding the same listener again must not start a second schedule: with no clock advance
		// there is still one run after 100 ms and, since the first answer was null, no key.
		RequestZuiInfo.getInstance().addCustomeListener(listener);
		Thread.sleep(100);
		idle();
		assertEquals(1, runs.get());
		assertEquals(0, got.size());

		// The next interval runs the task with the new answer, whose data section yields k=1.
		advance();
		waitFor(() -> got.size() == 1);
		assertEquals("k=1", got.get(0));
		RequestZuiInfo.getInstance().removeCustomeListener(listener);
		advance();
		Thread.sleep(100);
		// After removal the advance starts no run, so the count stays at the two made before.
		assertEquals(2, runs.get());
	}

	@Test
	public void removingTheLastCustomListenerHoldsNoLockWhileItWaitsForTheRound() throws Exception {
		init();
		MyHandlerThread.getInstance().setSleepTime(10);
		Thread main = Thread.currentThread();
		// The listener set is read from the field so its identity hash can be matched against the
		// monitors the main thread holds.
		Object listeners = RequestZuiInfo.getInstance().mListenerCtrl.dataCustomeSet;
		AtomicBoolean armed = new AtomicBoolean();
		CountDownLatch inRound = new CountDownLatch(1);
		boolean[] held = {false};
		// Holds a polling round until the removal waits for it. Were the listener set still held
		// then, the round would wait for it in turn, so the task ends the round by throwing.
		MyHandlerThread.getInstance().registThreadI(s -> {
			if(armed.getAndSet(false)) {
				inRound.countDown();
				// Spins until the main thread is BLOCKED, which happens once the removal waits on
				// this round; only then is its list of held monitors worth reading.
				while(main.getState() != Thread.State.BLOCKED) {
					Thread.onSpinWait();
				}
				for(MonitorInfo lock : ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {main.getId()}, true, false)[0].getLockedMonitors()) {
					held[0] |= lock.getIdentityHashCode() == System.identityHashCode(listeners);
				}
				if(held[0]) {
					// Throwing ends the round so the removal can finish and the test reports held
					// instead of hanging.
					throw new IllegalStateException("deadlock");
				}
			}
			return null;
		});
		DataCustomeListener listener = listener(s -> null, (k, v) -> {});
		RequestZuiInfo.getInstance().addCustomeListener(listener);
		armed.set(true);
		// The removal starts only once a round is inside the armed task, so there is a running
		// round for it to wait on.
		inRound.await();
		RequestZuiInfo.getInstance().removeCustomeListener(listener);
		assertFalse(held[0]);
	}

	/** A custom listener of the section "data", at an interval of 1000 ms. */
	private static DataCustomeListener listener(ThreadI task, DataChangeListener changes) {
		return new DataCustomeListener() {
			public ThreadI getThreadI() {
				return task;
			}

			public DataChangeListener getDataChangeListener() {
				return changes;
			}

			public int getSleepTime() {
				return 1000;
			}

			public String getSplitStr() {
				return "data";
			}
		};
	}

	/** Moves SystemClock on by the custom listener's interval. */
	private static void advance() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}
}
