/*
 * Dialog fragment that shows a title and a message with one cancel button. The text is kept in the
 * argument bundle, so it survives when the framework recreates the fragment through the
 * no-argument constructor.
 */
package com.jalretia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.sacu.mobile.R;

public class NoticeDialogFragment extends DialogFragment {

    /**
     * Needed for the framework to recreate the fragment; it sets no arguments itself.
     */
    public NoticeDialogFragment() {
    }

    public NoticeDialogFragment(String title, String message) {
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        arguments.putString("title", title);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // requireArguments throws when no bundle was set, which happens if this fragment is built
        // with the empty constructor.
        builder.setMessage(requireArguments().getString("message"))
                .setTitle(requireArguments().getString("title"))
                .setNegativeButton (R.string.dialog_cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }
}
