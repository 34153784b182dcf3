/*
 * Drives the app as a scripted walk. start() builds the launcher activity, then for each step
 * either types into a field or clicks a view found by its text. After each step, follow() runs the
 * paused main looper and switches to any activity just started, and write() dumps the screen.
 * topRoot() makes the searches and the dump prefer a showing dialog over the activity window. The
 * step counter numbers the output files, so each .txt/.png pair records one state in order.
 */
package com.lanreto.ralvovel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): opens the launcher activity from its MAIN/LAUNCHER intent, then takes
 * the steps given in -Dstart.taps (comma-separated) one after another, following the activities
 * they start. A step is a text to tap, or id=value to type value into the view with that id
 * ("$sms" types the SMS code the stand-in server last logged in -Dstart.serverLog, "$sms2" its second
 * digit). After the start
 * and after each step it writes the screen's visible text, the last toast and a PNG to -Dstart.out
 * (default target/start). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    /**
     * The output folder comes from the property and is created at the start of start().
     */
    private final File out = new File(System.getProperty("start.out", "target/start"));
    /**
     * Each write() raises this counter, so files are named 00-, 01-, and so on, in the order the
     * states were taken.
     */
    private int step;

    @Test
    public void start() throws Exception {
        // This must run before the first write(), because FileOutputStream fails when the folder
        // does not exist.
        out.mkdirs();
        keystore.AndroidKeyStoreProvider.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.lanreto.ralvovel");
        // setup() takes the activity through create, start and resume; follow() then moves on to
        // whatever it launches.
        Activity activity = follow(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
        write(activity);
        // An unset property splits to a single empty string, which the next line skips, as it does
        // the empty entries from ",,".
        for (String text : System.getProperty("start.taps", "").split(",")) {
            if (text.isEmpty()) continue;
            if (text.contains("=")) {
                // The limit of 2 keeps any further '=' inside the typed value.
                String[] typed = text.split("=", 2);
                String value = typed[1].startsWith("$sms") ? smsCode() : typed[1];
                // A "$sms" followed by a digit types one digit of the code. For example, "$sms2"
                // with code "4821" has charAt(4) '2', so substring(1, 2) gives "8". A plain
                // "$sms", or "$sms0", types the whole code.
                if (typed[1].matches("\\$sms[1-9]")) value = value.substring(typed[1].charAt(4) - '1', typed[1].charAt(4) - '0');
                int id = activity.getResources().getIdentifier(typed[0], "id", activity.getPackageName());
                // A showing dialog is searched first, then the activity window.
                View field = topRoot(activity).findViewById(id);
                if (field == null) field = activity.findViewById(id);
                if (field instanceof TextView) ((TextView) field).setText(value);
                else System.out.println("start: no field " + typed[0]);
                // The looper is run after typing as well, so work set off by the text settles
                // before the dump.
                activity = follow(activity);
                write(activity);
                continue;
            }
            View target = find(topRoot(activity), text);
            if (target == null) target = find(activity.getWindow().getDecorView(), text);
            if (target == null) {
                System.out.println("start: no view shows \"" + text + "\"");
                // The walk stops at the first text it cannot find, and later steps are not tried.
                break;
            }
            // Text is often a label inside a clickable container, so this climbs to the nearest
            // ancestor with a listener. If none is found, the click lands on the topmost view
            // reached.
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            activity = follow(activity);
            write(activity);
        }
    }

    /** Lets the looper run (network answers, countdowns) and moves into any activity started. */
    private Activity follow(Activity activity) throws InterruptedException {
        // Each round sleeps 250 ms of real time, which gives background threads such as network
        // calls time to answer, and then advances the looper 500 ms. An activity with nothing new
        // started is left after 12 quiet rounds.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // This takes the intent off the current activity's record, so each start is followed
            // once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, that is implicit ones, are ignored.
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
                    activity = controller.setup().get();
                    // Resetting the counter gives the new activity the full 12 rounds.
                    i = 0;
                } catch (ClassNotFoundException e) {
                    // A class that cannot be loaded is only logged, and the walk stays on the
                    // current activity.
                    System.out.println("start: intent to " + next.getComponent().getClassName());
                }
            }
        }
        return activity;
    }

    /** The four digits of the stand-in server's last "[SMS] 验证码 NNNN" line. */
    private String smsCode() throws Exception {
        // The result stays empty if the log has no [SMS] line, and a later line replaces an
        // earlier one.
        String code = "";
        for (String line : java.nio.file.Files.readAllLines(new File(System.getProperty("start.serverLog", "target/start-server.log")).toPath())) {
            // The third space-separated token is the code.
            if (line.startsWith("[SMS]")) code = line.split(" ")[2];
        }
        return code;
    }

    private View topRoot(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is used only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    private View find(View view, String text) {
        // A hidden view hides its whole subtree, so none of its children are searched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The search is depth-first in child order and needs an exact, case-sensitive match of the
        // whole text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Views with empty text add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    private void write(Activity activity) throws Exception {
        View root = topRoot(activity);
        StringBuilder sb = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
        // The activity's text is always listed, and a showing dialog's text follows under its own
        // label.
        collect(activity.getWindow().getDecorView(), sb);
        if (root != activity.getWindow().getDecorView()) {
            sb.append("[dialog]\n");
            collect(root, sb);
        }
        // This is the latest toast of the whole run, so the same toast can appear in several
        // dumps.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) sb.append("[toast] ").append(toast).append('\n');
        // For example, the fourth dump while on LoginActivity gives "03-LoginActivity".
        String name = String.format("%02d-%s", step++, activity.getClass().getSimpleName());
        try (FileOutputStream text = new FileOutputStream(new File(out, name + ".txt"))) {
            // Explicit UTF-8 keeps non-ASCII screen text whatever the platform default is.
            text.write(sb.toString().getBytes("UTF-8"));
        }
        System.out.print(sb);
        View decor = activity.getWindow().getDecorView();
        // The sizes are clamped to at least 1 because createBitmap rejects zero width or height,
        // which can happen before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (root != decor) {
            // The dialog is drawn centred over the activity. For example, a 900 px wide dialog on
            // a 1080 px window is shifted 90 px.
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
        }
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
