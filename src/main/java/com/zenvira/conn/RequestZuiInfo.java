/*
 * Polls system, Bluetooth and DVR data through ZHRequest's service-parsed POSTs and hands each
 * answer to a ZuiDataCallback with the split string "result". Each set method registers its task
 * with the shared MyHandlerThread poller when given a listener, and cancels it when given null. A
 * task only sends a request while its callback has a listener. Custom listeners are wrapped in
 * DataCustome entries held by ListenerCtrl, which keeps one group task registered while any entry
 * exists. The poller's interval is shared and only ever shortens, so the fastest requested rate
 * drives every task, and custom entries throttle themselves to their own intervals.
 */
package com.zenvira.conn;

import android.content.Context;
import android.os.SystemClock;

import com.zenvira.conn.MyHandlerThread.ThreadI;
import com.zenvira.conn.ZuiDataCallback.DataChangeListener;
import com.zenvira.log.L;

import java.util.HashMap;
import java.util.HashSet;

public class RequestZuiInfo {

	private static final String tag = "RequestZuiInfo";

	ZuiDataCallback mZuiSystemDataCallback;
	ZuiDataCallback mZuiBtDataCallback;
	ZuiDataCallback mZuiDvrDataCallback;

	private static RequestZuiInfo mRequestZuiInfo;

	public static RequestZuiInfo getInstance() {
		if(mRequestZuiInfo == null) {
			mRequestZuiInfo = new RequestZuiInfo();
		}
		return mRequestZuiInfo;
	}

	private RequestZuiInfo() {

	}

	Context context;

	public void init(Context context) {
		if(this.context != null) {
			L.w(tag, "请勿重复初始化！");
			return;
		}

		this.context = context;
		init();
	}

	private void init() {
		L.i(tag, "RequestZuiInfo 初始化完成");
	}

	/**
	 * A null listener cancels the system poll task. Otherwise the task is registered, and
	 * refreshTime can only shorten the interval shared by every polled task.
	 */
	public void setSystemDataListener(DataChangeListener mSystemDataChangeListener, int refreshTime) {
		if(mSystemDataChangeListener == null) {
			MyHandlerThread.getInstance().concelThreadI(systemThreadReq);
		} else {
			setSleepTime(refreshTime);
			MyHandlerThread.getInstance().registThreadI(systemThreadReq);
		}
		if(mZuiSystemDataCallback == null) {
			mZuiSystemDataCallback = new ZuiDataCallback(context);
		}
		// The callback is kept across calls and reset each time, including when the listener is
		// cleared.
		mZuiSystemDataCallback.reset();
		mZuiSystemDataCallback.setDataChangeListener(mSystemDataChangeListener);
	}

	public void setBtDataListener(DataChangeListener mBtDataChangeListener) {
		if(mBtDataChangeListener == null) {
			MyHandlerThread.getInstance().concelThreadI(btThreadReq);
		} else {
			// Bluetooth uses a fixed 100 ms, which lowers the shared interval for every other task
			// too.
			setSleepTime(100);
			MyHandlerThread.getInstance().registThreadI(btThreadReq);
		}
		if(mZuiBtDataCallback == null) {
			mZuiBtDataCallback = new ZuiDataCallback(context);
		}
		mZuiBtDataCallback.reset();
		mZuiBtDataCallback.setDataChangeListener(mBtDataChangeListener);
	}

	public void setDvrDataListener(DataChangeListener mDvrDataChangeListener, int refreshTime) {
		if(mDvrDataChangeListener == null) {
			MyHandlerThread.getInstance().concelThreadI(dvrThreadReq);
		} else {
			setSleepTime(refreshTime);
			MyHandlerThread.getInstance().registThreadI(dvrThreadReq);
		}
		if(mZuiDvrDataCallback == null) {
			mZuiDvrDataCallback = new ZuiDataCallback(context);
		}
		mZuiDvrDataCallback.reset();
		mZuiDvrDataCallback.setDataChangeListener(mDvrDataChangeListener);
	}

	private void setSleepTime(int sleepTime) {
		MyHandlerThread.getInstance().setSleepTime(sleepTime);
	}

	private ThreadI systemThreadReq = new ThreadI() {

		@Override
		public String run(Object s) {
			// Skips the request entirely while the callback has no listener.
			if(mZuiSystemDataCallback != null && mZuiSystemDataCallback.isHaveListener()) {
				mZuiSystemDataCallback.setZuiResultJsonStr(getAllSystemInfoBeJsonStr(), "result");
			}
			return null;
		}
	};

	private ThreadI btThreadReq = new ThreadI() {

		@Override
		public String run(Object s) {
			if(mZuiBtDataCallback != null && mZuiBtDataCallback.isHaveListener()) {
				mZuiBtDataCallback.setZuiResultJsonStr(getAllBTInfoBeJsonStr(), "result");
			}
			return null;
		}
	};

	private ThreadI dvrThreadReq = new ThreadI() {

		@Override
		public String run(Object s) {
			if(mZuiDvrDataCallback != null && mZuiDvrDataCallback.isHaveListener()) {
				mZuiDvrDataCallback.setZuiResultJsonStr(getAllDvrInfoBeJsonStr(), "result");
			}
			return null;
		}
	};

	/**
	 * Reused by all three getters, which clear it and fill req=all and val=true before each post.
	 */
	HashMap<String, String> dataTempMap = new HashMap<String, String>();

	private String getAllBTInfoBeJsonStr() {
		// getInstance throws, rather than returning null, when no ZHRequest has been constructed;
		// ConnZui.init constructs one.
		if(ZHRequest.getInstance() == null) {
			return null;
		}

		dataTempMap.clear();
		dataTempMap.put("req", "all");
		dataTempMap.put("val", "true");
		return ZHRequest.getInstance().httpPostFormAidl("/bt", dataTempMap);
	}

