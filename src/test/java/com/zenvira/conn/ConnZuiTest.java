/*
 * Checks ConnZui's connection life cycle against the bound ExternalService. init needs an
 * application, binds once and reports only to its first listener. A lost connection reports
 * STATE_FAIL and binds again 3000 ms later on the polling thread's looper, and destory unbinds.
 * The tests also check that requestForString returns null until connected, and that the web-server
 * calls post form-encoded or JSON bodies and return null once the server is stopped.
 */
package com.zenvira.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.zenvira.conn.ConnZui.InitListener;
import com.zenvira.service.WebServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class ConnZuiTest extends ConnTestBase {

	@Test
	public void initConnectsOnceWithTheFirstListener() {
		// A null application makes init throw IllegalAccessError before any binding.
		assertThrows(IllegalAccessError.class, () -> ConnZui.getInstance().init(null, null));
		init();
		assertEquals(Arrays.asList(InitListener.STATE_SUCCESS), states);
		assertTrue(ConnZui.getInstance().isConn());

		// A second init binds no second connection, and its listener never hears anything: the
		// disconnect below adds STATE_FAIL, not 100 + STATE_FAIL.
		ConnZui.getInstance().init(app, (s, info) -> states.add(100 + s));
		idle();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertEquals(Arrays.asList(InitListener.STATE_SUCCESS, InitListener.STATE_FAIL), states);
	}

	@Test
	public void disconnectBindsAgainAfterThreeSeconds() {
		init();
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		connection.onServiceDisconnected(null);
		assertFalse(ConnZui.getInstance().isConn());

		// Time moves on the polling thread's looper, where the rebind waits: at 2900 ms it has not
		// happened, and the extra 100 ms, reaching 3000 ms, makes it happen, with its result
		// arriving through the main looper.
		shadowOf(MyHandlerThread.getInstance().getHandler().getLooper()).idleFor(Duration.ofMillis(2900));
		idle();
		assertFalse(ConnZui.getInstance().isConn());
		shadowOf(MyHandlerThread.getInstance().getHandler().getLooper()).idleFor(Duration.ofMillis(100));
		idle();
		assertTrue(ConnZui.getInstance().isConn());
		assertEquals(Arrays.asList(InitListener.STATE_SUCCESS, InitListener.STATE_FAIL, InitListener.STATE_SUCCESS), states);
	}

	@Test
	public void destoryReleasesTheBinding() {
		init();
		ConnZui.getInstance().destory();
		assertFalse(ConnZui.getInstance().isConn());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void requestForStringAnswersOnlyWhenConnected() {
		service.put("/system", "volume", "7");
		assertNull(ConnZui.getInstance().requestForString(1, "{\"url\":\"/system\"}"));
		init();
		assertEquals("{\"result\":{\"volume\":\"7\"}}", ConnZui.getInstance().requestForString(1, "{\"url\":\"/system\"}"));
	}

	@Test
	public void webServerRequestsPostTheirData() throws Exception {
		WebServer server = new WebServer();
		String url = server.url("/system");
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			// The value holds a space and an ampersand, so the expected body val=a+b%26c shows the
			// form encoding: the space becomes + and & becomes %26.
			map.put("val", "a b&c");
			JSONObject form = new JSONObject(ConnZui.getInstance().requestFromWebServerMap(url, map));
			assertEquals("/system", form.getString("path"));
			assertEquals("application/x-www-form-urlencoded", form.getString("type"));
			assertEquals("val=a+b%26c", form.getString("body"));
			JSONObject json = new JSONObject(ConnZui.getInstance().requestFromWebServerJson(server.url("/dvr"), "{\"a\":1}"));
			assertEquals("/dvr", json.getString("path"));
			assertEquals("application/json", json.getString("type"));
			assertEquals("{\"a\":1}", json.getString("body"));
		} finally {
			server.stop();
		}
		// Once the server is stopped nothing listens on its port, and the call returns null
		// instead of throwing.
		assertNull(ConnZui.getInstance().requestFromWebServerJson(url, "{}"));
	}
}
