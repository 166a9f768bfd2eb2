package com.mirerex.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GiftSettings {
    public static final String PREF_GIFT_SELECTIONS = "gift_selections_json";
    public static final String PREF_GIFT_GLOBALS_ACCT = "gift_globals_account";
    private static final String PREFS_NAME = "mirerex_prefs";

    private GiftSettings() {}

    public static String activeAccount(Context ctx) {
        try {
            String a = AccountManager.getActiveUsername(ctx);
            if (a != null && !a.trim().isEmpty()) return a.trim();
        } catch (Exception ignored) {}
        return "";
    }

    public static JSONObject selectionFor(Context ctx, String account) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONObject all = new JSONObject(p.getString(PREF_GIFT_SELECTIONS, "{}"));
            JSONObject sel = all.optJSONObject(account == null ? "" : account);
            return sel != null ? sel : new JSONObject();
        } catch (Exception ignored) { return new JSONObject(); }
    }

    public static String ensureGlobalsForActiveAccount(Context ctx) {
        String acct = activeAccount(ctx);
        if (acct.isEmpty()) return null;
        SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String applied = p.getString(PREF_GIFT_GLOBALS_ACCT, "");
        if (acct.equals(applied)) return null;
        String status = applyToGlobals(ctx, acct);
        if (!status.startsWith("error: ")) p.edit().putString(PREF_GIFT_GLOBALS_ACCT, acct).apply();
        return acct + ": " + status;
    }

    public static String applyToGlobals(Context ctx, String account) {
        return applySelection(ctx, account, selectionFor(ctx, account));
    }

    private static String applySelection(Context ctx, String account, JSONObject sel) {
        try {
            boolean enabled = sel.optBoolean("enabled", false);
            String sendMode = sel.optString("sendMode", "none");
            String openMode = sel.optString("openMode", "none");
            JSONArray sendList = sel.optJSONArray("sendList");
            if (sendList == null) sendList = new JSONArray();
            JSONArray openList = sel.optJSONArray("openList");
            if (openList == null) openList = new JSONArray();

            JSONObject moduleCfg = new JSONObject();
            moduleCfg.put("sendMode", sendMode);
            moduleCfg.put("openMode", openMode);
            moduleCfg.put("sendList", sendList);
            moduleCfg.put("openList", openList);

            String cmd = "settings put global mirerex_gift_enabled " + (enabled ? "1" : "0")
                    + "; settings put global mirerex_gift_send " + ("none".equals(sendMode) ? "0" : "2")
                    + "; settings put global mirerex_gift_open " + ("none".equals(openMode) ? "0" : "2")
                    + "; settings put global mirerex_gift_config " + shellQuote(moduleCfg.toString());
            su(cmd);
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREF_GIFT_GLOBALS_ACCT, account == null ? "" : account).apply();
            return "module " + (enabled ? "ON" : "OFF") + ", send " + sendMode + ", open " + openMode;
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static void su(String cmd) throws Exception {
        String[] paths = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su"};
        String suBin = "su";
        for (String p : paths) { if (new File(p).exists()) { suBin = p; break; } }
        Process proc = Runtime.getRuntime().exec(new String[]{suBin, "-c", cmd});
        try {
            int code = proc.waitFor();
            if (code != 0) throw new Exception(suBin + " exited with " + code);
        } finally {
            proc.destroy();
        }
    }
}