	private String getAllDvrInfoBeJsonStr() {
		if(ZHRequest.getInstance() == null) {
			return null;
		}

		dataTempMap.clear();
		dataTempMap.put("req", "all");
		dataTempMap.put("val", "true");
		return ZHRequest.getInstance().httpPostFormAidl("/dvr", dataTempMap);
	}

	private String getAllSystemInfoBeJsonStr() {
		if(ZHRequest.getInstance() == null) {
			return null;
		}

		dataTempMap.clear();
		dataTempMap.put("req", "all");
		dataTempMap.put("val", "true");
		return ZHRequest.getInstance().httpPostFormAidl(ZHRequest.URL_SYSTEM, dataTempMap);
	}

	ListenerCtrl mListenerCtrl = new ListenerCtrl(context);

	public void addCustomeListener(DataCustomeListener mDataCustomeListener) {
		mListenerCtrl.addCustomeListener(mDataCustomeListener);
	}
	
	public void removeCustomeListener(DataCustomeListener mDataCustomeListener) {
		mListenerCtrl.removeCustomeListener(mDataCustomeListener);
	}

	class ListenerCtrl {

		HashSet<DataCustome> dataCustomeSet = new HashSet<DataCustome>();
		Context context;

		public ListenerCtrl(Context context) {
			this.context = context;
		}

		/**
		 * The single poller task for all custom entries. Each entry checks its own interval, so a
		 * 2000 ms entry under a 100 ms shared interval fires roughly every 2000 to 2100 ms.
		 */
		ThreadI mThreadI = new ThreadI() {

			@Override
			public String run(Object s) {

				synchronized (dataCustomeSet) {
					if(dataCustomeSet.isEmpty()) {
						return null;
					}
					for(DataCustome dataCustome : dataCustomeSet) {
						dataCustome.run();
					}
				}

				return null;
			}
		};

		public synchronized void addCustomeListener(DataCustomeListener mDataCustomeListener) {
			if(mDataCustomeListener == null) {
				return;
			}
			synchronized (dataCustomeSet) {
				// Entries are equal by listener, so adding the same listener again returns false
				// and keeps the existing entry.
				boolean isAdd = dataCustomeSet.add(new DataCustome(context, mDataCustomeListener));
				L.i(tag, "addCustomeListener:" + isAdd);
				setSleepTime(mDataCustomeListener.getSleepTime());
				// The group task is registered with the first entry only; later entries ride on
				// it.
				if(dataCustomeSet.size() == 1) {
					MyHandlerThread.getInstance().registThreadI(mThreadI);
				}
			}
		}
		
		/**
		 * Removal matches by listener through a temporary entry. The group task is cancelled when
		 * the last entry goes, outside the set's lock: the polling thread holds its task lock while
		 * it waits for this one, so cancelling inside it could deadlock. Adds wait for the cancel.
		 */
		public synchronized void removeCustomeListener(DataCustomeListener mDataCustomeListener) {
			boolean isEmpty;
			synchronized (dataCustomeSet) {
				boolean isRemove = dataCustomeSet.remove(new DataCustome(context, mDataCustomeListener));
				L.i(tag, "removeCustomeListener:" + isRemove);
				isEmpty = dataCustomeSet.isEmpty();
			}
			if(isEmpty) {
				MyHandlerThread.getInstance().concelThreadI(mThreadI);
			}
		}
	}

	class DataCustome {
		/**
		 * Starts at 0, so the first run fires once uptime has passed the listener's interval.
		 */
		private long lastTime;
		private DataCustomeListener mDataCustomeListener;
		private ZuiDataCallback mCustomeDataCallback;
		private ThreadI mThreadI;

		public DataCustomeListener getDataCustomeListener() {
			return mDataCustomeListener;
		}

		public DataCustome(Context context, DataCustomeListener mDataCustomeListener) {
			this.mDataCustomeListener = mDataCustomeListener;
			if(mDataCustomeListener != null) {
				mThreadI = this.mDataCustomeListener.getThreadI();
				mCustomeDataCallback = new ZuiDataCallback(context);
				mCustomeDataCallback.setDataChangeListener(this.mDataCustomeListener.getDataChangeListener());
			}
		}

		public void run() {
			if(mDataCustomeListener == null || mThreadI == null) {
				L.w(tag, "mDataCustomeListener == null || mThreadI == null");
				return;
			}
			int sleepTime = mDataCustomeListener.getSleepTime();
			long now = SystemClock.uptimeMillis();
			if(now - lastTime < sleepTime) {
				return;
			}
			lastTime = now;
			if(mCustomeDataCallback != null && mCustomeDataCallback.isHaveListener()) {
				// The listener's own task produces the data, and a null result is not passed on.
				String temp = mThreadI.run(null);
				if (temp != null) {
					mCustomeDataCallback.setZuiResultJsonStr(temp, mDataCustomeListener.getSplitStr());
				}
			}
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || ! (o instanceof DataCustome)) {
				return false;
			}
			DataCustome mDataCustome = (DataCustome)o;
			// An entry with a null listener equals nothing, not even itself.
			if (mDataCustomeListener != null && mDataCustomeListener.equals(mDataCustome.getDataCustomeListener())) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashes the listener, consistent with equals, so the set can find an entry through a
			// temporary one built from the same listener.
			return mDataCustomeListener.hashCode();
		}
	}

	/**
	 * Supplies what a custom entry needs: the task that fetches data, the listener for the
	 * results, the entry's own interval in ms and the split string passed with each result.
	 */
	public interface DataCustomeListener {
		ThreadI getThreadI();

		DataChangeListener getDataChangeListener();

		int getSleepTime();

		String getSplitStr();
	}
}
