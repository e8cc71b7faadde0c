/*
 * Checks that ZHRequest sends a form post to ExternalService by the path of its url. A full
 * localhost url with a query and URL_SYSTEM both reach /system, a map and the matching encoded
 * string give the same answer, and a string with no usable url gives null. createJsonStr builds
 * the request JSON, and each of its fields is checked for a path and map.
 */
package com.zenvira.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class ZHRequestTest extends ConnTestBase {

	@Test
	public void httpPostFormAidlAsksTheServiceForThePath() throws Exception {
		service.put("/system", "volume", "7");
		init();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("req", "all");
		String expected = "{\"result\":{\"volume\":\"7\"}}";
		assertEquals(expected, ZHRequest.getInstance().httpPostFormAidl("http://localhost/system?x=1", map));
		assertEquals(expected, ZHRequest.getInstance().httpPostFormAidl(ZHRequest.URL_SYSTEM, "req=all"));
		assertNull(ZHRequest.getInstance().httpPostFormAidl("no url", map));

		JSONObject json = new JSONObject(ZHRequest.getInstance().createJsonStr("/bt", map));
		assertEquals("aidl", json.getString("head"));
		assertEquals("POST", json.getString("reqmode"));
		assertEquals("aidl", json.getString("protaltype"));
		assertEquals("/bt", json.getString("url"));
		assertEquals("req=all", json.getString("info"));
	}
}
