package com.mirerex.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloatingSettingsService extends Service {

    public static final String ACTION_OPEN_ACCOUNTS = "com.mirerex.launcher.OPEN_ACCOUNTS";
    public static final String ACTION_SET_RUNNING_STATE = "com.mirerex.launcher.SET_RUNNING_STATE";
    public static final String EXTRA_RUNNING = "running";

    private static volatile FloatingSettingsService sInstance;

    // Script mode: "enhancer", "battle", or "raid"
    private static volatile String sScriptMode = "enhancer";
    private static final String PREFS_NAME = "mirerex_prefs";
    private static final String PREF_CLOUD_STATS_SUMMARY_JSON = "cloud_stats_summary_json";
    private static final String PREF_CLOUD_STATS_SUMMARY_LAST_SYNC_MS = "cloud_stats_summary_last_sync_ms";

    private static final String PREF_INGAME_STATS = "ingame_stats_json";

    private static final String PREF_COOLDOWN_HISTORY = "cooldown_history_json";
    private static final String PREF_COOLDOWN_LAST_ACCOUNT = "cooldown_last_account";
    private static final String PREF_GIFT_FRIENDS = "gift_friends_json";
    private static final String PREF_GIFT_SELECTIONS = "gift_selections_json";
    private static final String PREF_QUEST_EXCLUSIONS = "quest_exclusions_json";
    private static final String[] MIREREX_KEYS = {
        "mirerex_scan", "mirerex_spin", "mirerex_stamp", "mirerex_idle", "mirerex_idle_timeout",
        "mirerex_autocatcher", "mirerex_catch_mode", "mirerex_catch_rules",
        "mirerex_ball_strongest", "mirerex_use_razz", "mirerex_use_pinap",
        "mirerex_autothrow", "mirerex_golden_razz_raid", "mirerex_autoincubate", "mirerex_autoincubate_all",
        "mirerex_block_hatch", "mirerex_spin_egg_gate", "mirerex_auto_lucky_egg", "mirerex_auto_incense", "mirerex_auto_star_piece",
        "mirerex_transfer", "mirerex_transfer_iv",
        "mirerex_quest_claim", "mirerex_quest_limbo", "mirerex_quest_today_only", "mirerex_quest_dialog_skip", "mirerex_quest_breakthrough",
        "mirerex_quest_exclude", "mirerex_quest_exclude_live", "mirerex_modal_skip",
        "mirerex_buddy", "mirerex_raid_scan", "mirerex_raid_assist",
        "mirerex_shadow_scan",
        "mirerex_dmax_scan", "mirerex_instant_spawn", "mirerex_auto_medal", "mirerex_auto_levelup",
        "mirerex_keep_701", "mirerex_keep_703", "mirerex_keep_705",
        "mirerex_keep_101", "mirerex_keep_102", "mirerex_keep_103",
        "MIREREX_CONFIG_JSON"
    };

    public static void setScriptMode(String mode) {
        sScriptMode = mode != null ? mode : "enhancer";
    }

    // Recent battle log lines shown in the battle panel
    private static final Object sBattleLogLock = new Object();
    private static final java.util.ArrayDeque<String> sBattleLog = new java.util.ArrayDeque<>();
    private static final int BATTLE_LOG_MAX = 20;

    public static void closeIfOpen() {
        FloatingSettingsService inst = sInstance;
        if (inst != null) inst.handler.post(inst::closePanel);
    }

    public static void teleportTo(double lat, double lon) {
        FloatingSettingsService inst = sInstance;
        if (inst != null) inst.doTeleport(lat, lon);
    }

    private WindowManager windowManager;
    private View fabView;
    private View panelView;
    private WebView webView;
    private boolean panelOpen = false;
    private Handler handler;
    private String lastSavedJson = null;
    private volatile String mockLocService = null; // detected mock location service component

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        handler = new Handler(Looper.getMainLooper());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        startForegroundCompat();
        createFab();
        detectMockLocationProvider();
    }

    private void startForegroundCompat() {
        String channelId = "mirerex_settings";
        NotificationChannel ch = new NotificationChannel(channelId, "Mirerex Settings", NotificationManager.IMPORTANCE_MIN);
        ch.setShowBadge(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        Notification.Builder nb = new Notification.Builder(this, channelId);
        startForeground(42, nb.setContentTitle("Mirerex Settings").setContentText("Tap the overlay to open settings")
            .setSmallIcon(android.R.drawable.ic_menu_preferences).build());
    }

    private void createFab() {
        TextView fab = new TextView(this);
        fab.setText("⚙");
        fab.setTextSize(22f);
        fab.setTextColor(0xFFFFFFFF);
        fab.setPadding(24, 16, 24, 16);
        fab.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1C202A);
        bg.setCornerRadius(48f);
        bg.setStroke(2, 0x33FFFFFF);
        fab.setBackground(bg);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 20; params.y = 200;

        int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        final float[] startX = {0}, startY = {0};
        final int[] startParamX = {0}, startParamY = {0};
        final boolean[] isDragging = {false};

        fab.setOnTouchListener((v, ev) -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isDragging[0] = false; startX[0] = ev.getRawX(); startY[0] = ev.getRawY();
                    startParamX[0] = params.x; startParamY[0] = params.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - startX[0], dy = ev.getRawY() - startY[0];
                    if (!isDragging[0] && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) isDragging[0] = true;
                    if (isDragging[0]) { params.x = startParamX[0] + (int) dx; params.y = startParamY[0] + (int) dy; windowManager.updateViewLayout(fab, params); }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!isDragging[0]) handler.post(() -> { if (panelOpen) closePanel(); else openPanel(); });
                    return true;
            }
            return false;
        });

        fabView = fab;
        windowManager.addView(fabView, params);
    }

    /**
     * Makes sure the mirerex_gift_* globals match the active account before the UI shows values.
     */
    private void ensureGiftGlobalsAsync() {
        new Thread(() -> {
            try { GiftSettings.ensureGlobalsForActiveAccount(FloatingSettingsService.this); }
            catch (Exception ignored) {}
        }, "gift-ensure").start();
    }

    private void openPanel() {
        if (panelOpen) return;
        if ("battle".equals(sScriptMode)) { openBattlePanel(); return; }
        if ("raid".equals(sScriptMode)) { openRaidPanel(); return; }
        panelOpen = true;
        ensureGiftGlobalsAsync();
        try {
            webView = new WebView(getApplicationContext());
            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setAllowFileAccess(true);
            ws.setAllowContentAccess(true);
            ws.setAllowFileAccessFromFileURLs(true);

            webView.addJavascriptInterface(new AndroidBridge(), "Android");
            webView.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    // Re-apply cached config whenever a fresh page loads
                    if (lastSavedJson != null && !lastSavedJson.isEmpty()) {
                        String escaped = lastSavedJson.replace("\\","\\\\").replace("'","\\'");
                        view.evaluateJavascript("applyConfigToUI(JSON.parse('" + escaped + "'));", null);
                    }
                }
                @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    view.loadDataWithBaseURL(null, "<html><body style='background:#0f1115;color:#e8ecf3;padding:24px;font-family:sans-serif;'>"
                        + "<h2 style='color:#f87171;'>Panel load failed</h2>"
                        + "<p>" + description + " (" + errorCode + ")</p>"
                        + "<p style='color:#9aa4b2;font-size:13px;'>Use the ⚙ FAB button to close.</p>"
                        + "</body></html>", "text/html", "UTF-8", null);
                }
            });

            String htmlFile = "battle".equals(sScriptMode) ? "battle_settings.html" : "settings.html";
            webView.loadUrl("file:///android_asset/" + htmlFile);

            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int panelW = (int)(dm.widthPixels * 0.92);
            int panelH = (int)(dm.heightPixels * 0.85);

            // Wrap in FrameLayout with a native close button
            FrameLayout frame = new FrameLayout(this);
            frame.setBackgroundColor(0xF01A1A2E);
            frame.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            TextView nativeClose = new TextView(this);
            nativeClose.setText("✕");
            nativeClose.setTextSize(20);
            nativeClose.setTextColor(0xFFFFFFFF);
            nativeClose.setPadding(28, 20, 28, 20);
            GradientDrawable closeBg = new GradientDrawable();
            closeBg.setColor(0xCC2D2D3A);
            closeBg.setCornerRadius(32f);
            nativeClose.setBackground(closeBg);
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            closeParams.setMargins(0, 12, 12, 0);
            nativeClose.setLayoutParams(closeParams);
            nativeClose.setOnClickListener(v -> handler.post(this::closePanel));
            frame.addView(nativeClose);

            WindowManager.LayoutParams panelParams = new WindowManager.LayoutParams(
                panelW, panelH, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
            panelParams.gravity = Gravity.CENTER;
            panelParams.dimAmount = 0.4f;

            panelView = frame;
            windowManager.addView(panelView, panelParams);
        } catch (Exception e) {
            panelOpen = false;
            Toast.makeText(this, "Panel error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void closePanel() {
        if (!panelOpen) return;
        panelOpen = false;
        // The user may have changed something in the panel — let the activity know.
        Runnable cb = com.mirerex.launcher.MainActivity.onSettingsApplied;
        if (cb != null) handler.post(cb);
        if (panelView != null) { try { windowManager.removeView(panelView); } catch (Exception ignored) {} panelView = null; }
        if (webView != null) { webView.destroy(); webView = null; }
    }

    // ── Battle Panel ──────────────────────────────────────────────────────────
    // Separate from openPanel() so it's clearly modular — only called when
    // sScriptMode == "battle". Uses battle_settings.html instead of settings.html.

    // Position of the battle/raid panel, kept while the service lives
    private int bpX = -1, bpY = -1;   // -1 = use default position
    private int bpFullH = 0;          // full (expanded) height stored for collapse toggle
    private boolean bpCollapsed = false;
    private WindowManager.LayoutParams bpParams = null;

    private void openBattlePanel() {
        if (panelOpen) return;
        panelOpen = true;
        try {
            android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int panelW = (int)(dm.widthPixels * 0.68f);   // ~68% screen width
            int panelH  = (int)(dm.heightPixels * 0.52f);  // ~52% screen height
            bpFullH      = panelH;
            bpCollapsed  = false;

            // Default position: top-right with a small margin
            if (bpX < 0) {
                bpX = dm.widthPixels - panelW - 16;
                bpY = 72;
            }

            // ── WebView ──────────────────────────────────────────────────────
            webView = new WebView(getApplicationContext());
            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setAllowFileAccess(true);
            ws.setAllowFileAccessFromFileURLs(true);
            webView.addJavascriptInterface(new AndroidBridge(), "Android");
            webView.setWebViewClient(new android.webkit.WebViewClient());
            webView.loadUrl("file:///android_asset/battle_settings.html");

            // ── Header bar (drag handle + ▼ collapse + ✕ close) ─────────────
            android.widget.LinearLayout header = new android.widget.LinearLayout(this);
            header.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(20, 0, 12, 0);
            GradientDrawable hBg = new GradientDrawable();
            hBg.setColor(0xCC141820);
            hBg.setCornerRadii(new float[]{28,28,28,28, 0,0,0,0});
            header.setBackground(hBg);

            TextView titleTv = new TextView(this);
            titleTv.setText("⚔  BATTLE");
            titleTv.setTextSize(13f);
            titleTv.setTextColor(0xFFE8ECF3);
            titleTv.setTypeface(null, android.graphics.Typeface.BOLD);
            titleTv.setLetterSpacing(0.08f);
            android.widget.LinearLayout.LayoutParams titleLp =
                new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            titleTv.setLayoutParams(titleLp);

            // Collapse button
            TextView collapseIco = new TextView(this);
            collapseIco.setText("▼");
            collapseIco.setTextSize(14f);
            collapseIco.setTextColor(0xFF9AA4B2);
            collapseIco.setPadding(12, 14, 8, 14);

            // Close button
            TextView closeIco = new TextView(this);
            closeIco.setText("✕");
            closeIco.setTextSize(14f);
            closeIco.setTextColor(0xFF9AA4B2);
            closeIco.setPadding(8, 14, 16, 14);
            closeIco.setOnClickListener(v -> handler.post(this::closePanel));

            header.addView(titleTv);
            header.addView(collapseIco);
            header.addView(closeIco);

            // ── Root container ────────────────────────────────────────────────
            android.widget.FrameLayout webWrap = new android.widget.FrameLayout(this);
            webWrap.addView(webView, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            android.widget.LinearLayout root = new android.widget.LinearLayout(this);
            root.setOrientation(android.widget.LinearLayout.VERTICAL);
            GradientDrawable rootBg = new GradientDrawable();
            rootBg.setColor(0xF01C202A);
            rootBg.setCornerRadius(28f);
            rootBg.setStroke(1, 0x22FFFFFF);
            root.setBackground(rootBg);
            root.setClipToOutline(true);
            root.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);

            root.addView(header, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            root.addView(webWrap, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));

            // ── WindowManager params ─────────────────────────────────────────
            bpParams = new WindowManager.LayoutParams(
                panelW, panelH, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
            bpParams.gravity = Gravity.TOP | Gravity.START;
            bpParams.x = bpX;
            bpParams.y = bpY;

            panelView = root;
            windowManager.addView(panelView, bpParams);

            // ── Drag logic on header ─────────────────────────────────────────
            int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
            final int[] dn = {0,0,0,0}; // startX, startY, startParamX, startParamY
            final boolean[] drag = {false};

            header.setOnTouchListener((v, ev) -> {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        drag[0] = false;
                        dn[0] = (int) ev.getRawX(); dn[1] = (int) ev.getRawY();
                        dn[2] = bpParams.x;         dn[3] = bpParams.y;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        int dx = (int) ev.getRawX() - dn[0];
                        int dy = (int) ev.getRawY() - dn[1];
                        if (!drag[0] && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop))
                            drag[0] = true;
                        if (drag[0]) {
                            bpParams.x = dn[2] + dx;
                            bpParams.y = dn[3] + dy;
                            bpX = bpParams.x; bpY = bpParams.y;
                            windowManager.updateViewLayout(panelView, bpParams);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        if (!drag[0]) {
                            // tap = collapse/expand
                            bpCollapsed = !bpCollapsed;
                            collapseIco.setText(bpCollapsed ? "▲" : "▼");
                            webWrap.setVisibility(bpCollapsed ? View.GONE : View.VISIBLE);
                            bpParams.height = bpCollapsed ? header.getHeight() : bpFullH;
                            windowManager.updateViewLayout(panelView, bpParams);
                        }
                        return true;
                }
                return false;
            });

        } catch (Exception e) {
            panelOpen = false;
            Toast.makeText(this, "Battle panel error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ── Raid Panel ───────────────────────────────────────────────────────────
    // Overlay for raid_settings.html, slightly wider than the battle panel.

    private void openRaidPanel() {
        if (panelOpen) return;
        panelOpen = true;
        try {
            android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int panelW = (int)(dm.widthPixels * 0.80f);
            int panelH  = (int)(dm.heightPixels * 0.62f);
            bpFullH     = panelH;
            bpCollapsed = false;

            if (bpX < 0) {
                bpX = (dm.widthPixels - panelW) / 2;
                bpY = 140;
            }

            webView = new WebView(getApplicationContext());
            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setAllowFileAccess(true);
            ws.setAllowFileAccessFromFileURLs(true);
            webView.addJavascriptInterface(new AndroidBridge(), "Android");
            webView.setWebViewClient(new android.webkit.WebViewClient());
            webView.loadUrl("file:///android_asset/raid_settings.html");

            // header
            android.widget.LinearLayout header = new android.widget.LinearLayout(this);
            header.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(20, 0, 12, 0);
            GradientDrawable hBg = new GradientDrawable();
            hBg.setColor(0xCC141820);
            hBg.setCornerRadii(new float[]{28,28,28,28, 0,0,0,0});
            header.setBackground(hBg);

            TextView titleTv = new TextView(this);
            titleTv.setText("🛡  RAID");
            titleTv.setTextSize(13f);
            titleTv.setTextColor(0xFFE8ECF3);
            titleTv.setTypeface(null, android.graphics.Typeface.BOLD);
            titleTv.setLetterSpacing(0.08f);
            android.widget.LinearLayout.LayoutParams titleLp =
                new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            titleTv.setLayoutParams(titleLp);

            TextView collapseIco = new TextView(this);
            collapseIco.setText("▼");
            collapseIco.setTextSize(14f);
            collapseIco.setTextColor(0xFF9AA4B2);
            collapseIco.setPadding(12, 14, 8, 14);

            TextView closeIco = new TextView(this);
            closeIco.setText("✕");
            closeIco.setTextSize(14f);
            closeIco.setTextColor(0xFF9AA4B2);
            closeIco.setPadding(8, 14, 16, 14);
            closeIco.setOnClickListener(v -> handler.post(this::closePanel));

            header.addView(titleTv);
            header.addView(collapseIco);
            header.addView(closeIco);

            android.widget.FrameLayout webWrap = new android.widget.FrameLayout(this);
            webWrap.addView(webView, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            android.widget.LinearLayout root = new android.widget.LinearLayout(this);
            root.setOrientation(android.widget.LinearLayout.VERTICAL);
            GradientDrawable rootBg = new GradientDrawable();
            rootBg.setColor(0xF01C202A);
            rootBg.setCornerRadius(28f);
            rootBg.setStroke(1, 0x22FFFFFF);
            root.setBackground(rootBg);
            root.setClipToOutline(true);
            root.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);

            root.addView(header, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            root.addView(webWrap, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

            bpParams = new WindowManager.LayoutParams(panelW, bpFullH, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
            bpParams.gravity = Gravity.TOP | Gravity.START;
            bpParams.x = bpX; bpParams.y = bpY;

            panelView = root;
            windowManager.addView(panelView, bpParams);

            int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
            final int[] dn = {0,0,0,0};
            final boolean[] drag = {false};

            header.setOnTouchListener((v, ev) -> {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        drag[0] = false;
                        dn[0] = (int) ev.getRawX(); dn[1] = (int) ev.getRawY();
                        dn[2] = bpParams.x; dn[3] = bpParams.y;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        int dx = (int) ev.getRawX() - dn[0];
                        int dy = (int) ev.getRawY() - dn[1];
                        if (!drag[0] && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop))
                            drag[0] = true;
                        if (drag[0]) {
                            bpParams.x = dn[2] + dx; bpParams.y = dn[3] + dy;
                            bpX = bpParams.x; bpY = bpParams.y;
                            windowManager.updateViewLayout(panelView, bpParams);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        if (!drag[0]) {
                            bpCollapsed = !bpCollapsed;
                            collapseIco.setText(bpCollapsed ? "▲" : "▼");
                            webWrap.setVisibility(bpCollapsed ? View.GONE : View.VISIBLE);
                            bpParams.height = bpCollapsed ? header.getHeight() : bpFullH;
                            windowManager.updateViewLayout(panelView, bpParams);
                        }
                        return true;
                }
                return false;
            });

        } catch (Exception e) {
            panelOpen = false;
            Toast.makeText(this, "Raid panel error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ── Account Switcher Panel ───────────────────────────────────────────────
    private void openAccountsPanel() {
        if (panelOpen) return;
        panelOpen = true;
        ensureGiftGlobalsAsync();
        try {
            webView = new WebView(getApplicationContext());
            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setAllowFileAccess(true);
            ws.setAllowFileAccessFromFileURLs(true);
            webView.addJavascriptInterface(new AndroidBridge(), "Android");
            webView.setBackgroundColor(0);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl("file:///android_asset/accounts.html");

            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int panelW = (int)(dm.widthPixels * 0.92);
            int panelH = (int)(dm.heightPixels * 0.8);

            FrameLayout frame = new FrameLayout(this);
            frame.setBackgroundColor(0xF01A1A2E);
            frame.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            TextView nativeClose = new TextView(this);
            nativeClose.setText("✕");
            nativeClose.setTextSize(20);
            nativeClose.setTextColor(0xFFFFFFFF);
            nativeClose.setPadding(28, 20, 28, 20);
            GradientDrawable closeBg = new GradientDrawable();
            closeBg.setColor(0xCC2D2D3A);
            closeBg.setCornerRadius(32f);
            nativeClose.setBackground(closeBg);
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            closeParams.setMargins(0, 12, 12, 0);
            nativeClose.setLayoutParams(closeParams);
            nativeClose.setOnClickListener(v -> handler.post(this::closePanel));
            frame.addView(nativeClose);

            WindowManager.LayoutParams panelParams = new WindowManager.LayoutParams(
                panelW, panelH, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
            panelParams.gravity = Gravity.CENTER;
            panelParams.dimAmount = 0.5f;

            panelView = frame;
            windowManager.addView(panelView, panelParams);
        } catch (Exception e) {
            panelOpen = false;
            Toast.makeText(this, "Accounts panel error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Latest in-game stats session, as a single JSON object (or null). */
    private String getLatestIngameStatsSessionJsonForCloudUpload() {
        try {
            SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String raw = p.getString(PREF_INGAME_STATS, "{\"sessions\":[]}");
            JSONObject root = new JSONObject((raw == null || raw.trim().isEmpty()) ? "{\"sessions\":[]}" : raw);
            JSONArray sessions = root.optJSONArray("sessions");
            if (sessions == null || sessions.length() == 0) return null;
            JSONObject latest = sessions.getJSONObject(sessions.length() - 1);
            if (latest == null) return null;
            if (!latest.has("baseline") && !latest.has("current")) return null;
            return latest.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void appendBattleLogLine(String line) {
        if (line == null) return;
        String t = line.trim();
        if (t.isEmpty()) return;
        if (!t.startsWith("[BATTLE]")
                && !t.startsWith("[ACTION]")
                && !t.startsWith("[HEAL]")
                && !t.startsWith("[RESCUE]")
                && !t.startsWith("[FARM]")
                && !t.startsWith("[GLOBALS]")
                && !t.startsWith("[RAID:PROBE]")
                && !t.startsWith("[DMAX]")
                && !t.startsWith("[INV]")) return;
        synchronized (sBattleLogLock) {
            sBattleLog.addLast(t);
            while (sBattleLog.size() > BATTLE_LOG_MAX) sBattleLog.removeFirst();
        }
    }

    public static void clearBattleLog() {
        synchronized (sBattleLogLock) { sBattleLog.clear(); }
    }

    private Thread detectMockLocationProvider() {
        Thread t = new Thread(() -> {
            try {
                // Primary: scan ps for :overlay process
                String psOut = exec("su -c 'ps -A'");
                String overlayPkg = null;
                for (String line : psOut.split("\n")) {
                    if (line.contains(":overlay")) {
                        String[] parts = line.trim().replaceAll("\\s+", " ").split(" ");
                        overlayPkg = parts[parts.length - 1].replace(":overlay", "").trim();
                        break;
                    }
                }
                if (overlayPkg != null) {
                    String check = exec("su -c " + escapeShell("appops get " + escapeShell(overlayPkg) + " android:mock_location"));
                    if (check.contains("allow")) {
                        mockLocService = overlayPkg + "/.service.OverlayService";
                        return;
                    }
                }
                // Fallback: appops query
                String appopsOut = exec("su -c 'appops query-op android:mock_location allow'");
                for (String s : appopsOut.split("\n")) {
                    String pkg = s.replace("Package:", "").trim();
                    if (!pkg.isEmpty() && !pkg.contains(" ")) {
                        String check = exec("su -c " + escapeShell("appops get " + escapeShell(pkg) + " android:mock_location"));
                        if (check.contains("allow")) {
                            mockLocService = pkg + "/.service.OverlayService";
                            return;
                        }
                    }
                }
            } catch (Exception ignored) {}
        });
        t.start();
        return t;
    }

    private void doTeleport(double lat, double lon) {
        new Thread(() -> {
            try {
                if (mockLocService == null) {
                    detectMockLocationProvider().join();
                    if (mockLocService == null) {
                        handler.post(() -> Toast.makeText(this, "Mock provider not found", Toast.LENGTH_SHORT).show());
                        return;
                    }
                }
                String baseCmd = "-n " + escapeShell(mockLocService) + " -a theappninjas.gpsjoystick.TELEPORT --ef lat " + (float)lat + " --ef lng " + (float)lon;
                String result = exec("su -c " + escapeShell("am startservice " + baseCmd) + " 2>&1");
                if (result.contains("Error") || result.contains("result=-1")) {
                    exec("su -c " + escapeShell("am broadcast " + baseCmd));
                }
                handler.post(() -> Toast.makeText(this, "⚡ " + String.format("%.4f, %.4f", lat, lon), Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "Teleport error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void doRoute(String routeName) {
        new Thread(() -> {
            try {
                final String safeRouteName = routeName == null ? "" : routeName.trim();
                if (safeRouteName.isEmpty()) {
                    handler.post(() -> Toast.makeText(this, "Route name missing", Toast.LENGTH_SHORT).show());
                    return;
                }
                if (mockLocService == null) {
                    detectMockLocationProvider().join();
                    if (mockLocService == null) {
                        handler.post(() -> Toast.makeText(this, "Mock provider not found", Toast.LENGTH_SHORT).show());
                        return;
                    }
                }
                String baseCmd = "-n " + escapeShell(mockLocService)
                        + " -a theappninjas.gpsjoystick.ROUTE --es name "
                        + quoteShellDouble(safeRouteName);
                // The su command is single-quoted as a whole so quotes in the route name survive; am reports a failure on stderr
                String result = exec("su -c " + escapeShell("am startservice " + baseCmd) + " 2>&1");
                if (result.contains("Error") || result.contains("result=-1")) {
                    result = exec("su -c " + escapeShell("am broadcast " + baseCmd) + " 2>&1");
                }
                final String amOutput = result == null ? "" : result.trim();
                handler.post(() -> Toast.makeText(this,
                        "🧭 Route " + safeRouteName + (amOutput.contains("Error") || amOutput.contains("result=-1") ? " failed" : " sent"),
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "Route error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private String quoteShellDouble(String s) {
        return "\"" + s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`") + "\"";
    }

    private void applyConfigDirect(final String json, final boolean silent) {
        lastSavedJson = json;
        new Thread(() -> {
            try {
                if (json == null || json.isEmpty()) return;
                JSONObject cfg = new JSONObject(json);
                List<String> cmds = new ArrayList<>();
                cmds.add("/system/bin/settings put global MIREREX_CONFIG_JSON " + escapeShell(json));
                Iterator<String> keys = cfg.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!key.startsWith("mirerex")) continue;
                    String val = cfg.optString(key, "");
                    if (val.equals("true")) val = "1";
                    if (val.equals("false")) val = "0";
                    cmds.add("/system/bin/settings put global " + escapeShell(key) + " " + escapeShell(val));
                }
                Collections.sort(cmds);
                String script = TextUtils.join("\n", cmds);
                File tmp = new File(getFilesDir(), "mirerex_apply.sh");
                FileWriter fw = new FileWriter(tmp);
                fw.write(script);
                fw.close();
                exec("su -c 'sh " + tmp.getAbsolutePath() + "'");
                // Mirror this device's settings JSON to Supabase in the background.
                SupabaseCloud.pushSettingsJsonAsync(getApplicationContext(), json, getLatestIngameStatsSessionJsonForCloudUpload());
                if (!silent) {
                    int count = cmds.size() - 1;
                    handler.post(() -> Toast.makeText(this, "✓ Applied " + count + " settings", Toast.LENGTH_SHORT).show());
                    // Notify the activity that new settings were applied
                    Runnable cb = com.mirerex.launcher.MainActivity.onSettingsApplied;
                    if (cb != null) handler.post(cb);
                }
            } catch (Exception e) {
                if (!silent) handler.post(() -> Toast.makeText(this, "Apply error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void applyConfig() {
        new Thread(() -> {
            try {
                String json = exec("su -c '/system/bin/settings get global MIREREX_CONFIG_JSON'");
                if (json == null || json.equals("null") || json.isEmpty()) return;
                applyConfigDirect(json, false);
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "Apply error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void pullConfig() {
        new Thread(() -> {
            try {
                JSONObject cfg = new JSONObject();
                for (String key : MIREREX_KEYS) {
                    if (key.equals("MIREREX_CONFIG_JSON")) continue;
                    String val = exec("su -c '/system/bin/settings get global " + key + "'");
                    if (val != null && !val.equals("null")) cfg.put(key, val);
                }
                String json = cfg.toString();
                exec("su -c " + escapeShell("/system/bin/settings put global MIREREX_CONFIG_JSON " + escapeShell(json)));
                if (webView != null) {
                    handler.post(() -> {
                        String escaped = json.replace("\\", "\\\\").replace("'", "\\'");
                        webView.evaluateJavascript("applyConfigToUI(JSON.parse('" + escaped + "'));", null);
                    });
                }
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "Pull error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void killAll() {
        new Thread(() -> {
            try {
                exec("su -c 'pkill mirerex-daemon; pkill mirerex-inject-clean'");
                handler.post(() -> Toast.makeText(this, "✓ Daemon killed", Toast.LENGTH_SHORT).show());
            } catch (Exception ignored) {}
        }).start();
    }

    private String escapeShell(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    private String exec(String cmd) throws Exception {
        Process p = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = r.readLine()) != null) sb.append(line).append("\n");
            p.waitFor(); return sb.toString().trim();
        } finally { p.destroy(); }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SET_RUNNING_STATE.equals(intent.getAction())) {
            final boolean running = intent.getBooleanExtra(EXTRA_RUNNING, false);
            handler.post(() -> updateFabRunningState(running));
        }
        if (intent != null && ACTION_OPEN_ACCOUNTS.equals(intent.getAction())) {
            handler.post(this::openAccountsPanel);
        }
        return START_NOT_STICKY;
    }

    /** Reflect overall script state on the FAB: green ring = running, dark = stopped. */
    private void updateFabRunningState(boolean running) {
        if (!(fabView instanceof TextView)) return;
        TextView fab = (TextView) fabView;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(running ? 0xFF1A4A2E : 0xFF1C202A);
        bg.setCornerRadius(48f);
        bg.setStroke(3, running ? 0xFF00CC55 : 0x33FFFFFF);
        fab.setBackground(bg);
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        closePanel();
        if (fabView != null) { try { windowManager.removeView(fabView); } catch (Exception ignored) {} fabView = null; }
        stopForeground(true);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        super.onDestroy();
        sInstance = null;
        closePanel();
        if (fabView != null) { try { windowManager.removeView(fabView); } catch (Exception ignored) {} fabView = null; }
    }

    public class AndroidBridge {
        @JavascriptInterface public String getGlobal(String name) {
            try { String v = exec("su -c " + escapeShell("settings get global " + escapeShell(String.valueOf(name)))); return v.equals("null") ? "" : v; }
            catch (Exception e) { return ""; }
        }
        @JavascriptInterface public boolean setGlobal(String name, String value) {
            try {
                String[] suPaths = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su"};
                String suPath = "su";  // fallback to PATH
                for (String p : suPaths) { if (new java.io.File(p).exists()) { suPath = p; break; } }
                Process proc = Runtime.getRuntime().exec(new String[]{suPath, "-c", "settings put global " + escapeShell(String.valueOf(name)) + " " + escapeShell(value)});
                try { return proc.waitFor() == 0; } finally { proc.destroy(); }
            } catch (Exception e) { return false; }
        }
        @JavascriptInterface public boolean applyConfigJson(String json) {
            applyConfigDirect(json, false);
            return true;
        }
        @JavascriptInterface public boolean applyConfigJsonSilent(String json) {
            applyConfigDirect(json, true);
            return true;
        }
        @JavascriptInterface public boolean performTask(String taskName) {
            switch (taskName) {
                case "MIREREX_APPLY_CONFIG": applyConfig(); return true;
                case "MIREREX_PULL_CONFIG": pullConfig(); return true;
                case "MIREREX_KILL_ALL": killAll(); return true;
                case "MIREREX_CLOSE_UI": handler.post(() -> closePanel()); return true;
            }
            return false;
        }
        @JavascriptInterface public void closeUi() { handler.post(() -> closePanel()); }
        @JavascriptInterface public void flash(String msg) { handler.post(() -> Toast.makeText(FloatingSettingsService.this, msg, Toast.LENGTH_SHORT).show()); }
        @JavascriptInterface public void teleport(double lat, double lon) {
            handler.post(() -> { closePanel(); doTeleport(lat, lon); });
        }

        // Returns the current battle log lines (newest last), joined by newlines.
        @JavascriptInterface public String getBattleLog() {
            synchronized (sBattleLogLock) {
                if (sBattleLog.isEmpty()) return "";
                return TextUtils.join("\n", sBattleLog);
            }
        }

        // Sets the fort dump request flag; clears it again if it is still pending after 30s.
        @JavascriptInterface public boolean requestFortDump() {
            try {
                exec("su -c '/system/bin/settings put global mirerex_dump_forts 1'");
                handler.post(() -> Toast.makeText(FloatingSettingsService.this,
                    "Route dump requested", Toast.LENGTH_SHORT).show());
                // If the flag is still pending after 30s, clear it so the request does not linger.
                handler.postDelayed(() -> new Thread(() -> {
                    try {
                        String stillSet = exec("su -c '/system/bin/settings get global mirerex_dump_forts'").trim();
                        if ("1".equals(stillSet)) {
                            exec("su -c '/system/bin/settings put global mirerex_dump_forts 0'");
                            handler.post(() -> Toast.makeText(FloatingSettingsService.this,
                                "No route dump received — cleared request", Toast.LENGTH_SHORT).show());
                        }
                    } catch (Exception ignored) {}
                }).start(), 30_000L);
                return true;
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(FloatingSettingsService.this,
                    "Route dump request failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
                return false;
            }
        }

        @JavascriptInterface public String getLatestRouteDumpSummary() {
            return MirerexRouteBuilder.readLatestSummaryJson(FloatingSettingsService.this);
        }

        @JavascriptInterface public String buildRouteGpx(String optionsJson) {
            try {
                MirerexRouteBuilder.RouteResult result =
                    MirerexRouteBuilder.buildRouteFromLatestDump(FloatingSettingsService.this, optionsJson);
                JSONObject out = result.toJson();
                out.put("ok", true);
                return out.toString();
            } catch (Exception e) {
                try {
                    return new JSONObject().put("ok", false).put("message", e.getMessage()).toString();
                } catch (Exception ignored) {
                    return "{\"ok\":false,\"message\":\"route build failed\"}";
                }
            }
        }

        @JavascriptInterface public void route(String name) {
            handler.post(() -> { closePanel(); doRoute(name); });
        }

        @JavascriptInterface public String getCooldownHistory() {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                return p.getString(PREF_COOLDOWN_HISTORY, "[]");
            } catch (Exception e) {
                return "[]";
            }
        }

        @JavascriptInterface public String getCooldownLastAccount() {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                return p.getString(PREF_COOLDOWN_LAST_ACCOUNT, "");
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface public String getIngameStatsJson() {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                return p.getString(PREF_INGAME_STATS, "{\"sessions\":[]}");
            } catch (Exception e) {
                return "{\"sessions\":[]}";
            }
        }

        @JavascriptInterface public String getGiftFriendsJson() {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                JSONObject root = new JSONObject(p.getString(PREF_GIFT_FRIENDS, "{}"));
                String acct = "";
                try { acct = AccountManager.getActiveUsername(FloatingSettingsService.this); } catch (Exception ignored) {}
                if (acct == null || acct.trim().isEmpty()) acct = root.optString("active", "");
                if (acct == null) acct = "";
                acct = acct.trim();
                JSONObject accounts = root.optJSONObject("accounts");
                JSONObject out = new JSONObject();
                out.put("account", acct);
                if (accounts != null && acct.length() > 0 && accounts.has(acct)) {
                    JSONObject e = accounts.getJSONObject(acct);
                    out.put("ts", e.optLong("ts", 0));
                    out.put("friends", e.optJSONArray("friends") != null ? e.getJSONArray("friends") : new JSONArray());
                } else {
                    out.put("ts", 0);
                    out.put("friends", new JSONArray());
                }
                return out.toString();
            } catch (Exception e) {
                return "{\"account\":\"\",\"ts\":0,\"friends\":[]}";
            }
        }

        @JavascriptInterface public String getGiftSelection(String account) {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                JSONObject root = new JSONObject(p.getString(PREF_GIFT_SELECTIONS, "{}"));
                JSONObject sel = root.optJSONObject(account == null ? "" : account);
                return sel != null ? sel.toString() : "{}";
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface public boolean setGiftSelection(String account, String json) {
            try {
                if (account == null) account = "";
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                JSONObject root;
                try { root = new JSONObject(p.getString(PREF_GIFT_SELECTIONS, "{}")); }
                catch (Exception e) { root = new JSONObject(); }
                root.put(account, new JSONObject(json == null ? "{}" : json));
                p.edit().putString(PREF_GIFT_SELECTIONS, root.toString()).apply();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface public String getQuestExclusionsJson() {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                JSONObject root = new JSONObject(p.getString(PREF_QUEST_EXCLUSIONS, "{}"));
                String acct = "";
                try { acct = AccountManager.getActiveUsername(FloatingSettingsService.this); } catch (Exception ignored) {}
                if (acct == null || acct.trim().isEmpty()) acct = root.optString("active", "");
                if (acct == null) acct = "";
                acct = acct.trim();
                if (acct.isEmpty()) acct = "unknown";

                JSONObject out = new JSONObject();
                out.put("account", acct);
                JSONArray captured = new JSONArray();
                JSONArray selected = new JSONArray();
                JSONObject accounts = root.optJSONObject("accounts");
                if (accounts != null && accounts.has(acct)) {
                    JSONObject e = accounts.getJSONObject(acct);
                    JSONObject capturedObj = e.optJSONObject("captured");
                    if (capturedObj != null) {
                        java.util.List<JSONObject> rows = new java.util.ArrayList<>();
                        java.util.Iterator<String> keys = capturedObj.keys();
                        while (keys.hasNext()) {
                            rows.add(capturedObj.getJSONObject(keys.next()));
                        }
                        java.util.Collections.sort(rows, (a, b) -> Long.compare(b.optLong("lastTs", 0), a.optLong("lastTs", 0)));
                        for (JSONObject r : rows) captured.put(r);
                    }
                    if (e.optJSONArray("selected") != null) selected = e.getJSONArray("selected");
                }
                out.put("captured", captured);
                out.put("selected", selected);
                return out.toString();
            } catch (Exception e) {
                return "{\"account\":\"\",\"captured\":[],\"selected\":[]}";
            }
        }

        @JavascriptInterface public boolean setQuestExclusionSelection(String account, String selectedJsonArray) {
            try {
                if (account == null || account.trim().isEmpty()) account = "unknown";
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                JSONObject root;
                try { root = new JSONObject(p.getString(PREF_QUEST_EXCLUSIONS, "{}")); }
                catch (Exception e) { root = new JSONObject(); }

                JSONObject accounts = root.optJSONObject("accounts");
                if (accounts == null) accounts = new JSONObject();
                JSONObject acctEntry = accounts.optJSONObject(account);
                if (acctEntry == null) acctEntry = new JSONObject();

                JSONArray sel = new JSONArray(selectedJsonArray == null ? "[]" : selectedJsonArray);
                acctEntry.put("selected", sel);
                accounts.put(account, acctEntry);
                root.put("accounts", accounts);
                p.edit().putString(PREF_QUEST_EXCLUSIONS, root.toString()).apply();
                setGlobal("mirerex_quest_exclude", sel.toString());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface public boolean clearQuestExclusionsCaptured(String account) {
            try {
                if (account == null || account.trim().isEmpty()) account = "unknown";
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                JSONObject root;
                try { root = new JSONObject(p.getString(PREF_QUEST_EXCLUSIONS, "{}")); }
                catch (Exception e) { root = new JSONObject(); }
                JSONObject accounts = root.optJSONObject("accounts");
                if (accounts != null && accounts.has(account)) {
                    JSONObject acctEntry = accounts.getJSONObject(account);
                    acctEntry.put("captured", new JSONObject());
                    accounts.put(account, acctEntry);
                    root.put("accounts", accounts);
                    p.edit().putString(PREF_QUEST_EXCLUSIONS, root.toString()).apply();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface public String getCloudStatsSummaryJson() {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                return p.getString(PREF_CLOUD_STATS_SUMMARY_JSON, "{\"ok\":false,\"accounts\":[]}");
            } catch (Exception e) {
                return "{\"ok\":false,\"accounts\":[]}";
            }
        }

        @JavascriptInterface public long getCloudStatsSummaryLastSyncMs() {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                return p.getLong(PREF_CLOUD_STATS_SUMMARY_LAST_SYNC_MS, 0L);
            } catch (Exception e) {
                return 0L;
            }
        }

        @JavascriptInterface public boolean refreshCloudStatsSummary() {
            try {
                new Thread(() -> {
                    try {
                        SupabaseCloud cloud = SupabaseCloud.get(FloatingSettingsService.this);
                        if (!cloud.hasCredentials()) return;
                        cloud.ensureReady(null);
                        cloud.fetchCloudStatsSummary();
                        handler.post(() -> {
                            try {
                                if (webView != null) {
                                    webView.evaluateJavascript("if (typeof renderStats === 'function') renderStats();", null);
                                }
                            } catch (Exception ignored) {}
                            Toast.makeText(FloatingSettingsService.this, "Cloud stats refreshed", Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception e) {
                        handler.post(() -> Toast.makeText(FloatingSettingsService.this,
                                "Cloud stats refresh failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                }, "floating-cloud-stats-refresh").start();
                return true;
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(FloatingSettingsService.this,
                        "Refresh failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
                return false;
            }
        }

        /** Refresh only when summary is older than {@code maxAgeMs} (at least one minute). */
        @JavascriptInterface public boolean maybeRefreshCloudStatsSummary(long maxAgeMs) {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                long last = p.getLong(PREF_CLOUD_STATS_SUMMARY_LAST_SYNC_MS, 0L);
                long now = System.currentTimeMillis();
                long ageLimit = Math.max(60_000L, maxAgeMs);
                if (last > 0 && (now - last) < ageLimit) return false;
                return refreshCloudStatsSummary();
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface public boolean clearCooldownHistory() {
            try {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                p.edit()
                    .remove(PREF_COOLDOWN_HISTORY)
                    .remove(PREF_COOLDOWN_LAST_ACCOUNT)
                    .apply();
                handler.post(() -> Toast.makeText(FloatingSettingsService.this, "Cooldown history cleared", Toast.LENGTH_SHORT).show());
                return true;
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(FloatingSettingsService.this, "Clear failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                return false;
            }
        }

        // ── Account Management (called by accounts.html panel) ─────────────────

        /** Username currently logged in, or "" if unavailable. */
        @JavascriptInterface public String acctActiveUsername() {
            try { return AccountManager.getActiveUsername(FloatingSettingsService.this); }
            catch (Exception e) { return ""; }
        }

        /** Reason the last operation failed, or "". */
        @JavascriptInterface public String acctLastError() {
            return AccountManager.lastError == null ? "" : AccountManager.lastError;
        }

        /** Account slot currently active, or "" if unknown. */
        @JavascriptInterface public String acctActiveSlot() {
            try { return AccountManager.getLiveActiveSlot(FloatingSettingsService.this); }
            catch (Exception e) { return ""; }
        }

        /** Saves the currently logged-in account to a slot named after its username. */
        @JavascriptInterface public String acctAddCurrent() {
            try {
                String u = AccountManager.getActiveUsername(FloatingSettingsService.this);
                if (u == null || u.trim().isEmpty()) {
                    AccountManager.lastError = "Couldn't read the logged-in account name yet — be on the map, then tap Add.";
                    return "";
                }
                String saved = AccountManager.save(FloatingSettingsService.this, u.trim());
                return saved != null ? u.trim() : "";
            } catch (Exception e) {
                return "";
            }
        }

        /** JSON array of saved accounts. */
        @JavascriptInterface public String acctList() {
            try { return AccountManager.list(FloatingSettingsService.this).toString(); }
            catch (Exception e) { return "[]"; }
        }

        @JavascriptInterface public String acctSave(String name) {
            try { String u = AccountManager.save(FloatingSettingsService.this, name); return u != null ? u : ""; }
            catch (Exception e) { return ""; }
        }

        @JavascriptInterface public boolean acctDelete(String name) {
            try { return AccountManager.delete(FloatingSettingsService.this, name); }
            catch (Exception e) { return false; }
        }

        /** Switches the active account, then triggers the start flow handled by MainActivity. */
        @JavascriptInterface public void acctSwitchLaunch(String name) {
            handler.post(() -> closePanel()); // close accounts panel first
            new Thread(() -> {
                boolean ok = AccountManager.switchTo(FloatingSettingsService.this, name);
                if (ok) {
                    try { GiftSettings.ensureGlobalsForActiveAccount(FloatingSettingsService.this); }
                    catch (Exception ignored) {}
                    Runnable r = com.mirerex.launcher.MainActivity.onRequestAccountStart;
                    if (r != null) {
                        r.run();
                    } else {
                        handler.post(() -> Toast.makeText(FloatingSettingsService.this,
                                "Switched — open the app and tap Start", Toast.LENGTH_LONG).show());
                    }
                } else {
                    handler.post(() -> Toast.makeText(FloatingSettingsService.this,
                            "Account switch failed", Toast.LENGTH_SHORT).show());
                }
            }, "acct-switch-launch").start();
        }
    }
}
