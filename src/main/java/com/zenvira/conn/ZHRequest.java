/*
 * Wraps a path and form data in a JSON envelope that the bound service parses as a POST, and sends
 * it through ConnZui.requestForString. Constructing an instance publishes it for getInstance,
 * which throws until one exists. Both post methods normalize the path and return null when the
 * path or the data is null or no service is connected. They are synchronized, which serializes use
 * of the reused builder and JSON object. The last envelope is cached statically and reused when
 * path and info repeat.
 */
package com.zenvira.conn;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ZHRequest {
	private static final String tag = "ZHRequest";

	public static final String URL_RADIO = "/radio";
	public static final String URL_SYSTEM = "/system";

	Context context;

	static ZHRequest mZHRequest;

	public ZHRequest(Context context) {
		this.context = context;
		// Each construction replaces the published instance, so getInstance returns the newest
		// one.
		mZHRequest = this;
	}

	public static ZHRequest getInstance() {
		if(mZHRequest == null) {
			throw new IllegalAccessError("mZHRequest 未初始化！");
		}
		return mZHRequest;
	}

	StringBuilder strInfo = new StringBuilder("");

	/**
	 * Joins key=value pairs with & in map iteration order, without encoding. {req=all, val=true}
	 * gives req=all&val=true or val=true&req=all, and an empty map gives an empty string.
	 */
	private String getInfo(HashMap<String, String> dataMap) {
		strInfo.delete(0, strInfo.length());
		int i = 0;
		Iterator<String> iterator = dataMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if(i == 0) {
				strInfo.append(key).append("=").append(dataMap.get(key));
				i++;
			} else {
				strInfo.append("&").append(key).append("=").append(dataMap.get(key));
			}
		}
		return strInfo.toString();
	}

	static final String head = "head";
	static final String reqMode = "reqmode";
	static final String protalType = "protaltype";
	static final String url = "url";
	static final String info = "info";

	JSONObject jsonObject = new JSONObject();

	/**
	 * Static, so every instance shares this cache.
	 */
	static class CacheRequestInfo {
		static String cacheUrl;
		static String cacheInfo;
		static String cacheString;
	}

	/**
	 * 如果url和info的信息与上次的相同，将返回临时缓存
	 * @param url
	 * @param info
	 * @return
	 * @throws JSONException
	 */
	private String packageRequestInfo(String url, String info) throws JSONException {
		// A repeat of the last url and info returns the stored string without touching jsonObject.
		if(url.equals(CacheRequestInfo.cacheUrl)
				&& info.equals(CacheRequestInfo.cacheInfo)) {
			return CacheRequestInfo.cacheString;
		}
		CacheRequestInfo.cacheUrl = url;
		CacheRequestInfo.cacheInfo = info;
		jsonObject.put(head, "aidl");
		jsonObject.put(reqMode, "POST");
		jsonObject.put(protalType, "aidl");

		jsonObject.put(ZHRequest.url, url);
		jsonObject.put(ZHRequest.info, info);
		CacheRequestInfo.cacheString = jsonObject.toString();
		return CacheRequestInfo.cacheString;
	}


	public String createJsonStr(String url, HashMap<String, String> dataMap) throws JSONException {
		return packageRequestInfo(url, getInfo(dataMap));
	}

	private String urlFilter(String url) {
		String result = null;
		if (url == null ) {
			return result;
		}
		if (url.indexOf("/") == 0) {
			result = url;
		} else {
			try {
				result = new URL(url).getPath();
			} catch (MalformedURLException e) {
				Log.e(tag, "url异常！");
			}
		}
		return result;
	}

	/**
	 * 由服务那边进行解析post请求
	 * 
	 * @param url
	 * @param dataMap
	 * @return
	 */
	public synchronized String httpPostFormAidl(String url, HashMap<String, String> dataMap) {
		url = urlFilter(url);
		if(url == null || dataMap == null) {
			return null;
		}
		if(!ConnZui.getInstance().isConn()) {
			return null;
		}

		String result = null;
		try {
			// If building fails, result stays null and that null is what the service receives.
			result = createJsonStr(url, dataMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every request sent from this class uses mode 1.
		result = ConnZui.getInstance().requestForString(1, result);

		return result;
	}

	/**
	 * 由服务那边进行解析post请求
	 * 
	 * @param url
	 * @param reqInfoStr
	 * @return
	 */
	public synchronized String httpPostFormAidl(String url, String reqInfoStr) {
		url = urlFilter(url);
		if(url == null || reqInfoStr == null) {
			return null;
		}
		if(!ConnZui.getInstance().isConn()) {
			return null;
		}

		String result = null;
		try {
			result = ConnZui.getInstance().requestForString(1, packageRequestInfo(url, reqInfoStr));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

}
