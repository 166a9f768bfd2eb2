package com.mirerex.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved account slots, kept in the app's prefs; the active one is what the daemon plays. */
public final class AccountManager {
    private static final String PREFS_NAME = "mirerex_prefs";
    private static final String PREF_ACCOUNTS = "accounts_json";
    private static final String PREF_ACTIVE_USER = "active_username";
    private static final String PREF_ACTIVE_SLOT = "active_slot";

    /** Reason the last operation failed, or null. */
    public static volatile String lastError;

    private AccountManager() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Username currently logged in, or "". */
    public static String getActiveUsername(Context ctx) {
        return prefs(ctx).getString(PREF_ACTIVE_USER, "");
    }

    /** Set from the daemon's report of the logged-in account. */
    static void setActiveUsername(Context ctx, String name) {
        prefs(ctx).edit().putString(PREF_ACTIVE_USER, name == null ? "" : name.trim()).apply();
    }

    /** Slot whose data is live now, or "". */
    public static String getLiveActiveSlot(Context ctx) {
        return prefs(ctx).getString(PREF_ACTIVE_SLOT, "");
    }

    private static JSONObject slots(Context ctx) throws Exception {
        return new JSONObject(prefs(ctx).getString(PREF_ACCOUNTS, "{}"));
    }

    /** Saves a slot for {@code name}; returns the slot name, or null with lastError set. */
    public static synchronized String save(Context ctx, String name) {
        try {
            String n = name == null ? "" : name.trim();
            if (n.isEmpty()) { lastError = "Account name is empty"; return null; }
            JSONObject all = slots(ctx);
            all.put(n, new JSONObject().put("name", n).put("savedTs", System.currentTimeMillis()));
            prefs(ctx).edit().putString(PREF_ACCOUNTS, all.toString()).putString(PREF_ACTIVE_SLOT, n).apply();
            lastError = null;
            return n;
        } catch (Exception e) {
            lastError = "Save failed: " + e.getMessage();
            return null;
        }
    }

    /** Saved slots, each {"name","savedTs","active"}. */
    public static JSONArray list(Context ctx) throws Exception {
        JSONObject all = slots(ctx);
        String active = getLiveActiveSlot(ctx);
        JSONArray out = new JSONArray();
        for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject slot = all.getJSONObject(it.next());
            out.put(slot.put("active", slot.getString("name").equals(active)));
        }
        return out;
    }

    public static synchronized boolean delete(Context ctx, String name) {
        try {
            JSONObject all = slots(ctx);
            if (name == null || all.remove(name) == null) { lastError = "No saved account " + name; return false; }
            SharedPreferences.Editor ed = prefs(ctx).edit().putString(PREF_ACCOUNTS, all.toString());
            if (name.equals(getLiveActiveSlot(ctx))) ed.remove(PREF_ACTIVE_SLOT);
            ed.apply();
            lastError = null;
            return true;
        } catch (Exception e) {
            lastError = "Delete failed: " + e.getMessage();
            return false;
        }
    }

    /** Makes the saved slot {@code name} the live one and its user the active user. */
    public static synchronized boolean switchTo(Context ctx, String name) {
        try {
            if (name == null || !slots(ctx).has(name)) { lastError = "No saved account " + name; return false; }
            prefs(ctx).edit().putString(PREF_ACTIVE_SLOT, name).putString(PREF_ACTIVE_USER, name).apply();
            lastError = null;
            return true;
        } catch (Exception e) {
            lastError = "Switch failed: " + e.getMessage();
            return false;
        }
    }
}
