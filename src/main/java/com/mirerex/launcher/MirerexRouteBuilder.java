package com.mirerex.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a walking route from the daemon's latest fort dump
 * ({"ts":..,"forts":[{"id","lat","lng","type"}]}) and writes it as a GPX file.
 */
public final class MirerexRouteBuilder {
    /** Folder under the app's files where the daemon writes forts_*.json. */
    public static final String DUMP_DIR = "route_dumps";

    private MirerexRouteBuilder() {}

    public static final class RouteResult {
        public final String name;
        public final File gpx;
        public final int points;
        public final double meters;

        RouteResult(String name, File gpx, int points, double meters) {
            this.name = name; this.gpx = gpx; this.points = points; this.meters = meters;
        }

        public JSONObject toJson() throws Exception {
            return new JSONObject().put("name", name).put("path", gpx.getAbsolutePath())
                .put("points", points).put("distanceMeters", Math.round(meters));
        }
    }

    private static File latestDump(Context ctx) {
        File[] files = new File(ctx.getFilesDir(), DUMP_DIR).listFiles((d, n) -> n.startsWith("forts_") && n.endsWith(".json"));
        File latest = null;
        if (files != null) for (File f : files) if (latest == null || f.getName().compareTo(latest.getName()) > 0) latest = f;
        return latest;
    }

    private static JSONObject readDump(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** {"ok":true,"file","ts","forts","gyms","stops"} for the latest dump, or {"ok":false,"message"}. */
    public static String readLatestSummaryJson(Context ctx) {
        try {
            File f = latestDump(ctx);
            if (f == null) return new JSONObject().put("ok", false).put("message", "No fort dump yet").toString();
            JSONObject dump = readDump(f);
            JSONArray forts = dump.getJSONArray("forts");
            int gyms = 0;
            for (int i = 0; i < forts.length(); i++) if ("gym".equals(forts.getJSONObject(i).optString("type"))) gyms++;
            return new JSONObject().put("ok", true).put("file", f.getName()).put("ts", dump.optLong("ts"))
                .put("forts", forts.length()).put("gyms", gyms).put("stops", forts.length() - gyms).toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"message\":\"Unreadable fort dump\"}";
        }
    }

    /**
     * Options: {"name","type":"all"|"stop"|"gym","limit","startLat","startLng"}.
     * Visits the forts nearest-first from the start (or the first fort) and closes the loop.
     */
    public static RouteResult buildRouteFromLatestDump(Context ctx, String optionsJson) throws Exception {
        JSONObject opt = new JSONObject(optionsJson == null || optionsJson.trim().isEmpty() ? "{}" : optionsJson);
        File f = latestDump(ctx);
        if (f == null) throw new IllegalStateException("No fort dump yet — request one first");
        String type = opt.optString("type", "all");
        List<double[]> left = new ArrayList<>();
        JSONArray forts = readDump(f).getJSONArray("forts");
        for (int i = 0; i < forts.length(); i++) {
            JSONObject fort = forts.getJSONObject(i);
            if (type.equals("all") || type.equals(fort.optString("type"))) left.add(new double[]{fort.getDouble("lat"), fort.getDouble("lng")});
        }
        if (left.size() < 2) throw new IllegalStateException("Not enough forts for a route (" + left.size() + ")");
        int limit = opt.optInt("limit", left.size());
        double[] at = opt.has("startLat") ? new double[]{opt.getDouble("startLat"), opt.getDouble("startLng")} : left.get(0);
        List<double[]> route = new ArrayList<>();
        double meters = 0;
        while (!left.isEmpty() && route.size() < limit) {
            int best = 0;
            double bestMeters = distance(at, left.get(0));
            for (int i = 1; i < left.size(); i++) {
                double d = distance(at, left.get(i));
                if (d < bestMeters) { best = i; bestMeters = d; }
            }
            double[] next = left.remove(best);
            if (!route.isEmpty()) meters += bestMeters;
            route.add(next);
            at = next;
        }
        meters += distance(at, route.get(0));

        String name = opt.optString("name", "").trim();
        if (name.isEmpty()) name = "mirerex_" + f.getName().replaceAll("\\D", "");
        File dir = new File(ctx.getFilesDir(), "routes");
        dir.mkdirs();
        File gpx = new File(dir, name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"Mirerex\">\n<rte><name>"
                + name.replace("&", "&amp;").replace("<", "&lt;") + "</name>\n");
            for (double[] p : route) w.write(String.format(Locale.US, "<rtept lat=\"%.7f\" lon=\"%.7f\"/>\n", p[0], p[1]));
            w.write("</rte>\n</gpx>\n");
        }
        return new RouteResult(name, gpx, route.size(), meters);
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
