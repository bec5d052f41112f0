/*
 * Shows a non-cancelable AlertDialog through one shared instance. The positive button gets text0
 * and listener0, and the negative button gets text1 and listener1.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A message with two buttons: text i goes with listener i; a null listener only closes.
 */
public class DialogHelper {
    private static final DialogHelper instance = new DialogHelper();

    public interface OnActionListener {
        void onAction(View view);
    }

    public static DialogHelper getInstance() {
        return instance;
    }

    public void showDialog(Activity activity, String message, String text0, String text1,
                           OnActionListener listener0, OnActionListener listener1) {
        // With setCancelable(false), back or an outside tap cannot dismiss the dialog; only its
        // two buttons close it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text0, onClick(dialog, listener0));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text1, onClick(dialog, listener1));
        dialog.show();
    }

    private DialogInterface.OnClickListener onClick(final AlertDialog dialog, final OnActionListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    // The listener receives the pressed button itself as a View, looked up from
                    // the which value.
                    listener.onAction(dialog.getButton(which));
                }
            }
        };
    }
}
