/*
 * Wraps request parameters in a JSON envelope and sends it through ConnZui.requestForString as
 * command 1. The constructor registers the new object as the static instance that getInstance
 * returns, and ConnZui.init creates it, so getInstance before that init throws. A request path is
 * reduced to its URL path and the parameters are joined into key=value pairs. packageRequestInfo
 * then builds the envelope and keeps the last url, info and result string in static fields. One
 * StringBuilder and one JSONObject are reused across all calls.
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
	Context context;
	static ZHRequest mZHRequest;
	public ZHRequest(Context context){
		this.context = context;
		mZHRequest = this;
	}
	public static ZHRequest getInstance(){
		if(mZHRequest == null){
			throw new IllegalAccessError("mZHRequest 未初始化！");
		}
		return mZHRequest;
	}
	static final String head = "head";
	static final String reqMode = "reqmode";
	static final String protalType = "protaltype";
	
	static final String url = "url";
	static final String info = "info";

	public static final String URL_RADIO = "/radio";
	public static final String URL_SYSTEM = "/system";
	
	
	StringBuilder strInfo = new StringBuilder("");
	/**
	 * Pairs come out in HashMap iteration order, not insertion order, so {a=1, b=2} may give
	 * "a=1&b=2" or "b=2&a=1". An empty map gives "".
	 */
	private String getInfo(HashMap<String, String> info) {
		if(strInfo.length() <0){
			strInfo = new StringBuilder("");
		}else{
			strInfo.delete(0, strInfo.length());
		}
		
		boolean isFirst = true;
		for (String key : info.keySet()) {
			if(isFirst){
				strInfo.append(key).append("=").append(info.get(key));
				isFirst = false;
			}else{
				strInfo.append("&").append(key).append("=").append(info.get(key));
			}
		}
		
		return strInfo.toString();
	}
	
	JSONObject localJSONObject = new JSONObject();
	static class CacheRequestInfo{
		static String cacheUrl;
		static String cacheInfo;
		static String cacheString;
	}
	private String packageRequestInfo(String url,String info) throws JSONException{
		// On a repeated url and info, the cached string is returned and localJSONObject is not
		// touched. For example, calling twice with "/radio" and the same info returns the first
		// string.
		if(url.equals(CacheRequestInfo.cacheUrl) && info.equals(CacheRequestInfo.cacheInfo)){//命令一样，返回缓存
			return CacheRequestInfo.cacheString;
		}else{
			CacheRequestInfo.cacheUrl = url;
			CacheRequestInfo.cacheInfo = info;
			// put replaces earlier values under the same keys, so the reused object holds just
			// these five keys after every build.
			localJSONObject.put(head, "aidl");
			localJSONObject.put("reqmode", "POST");
			localJSONObject.put("protaltype", "aidl");


			localJSONObject.put("url", url);
			localJSONObject.put("info", info);

			CacheRequestInfo.cacheString = localJSONObject.toString();
			
			return CacheRequestInfo.cacheString;
		}
	}
	
	/**
	 * 生成请求的 json 字符串
	 * 
	 * @param url
	 * @param paramsMap
	 * @return
	 * @throws JSONException
	 */
	public String createJsonStr(String url, HashMap<String, String> paramsMap) throws JSONException {
		String info = getInfo(paramsMap);
		return packageRequestInfo(url, info);
	}

	/**
	 * 从url中抓取子目录
	 *
	 * @param fullPath
	 * @return
	 */
	private String urlFilter(String fullPath) {
		// "/radio" is returned unchanged. A full URL with scheme and host gives only its path,
		// without the query. A text such as "radio" has no scheme, fails URL parsing and yields
		// null, so the callers send nothing.
		String result = null;
		if (fullPath == null) {
			return result;
		} else if (fullPath.indexOf("/") == 0) {
			result = fullPath;
		} else {
			try {
				URL url = new URL(fullPath);
				result = url.getPath();
			} catch (MalformedURLException e) {
				Log.e(tag, "url异常！");
			}
		}
		return result;
	}

	public String httpPostFormAidl(String path, HashMap<String, String> paramsMap) {
		path = urlFilter(path);
		String result = null;
		if (path != null && paramsMap != null) {
			ConnZui.getInstance().isConn();
			String reqInfoStr = null;
			try {
				// If building fails, reqInfoStr stays null and null is still passed on as the
				// request value.
				reqInfoStr = createJsonStr(path, paramsMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = ConnZui.getInstance().requestForString(1, reqInfoStr);
		}
		return result;
	}

	/**
	 * Takes the info text already joined and packs it unchanged as the envelope's info field.
	 */
	public String httpPostFormAidl(String path, String reqInfoStr) {
		path = urlFilter(path);
		String result = null;
		if (path != null && reqInfoStr != null) {
			ConnZui.getInstance().isConn();
			try {
				result = ConnZui.getInstance().requestForString(1, packageRequestInfo(path, reqInfoStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
