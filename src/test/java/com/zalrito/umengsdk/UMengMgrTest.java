/*
 * Tests UMengMgr under Robolectric against the Umeng SDK and a UnityPlayer stub that only logs
 * what Unity would be sent. Before each test the manager's static instance is cleared and a new
 * activity is made current. Most tests then run init() and call one manager method. They look for
 * proof in the SDK's MobclickAgent log lines, its shared preferences or its ua.db database. Since
 * the SDK records on its own thread, every check goes through await, a bounded loop that idles the
 * main looper so posted manager calls run.
 */
package com.zalrito.umengsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.SharedPreferences;
import android.os.Looper;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.service.UMGlobalContext;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UMengMgrTest {
    private UMengMgr mgr;

    @Before
    public void start() throws Exception {
        // The SDK and the manager are static; each test starts from a new Unity activity.
        Field instance = UMengMgr.class.getDeclaredField("instance");
        // Clearing the private static field makes GetInstance below build a new manager instead of
        // returning the previous test's one.
        instance.setAccessible(true);
        instance.set(null, null);
        // This must come before GetInstance, since the manager is looked up as a fragment of this
        // activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mgr = UMengMgr.GetInstance();
    }

    // Unity's start-up: the SDK is ready once it has taken the session that OnResume opens.
    private void init() throws InterruptedException {
        // A false debug flag and a true page flag give MANUAL-free AUTO page collection, as
        // preInitSetsKeyChannelLogAndPageMode shows.
        mgr.UMengPreInit("key", "test", false, true);
        mgr.UMengInit("key", "test", "");
        mgr.OnResume();
        // Returns once this text appears under MobclickAgent; otherwise the await bound fails the
        // test.
        awaitLog("会话: ");
    }

    // The SDK records from its own worker thread: wait for it, bounded.
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        // At most 300 passes with 50 ms sleeps, about 15 seconds plus idle time; each pass first
        // runs any calls posted to the main looper.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checking once more after the loop lets a condition that turned true during the last
        // sleep pass; on timeout `what` names the failure.
        assertTrue(what, done.getAsBoolean());
    }

    private boolean logged(String tag, String... parts) {
        // All parts must occur in one single entry, so parts spread over two log lines do not
        // match.
        return ShadowLog.getLogsForTag(tag).stream()
                .anyMatch(item -> Arrays.stream(parts).allMatch(item.msg::contains));
    }

    private void awaitLog(String... parts) throws InterruptedException {
        await("SDK logged " + Arrays.toString(parts), () -> logged("MobclickAgent", parts));
    }

    // The SDK keeps the context it was first initialized with, so its files are read there.
    private SharedPreferences sdkPreferences(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return UMGlobalContext.getAppContext().getSharedPreferences(name, 0);
    }

    @Test
    public void getInstanceAddsTheFragmentOnce() {
        assertSame(mgr, UMengMgr.GetInstance());
        FragmentManager fragments = UnityPlayer.currentActivity.getFragmentManager();
        // Runs the pending add so that findFragmentByTag can see the fragment.
        fragments.executePendingTransactions();
        assertSame(mgr, fragments.findFragmentByTag("UMengMgr"));
        // Exactly one fragment remains after two GetInstance calls, so the second call added
        // nothing.
        assertEquals(1, fragments.getFragments().size());
    }

    @Test
    public void sendToUnityHandsTextAndObjectsToTheNamedMethod() {
        mgr.InitAndroid("Main", "OnAndroid");
        mgr.SendToUnity("{\"a\":1}");
        // The cast picks the Object overload, which sends the map as JSON: {level=3} arrives as
        // {"level":3}.
        mgr.SendToUnity((Object) Collections.singletonMap("level", 3));
        assertTrue(logged("Unity", "Main.OnAndroid: {\"a\":1}"));
        assertTrue(logged("Unity", "Main.OnAndroid: {\"level\":3}"));
    }

    @Test
    public void preInitSetsKeyChannelLogAndPageMode() {
        mgr.UMengPreInit("key_auto", "auto", true, true);
        assertEquals("key_auto", UMConfigure.sAppkey);
        assertEquals("auto", UMConfigure.sChannel);
        assertTrue(UMConfigure.isDebugLog());
        assertEquals(MobclickAgent.PageMode.AUTO, UMConfigure.AUTO_ACTIVITY_PAGE_COLLECTION);
        // A second call replaces every setting of the first, including turning the debug log and
        // automatic page collection off again.
        mgr.UMengPreInit("key_manual", "manual", false, false);
        assertFalse(UMConfigure.isDebugLog());
        assertEquals(MobclickAgent.PageMode.MANUAL, UMConfigure.AUTO_ACTIVITY_PAGE_COLLECTION);
    }

    @Test
    public void callsFromUnitysThreadRunInOrderOnTheUiThread() throws Exception {
        Thread unity = new Thread(() -> {
            mgr.UMengPreInit("key_thread", "thread", false, true);
            mgr.UMengInit("key_thread", "thread", "");
        });
        unity.start();
        unity.join();
        // Right after join nothing has run yet, so the calls were posted rather than run on the
        // calling thread.
        assertNotEquals("key_thread", UMConfigure.sAppkey);
        // Idling runs the posted calls in order: preInit sets the key, then init completes and
        // logs "common version" under UMConfigure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("key_thread", UMConfigure.sAppkey);
        assertTrue(UMConfigure.getInitStatus());
        assertTrue(logged("UMConfigure", "common version"));
    }

    @Test
    public void signInRecordsProviderAndAccountAndSignOffEndsIt() throws Exception {
        init();
        mgr.OnProfileSignIn("player7", "google");
        awaitLog("{\"active_user\":{\"provider\":\"google\",\"puid\":\"player7\"}}");
        mgr.OnProfileSignOff();
        // Sign-off has ended the account once the SDK's per-package user preferences file is
        // empty.
        await("account ended", () -> sdkPreferences("mobclick_agent_user_"
                + UMGlobalContext.getAppContext().getPackageName()).getAll().isEmpty());
    }

    @Test
    public void pauseEndsTheSession() throws Exception {
        init();
        // The time is taken before the pause, so any session_end_time the pause writes is at least
        // this; the default 0 keeps the check false until then.
        long paused = System.currentTimeMillis();
        mgr.OnPause();
        await("session ended", () -> sdkPreferences("umeng_general_config").getLong("session_end_time", 0) >= paused);
    }

    @Test
    public void pagesAreRecordedByName() throws Exception {
        init();
        mgr.OnPageStart("Shop");
        mgr.OnPageEnd("Shop");
        mgr.OnProfileSignIn("pages", "test"); // a new account closes the session; the SDK logs it
        // Both parts must appear in the same logged entry.
        awaitLog("{\"page_name\":\"Shop\"", "\"type\":2");
    }

    @Test
    public void eventsAreRecordedWithValueAndAttributes() throws Exception {
        init();
        mgr.OnEvent("ev_plain");
        mgr.OnEvent("ev_value", "sword");
        mgr.OnEventObject("ev_object", Collections.singletonMap("lv", 3));
        mgr.OnProfileSignIn("events", "test");
        awaitLog("{\"id\":\"ev_plain\"");
        // An event with a value carries it as an attribute keyed by the event id.
        awaitLog("{\"id\":\"ev_value\"", "\"ev_value\":\"sword\"");
        awaitLog("{\"id\":\"ev_object\"", "\"lv\":3");
    }

    @Test
    public void onKillSavesPendingEvents() throws Exception {
        init();
        mgr.OnEvent("ev_kill");
        mgr.OnKill();
        String path = UMGlobalContext.getAppContext().getDatabasePath("ua.db").getPath();
        await("ev_kill saved", () -> {
            // Flags 0 opens the database read-write; try-with-resources closes the database and
            // cursor on every poll.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, 0);
                 Cursor saved = db.rawQuery("select __e from __et where __e = ?", new String[] {"ev_kill"})) {
                // Exactly one saved row must match ev_kill.
                return saved.getCount() == 1;
            }
        });
    }
}
