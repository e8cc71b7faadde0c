package com.zenvira.service;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the external relay service behind the action com.zenvira.aidl.external. It keeps
 * values per url path, as the devices set them, and answers a request with those of its url.
 */
public class ExternalService extends ExternalConn.Stub {

	private final Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();

	public synchronized void put(String path, String key, String value) {
		Map<String, String> pathValues = values.get(path);
		if(pathValues == null) {
			pathValues = new LinkedHashMap<String, String>();
			values.put(path, pathValues);
		}
		pathValues.put(key, value);
	}

	@Override
	public synchronized String requestForString(int reqMode, String reqInfo) {
		try {
			Map<String, String> pathValues = values.get(new JSONObject(reqInfo).getString("url"));
			JSONObject result = pathValues == null ? new JSONObject() : new JSONObject(pathValues);
			return new JSONObject().put("result", result).toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
