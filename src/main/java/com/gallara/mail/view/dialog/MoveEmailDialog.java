/*
 * Asks where to move one or more messages or a thread: the user picks an existing folder in a
 * spinner or types a new folder name. The constructor fills the spinner from folderNames, minus
 * the current folder. It picks one of four descriptions from isThread and messageCount. On OK,
 * onClick resolves the target and hands it to the subclass through onFolderChosen. A typed name
 * that matches a known folder is refused with an error on the input.
 */
package com.gallara.mail.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.view.adapter.FolderAdapter;

import java.util.Collection;

public abstract class MoveEmailDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Folder names available for move.
     */
    private Collection folderNames;

    /** The spinner view */
    private Spinner folderSpinner;

    /** The edit text view */
    private EditText newFolderInput;

    public MoveEmailDialog(Context context, Collection folderNames, String folderToIgnore,
            boolean isThread, int messageCount) {
        super(context);
        // The full collection is kept, including folderToIgnore, so a typed name is checked
        // against every known folder.
        this.folderNames = folderNames;
        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.dialog_move_email, null);
        setView(layout);
        setCancelable(false);
        final TextView descTextView = (TextView) layout.findViewById(R.id.emailMoveTextView);
        folderSpinner = (Spinner) layout.findViewById(R.id.emailMoveFolderSpinner);
        newFolderInput = (EditText) layout.findViewById(R.id.emailMoveNewFolderEditText);
        FolderAdapter adapter = new FolderAdapter(context);
        adapter.replaceAll(folderNames);
        // Remove the starting folder
        adapter.remove(folderToIgnore);
        folderSpinner.setAdapter(adapter);
        // A count of 1 uses a fixed singular text. Any other count is formatted into the plural
        // template; for example, 3 messages gives the message template with 3 substituted.
        if (isThread) {
            if (messageCount == 1) {
                descTextView.setText(R.string.email_move_single_thread_description);
            } else {
                descTextView.setText(String.format(context.getText(
                        R.string.email_move_thread_description).toString(), messageCount));
            }
        } else {
            if (messageCount == 1) {
                descTextView.setText(R.string.email_move_single_message_description);
            } else {
                descTextView.setText(String.format(context.getText(
                        R.string.email_move_message_description).toString(), messageCount));
            }
        }
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel_button),
                this);
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok_button), this);
    }

    protected abstract void onFolderChosen(String chosenFolderName);

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            String folderName;
            // Typed text takes priority over the spinner. An empty input means the selected
            // spinner item is used.
            if (MailUtils.isEmpty(newFolderInput.getText())) {
                // A folder was chosen.
                folderName = (String) folderSpinner.getSelectedItem();
            } else {
                // A new folder name has been typed.
                folderName = newFolderInput.getText().toString();
                // A typed name equal to an existing folder, including the current one, is
                // rejected.
                if (folderNames.contains(folderName)) {
                    newFolderInput.setError(getContext().getText(
                            R.string.email_move_duplicate_folder_name));
                    // Returning here skips onFolderChosen, so no move is requested for a duplicate
                    // name.
                    return;
                }
            }
            onFolderChosen(folderName);
            break;
        default:
            break;
        }
    }

}
