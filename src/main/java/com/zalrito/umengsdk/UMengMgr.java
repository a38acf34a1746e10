/*
 * Bridges Unity game code to the MobclickAgent and UMConfigure analytics library through a
 * fragment with no view, which is attached to Unity's current activity. GetInstance creates and
 * attaches that fragment lazily. InitAndroid stores a target object name and method name in static
 * fields, and both SendToUnity overloads read them to pass either raw text or a Gson-serialized
 * object back to Unity. Setup is split between UMengPreInit, which sets logging and page mode,
 * pre-initializes and submits a granted policy result, and UMengInit. The other methods report
 * sign-in, pages, lifecycle and events.
 */
package com.zalrito.umengsdk;

import android.app.Fragment;
import android.os.Bundle;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class UMengMgr extends Fragment {

    /**
     * These are static, so they are shared by every instance; they stay null until InitAndroid
     * assigns them.
     */
    public static String UnityMainObj;
    public static String UnityMainMethod;

    public Gson gson = new Gson();

    /**
     * This is assigned only inside GetInstance and is never cleared, including by OnKill.
     */
    private static UMengMgr instance = null;

    // 这里并不是单例 而是被动单例
    public static UMengMgr GetInstance() {
        // The fragment is added under the tag "UMengMgr" only when it is first created; every
        // later call returns that same object, whatever activity is current by then.
        if (instance == null) {
            instance = new UMengMgr();
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, "UMengMgr").commit();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Android端注册给Unity端的方法签名
    // 必须先调用一次
    public void InitAndroid(String unityMainObj, String unityMainMethod) {
        UnityMainObj = unityMainObj;
        UnityMainMethod = unityMainMethod;
    }

    // 传对象给Unity端
    public void SendToUnity(Object unityData) {
        // The object is serialized with the shared Gson field, so a map holding a -> 1 arrives in
        // Unity as the text {"a":1}.
        UnityPlayer.UnitySendMessage(UnityMainObj, UnityMainMethod, gson.toJson(unityData));
    }

    // 传Json给Unity端
    public void SendToUnity(String unityData) {
        UnityPlayer.UnitySendMessage(UnityMainObj, UnityMainMethod, unityData);
    }

    // 预初始化
    public void UMengPreInit(final String appKey, final String channel, final boolean pageModeAuto, final boolean showLog) {
        // Each bridge method posts its work to the activity's UI thread instead of running on the
        // calling thread, so these calls return before the SDK call happens. The runnables capture
        // the final parameters.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 开启日志(发布版请关闭)
                UMConfigure.setLogEnabled(showLog);
                UMConfigure.setProcessEvent(true);

                // 收集页面的模式
                if (pageModeAuto) {
                    // 自动收集页面
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                }
                else {
                    // 手动收集页面
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
                }

                // 预初始化
                UMConfigure.preInit(UnityPlayer.currentActivity, appKey, channel);
                // 权限申请同意
                UMConfigure.submitPolicyGrantResult(UnityPlayer.currentActivity, true);
            }
        });
    }

    // 初始化
    public void UMengInit(final String appKey, final String channel, final String pushSecret) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The device type is always phone; pushSecret is passed through unchanged.
                UMConfigure.init(UnityPlayer.currentActivity, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, pushSecret);
            }
        });
    }

    // 用户登陆
    public void OnProfileSignIn(final String ID, final String Provider) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The SDK takes the provider first and the ID second, which is the reverse of this
                // method's parameter order.
                MobclickAgent.onProfileSignIn(Provider, ID);
            }
        });
    }

    // 用户登出
    public void OnProfileSignOff() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onProfileSignOff();
            }
        });
    }

    // 页面进入
    public void OnPageStart(final String viewName) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onPageStart(viewName);
            }
        });
    }

    // 页面离开
    public void OnPageEnd(final String viewName) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onPageEnd(viewName);
            }
        });
    }

    // 暂停
    public void OnPause() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // UnityPlayer.currentActivity is read when the runnable runs, not when OnPause is
                // called; OnResume does the same.
                MobclickAgent.onPause(UnityPlayer.currentActivity);
            }
        });
    }

    // 恢复
    public void OnResume() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onResume(UnityPlayer.currentActivity);
            }
        });
    }

    public void OnEventObject(final String eventID, final Map<String, Object> object) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The map is handed to the SDK as it is, with no copy or JSON conversion.
                MobclickAgent.onEventObject(UnityPlayer.currentActivity, eventID, object);
            }
        });
    }

    public void OnEvent(final String eventID, final String value) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onEvent(UnityPlayer.currentActivity, eventID, value);
            }
        });
    }

    public void OnEvent(final  String eventID) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This overload sends the event with only its ID and no value.
                MobclickAgent.onEvent(UnityPlayer.currentActivity, eventID);
            }
        });
    }

    public void OnKill() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onKillProcess(UnityPlayer.currentActivity);
            }
        });
    }


}
