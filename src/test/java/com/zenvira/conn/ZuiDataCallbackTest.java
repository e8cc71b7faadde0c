/*
 * Checks how ZuiDataCallback filters results: null or blank input returns false, and later results
 * hand on only keys that are new or whose value changed. reset forgets the values seen so far, and
 * the section name picks which object of the JSON is read.
 */
package com.zenvira.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ZuiDataCallbackTest extends ConnTestBase {

	@Test
	public void onlyNewOrChangedKeysAreHandedOn() {
		ZuiDataCallback callback = new ZuiDataCallback(app);
		List<String> got = new ArrayList<String>();
		callback.setDataChangeListener((k, v) -> got.add(k + "=" + v));
		assertFalse(callback.setZuiResultJsonStr(null, "result"));
		assertFalse(callback.setZuiResultJsonStr(" ", "result"));
		assertTrue(callback.setZuiResultJsonStr("{\"result\":{\"a\":\"1\"}}", "result"));
		callback.setZuiResultJsonStr("{\"result\":{\"a\":\"1\",\"b\":\"2\"}}", "result");
		// Only a changes here, from 1 to 3; b=2 was already seen and is not handed on again.
		callback.setZuiResultJsonStr("{\"result\":{\"b\":\"2\",\"a\":\"3\"}}", "result");
		callback.setZuiResultJsonStr("{\"result\":{\"a\":\"4\"}}", "result");
		// Reports arrive through the main looper, so idle runs them before the list is read.
		idle();
		assertEquals(Arrays.asList("a=1", "b=2", "a=3"), got);

		callback.reset();
		// After reset, a=3 counts as new again even though it equals the last value.
		callback.setZuiResultJsonStr("{\"result\":{\"a\":\"3\"}}", "result");
		idle();
		assertEquals(Arrays.asList("a=1", "b=2", "a=3", "a=3"), got);

		String sections = "{\"result\":{\"a\":\"3\"},\"other\":{\"c\":\"6\"}}";
		callback.setZuiResultJsonStr(sections, "result");
		// Each call reads only its named section: result gives a=3, already seen, and other gives
		// the new c=6.
		callback.setZuiResultJsonStr(sections, "other");
		idle();
		assertEquals(Arrays.asList("a=1", "b=2", "a=3", "a=3", "c=6"), got);
	}
}
