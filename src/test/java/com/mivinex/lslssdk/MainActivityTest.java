/*
 * Drives MainActivity through Robolectric against the stub game SDK and the stub Unity player, and
 * checks each step by what gets logged. The SDK stub logs every call with its parameter map under
 * UCGameSdk, messages to the game's scripts appear under Unity, and the activity's own lines
 * appear under MainActivity. Each test launches the manifest's launcher activity through
 * UnityHostExample, in some tests after storing consent in the privacy preferences. It then calls
 * the methods the game's scripts would call and runs the main looper with idle() so the SDK's
 * posted answers arrive. The SDK singleton is cleared before every test.
 */
package com.mivinex.lslssdk;

import static com.mivinex.lslssdk.UnityHostExample.idle;
import static com.mivinex.lslssdk.UnityHostExample.launch;
import static com.mivinex.lslssdk.UnityHostExample.tap;
import static com.mivinex.lslssdk.UnityHostExample.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.webkit.WebView;
import android.widget.Button;

import cn.uc.gamesdk.UCGameSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clears the stub SDK's static singleton so the next defaultSdk() call builds a fresh one; a
     * kept instance would carry earlier activities' receivers, its init flag and its id counter
     * into this test.
     */
    @Before
    public void newProcessSdk() throws Exception {
        Field sdk = UCGameSdk.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        sdk.set(null, null);
    }

    private static SharedPreferences privacy() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("privacy", Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously, so the flag is stored before the activity starts; idle() then
     * delivers the stub's answer to initSdk.
     */
    private static ActivityController<? extends Activity> launchAgreed() throws Exception {
        privacy().edit().putBoolean("agreed", true).commit();
        ActivityController<? extends Activity> controller = launch();
        idle();
        return controller;
    }

    /**
     * Messages logged under that tag so far in this test, oldest first, as Robolectric's log
     * shadow recorded them.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The entries of the params that the SDK logged for that call. */
    private static List<String> params(String call) {
        // The stub logs the call name, a space and the map's text, e.g. "pay {amount=6,
        // sign=abc}"; cutting call.length() + 2 characters in front and the closing brace gives
        // [amount=6, sign=abc]. Map order is not fixed, so callers use containsAll. With no such
        // line the empty fallback makes substring throw and the test fails.
        String line = log("UCGameSdk").stream().filter(msg -> msg.startsWith(call + " {")).findFirst().orElse("");
        return Arrays.asList(line.substring(call.length() + 2, line.length() - 1).split(", "));
    }

    /**
     * Reads, and takes off the shadow's queue, the next started intent; a MAIN intent with the
     * HOME category plus a killed own process is the exit route these tests expect.
     */
    private static void assertWentHome(Activity activity) {
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void firstLaunchShowsPrivacyDialog() throws Exception {
        launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplication);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The dialog's content is found by walking its view tree; the first WebView must have
        // loaded the privacy page.
        WebView page = views(dialog.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://privacy.example/doc/oppoys.html", shadowOf(page).getLastLoadedUrl());
        // Only buttons that are shown count, so hidden buttons the dialog may hold do not change
        // the expected pair of labels.
        List<String> buttons = views(dialog.getWindow().getDecorView(), Button.class).stream().filter(Button::isShown)
                .map(button -> button.getText().toString()).collect(Collectors.toList());
        assertEquals(Arrays.asList("不同意", "同意"), buttons);
        // Nothing reaches the SDK before consent, not even initSdk.
        assertTrue(log("UCGameSdk").isEmpty());
    }

    @Test
    public void agreeSavesChoiceAndInitialisesSdk() throws Exception {
        launch();
        assertTrue(tap("同意"));
        idle();
        // After the consent button is tapped, the stored flag must be true and initSdk must be the
        // first SDK call, its params printed through ParamInfo's toString.
        assertTrue(privacy().getBoolean("agreed", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(log("UCGameSdk").get(0).contains("gameParams=ParamInfo{gameId=0, orientation=PORTRAIT}"));
    }

    @Test
    public void disagreeSavesChoiceFinishesAndAsksAgain() throws Exception {
        Activity activity = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(tap("不同意"));
        idle();
        // The default of true makes this pass only if false was actually written.
        assertFalse(privacy().getBoolean("agreed", true));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // A stored refusal is not taken as consent: the next launch shows the dialog again.
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void launchAfterAgreeingInitialisesAtOnce() throws Exception {
        launchAgreed();
        // With consent already stored no dialog is ever created, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(log("UCGameSdk").get(0).startsWith("initSdk "));
    }

    @Test
    public void loginSendsSessionToUnity() throws Exception {
        ((MainActivity) launchAgreed().get()).Login();
        idle();
        assertEquals(1, log("Unity").size());
        // The backreference \1 makes the token equal the user id, both being the session id the
        // stub answers login with, e.g. sid1; exactly one message may reach the game's scripts.
        assertTrue(log("Unity").get(0).matches("SDKManager OnLoginSuccess \\{\"user_id\":\"(\\w+)\", \"token\":\"\\1\"}"));
    }

    @Test
    public void logoutExitsToHomeScreen() throws Exception {
        Activity activity = launchAgreed().get();
        ((MainActivity) activity).Logout();
        idle();
        assertWentHome(activity);
    }

    @Test
    public void payHandsOrderToSdkAndHearsItUnpaid() throws Exception {
        ((MainActivity) launchAgreed().get()).Pay("o1", "Gems", "60 gems", 6.5f, "u1", "https://n.example/pay", "cb", "p1",
                "s1", "abc");
        idle();
        // A price of 6.5 must arrive as amount=6, so the fraction is dropped before the SDK sees
        // it.
        assertTrue(params("pay").containsAll(Arrays.asList("amount=6", "cpOrderId=o1", "accountId=u1", "signType=MD5",
                "sign=abc")));
        // The stub answers each pay with event 7 and then event 8; after idle() the activity's
        // last two log lines must be these two, in that order.
        List<String> main = log("MainActivity");
        assertEquals(Arrays.asList("pay succ", "页面关闭"), main.subList(main.size() - 2, main.size()));
    }

    @Test
    public void roleInfoGoesToSdk() throws Exception {
        ((MainActivity) launchAgreed().get()).RoleInfo("r1", "Hero", "12", "z1", "Zone 1", "100");
        List<String> role = params("submitRoleData");
        assertTrue(role.containsAll(Arrays.asList("roleId=r1", "roleName=Hero", "roleLevel=12", "zoneId=z1",
                "zoneName=Zone 1")));
        // The pause lets a seconds-based clock move on, and the second call comes from a newly
        // launched activity on the same SDK instance; roleCTime must still be identical in both
        // calls and be Unix seconds within a minute of now.
        Thread.sleep(1100);
        ((MainActivity) launchAgreed().get()).RoleInfo("r1", "Hero", "13", "z1", "Zone 1", "100");
        // replaceAll keeps only the roleCTime digits of each logged call; the expected list also
        // demands exactly two such calls.
        List<String> times = log("UCGameSdk").stream().filter(msg -> msg.startsWith("submitRoleData {"))
                .map(msg -> msg.replaceAll(".*roleCTime=(\\d+).*", "$1")).collect(Collectors.toList());
        assertEquals(Arrays.asList(times.get(0), times.get(0)), times);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(times.get(0))) < 60);
    }

    @Test
    public void paySuccessBackLogsUser() throws Exception {
        ((MainActivity) launchAgreed().get()).PaySuccessBack("o1", "u1", "s1", "p1", 6.5f);
        List<String> main = log("MainActivity");
        // The user id, the second argument, must be the activity's last log line.
        assertEquals("u1", main.get(main.size() - 1));
    }

    @Test
    public void logoutFromSdkUiExitsToHomeScreen() throws Exception {
        Activity activity = launchAgreed().get();
        // Invokes the stub's private answer with event 13 and no arguments, as if the SDK raised
        // it on its own rather than in reply to a call; the handler must take the same exit route
        // as Logout.
        Method answer = UCGameSdk.class.getDeclaredMethod("answer", int.class, Object[].class);
        answer.setAccessible(true);
        answer.invoke(UCGameSdk.defaultSdk(), 13, new Object[0]);
        idle();
        assertWentHome(activity);
    }

    @Test
    public void destroyedActivityHearsNothingMore() throws Exception {
        ActivityController<? extends Activity> controller = launchAgreed();
        MainActivity activity = (MainActivity) controller.get();
        activity.Login();
        activity.Pay("o1", "Gems", "60 gems", 6.5f, "u1", "https://n.example/pay", "cb", "p1", "s1", "abc");
        // The answers to Login and Pay are only posted so far; the stub looks its receivers up
        // when each answer runs, so destroying first checks that a destroyed activity no longer
        // acts on them.
        controller.pause().stop().destroy();
        idle();
        assertTrue(log("Unity").isEmpty());
        assertFalse(log("MainActivity").contains("pay succ"));
    }

    @Test
    public void loginAndLogoutBeforeConsentAreCaught() throws Exception {
        Activity activity = launch().get();
        ((MainActivity) activity).Login();
        ((MainActivity) activity).Logout();
        // The stub throws AliNotInitException from login and exit because initSdk never ran;
        // neither call may escape as an exception, nothing may reach Unity, and the consent dialog
        // must stay up.
        idle();
        assertTrue(log("Unity").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
