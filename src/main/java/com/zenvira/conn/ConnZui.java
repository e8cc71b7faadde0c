/*
 * Binds to a service found by its action, keeps the AIDL proxy the service returns and forwards
 * string requests to it; after a disconnect it tries to rebind every 3 seconds. It also sends
 * plain HTTP POSTs. init must be called once with a non-null context: it stores the listener,
 * starts the bind, and sets up MyHandlerThread, ZHRequest and RequestZuiInfo, and that handler
 * later runs the rebind loop. The proxy field is the shared connection state: the connect callback
 * sets it, the disconnect callback and destory clear it, and isConn and requestForString read it.
 * The listener hears STATE_SUCCESS on each connect and STATE_FAIL on each disconnect.
 */
package com.zenvira.conn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.zenvira.log.L;
import com.zenvira.service.ExternalConn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class ConnZui {

	private String tag = "ConnZui";

	/**
	 * Counts rebind attempts since the last successful connect; onServiceConnected resets it and
	 * the retry runnable stops at 10.
	 */
	private int tryCount;

	public interface InitListener {
		int STATE_FAIL = -1;
		int STATE_SUCCESS = 1;
		int STATE_RECONN = 2;

		void state(int s, String info);

	}

	/**
	 * Non-null once init has run, which makes init ignore later calls.
	 */
	Context context;


	private static ConnZui mConnZui;

	private ConnZui() {
	}

	public static ConnZui getInstance() {
		if(mConnZui == null) {
			mConnZui = new ConnZui();
		}
		return mConnZui;
	}

	private InitListener mInitListener;

	ExternalConn mExternalConn;

	public void init(Context context, InitListener mInitListener) {
		if(context == null) {
			throw new IllegalAccessError("init context 不允许为空！");
		} else if(this.context != null) {
			L.w(tag, "已经被初始化过！");
			return;
		}

		this.context = context;
		this.mInitListener = mInitListener;
		conn();
		MyHandlerThread.getInstance().init(context);
		new ZHRequest(context);
		RequestZuiInfo.getInstance().init(context);
	}

	/**
	 * Cancels a pending rebind and releases the binding, also after a disconnect. After this,
	 * isConn reports false.
	 */
	public void destory() {
		try {
			if(context != null) {
				// The retry runnables are posted with conn as their token, so this drops pending
				// retries without removing other work on the shared handler.
				MyHandlerThread.getInstance().getHandler().removeCallbacksAndMessages(conn);
				context.unbindService(conn);
				mExternalConn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void conn() {
		Intent intent = new Intent();
		intent.setAction("com.zenvira.aidl.external");
		// Android 5.0 and later bind only explicit intents, so the action is resolved to the
		// package that serves it.
		ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
		// When no installed service answers the action, nothing is bound and no connect callback
		// follows.
		if(service != null) {
			intent.setPackage(service.serviceInfo.packageName);
			context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		}
	}

	public boolean isConn() {
		if(mExternalConn != null) {
			return true;
		}
		return false;
	}

	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			tryCount = 0;
			mExternalConn = ExternalConn.Stub.asInterface(service);
			if(mExternalConn == null) {
				Log.e(tag, "错误！mRadioServiceAidl = null");
			}
			L.e(tag, "服务连接成功！！！！！！！！！！！！");
			if(mInitListener != null) {
				mInitListener.state(InitListener.STATE_SUCCESS, null);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			L.e(tag, "连接已断开");
			mExternalConn = null;
			final Handler handler = MyHandlerThread.getInstance().getHandler();
			// Every 3000 ms until connected, a new bind is tried. tryCount caps this at 10
			// attempts since the last successful connect.
			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					// A connect that happened in the meantime ends the retry chain.
					if(mExternalConn != null) {
						return;
					}
					if(tryCount >= 10) {
						Log.e(tag, "尝试寻找适配器10次，不在寻找");
						return;
					}
					tryCount++;
					conn();
					Log.e(tag, "尝试查找次数：" + tryCount);
					// Reposting with the same token keeps the chain cancellable by destory. Trace:
					// runs at about 3 s, 6 s, ... 30 s make attempts 1 to 10, and the run at 33 s
					// sees tryCount 10 and stops.
					handler.postAtTime(this, conn, SystemClock.uptimeMillis() + 3000);
				}
			}, conn, SystemClock.uptimeMillis() + 3000);
			if(mInitListener != null) {
				mInitListener.state(InitListener.STATE_FAIL, null);
			}
		}
	};

	/**
	 * Passes both arguments unchanged to the bound service; returns null when no proxy is held or
	 * the remote call throws.
	 */
	public String requestForString(int reqMode, String reqInfo) {
		String result = null;
		try {
			if(mExternalConn != null) {
				result = mExternalConn.requestForString(reqMode, reqInfo);
			} else {
				L.e(tag, "------------- 服务未连接，调用失败 --------------");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * POSTs data as URL-encoded form pairs. Returns the body of the answer, or null when the
	 * request fails.
	 */
	public String requestFromWebServerMap(String url, HashMap<String, String> data) {
		String result = null;
		try {
			StringBuilder form = new StringBuilder();
			// Pairs follow the map's iteration order, so {a=1, b=x y} gives a=1&b=x+y or
			// b=x+y&a=1. A null map or value throws here and the method returns null.
			for(String key : data.keySet()) {
				if(form.length() > 0) {
					form.append("&");
				}
				form.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(data.get(key), "UTF-8"));
			}
			result = post(url, "application/x-www-form-urlencoded", form.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * POSTs dataJson as it is. Returns the body of the answer, or null when the request fails.
	 */
	public String requestFromWebServerJson(String url, String dataJson) {
		String result = null;
		try {
			result = post(url, "application/json", dataJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private String post(String url, String type, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			// Must be set before getOutputStream, which otherwise refuses to write a body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", type);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// For an HTTP error status this throws IOException, and the public callers turn that
			// into a null result.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for(int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				answer.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return answer.toString("UTF-8");
		} finally {
			// Runs on success and on any exception, so the connection is released either way.
			connection.disconnect();
		}
	}
}
