/*
 * Drives the launcher activity the way the Unity game would, for manual runs and as helpers for
 * MainActivityTest. run() prints every log line to standard output and reads the calls property as
 * items split by semicolons. Each item is first tried as the label of a button in the showing
 * dialog; otherwise it is read as a method name with comma-separated arguments and called by
 * reflection. After each item idle() lets the SDK's posted answers arrive, and the run ends by
 * printing the next started intent, whether the activity is finishing and whether the process was
 * killed.
 */
package com.mivinex.lslssdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start: does the Unity game's part, run as mvn -q test -Dtest=UnityHostExample -Dcalls="同意;Login;..." */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = (MainActivity) launch().get();
        // An absent property gives one empty item, skipped below, as are the empty items from
        // doubled or trailing semicolons; arguments cannot contain commas, since each item is
        // split on them.
        for (String item : System.getProperty("calls", "").split(";")) {
            if (item.isEmpty()) {
                continue;
            }
            System.out.println("> " + item);
            String[] parts = item.split(",");
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            // The whole item is tried as a label first, so a button whose label equals a method
            // name is tapped instead of the method being called.
            if (!tap(item)) {
                call(activity, parts[0], args);
            }
            idle();
        }
        System.out.println("started: " + shadowOf(activity).getNextStartedActivity() + ", finishing: "
                + activity.isFinishing() + ", process killed: " + ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Starts the launcher activity of the manifest, as Android's launcher does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity with the MAIN/LAUNCHER filter from the
        // manifest; setup() then creates, starts and resumes it and makes it visible.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Runs the main looper's pending tasks; the stub SDK posts every answer there, so without this
     * call no receiver hears anything.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button of that text in the latest dialog, if it shows one. */
    static boolean tap(String text) {
        // Gives false when no dialog was shown, when it is dismissed, or when no button has
        // exactly that text; otherwise the first match is clicked and performClick's result, true
        // when a click listener ran, is returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(text)) {
                return button.performClick();
            }
        }
        return false;
    }

    /**
     * Collects depth-first and pre-order, the root included: for a layout holding a text view and
     * a frame with two buttons, asking for Button gives the two buttons in child order.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** Calls the public method of that name, as the game's scripts do: float parameters parsed, the rest as strings. */
    static void call(MainActivity activity, String name, String... args) throws Exception {
        // getMethods includes Activity's inherited public methods, and the first one with that
        // name and argument count is used, so overloads of equal count are ambiguous. For
        // Pay,o1,Gems,60 gems,6.5,… the fourth parameter is a float and gets 6.5f. Any other
        // non-String parameter type makes invoke throw IllegalArgumentException, and an exception
        // thrown by the method arrives wrapped in InvocationTargetException.
        for (Method method : MainActivity.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = method.getParameterTypes()[i] == float.class ? Float.parseFloat(args[i]) : args[i];
                }
                method.invoke(activity, values);
                return;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }
}
