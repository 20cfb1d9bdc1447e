/*
 * Drives the Main activity under Robolectric against the local ProfileServer and checks what its
 * views show after each user step. Views are read by position through Launch.view: 2 holds the
 * status, 4 the device-code field, 5 the connect/disconnect button, 6 the message line and 7 the
 * member-centre link. Connection steps go through Launch.connect, which waits on Main's executor
 * and the main looper before the assertions run.
 */
package top.evtaren.client;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.evtaren.client.Launch.connect;
import static top.evtaren.client.Launch.settle;
import static top.evtaren.client.Launch.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import profile.ProfileServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * connectsAndDisconnects expects a working tunnel with this code, so the profile server must
     * list it; it is 43 characters long.
     */
    private static final String KNOWN = "GdDv1FI2nlVPx_0kSGFvrK3aSpLClUg2oVKv7hHEvSk";
    /**
     * One server is shared by every test, started before the first and stopped after the last.
     */
    private static ProfileServer server;

    @BeforeClass public static void serve() throws Exception {
        server = new ProfileServer();
    }

    @AfterClass public static void close() {
        server.stop();
    }

    /**
     * Main keeps the device code in this preferences file, as the assertions in opensWithSavedCode
     * and connectsAndDisconnects show.
     */
    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sail", MODE_PRIVATE);
    }

    private static Main open() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test public void opensWithSavedCode() {
        // commit writes synchronously, so the code is stored before open() creates the activity
        // that reads it.
        saved().edit().putString("device", KNOWN).commit();
        Main page = open();
        assertEquals("尚未连接", view(page, 2).getText().toString());
        assertEquals("连接节点", view(page, 5).getText().toString());
        assertEquals(KNOWN, view(page, 4).getText().toString());
    }

    @Test public void opensMemberCentre() {
        Main page = open();
        view(page, 7).performClick();
        // Only the started intent is checked; Robolectric records it and opens no browser.
        Intent shown = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("https://vpn-service.example/#member", shown.getDataString());
    }

    @Test public void connectsAndDisconnects() throws Exception {
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        Main page = screen.get();
        connect(page, KNOWN, Activity.RESULT_OK);
        assertEquals("隧道已开启", view(page, 2).getText().toString());
        assertEquals("断开连接", view(page, 5).getText().toString());
        assertEquals("系统 VPN 已启动，可打开网页验证连接。", view(page, 6).getText().toString());
        assertFalse(view(page, 4).isEnabled());
        assertEquals(KNOWN, saved().getString("device", null));

        view(page, 5).performClick();
        // The activity is recreated before settle, so the disconnect's posted result lands after a
        // configuration change and the assertions read the new instance's views.
        page = screen.recreate().get();
        settle();
        assertEquals("尚未连接", view(page, 2).getText().toString());
        assertEquals("已断开", view(page, 6).getText().toString());
        assertTrue(view(page, 5).isEnabled());
    }

    @Test public void refusesShortCodeAndDeniedPermission() throws Exception {
        Main page = open();
        view(page, 4).setText(KNOWN.substring(1));
        view(page, 5).performClick();
        assertEquals("请输入完整设备码", view(page, 4).getError().toString());
        // A code one character short is rejected before any VPN permission request is started.
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        connect(page, KNOWN, Activity.RESULT_CANCELED);
        assertEquals("系统未授予 VPN 权限", view(page, 6).getText().toString());
        assertEquals("尚未连接", view(page, 2).getText().toString());
    }

    @Test public void reportsUnknownCode() throws Exception {
        Main page = open();
        // replace changes every G, giving a code of the same length that the server does not list,
        // so it answers 401.
        connect(page, KNOWN.replace('G', 'H'), Activity.RESULT_OK);
        assertEquals("连接失败。请检查设备码、流量和到期时间", view(page, 6).getText().toString());
        assertEquals("尚未连接", view(page, 2).getText().toString());
    }
}
