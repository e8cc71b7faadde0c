package com.zenvira.conn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zenvira.log.L;
import com.zenvira.service.ExternalConn;

import java.util.HashMap;

/**
 * Process-wide singleton that binds to the external service by intent action and tries to bind
 * again after a disconnect.
 */
public class ConnZui {

	private String tag = "ConnZui";

	private int tyrCount;

	public interface InitListener {
		int STATE_FAIL = -1;
		int STATE_SUCCESS = 1;
		int STATE_RECONN = 2;

		void state(int s, String info);

	}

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

	/**
	 * A null context throws. Only the first call with a context takes effect, and later calls keep
	 * the first listener. The polling thread and request objects are set up in the same call.
	 */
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
		// The ZHRequest constructor stores itself as the shared instance, so the new object need
		// not be kept here.
		new ZHRequest(context);
		RequestZuiInfo.getInstance().init(context);
	}

	/**
	 * Unbinds only while connected. After this, isConn reports false.
	 */
	public void destory() {
		try {
			if(context != null) {
				if(mExternalConn != null) {
					context.unbindService(conn);
				}
				mExternalConn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void conn() {
		Intent intent = new Intent();
		intent.setAction("com.zenvira.aidl.external");
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * True only between a connect and the next disconnect or destroy.
	 */
	public boolean isConn() {
		if(mExternalConn != null) {
			return true;
		}
		return false;
	}

	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A successful connect resets the retry budget.
			tyrCount = 0;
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
			Handler handler = MyHandlerThread.getInstance().getHandler();
			// Each disconnect schedules one new bind after 3000 ms. tyrCount caps this at 10
			// attempts since the last successful connect.
			handler.postDelayed(new Thread() {
				@Override
				public void run() {
					if(tyrCount >= 10) {
						Log.e(tag, "尝试寻找适配器10次，不在寻找");
						return;
					}
					tyrCount++;
					conn();
					Log.e(tag, "尝试查找次数：" + tyrCount);
				}
			}, 3000);
			if(mInitListener != null) {
				mInitListener.state(InitListener.STATE_FAIL, null);
			}
		}
	};

	/**
	 * Returns null when not connected or when the remote call throws.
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

	public String requestFromWebServerMap(String url, HashMap<String, String> data) {
		String result = null;
		return result;
	}

	public String requestFromWebServerJson(String url, String dataJson) {
		String result = null;
		return result;
	}
}
