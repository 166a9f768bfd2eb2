/*
 * Runs the app inside a single Robolectric test that only returns on a "quit" command, polling a
 * command file that starts out empty. Each pass idles the main looper, delivers any started
 * services through Phone, then runs every line appended since the last pass. A line can click a
 * view, type into a text view or spinner, tap a floating ball, or call a panel bridge method.
 * After each command, the text views, spinners, panels and latest toast are printed.
 */
package com.mirerex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The README's start command: runs MainActivity and the services it starts, taking commands from the stub state's commands.txt. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void run() throws Exception {
        File commands = new File(System.getenv("MIREREX_STUB_STATE"), "commands.txt");
        commands.getParentFile().mkdirs();
        Files.write(commands.toPath(), new byte[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone phone = new Phone();
        System.out.println("Mirerex Launcher started; write commands to " + commands);
        // Index of the next unrun line; the file is reread whole each pass, so only lines past
        // this index run.
        int done = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            phone.deliverStartedServices();
            List<String> lines = Files.readAllLines(commands.toPath());
            for (; done < lines.size(); done++) {
                // Splits into at most three parts, so "type note hello world" gives "type", "note"
                // and "hello world".
                String[] c = lines.get(done).trim().split(" ", 3);
                // Clicking stop before returning lets the app shut down; lines after quit never
                // run.
                if (c[0].equals("quit")) {
                    activity.findViewById(R.id.btn_stop).performClick();
                    return;
                }
                View v = c.length > 1 ? activity.findViewById(activity.getResources().getIdentifier(c[1], "id", activity.getPackageName())) : null;
                if (c[0].equals("click") && v != null) v.performClick();
                if (c[0].equals("type") && v instanceof TextView) ((TextView) v).setText(c.length > 2 ? c[2] : "");
                if (c[0].equals("type") && v instanceof Spinner && c.length > 2) {
                    Spinner s = (Spinner) v;
                    // Selects the last item whose text matches exactly; no match leaves the
                    // selection as it was.
                    for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).toString().equals(c[2])) s.setSelection(i);
                }
                if (c[0].equals("tap") && c.length > 1) {
                    // Any name other than "raid" taps the settings ball.
                    boolean tapped = phone.tapBall(c[1].equals("raid") ? FloatingRaidService.class : FloatingSettingsService.class);
                    if (!tapped) System.out.println("no " + c[1] + " ball");
                }
                if (c[0].equals("call") && c.length > 1) {
                    try {
                        System.out.println("returned: " + phone.call(c[1], c.length > 2 ? c[2] : ""));
                    } catch (Exception e) {
                        // Reflection wraps a bridge method's own exception, so its cause is
                        // printed when there is one.
                        System.out.println("call failed: " + (e.getCause() != null ? e.getCause() : e));
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                // The pause lets work on other threads post back to the main looper, which the
                // second idle then runs.
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idle();
                phone.deliverStartedServices();
                show(activity.findViewById(R.id.main_root), "");
                for (WebView w : phone.panels()) {
                    System.out.println("panel: " + shadowOf(w).getLastLoadedUrl());
                    System.out.println("  last script: " + shadowOf(w).getLastEvaluatedJavascript());
                }
                // The latest toast stays set, so the same text can print again after later
                // commands.
                if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(300);
        }
    }

    /**
     * Prints depth first, two more spaces per level; views with no id print an empty name before
     * the colon.
     */
    private static void show(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        if (v instanceof TextView) System.out.println(indent + id + ": " + ((TextView) v).getText());
        if (v instanceof Spinner) System.out.println(indent + id + ": " + ((Spinner) v).getSelectedItem());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
