/*
 * Binds to the service that answers the action "com.zenvira.aidl.external" and sends string
 * requests through its ExternalConn interface. init stores the context and listener once, starts
 * the bind, and then initializes MyHandlerThread, a ZHRequest and RequestZuiInfo. The
 * ServiceConnection sets or clears mExternalConn, which isConn and requestForString read. On
 * connect it reports STATE_SUCCESS. On disconnect it reports STATE_FAIL and retries the bind every
 * three seconds on MyHandlerThread's handler, up to ten times.
 */
package com.zenvira.conn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zenvira.log.L;
import com.zenvira.service.ExternalConn;

import java.util.HashMap;

/**
 * 连接中转服务
 */
public class ConnZui {
    private String tag = "ConnZui";
    Context context;

    /**
     * Shared instance, created by getInstance on its first call.
     */
    private static ConnZui mConnZui;

    private ConnZui() {
    }

    public static ConnZui getInstance() {
        if (mConnZui == null) {
            mConnZui = new ConnZui();
        }
        return mConnZui;
    }

    private InitListener mInitListener;

    /**
     * 初始化
     * @param context
     * @param listener
     */
    public void init(Context context, InitListener listener) {
        // IllegalAccessError is an Error, not an Exception, so callers catching Exception do not
        // stop it.
        if (context == null) {
            throw new IllegalAccessError("init context 不允许为空！");
        }
        // A second init is ignored apart from a warning, so the first context and listener stay in
        // use.
        if (this.context != null) {
            L.w(tag, "已经被初始化过！");
            return;
        }

        this.context = context;
        mInitListener = listener;

        // The disconnect callback later posts to MyHandlerThread's handler, which is initialized
        // just after this bind starts.
        conn();

        MyHandlerThread.getInstance().init(context);
        new ZHRequest(context);
        RequestZuiInfo.getInstance().init(context);
    }

    private void conn() {
        Intent mIntent = new Intent();
        mIntent.setAction("com.zenvira.aidl.external");
        // Android 5.0 and later bind only explicit intents, so the action is resolved to the
        // package that serves it.
        ResolveInfo service = context.getPackageManager().resolveService(mIntent, 0);
        // If no installed package serves the action, nothing is bound and this call never reaches
        // the listener.
        if (service != null) {
            mIntent.setPackage(service.serviceInfo.packageName);
            context.bindService(mIntent, conn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True between a connect that produced an interface and the next disconnect.
     */
    public boolean isConn(){
        if(mExternalConn != null){
            return true;
        }
        return false;
    }

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Resetting here gives each later disconnect a fresh budget of ten retries.
            tryCount = 0;
            mExternalConn = ExternalConn.Stub.asInterface(service);
            if (mExternalConn == null) {
                Log.e(tag, "错误！mRadioServiceAidl = null");
            }
            L.e(tag, "服务连接成功！！！！！！！！！！！！");
            if (mInitListener != null) {
                mInitListener.state(InitListener.STATE_SUCCESS, null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            L.e(tag, "连接已断开");
            mExternalConn = null;
            final Handler handler = MyHandlerThread.getInstance().getHandler();
            // 三秒后，重新尝试连接
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mExternalConn != null) {
                        return;
                    }
                    // The first retry runs 3 s after the disconnect and the tenth about 30 s after
                    // it. The run at about 33 s sees tryCount 10 and stops.
                    if (tryCount >= 10) {
                        Log.e(tag, "尝试寻找适配器10次，不在寻找");
                        return;
                    }
                    tryCount++;
                    conn();
                    Log.e(tag, "尝试查找次数：" + tryCount);
                    // The runnable reschedules itself after each bind attempt, and the next run
                    // checks whether the connection came back.
                    handler.postDelayed(this, 3000);
                }
            }, 3000);
            // STATE_FAIL is reported at once, before any retry has run.
            if (mInitListener != null) {
                mInitListener.state(InitListener.STATE_FAIL, null);
            }
        }

    };

    private int tryCount;

    ExternalConn mExternalConn;

    /**
     * 请求功能
     * @param cmd
     * @param value
     * @return
     */
    public String requestForString(int cmd,String value){
        // Returns null when no service is connected or when the remote call throws; the exception
        // is printed, not rethrown.
        String result = null;
        try {
            if (mExternalConn != null) {
                result = mExternalConn.requestForString(cmd,value);
            } else {
                L.e(tag, "------------- 服务未连接，调用失败 --------------");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * 请求功能
     * @param urlStr
     * @param datas
     * @return
     */
    public String requestFromWebServerMap(String urlStr, HashMap<String, String> datas){
        String result = null;
        return result;
    }
    /**
     * 请求功能
     * @param urlStr
     * @param datas
     * @return
     */
    public String requestFromWebServerJson(String urlStr, String datas){
        String result = null;
        return result;
    }

    /**
     * 初始化结果回调接口
     */
    public static interface InitListener {
        /**
         * Values passed as the state argument of InitListener.state.
         */
        public final static int STATE_SUCCESS = 1;
        public final static int STATE_FAIL = -1;
        public final static int STATE_RECONN = 2;

        /**
         * 初始化结果回调
         *
         * @param state      如上面的STATE_SUCCESS
         * @param resultMsg  详细信息
         */
        public void state(int state, String resultMsg);
    }


}
