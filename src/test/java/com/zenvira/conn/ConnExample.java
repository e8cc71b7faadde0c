/*
 * Runs the library end to end as an app would and prints what it gets, asserting nothing. It
 * registers an ExternalService holding two /system values and initialises ConnZui. It then posts a
 * form over the service connection and to a local WebServer, sets a system listener, changes the
 * volume and removes the listener. Each waitMain between steps lets queued main-looper work, such
 * as the init callback and listener reports, run before the next step reads results.
 */
package com.zenvira.conn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenvira.service.ExternalService;
import com.zenvira.service.WebServer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app starts it, against the stand-in relay service:
 * mvn -q test -Dtest=ConnExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConnExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ExternalService service = new ExternalService();
		service.put("/system", "volume", "7");
		service.put("/system", "source", "13");
		ConnTestBase.install(app, service);

		ConnZui.getInstance().init(app, (s, info) -> System.out.println("state: " + s));
		waitMain(0);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("req", "all");
		map.put("val", "true");
		System.out.println("/system: " + ZHRequest.getInstance().httpPostFormAidl(ZHRequest.URL_SYSTEM, map));
		WebServer server = new WebServer();
		System.out.println("web server: " + ConnZui.getInstance().requestFromWebServerMap(server.url("/system"), map));
		server.stop();

		RequestZuiInfo.getInstance().setSystemDataListener((key, value) -> System.out.println(key + "=" + value), 20);
		waitMain(300);
		System.out.println("volume set to 9");
		// The 300 ms wait after this gives the polling thread time to see volume=9 and the main
		// looper time to deliver it to the listener.
		service.put("/system", "volume", "9");
		waitMain(300);
		// A null listener stops the /system reports, so nothing is printed after the test returns.
		RequestZuiInfo.getInstance().setSystemDataListener(null, 0);
	}

	/** Lets the polling thread work for ms, then hands its results to the main thread. */
	private static void waitMain(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
