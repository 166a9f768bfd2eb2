package com.mirerex.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    // Called by the services (settings applied / start after an account switch)
    public static volatile Runnable onSettingsApplied;
    public static volatile Runnable onRequestAccountStart;

    private static final String PREFS_NAME = "mirerex_prefs";
    private static final String[] MODES = {"enhancer", "battle", "raid"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView statusText, logView, logCount, settingsSummary, activeAccount;
    private Process daemon;
    private int lines = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.status_text);
        logView = findViewById(R.id.log_view);
        logCount = findViewById(R.id.log_count);
        settingsSummary = findViewById(R.id.mirerex_settings_summary);
        activeAccount = findViewById(R.id.tv_active_account);

        Spinner mode = findViewById(R.id.mode_spinner);
        mode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, MODES));
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FloatingSettingsService.setScriptMode(MODES[position]);
                if ("raid".equals(MODES[position])) startService(new Intent(MainActivity.this, FloatingRaidService.class));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        startService(new Intent(this, FloatingSettingsService.class));
        findViewById(R.id.btn_settings).setOnClickListener(v -> startService(new Intent(this, FloatingSettingsService.class)));
        findViewById(R.id.btn_accounts).setOnClickListener(v -> startService(
            new Intent(this, FloatingSettingsService.class).setAction(FloatingSettingsService.ACTION_OPEN_ACCOUNTS)));
        findViewById(R.id.btn_start).setOnClickListener(v -> startDaemon());
        findViewById(R.id.btn_stop).setOnClickListener(v -> stopDaemon());
        findViewById(R.id.btn_teleport).setOnClickListener(v -> {
            try {
                FloatingSettingsService.teleportTo(
                    Double.parseDouble(((EditText) findViewById(R.id.lat_input)).getText().toString().trim()),
                    Double.parseDouble(((EditText) findViewById(R.id.lng_input)).getText().toString().trim()));
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Enter lat and lng", Toast.LENGTH_SHORT).show();
            }
        });

        onSettingsApplied = this::refreshSummary;
        onRequestAccountStart = () -> handler.post(this::startDaemon);
        refreshSummary();
    }

    @Override
    protected void onDestroy() {
        onSettingsApplied = null;
        onRequestAccountStart = null;
        super.onDestroy();
    }

    private void refreshSummary() {
        new Thread(() -> {
            String json = sh("su -c '/system/bin/settings get global MIREREX_CONFIG_JSON'");
            String acct = AccountManager.getActiveUsername(this);
            if (!acct.trim().isEmpty()) GiftSettings.applyToGlobals(this, GiftSettings.activeAccount(this));
            handler.post(() -> {
                activeAccount.setText(acct.isEmpty() ? "No account" : "Account: " + acct);
                settingsSummary.setText(json.isEmpty() || json.equals("null") ? "No settings applied" : summarize(json));
            });
        }).start();
    }

    private static String summarize(String json) {
        try {
            JSONObject cfg = new JSONObject(json);
            StringBuilder on = new StringBuilder();
            for (java.util.Iterator<String> it = cfg.keys(); it.hasNext(); ) {
                String k = it.next(), v = cfg.optString(k);
                if (v.equals("true") || v.equals("1")) on.append(on.length() > 0 ? ", " : "").append(k.replace("mirerex_", ""));
            }
            return cfg.length() + " settings; on: " + (on.length() > 0 ? on : "none");
        } catch (Exception e) {
            return "Unreadable settings";
        }
    }

    private synchronized void startDaemon() {
        if (daemon != null) return;
        String dumpDir = new File(getFilesDir(), MirerexRouteBuilder.DUMP_DIR).getAbsolutePath();
        try {
            daemon = Runtime.getRuntime().exec(new String[]{"sh", "-c", "su -c 'mirerex-daemon --dump-dir " + dumpDir + "'"});
        } catch (Exception e) {
            statusText.setText("Start failed: " + e.getMessage());
            return;
        }
        beginStatsSession();
        setRunning(true);
        final Process p = daemon;
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) handleLine(line);
            } catch (Exception ignored) {}
            handler.post(() -> { if (daemon == p) { daemon = null; setRunning(false); } });
        }, "daemon-reader").start();
    }

    private synchronized void stopDaemon() {
        sh("su -c 'pkill mirerex-daemon'");
        if (daemon != null) daemon.destroy();
        daemon = null;
        setRunning(false);
    }

    private void setRunning(boolean running) {
        statusText.setText(running ? "Running" : "Stopped");
        startService(new Intent(this, FloatingSettingsService.class)
            .setAction(FloatingSettingsService.ACTION_SET_RUNNING_STATE)
            .putExtra(FloatingSettingsService.EXTRA_RUNNING, running));
    }

    /** Daemon output: "#TAG payload" lines feed the panels and prefs, the rest is log. */
    void handleLine(String line) {
        String tag = line.startsWith("#") && line.contains(" ") ? line.substring(0, line.indexOf(' ')) : "";
        String body = tag.isEmpty() ? line : line.substring(tag.length() + 1).trim();
        try {
            switch (tag) {
                case "#RAIDS": FloatingRaidService.handleRaidData(body); return;
                case "#SHADOWS": FloatingRaidService.handleShadowData(body); return;
                case "#DMAX": FloatingRaidService.handleDmaxData(body); return;
                case "#STATUS": handler.post(() -> statusText.setText(body)); return;
                case "#ACCOUNT": AccountManager.setActiveUsername(this, body); refreshSummary(); return;
                case "#STATS": putStats(new JSONObject(body)); return;
                case "#COOLDOWN": putCooldown(new JSONObject(body)); return;
                case "#GIFT_FRIENDS": putGiftFriends(new JSONArray(body)); return;
                case "#QUEST": putQuest(new JSONObject(body)); return;
            }
        } catch (Exception e) {
            line = "[bad " + tag + "] " + e.getMessage();
        }
        FloatingSettingsService.appendBattleLogLine(line);
        final String text = line;
        handler.post(() -> {
            lines++;
            logView.append(text + "\n");
            logCount.setText(lines + " lines");
        });
    }

    private SharedPreferences prefs() { return getSharedPreferences(PREFS_NAME, MODE_PRIVATE); }

    private String account() {
        String a = AccountManager.getActiveUsername(this);
        return a.isEmpty() ? "unknown" : a;
    }

    private synchronized void beginStatsSession() {
        try {
            JSONObject root = new JSONObject(prefs().getString("ingame_stats_json", "{\"sessions\":[]}"));
            JSONArray sessions = root.optJSONArray("sessions");
            if (sessions == null) root.put("sessions", sessions = new JSONArray());
            sessions.put(new JSONObject().put("account", account()).put("startTs", System.currentTimeMillis()));
            prefs().edit().putString("ingame_stats_json", root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** The first stats of a run are its baseline, the latest its current values. */
    private synchronized void putStats(JSONObject stats) throws Exception {
        JSONObject root = new JSONObject(prefs().getString("ingame_stats_json", "{\"sessions\":[]}"));
        JSONArray sessions = root.getJSONArray("sessions");
        if (sessions.length() == 0) sessions.put(new JSONObject().put("account", account()));
        JSONObject s = sessions.getJSONObject(sessions.length() - 1);
        if (!s.has("baseline")) s.put("baseline", stats);
        s.put("current", stats).put("ts", System.currentTimeMillis());
        prefs().edit().putString("ingame_stats_json", root.toString()).apply();
    }

    private synchronized void putCooldown(JSONObject entry) throws Exception {
        String acct = entry.optString("account", account());
        JSONArray history = new JSONArray(prefs().getString("cooldown_history_json", "[]"));
        history.put(entry.put("account", acct).put("ts", entry.optLong("ts", System.currentTimeMillis())));
        prefs().edit().putString("cooldown_history_json", history.toString())
            .putString("cooldown_last_account", acct).apply();
    }

    private synchronized void putGiftFriends(JSONArray friends) throws Exception {
        String acct = account();
        JSONObject root = new JSONObject(prefs().getString("gift_friends_json", "{}"));
        child(root, "accounts").put(acct, new JSONObject().put("ts", System.currentTimeMillis()).put("friends", friends));
        prefs().edit().putString("gift_friends_json", root.put("active", acct).toString()).apply();
    }

    /** A quest seen by the daemon, kept by its key with the time it was last seen. */
    private synchronized void putQuest(JSONObject quest) throws Exception {
        String acct = account();
        JSONObject root = new JSONObject(prefs().getString("quest_exclusions_json", "{}"));
        child(child(child(root, "accounts"), acct), "captured").put(quest.getString("key"), quest.put("lastTs", System.currentTimeMillis()));
        prefs().edit().putString("quest_exclusions_json", root.put("active", acct).toString()).apply();
    }

    /** The object under {@code key}, created when missing. */
    private static JSONObject child(JSONObject parent, String key) throws Exception {
        JSONObject c = parent.optJSONObject(key);
        if (c == null) parent.put(key, c = new JSONObject());
        return c;
    }

    private static String sh(String cmd) {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String l;
                while ((l = r.readLine()) != null) sb.append(l).append('\n');
                p.waitFor();
            } finally {
                p.destroy();
            }
            return sb.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }
}
