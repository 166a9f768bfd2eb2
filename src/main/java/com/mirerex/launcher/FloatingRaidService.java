package com.mirerex.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloatingRaidService extends Service {

    private WindowManager windowManager;
    private View fabView;
    private View panelView;
    private WebView webView;
    private boolean panelOpen = false;

    private volatile String mockLocService = null; // "pkg/.service.OverlayService"
    private Handler handler;

    // Cached data — pushed to panel when it opens
    private static String  lastRaidJson  = "[]";
    private static String  lastShadowJson = "[]";
    private static String  lastDmaxJson  = "[]";
    private static WebView activeWebView = null;
    private static Handler uiHandler     = null;

    public static void handleRaidData(String json) {
        try {
            JSONObject msg = new JSONObject(json);
            String t = msg.optString("t", "");
            if ("auto".equals(t) || "snapshot".equals(t)) {
                JSONArray arr = msg.getJSONArray("r");
                lastRaidJson = arr.toString();
                pushToWebView("loadRaids(" + lastRaidJson + ");");
            }
        } catch (Exception ignored) {}
    }

    public static void handleShadowData(String json) {
        try {
            JSONObject msg = new JSONObject(json);
            String t = msg.optString("t", "");
            if ("auto".equals(t) || "snapshot".equals(t)) {
                JSONArray arr = msg.getJSONArray("r");
                lastShadowJson = arr.toString();
                pushToWebView("loadShadows(" + lastShadowJson + ");");
            }
        } catch (Exception ignored) {}
    }

    public static void handleDmaxData(String json) {
        try {
            JSONObject msg = new JSONObject(json);
            String t = msg.optString("t", "");
            if ("auto".equals(t) || "snapshot".equals(t)) {
                JSONArray arr = msg.getJSONArray("r");
                lastDmaxJson = arr.toString();
                pushToWebView("loadDmax(" + lastDmaxJson + ");");
            }
        } catch (Exception ignored) {}
    }

    private static void pushToWebView(String js) {
        if (activeWebView == null || uiHandler == null) return;
        uiHandler.post(() -> {
            if (activeWebView != null)
                activeWebView.evaluateJavascript(js, null);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        uiHandler = handler;   // expose for static callbacks
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        startForegroundCompat();
        createFab();
        detectMockLocationProvider();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closePanel();
        removeFab();
        activeWebView = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        closePanel();
        removeFab();
        stopForeground(true);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void removeFab() {
        if (fabView != null) {
            try { windowManager.removeView(fabView); } catch (Exception ignored) {}
            fabView = null;
        }
    }

    // ── Mock location detection ────────────────────────────────────────────
    // Find a running ":overlay" process via "ps" and check its mock-location
    // app-op; fallback: scan all packages allowed for mock location.

    private Thread detectMockLocationProvider() {
        Thread t = new Thread(() -> {
            try {
                // 1. Find running overlay process
                String psOut = exec("su -c 'ps -A'");
                String knownPkg = null;
                for (String line : psOut.split("\n")) {
                    if (line.contains(":overlay")) {
                        String[] parts = line.trim().replaceAll("\\s+", " ").split(" ");
                        knownPkg = parts[parts.length - 1].replace(":overlay", "").trim();
                        break;
                    }
                }
                if (knownPkg != null) {
                    String res = exec("su -c 'appops get " + knownPkg + " android:mock_location'");
                    if (res.contains("allow")) {
                        mockLocService = knownPkg + "/.service.OverlayService";
                        return;
                    }
                }
                // 2. Fallback: scan appops query-op allow
                String allowed = exec("su -c 'appops query-op android:mock_location allow'");
                for (String l : allowed.split("\n")) {
                    String pkg = l.replace("Package:", "").trim();
                    if (!pkg.isEmpty() && !pkg.contains(" ")) {
                        String r = exec("su -c 'appops get " + pkg + " android:mock_location'");
                        if (r.contains("allow")) {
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

    // ── Teleport – TELEPORT intent ─────────────────────────────────────────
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
                String intentArgs = "-n " + mockLocService + " -a theappninjas.gpsjoystick.TELEPORT --ef lat " + (float)lat + " --ef lng " + (float)lon;
                // Try startservice first, broadcast fallback (am reports a failure on stderr)
                String res = exec("su -c 'am startservice " + intentArgs + "' 2>&1");
                if (res.contains("Error") || res.contains("result=-1")) {
                    exec("su -c 'am broadcast " + intentArgs + "'");
                }
                handler.post(() -> Toast.makeText(this,
                        "⚡ " + String.format("%.4f, %.4f", lat, lon), Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "Teleport error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // ── Android shell exec ─────────────────────────────────────────────────
    private String exec(String cmd) throws Exception {
        Process p = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append("\n");
            p.waitFor();
            return sb.toString().trim();
        } finally {
            p.destroy();
        }
    }

    private void startForegroundCompat() {
        String channelId = "mirerex_raids";
        NotificationChannel ch = new NotificationChannel(
                channelId, "Mirerex Scanner", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        Notification.Builder b = new Notification.Builder(this, channelId);
        startForeground(43, b
                .setContentTitle("Mirerex Scanner")
                .setContentText("Raid & Rocket scanner active")
                .setSmallIcon(android.R.drawable.ic_menu_mapmode)
                .build());
    }

    // ── FAB (sword icon) ───────────────────────────────────────────────────
    private void createFab() {
        TextView fab = new TextView(this);
        fab.setText("⚔");
        fab.setTextSize(20);
        fab.setTextColor(0xFFFFFFFF);
        fab.setPadding(24, 16, 24, 16);
        fab.setGravity(android.view.Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF2D1B69);
        bg.setCornerRadius(48f);
        bg.setStroke(2, 0x33FFFFFF);
        fab.setBackground(bg);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
        params.x = 20;
        params.y = 350;

        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        final float[] sx = {0}, sy = {0};
        final int[] spx = {0}, spy = {0};
        final boolean[] drag = {false};

        fab.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drag[0] = false;
                    sx[0] = e.getRawX(); sy[0] = e.getRawY();
                    spx[0] = params.x;   spy[0] = params.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - sx[0], dy = e.getRawY() - sy[0];
                    if (!drag[0] && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop))
                        drag[0] = true;
                    if (drag[0]) {
                        params.x = spx[0] + (int) dx;
                        params.y = spy[0] + (int) dy;
                        windowManager.updateViewLayout(fab, params);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!drag[0]) handler.post(() -> {
                        if (panelOpen) closePanel(); else openPanel();
                    });
                    return true;
            }
            return false;
        });
        fabView = fab;
        windowManager.addView(fabView, params);
    }

    // ── Panel — modal dialog ───────────────────────────────────────────────
    private void openPanel() {
        if (panelOpen) return;
        panelOpen = true;

        try {
            // Panel ~92% width, ~72% height, centered
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int pW = (int)(dm.widthPixels * 0.92);
            int pH = (int)(dm.heightPixels * 0.72);

            webView = new WebView(getApplicationContext());
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(true);
            s.setAllowContentAccess(true);
            s.setAllowFileAccessFromFileURLs(true);
            webView.addJavascriptInterface(new RaidBridge(), "Android");
            webView.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    if (!"[]".equals(lastRaidJson))
                        view.evaluateJavascript("loadRaids(" + lastRaidJson + ");", null);
                    if (!"[]".equals(lastDmaxJson))
                        view.evaluateJavascript("loadDmax(" + lastDmaxJson + ");", null);
                    if (!"[]".equals(lastShadowJson))
                        view.evaluateJavascript("loadShadows(" + lastShadowJson + ");", null);
                }
                @Override public void onReceivedError(WebView view, int code, String desc, String url) {
                    view.loadDataWithBaseURL(null, "<html><body style='background:#0d0f1a;color:#c8ccd4;padding:24px;font-family:sans-serif;'>" +
                        "<h2 style='color:#f87171;'>Panel load failed</h2><p>" + desc + "</p>" +
                        "<p style='color:#555;font-size:13px;'>Tap ⚔ FAB to close.</p></body></html>",
                        "text/html", "UTF-8", null);
                }
            });
            webView.loadUrl("file:///android_asset/raid_panel.html");
            activeWebView = webView;

            // FrameLayout: WebView + ✕ overlay button
            FrameLayout container = new FrameLayout(this);
            GradientDrawable containerBg = new GradientDrawable();
            containerBg.setColor(0xF00D0F1A);
            containerBg.setCornerRadius(24f);
            container.setBackground(containerBg);
            container.setClipToOutline(true);
            container.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), 24f);
                }
            });
            container.addView(webView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Native ✕ top-right corner
            TextView close = new TextView(this);
            close.setText("✕");
            close.setTextSize(18);
            close.setTextColor(0xFFFFFFFF);
            close.setPadding(24, 16, 24, 16);
            GradientDrawable cb = new GradientDrawable();
            cb.setColor(0xCC2D1B69);
            cb.setCornerRadius(32f);
            close.setBackground(cb);
            FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.TOP | android.view.Gravity.END);
            closeLp.setMargins(0, 12, 12, 0);
            close.setLayoutParams(closeLp);
            close.setOnClickListener(v -> handler.post(this::closePanel));
            container.addView(close);

            // Modal params — NOT_TOUCH_MODAL so touches outside the panel pass through; dims behind
            WindowManager.LayoutParams panelParams = new WindowManager.LayoutParams(
                    pW, pH,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT);
            panelParams.gravity = android.view.Gravity.CENTER;
            panelParams.dimAmount = 0.4f;

            panelView = container;
            windowManager.addView(panelView, panelParams);

        } catch (Exception e) {
            panelOpen = false;
            Toast.makeText(this, "Panel error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void closePanel() {
        if (!panelOpen) return;
        panelOpen = false;
        activeWebView = null;
        if (panelView != null) {
            try { windowManager.removeView(panelView); } catch (Exception ignored) {}
            panelView = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    private void setGlobal(String key, String value) {
        new Thread(() -> {
            try {
                Runtime.getRuntime().exec(new String[]{"sh", "-c", "su -c 'settings put global " + key + " " + value + "'"}).waitFor();
            } catch (Exception ignored) {}
        }).start();
    }

    // ── JS Bridge ───────────────────────────────────────────────────────────
    public class RaidBridge {
        @JavascriptInterface
        public void teleport(double lat, double lon) {
            handler.post(() -> { closePanel(); doTeleport(lat, lon); });
        }
        @JavascriptInterface
        public void closeUi() {
            handler.post(() -> closePanel());
        }
        @JavascriptInterface
        public void flash(String msg) {
            handler.post(() -> Toast.makeText(FloatingRaidService.this, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
