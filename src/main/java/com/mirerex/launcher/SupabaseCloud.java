package com.mirerex.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloud mirror of this device's settings and stats (PostgREST-style REST API).
 * URL and key come from the prefs cloud_url / cloud_key, else the environment
 * MIREREX_CLOUD_URL / MIREREX_CLOUD_KEY.
 */
public final class SupabaseCloud {
    private static final String PREFS_NAME = "mirerex_prefs";
    private static SupabaseCloud instance;

    private final Context ctx;
    private final String url;
    private final String key;

    private SupabaseCloud(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        SharedPreferences p = prefs();
        url = p.getString("cloud_url", env("MIREREX_CLOUD_URL"));
        key = p.getString("cloud_key", env("MIREREX_CLOUD_KEY"));
    }

    private static String env(String name) {
        String v = System.getenv(name);
        return v == null ? "" : v;
    }

    public static synchronized SupabaseCloud get(Context ctx) {
        if (instance == null) instance = new SupabaseCloud(ctx);
        return instance;
    }

    private SharedPreferences prefs() { return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); }

    public boolean hasCredentials() { return !url.isEmpty() && !key.isEmpty(); }

    /** Makes sure this device has its id, then runs {@code then} if given. */
    public void ensureReady(Runnable then) {
        if (prefs().getString("cloud_device_id", "").isEmpty())
            prefs().edit().putString("cloud_device_id", UUID.randomUUID().toString()).commit();
        if (then != null) then.run();
    }

    /** Uploads the settings JSON and the latest stats session (may be null) in the background. */
    public static void pushSettingsJsonAsync(Context ctx, String settingsJson, String statsJson) {
        new Thread(() -> {
            try {
                SupabaseCloud cloud = get(ctx);
                if (!cloud.hasCredentials()) return;
                cloud.ensureReady(null);
                JSONObject row = new JSONObject()
                    .put("device_id", cloud.prefs().getString("cloud_device_id", ""))
                    .put("account", AccountManager.getActiveUsername(ctx))
                    .put("settings", new JSONObject(settingsJson))
                    .put("stats", statsJson == null ? JSONObject.NULL : new JSONObject(statsJson));
                cloud.request("POST", "/rest/v1/device_settings", row.toString());
            } catch (Exception ignored) {}
        }, "cloud-push").start();
    }

    /** Fetches the per-account stats summary and keeps it for the panel. */
    public void fetchCloudStatsSummary() throws Exception {
        JSONArray accounts = new JSONArray(request("GET", "/rest/v1/account_stats", null));
        prefs().edit()
            .putString("cloud_stats_summary_json", new JSONObject().put("ok", true).put("accounts", accounts).toString())
            .putLong("cloud_stats_summary_last_sync_ms", System.currentTimeMillis()).apply();
    }

    private String request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setRequestProperty("apikey", key);
        c.setRequestProperty("Authorization", "Bearer " + key);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) try (InputStream i = in) { byte[] b = new byte[4096]; int n; while ((n = i.read(b)) > 0) buf.write(b, 0, n); }
        String text = buf.toString("UTF-8");
        if (code >= 400) throw new Exception("cloud " + code + ": " + text);
        return text;
    }
}
