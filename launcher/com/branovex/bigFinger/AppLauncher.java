/*
 * The start command's host: starts one of the app's activities under Robolectric the way a device
 * would (external storage mounted, the app's log on standard output), follows the activities the
 * app starts, prints what shows, then takes lines from standard input: a button's text to click,
 * "menu" for the options menu, or "back". It ends at the end of input.
 */
package com.branovex.bigFinger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Entry point for the start command. The real work runs inside the JUnit test Device so that
 * Robolectric can build the Android environment around it.
 */
public class AppLauncher {

    /**
     * The first argument names the activity, either by its full class name or by the part after
     * the last dot; with no argument StartPageActivity is used.
     */
    public static void main(String[] args) {
        // The name travels through a system property because JUnitCore constructs Device itself
        // and passes it no arguments.
        System.setProperty("launcher.activity", args.length > 0 ? args[0] : "StartPageActivity");
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed, so a thrown exception such as an unknown
        // activity name gives status 1 after its trace is printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * One simulated device session. stack holds the live activities from bottom to top, and
     * toastsShown and dialogShown remember what show has already printed, so each toast and dialog
     * is reported once.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        /**
         * The last element is the foreground activity; start pushes onto it and settle removes
         * finishing activities from any position.
         */
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private int toastsShown;
        private Dialog dialogShown;

        @Test
        public void run() throws Exception {
            // Routes the app's android.util.Log output to standard output.
            ShadowLog.stream = System.out;
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Application app = RuntimeEnvironment.getApplication();
            String wanted = System.getProperty("launcher.activity");
            String className = null;
            // Every activity in the manifest is checked, and when several match, the last one
            // listed wins.
            for (ActivityInfo info : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // The suffix includes the dot, so wanted Foo matches x.y.Foo but not x.y.MyFoo.
                if (info.name.equals(wanted) || info.name.endsWith("." + wanted)) {
                    className = info.name;
                }
            }
            if (className == null) {
                throw new IllegalArgumentException("no activity " + wanted + " in the manifest");
            }
            // The ACTION_MAIN intent mirrors a launcher tap. settle then runs startup work and
            // follows any activities it starts before the first screen is printed.
            start(new Intent(Intent.ACTION_MAIN).setClassName(app, className));
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            // The loop ends at end of input, or when a line is read after the last activity has
            // finished; blank lines are skipped without settling.
            while ((line = in.readLine()) != null && !stack.isEmpty()) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Each command is echoed so the transcript shows which output it caused.
                System.out.println(">> " + line);
                act(line);
                settle();
            }
        }

        /**
         * Null once every activity has finished.
         */
        private Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        /**
         * The current top is paused and stopped before the new activity is set up, the order a
         * device uses when one activity covers another. setup then takes the new activity through
         * create, start and resume.
         */
        private void start(Intent intent) throws ClassNotFoundException {
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            // The class is loaded by name from the intent's component, so the intent must have
            // one; settle only calls start when getComponent is non-null.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            System.out.println("[started " + cls.getSimpleName() + "]");
        }

        /** Runs the main looper until the app is quiet, following started and finished activities. */
        private void settle() throws Exception {
            // Quiet means 1500 ms in a row with no activity started or finished; each change
            // restarts the clock. The 50 ms sleep lets other threads post to the main looper
            // between rounds.
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < 1500) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean changed = false;
                // Only one started intent is handled per round; the next round picks up any
                // others.
                Intent next = nextStarted();
                if (next != null) {
                    changed = true;
                    // Implicit intents, which have no component, cannot be resolved here, so they
                    // are only printed with their action and categories.
                    if (next.getComponent() != null) {
                        start(next);
                    } else {
                        System.out.println("[intent " + next.getAction() + " " + next.getCategories() + "]");
                    }
                }
                // Walks from the top down, so removing index i leaves the indices still to visit
                // unchanged.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().isFinishing()) {
                        boolean wasTop = i == stack.size() - 1;
                        System.out.println("[finished " + stack.get(i).get().getClass().getSimpleName() + "]");
                        stack.remove(i).pause().stop().destroy();
                        if (wasTop && !stack.isEmpty()) {
                            // Only when the foreground activity finished does the one below come
                            // back through restart, start and resume; an activity finishing
                            // underneath leaves the top alone.
                            stack.get(stack.size() - 1).restart().start().resume();
                        }
                        changed = true;
                    }
                }
                if (changed) {
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(50);
            }
            show();
        }

        /**
         * Checks each activity's queue of started intents from bottom to top, then the
         * application's queue, which holds starts made through the application context.
         */
        private Intent nextStarted() {
            for (ActivityController<? extends Activity> c : stack) {
                Intent intent = shadowOf(c.get()).getNextStartedActivity();
                if (intent != null) {
                    return intent;
                }
            }
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }

        private void show() {
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // toastsShown persists across calls, so only toasts added since the last show are
            // printed. For example, with 3 toasts printed before and 5 now, indices 3 and 4 print.
            for (; toastsShown < toasts.size(); toastsShown++) {
                // The text is read from the private text field of the toast's Robolectric shadow.
                Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text");
                System.out.println("[toast] " + text);
            }
            Activity top = top();
            if (top == null) {
                System.out.println("== no activity left");
                return;
            }
            System.out.println("== " + top.getClass().getSimpleName());
            // The whole decor view is printed, so window views outside the layout appear as well.
            print(top.getWindow().getDecorView(), "   ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog is printed only the first time it is seen showing, while the activity
            // screen is printed on every call.
            if (dialog != null && dialog.isShowing() && dialog != dialogShown) {
                dialogShown = dialog;
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "   ");
            }
        }

        /**
         * Depth first, all at one indent level. A hidden view hides its whole subtree, and buttons
         * print in brackets to set them apart from plain text.
         */
        private void print(View view, String indent) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + (view instanceof Button ? "[" + ((TextView) view).getText() + "]"
                        : ((TextView) view).getText()));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }

        private void act(String line) {
            Activity top = top();
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean dialogUp = dialog != null && dialog.isShowing();
            // back closes a showing dialog before it reaches the activity.
            if (line.equals("back")) {
                if (dialogUp) {
                    dialog.dismiss();
                } else {
                    top.onBackPressed();
                }
            } else if (line.equals("menu")) {
                // The menu is built fresh each time and its titles are only listed; no item is
                // selected and onPrepareOptionsMenu is not called.
                Menu menu = new RoboMenu(top);
                top.onCreateOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    System.out.println("   (menu) " + menu.getItem(i).getTitle());
                }
            } else if (!(dialogUp && click(dialog.getWindow().getDecorView(), line))
                    && !click(top.getWindow().getDecorView(), line)) {
                // A showing dialog is searched before the activity. This message appears when
                // neither has a visible button with exactly that text whose click ran a listener.
                System.out.println("[no button " + line + "]");
            }
        }

        /**
         * Returns the result of performClick on the first visible button, in tree order, with that
         * exact text. A false result, as for a button with no click listener, lets the search go
         * on to later views.
         */
        private boolean click(View view, String text) {
            if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text)) {
                return view.performClick();
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (click(((ViewGroup) view).getChildAt(i), text)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
