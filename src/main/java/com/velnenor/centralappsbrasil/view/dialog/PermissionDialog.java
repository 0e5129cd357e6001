/*
 * Builds an AlertDialog from the fragment's arguments each time the dialog is created. Only the
 * positive listener is kept outside the arguments; it is set through setPositiveListener before
 * the dialog is shown.
 */
package com.velnenor.centralappsbrasil.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Permission dialog built from its arguments: message, message_title, massage_sub_title and the
 * string resources of its buttons, pos_btn_str_res and neg_btn_str_res (0 for no negative button).
 */
public class PermissionDialog extends DialogFragment {

    private DialogInterface.OnClickListener mPositiveListener;

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("message_title"))
                .setMessage(args.getString("massage_sub_title") + "\n\n" + args.getString("message"))
                .setPositiveButton(args.getInt("pos_btn_str_res"), mPositiveListener);
        // A missing key also reads as 0, so leaving the key out drops the negative button.
        if (args.getInt("neg_btn_str_res") != 0) {
            builder.setNegativeButton(args.getInt("neg_btn_str_res"), null);
        }
        return builder.create();
    }
}
