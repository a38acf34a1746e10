// The start: plays Unity's part under Robolectric. A game script takes the plug-in and calls it.
package com.zalrito.umengsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws InterruptedException {
        // The activity must be current before GetInstance adds the manager to it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> level = new HashMap<>();
        level.put("level", 3);
        level.put("result", "win");
        UMengMgr mgr = UMengMgr.GetInstance();
        mgr.InitAndroid("Main", "OnAndroid");
        mgr.SendToUnity("{\"hello\":\"unity\"}");
        mgr.SendToUnity(level);
        // The false debug flag and true page flag turn the debug log off and select automatic page
        // collection.
        mgr.UMengPreInit("5f0000000000000000000001", "example", false, true);
        mgr.UMengInit("5f0000000000000000000001", "example", "");
        mgr.OnResume();
        waitFor("会话: "); // the SDK has taken the session
        mgr.OnProfileSignIn("player42", "google");
        mgr.OnPageStart("MainMenu");
        mgr.OnEvent("start_game");
        mgr.OnEvent("buy", "sword");
        mgr.OnEventObject("level_end", level);
        mgr.OnPageEnd("MainMenu");
        mgr.OnPause();
        mgr.OnProfileSignOff();
        mgr.OnKill();
        // Waits for an event record to be logged before dumping output; run() asserts nothing.
        waitFor("\"ekv\"");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only lines from the UnityPlayer stub and from the SDK are printed.
            if (item.tag.equals("Unity") || item.tag.equals("MobclickAgent")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }

    // Lets posted calls run and waits (bounded) for the SDK's own worker to log text.
    private static void waitFor(String text) throws InterruptedException {
        // Unlike await in UMengMgrTest, this never fails: after about 300 passes it just returns
        // and the example goes on.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("MobclickAgent").stream().noneMatch(l -> l.msg.contains(text)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
