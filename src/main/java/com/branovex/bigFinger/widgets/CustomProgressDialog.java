/*
 * Made only through create; showText sets the message and shows the dialog.
 */
package com.branovex.bigFinger.widgets;

import android.app.ProgressDialog;
import android.content.Context;

/** A progress dialog that shows one line of text. */
public class CustomProgressDialog extends ProgressDialog {

    private CustomProgressDialog(Context context) {
        super(context);
    }

    public static CustomProgressDialog create(Context context) {
        return new CustomProgressDialog(context);
    }

    public void showText(String text) {
        setMessage(text);
        // Not cancelable, so back presses and outside taps leave it up until the caller dismisses
        // it.
        setCancelable(false);
        show();
    }
}
