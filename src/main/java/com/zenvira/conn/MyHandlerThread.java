/*
 * Process-wide holder of two background threads. One is a HandlerThread whose Handler runs posted
 * work. The other is a polling thread that calls every registered ThreadI and then sleeps
 * sleepTime ms, for as long as the task set is non-empty. init must run first; until it has,
 * registThreadI and concelThreadI return false. The polling thread ends itself when it finds the
 * set empty, and the next registration starts a new one; task return values are ignored.
 */
package com.zenvira.conn;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.zenvira.log.L;

import java.util.HashSet;

/**
 * 后台轮询线程。
 * 
 * 
 * 添加后，请务必remove掉，防止拖慢速度
 * 
 *
 */
public class MyHandlerThread {

	public interface ThreadI {

		public String run(Object s);
	}
	
	private static final String TAG = "MyHandlerThread";
	private boolean isRun;
	private HashSet<ThreadI> mThreadISet;
	private static MyHandlerThread mMyHandlerThread;

	private Context context;
	private BackThread mBackThread;

	private HandlerThread mHandlerThread;
	private Handler mHandler;

	private MyHandlerThread() {
	}

	public static MyHandlerThread getInstance() {

		if(mMyHandlerThread == null) {

			mMyHandlerThread = new MyHandlerThread();
		}

		return mMyHandlerThread;
	}

	public boolean init(Context context) {
		if(context == null) {
			throw new IllegalAccessError("init context 不允许为空！");
		} else if(isInit()) {
			L.w(TAG, "已经被初始化过！");
			return false;
		}
		this.context = context;

		if(mHandlerThread == null) { 
			
			mHandlerThread = new HandlerThread("speech_handlerThread");

			mHandlerThread.start();

			// Bound to the HandlerThread's looper, so everything posted through getHandler runs on
			// that one thread.
			mHandler = new Handler(mHandlerThread.getLooper());
		}

		if(mThreadISet == null) {
			mThreadISet = new HashSet<ThreadI>();
		}
		
		L.i(TAG, "MyHandlerThread 初始化完成");

		return true;
	}

	private boolean isInit() {

		if(context != null) {
			return true;
		}
		return false;
	}

	public boolean registThreadI(ThreadI mThreadI) {
		
		if(!isInit()) {
			L.w(TAG, "请先执行init，当前注册失败！");

			return false;
		}
		
		synchronized (mThreadISet) {
			mThreadISet.add(mThreadI);
		}
		
		// Starts a poller only when none is running, so tasks added to a live set join its next
		// round.
		if(mBackThread == null || ( ! isRun && !mBackThread.isAlive())) {
			startBackThread();
		}
		
		return true;
	}
	
	private void startBackThread() {
		mBackThread = new BackThread();
		mBackThread.start();
	}
	
	private int sleepTime = 5 * 1000;
	
	/**
	 * Only shortens the shared interval, with a floor of 10 ms. From 5000, a call with 100 sets
	 * 100, a later call with 3000 keeps 100, and a call with 5 sets 10.
	 */
	public void setSleepTime(int sleepTime) {
		if (sleepTime <= 10) {
			this.sleepTime = 10;
			L.w(TAG, "sleep最小为10， curset:" + this.sleepTime);
		} else if (sleepTime < this.sleepTime) {
			this.sleepTime = sleepTime;
		}
	}
	
	public boolean concelThreadI(ThreadI mThreadI) {
		
		if(!isInit()) {
			
			return false;
		}
		
		boolean result; 
		
		synchronized (mThreadISet) {
			result = mThreadISet.remove(mThreadI);
		}
		
		return result;
	}
	
	public void destroy() {
		if(mHandlerThread != null) {
			mHandlerThread.quit();
		}
	}
	
	public Handler getHandler() {
		return this.mHandler;
	}
	
	private class BackThread extends Thread {
		@Override
		public void run() {
			while (true) {
				synchronized (mThreadISet) {
					if (mThreadISet.isEmpty()) {
						// Cleared under the set's lock, so a task registered from now on starts a
						// new polling thread.
						mBackThread = null;
						break;
					}
					// Tasks run while the set is locked, so registering or cancelling waits for
					// the current round. The sleep below is outside the lock, so those calls can
					// get in between rounds.
					for(ThreadI mThreadI : mThreadISet) {
						mThreadI.run(null);
					}
				}	
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isRun = false;
		}
	}
}
