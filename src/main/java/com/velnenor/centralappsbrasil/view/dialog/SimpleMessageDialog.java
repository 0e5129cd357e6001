/*
 * Builds an AlertDialog from values given to the constructor and setters, which take effect only
 * if set before the dialog is created. The positive button is always present, and its text and
 * listener are optional. A dismissal is passed on to an optional listener after the fragment's own
 * handling.
 */
package com.velnenor.centralappsbrasil.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message dialog with a title and a text. Type 0 has one OK button, type 1 also has a negative
 * button.
 */
public class SimpleMessageDialog extends DialogFragment {

    private String mTitle;
    private String mMessage;
    private int mType;
    private String mPositiveButtonText;
    private DialogInterface.OnClickListener mPositiveClickListener;
    private DialogInterface.OnClickListener mNegativeClickListener;
    private DialogInterface.OnDismissListener mDismissListener;

    public SimpleMessageDialog(String title, String message, int type) {
        mTitle = title;
        mMessage = message;
        mType = type;
    }

    public void setPositiveButtonText(String text) {
        mPositiveButtonText = text;
    }

    public void setPositiveClickListener(DialogInterface.OnClickListener listener) {
        mPositiveClickListener = listener;
    }

    public void setNegativeClickListener(DialogInterface.OnClickListener listener) {
        mNegativeClickListener = listener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(mPositiveButtonText != null ? mPositiveButtonText
                        : getString(android.R.string.ok), mPositiveClickListener);
        // Any type other than 1 gives only the positive button; the negative one uses the
        // platform's Cancel label.
        if (mType == 1) {
            builder.setNegativeButton(android.R.string.cancel, mNegativeClickListener);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base call runs first, so the fragment finishes its own dismissal before the listener
        // hears of it.
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
}
