/*
 * A dialog without a title. setMainView sets the layout, then pins the window to the bottom at
 * full width with the input-method slide animation.
 */
package com.branovex.bigFinger.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/** A dialog that slides in at the bottom of the screen, full width. */
public class BottomAnimDialog extends Dialog {

    public BottomAnimDialog(Context context) {
        super(context);
        // This must be requested before any content is set, which is why it runs in the
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setMainView(int layoutId) {
        setContentView(layoutId);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(android.R.style.Animation_InputMethod);
    }
}
