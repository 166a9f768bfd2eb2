package com.mirerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final File state = new File(System.getenv("MIREREX_STUB_STATE"));
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final Phone phone = new Phone();
    private FloatingSettingsService.AndroidBridge bridge;

    @Before public void setUp() throws Exception {
        sh("rm -rf '" + state + "'; mkdir -p '" + state + "'");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        phone.deliverStartedServices();
        assertTrue(phone.tapBall(FloatingSettingsService.class));
        bridge = (FloatingSettingsService.AndroidBridge) phone.bridge();
    }

    @After public void tearDown() throws Exception {
        activity.findViewById(R.id.btn_stop).performClick();
        controller.destroy();
    }

    private static String sh(String cmd) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    private static String global(String key) {
        try { return sh("settings get global " + key); } catch (Exception e) { return ""; }
    }

    private void feed(String... lines) throws Exception {
        Files.write(new File(state, "feed.txt").toPath(), (String.join("\n", lines) + "\n").getBytes(),
            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    private void await(BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    private SharedPreferences prefs() { return activity.getSharedPreferences("mirerex_prefs", 0); }

    @Test public void startFeedsLogStatsCooldownsAndStopEndsDaemon() throws Exception {
        feed("#ACCOUNT ash", "[BATTLE] turn 1", "#STATS {\"xp\":10}", "#STATS {\"xp\":25}",
            "#COOLDOWN {\"minutes\":5}", "#GIFT_FRIENDS [\"misty\"]", "#QUEST {\"key\":\"q1\",\"title\":\"Catch 5\"}",
            "#STATS {oops", "#STATUS Walking");
        activity.findViewById(R.id.btn_start).performClick();
        await(() -> text(R.id.status_text).equals("Walking"));
        assertTrue(text(R.id.log_view).contains("[BATTLE] turn 1"));
        assertTrue(text(R.id.log_view).contains("[bad #STATS]"));
        assertEquals("turn 1", bridge.getBattleLog().replace("[BATTLE] ", ""));
        JSONObject session = new JSONObject(bridge.getIngameStatsJson()).getJSONArray("sessions").getJSONObject(0);
        assertEquals(10, session.getJSONObject("baseline").getInt("xp"));
        assertEquals(25, session.getJSONObject("current").getInt("xp"));
        assertEquals("ash", bridge.getCooldownLastAccount());
        assertEquals("misty", new JSONObject(bridge.getGiftFriendsJson()).getJSONArray("friends").getString(0));
        bridge.setGiftSelection("ash", "{\"enabled\":true,\"sendMode\":\"list\",\"openMode\":\"list\",\"sendList\":[\"misty\"],\"openList\":[\"misty\"]}");
        phone.tapBall(FloatingSettingsService.class); // closes the panel
        await(() -> global("mirerex_gift_enabled").equals("1"));
        assertTrue(global("mirerex_gift_config").contains("\"sendList\":[\"misty\"]"));
        assertEquals("Catch 5", new JSONObject(bridge.getQuestExclusionsJson()).getJSONArray("captured").getJSONObject(0).getString("title"));
        assertTrue(sh("ps -A").contains("mirerex-daemon"));

        activity.findViewById(R.id.btn_stop).performClick();
        assertEquals("Stopped", text(R.id.status_text));
        await(() -> { try { return !sh("ps -A").contains("mirerex-daemon"); } catch (Exception e) { return false; } });
    }

    @Test public void appliedSettingsReachGlobalsAndSummary() throws Exception {
        bridge.applyConfigJson("{\"mirerex_scan\":true,\"mirerex_spin\":false}");
        await(() -> text(R.id.mirerex_settings_summary).contains("on: scan"));
        assertEquals("1", global("mirerex_scan"));
        assertEquals("0", global("mirerex_spin"));
        sh("settings put global mirerex_scan 0");
        assertTrue(bridge.performTask("MIREREX_APPLY_CONFIG"));
        await(() -> global("mirerex_scan").equals("1"));

        sh("settings put global mirerex_catch_rules 'shiny \"legendary\" only'");
        assertTrue(bridge.performTask("MIREREX_PULL_CONFIG"));
        await(() -> global("MIREREX_CONFIG_JSON").contains("only"));
        assertEquals("shiny \"legendary\" only", new JSONObject(global("MIREREX_CONFIG_JSON")).getString("mirerex_catch_rules"));
    }

    @Test public void accountsSaveSwitchStartAndRefuseUnknown() throws Exception {
        assertTrue(bridge.acctAddCurrent().isEmpty());
        assertFalse(bridge.acctLastError().isEmpty());
        assertEquals("ash", bridge.acctSave(" ash "));
        assertEquals("brock", bridge.acctSave("brock"));
        assertFalse(bridge.acctDelete("gary"));
        assertTrue(bridge.acctDelete("brock"));
        assertEquals(1, new JSONArray(bridge.acctList()).length());
        bridge.acctSwitchLaunch("ash");
        await(() -> text(R.id.status_text).startsWith("Running"));
        assertEquals("ash", bridge.acctActiveUsername());
        assertEquals("ash", bridge.acctActiveSlot());
    }

    @Test public void fortDumpBuildsNearestNeighbourRoute() throws Exception {
        assertFalse(new JSONObject(bridge.buildRouteGpx("{}")).getBoolean("ok"));
        Files.write(new File(state, "forts.json").toPath(), ("{\"ts\":1,\"forts\":["
            + "{\"lat\":0,\"lng\":0,\"type\":\"stop\"},{\"lat\":0,\"lng\":0.02,\"type\":\"stop\"},"
            + "{\"lat\":0,\"lng\":0.01,\"type\":\"gym\"}]}").getBytes());
        activity.findViewById(R.id.btn_start).performClick();
        assertTrue(bridge.requestFortDump());
        await(() -> bridge.getLatestRouteDumpSummary().contains("\"ok\":true"));
        assertEquals("0", sh("settings get global mirerex_dump_forts"));
        JSONObject route = new JSONObject(bridge.buildRouteGpx("{\"name\":\"loop\"}"));
        assertEquals(3, route.getInt("points"));
        assertEquals(4448, route.getLong("distanceMeters"), 5);
        String gpx = new String(Files.readAllBytes(new File(route.getString("path")).toPath()));
        assertTrue(gpx.indexOf("lon=\"0.0100000\"") < gpx.indexOf("lon=\"0.0200000\""));
        assertEquals(2, new JSONObject(bridge.buildRouteGpx("{\"type\":\"stop\"}")).getInt("points"));
    }

    @Test public void teleportReachesJoystickOverlay() throws Exception {
        Thread.sleep(1500); // mock-location detection runs on its own thread
        ((EditText) activity.findViewById(R.id.lat_input)).setText("51.5");
        ((EditText) activity.findViewById(R.id.lng_input)).setText("-0.12");
        activity.findViewById(R.id.btn_teleport).performClick();
        File log = new File(state, "am.log");
        await(() -> log.exists());
        Thread.sleep(300);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(
            "startservice -n com.stub.joystick/.service.OverlayService -a theappninjas.gpsjoystick.TELEPORT --ef lat 51.5 --ef lng -0.12"));

        // A refused startservice (its error on stderr) falls back to a broadcast, from both overlays.
        Files.write(new File(state, "am-refuse-startservice").toPath(), new byte[0]);
        activity.findViewById(R.id.btn_teleport).performClick();
        ((Spinner) activity.findViewById(R.id.mode_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        phone.deliverStartedServices();
        assertTrue(phone.tapBall(FloatingRaidService.class));
        ((FloatingRaidService.RaidBridge) phone.bridge()).teleport(40.1, -3.2);
        String broadcast = "broadcast -n com.stub.joystick/.service.OverlayService -a theappninjas.gpsjoystick.TELEPORT --ef lat ";
        await(() -> { try {
            String am = new String(Files.readAllBytes(log.toPath()));
            return am.contains(broadcast + "51.5 --ef lng -0.12") && am.contains(broadcast + "40.1 --ef lng -3.2");
        } catch (Exception e) { return false; } });
    }

    @Test public void settingsAndStatsReachCloudSummary() throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/cloud_server.py", "18765", "test-key").start();
        try {
            server.getInputStream().read();
            prefs().edit().putString("cloud_url", "http://127.0.0.1:18765").putString("cloud_key", "test-key")
                .putString("ingame_stats_json", "{\"sessions\":[{\"current\":{\"xp\":7}}]}").commit();
            AccountManager.save(activity, "ash");
            AccountManager.switchTo(activity, "ash");
            bridge.applyConfigJson("{\"mirerex_scan\":true}");
            Thread.sleep(1500);
            assertTrue(bridge.refreshCloudStatsSummary());
            await(() -> bridge.getCloudStatsSummaryLastSyncMs() > 0);
            JSONObject acct = new JSONObject(bridge.getCloudStatsSummaryJson()).getJSONArray("accounts").getJSONObject(0);
            assertEquals("ash", acct.getString("account"));
            assertEquals(7, acct.getJSONObject("totals").getInt("xp"));
        } finally {
            server.destroy();
        }
    }
}
