/*
 * Parses result JSON, keeps the last value for each key, and reports each key whose value changed
 * to a DataChangeListener on the main thread. setZuiResultJsonStr parses the object under the
 * given path into tempMap. contrastData then compares it with dataMap and posts one message per
 * changed key. reset clears both maps, the parse cache and the item count, so the next result is
 * treated as new.
 */
package com.zenvira.conn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZuiDataCallback {
	
	private final static String tag = "ZuiDataCallback";
	Context context;
	HashMap<String, String> dataMap;
	HashMap<String, String> tempMap = new HashMap<String, String>();
	String cacheJsonStr;
	String cachePath;
	DataChangeListener mDataChangeListener;
	Handler mainThreadHandler;
	private static final int MHW_DATACHANGE = 1;
	public ZuiDataCallback(Context context){
		this.context = context;
		dataMap = new HashMap<String, String>();
		initMainThreadHandler();
	}
	
	private void initMainThreadHandler() {
		mainThreadHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages still queued after the listener is set to null are dropped.
				if (mDataChangeListener == null) {
					return;
				}
				switch (msg.what) {
				case MHW_DATACHANGE:
					// The array holds the key and then the value, as built in contrastData.
					String[] keyValue = (String[]) msg.obj;
					mDataChangeListener.reciveData(keyValue[0], keyValue[1]);
					break;

				default:
					break;
				}
			}

		};
	}
	
	public void reset(){
		if(dataMap != null){
			dataMap.clear();
		}
		if(tempMap != null){
			tempMap.clear();
		}
		cacheJsonStr = null;
		// Clearing cacheJsonStr is enough to force a reparse, because a non-empty string never
		// equals null.
		oldCount = 0;
	}
	
	public void setDataChangeListener(DataChangeListener listener) {
		mDataChangeListener = listener;
	}

	public boolean isHaveListener() {
		if (mDataChangeListener != null) {
			return true;
		}
		return false;
	}
	/**
	 * False for a null or blank string, a parse failure or a missing path. Otherwise true, even
	 * when no value changed.
	 */
	public boolean setZuiResultJsonStr(String zuiJsonStr,String path){
		HashMap<String, String> srcData = parseToMap(zuiJsonStr,path);
		if(srcData == null){
			return false;
		}
		contrastData(srcData);
		return true;
	}
	private HashMap<String, String> parseToMap(String jsonStr,String path) {
		if(jsonStr != null && !"".equals(jsonStr.trim())){
			// An identical string and path reuse the previous map without parsing it again.
			if(jsonStr.equals(cacheJsonStr) && TextUtils.equals(path, cachePath)){
				// The cached map returned here is the same map contrastData compared last time.
				// For an unchanged result every value then equals dataMap, and no message is sent.
				return tempMap;
			}
			cacheJsonStr = jsonStr;
			cachePath = path;
			tempMap.clear();

			try {
				JSONTokener jsonParsers = new JSONTokener(jsonStr);
				JSONObject msgs = (JSONObject) jsonParsers.nextValue();

				// A missing path or a result that is no JSON object fails the call, and the string
				// is not cached.
				msgs = msgs.getJSONObject(path);
				Iterator<String> dataKeyIte = msgs.keys();
				
				String dataKey = null;
				String dataText = null;
				while(dataKeyIte.hasNext()){
					dataKey = dataKeyIte.next();
					dataText = msgs.getString(dataKey);
					tempMap.put(dataKey, dataText);
				}
			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
				cacheJsonStr = null;
				return null;
			}
			return tempMap;
		}else{
			Log.e(tag, "请求失败,请查询资源提供者代码！！");
			return null;
		}
	}
	
	int oldCount;
	private void contrastData(HashMap<String, String> srcData) {
		if(srcData == null){
			Log.e(tag, "获取数据为空");
			return;
		}
		// A result with fewer keys than the last accepted one is ignored whole and leaves dataMap
		// unchanged. If the last result had 5 keys, a result with 4 is dropped, and one with 6 is
		// accepted and sets oldCount to 6.
		if(oldCount > srcData.size()){
			Log.e(tag, "不符合约定，传过来的数据项变少了");
			return;
		}
		oldCount = srcData.size();
		String key = null;
		String src = null;
		Iterator<String> iterator = srcData.keySet().iterator();
		while(iterator.hasNext()){
			key = iterator.next();
			src = srcData.get(key);
			// A key not yet in dataMap gets null from get, so a new key is always reported.
			if(!src.equals(dataMap.get(key))){
				// need send
				if(mDataChangeListener != null){
					Message msg = Message.obtain();
					msg.what = MHW_DATACHANGE;
					msg.obj = new String[]{key,src};
					mainThreadHandler.sendMessage(msg);
				}
				
			}
			// Values are stored even when no listener is set, so a listener added later only hears
			// of later changes.
			dataMap.put(key, src);
		}
		
	}
	
	public static interface DataChangeListener {
		public void reciveData(String key, String value);
	}
}
