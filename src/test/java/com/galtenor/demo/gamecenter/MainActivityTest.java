package com.galtenor.demo.gamecenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private List<Button> buttons(View v, List<Button> out) {
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private String click(int label) {
        String text = activity.getString(label);
        for (Button b : buttons(activity.getWindow().getDecorView(), new ArrayList<Button>())) {
            if (b.getText().toString().equals(text)) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d == null ? null : shadowOf(d).getMessage().toString();
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void opensWithButtonsAndCopiesTheGame() {
        assertEquals(17, buttons(activity.getWindow().getDecorView(), new ArrayList<Button>()).size());
        assertTrue(new File("/sdcard/" + activity.getPackageName() + "/apk/aiyouxi.apk").isFile());
        assertEquals("Compatible: Bundled Game(1.0)", click(R.string.check_app_compatibility));
    }
}
