/*
 * Before each test it nulls the static self-typed fields of four library classes, then binds this
 * test's ExternalService to the com.zenvira.aidl.external action. After each test it empties the
 * polling thread's task set and destroys that thread, so no task from one test runs into the next.
 * Subclasses call init to connect and record callback states, idle to run pending main-looper
 * work, and waitFor to poll a condition that another thread makes true.
 */
package com.zenvira.conn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zenvira.service.ExternalService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Registers the stand-in relay service and clears the library's singletons, which Robolectric
 * keeps from test to test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnTestBase {

	protected final ExternalService service = new ExternalService();
	protected final List<Integer> states = new ArrayList<Integer>();
	protected Application app;

	@Before
	public void setUp() throws Exception {
		for(Class<?> type : new Class<?>[] {ConnZui.class, MyHandlerThread.class, RequestZuiInfo.class, ZHRequest.class}) {
			for(Field field : type.getDeclaredFields()) {
				// Only static fields whose type is the class itself are cleared; other static
				// fields keep their values, which is why UtilsTest restores
				// T.ZuiState.currentState on its own.
				if(Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		app = RuntimeEnvironment.getApplication();
		install(app, service);
	}

	/** Installs the stand-in as the package that serves the action; unbinding calls back nothing, as on Android. */
	static void install(Application app, ExternalService service) throws Exception {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		ComponentName name = new ComponentName("com.zenvira.service", "com.zenvira.service.ExternalService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		// The intent filter lets the package manager resolve the action, and the bind mapping
		// hands this ExternalService to a bind with that action and package.
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.zenvira.aidl.external"));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.zenvira.aidl.external").setPackage("com.zenvira.service"), name, service);
	}

	/** Stops this test's polling thread. */
	@After
	public void tearDown() throws Exception {
		Field field = MyHandlerThread.class.getDeclaredField("mThreadISet");
		field.setAccessible(true);
		// The clear holds the collection's own monitor, so the set does not change under another
		// thread that holds the same monitor while walking it.
		Collection<?> tasks = (Collection<?>) field.get(MyHandlerThread.getInstance());
		if(tasks != null) {
			synchronized (tasks) {
				tasks.clear();
			}
		}
		MyHandlerThread.getInstance().destroy();
	}

	protected void init() {
		// Every state passed to the init listener is appended in order, and tests compare the list
		// with InitListener constants.
		ConnZui.getInstance().init(app, (s, info) -> states.add(s));
		// Running the main-looper work that init queues puts STATE_SUCCESS into states before init
		// returns, as the tests assert right after calling it.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, two seconds at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of a 10 ms sleep make the two seconds; each round idles the main looper so
		// results posted from the polling thread reach their listeners.
		for(int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// The final check turns a timeout into a failed assertion rather than a silent pass.
		assertTrue(condition.getAsBoolean());
	}
}
