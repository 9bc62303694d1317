/*
 * Supplies folder names to a spinner-style widget. getView builds the closed display without an
 * icon or padding, and getDropDownView builds each drop-down row with a folder icon. Both go
 * through bindFolderView, which inflates or reuses a TextView. It maps the four known folder names
 * to localized labels and icons and shows any other name as it is, with a generic icon.
 */
package com.gallara.mail.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallara.mail.R;

import java.util.Collection;

public final class FolderAdapter extends ReplaceableArrayAdapter {

    public FolderAdapter(Context context) {
        super(context);
    }

    /**
     * target is the recycled view, if there is one; showIcon picks between the drop-down style and
     * the plain closed style.
     */
    private View bindFolderView(int position, View target, boolean showIcon) {
        View view;
        if (target == null) { // see if convertView is not null it is reused
            // Inflates without a parent, so the layout's root params are not applied.
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_folder, null);
        } else {
            view = target;
        }
        // The item_folder root must be a TextView, and the items must be Strings, or these casts
        // fail.
        TextView txtView = (TextView) view;
        final String folder = (String) getItem(position);
        // Removes any icon and padding, so a reused view shows as plain text in the closed
        // spinner.
        if (!showIcon) {// Simple spinner is displayed
            txtView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            txtView.setPadding(0, 0, 0, 0);
        }
        //-- Set folder name
        if (folder.equals("INBOX")) {
            // Matching is exact and case-sensitive: for example "INBOX" gets the localized label,
            // while "Inbox" falls through to the raw name.
            txtView.setText(R.string.folder_inbox);
            if (showIcon) {
                txtView.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_folder_inbox), null, null, null);
            }
        } else if (folder.equals("Sent")) {
            txtView.setText(R.string.folder_sent);
            if (showIcon) {
                txtView.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_folder_sent), null, null, null);
            }
        } else if (folder.equals("Trash")) {
            txtView.setText(R.string.folder_trash);
            if (showIcon) {
                txtView.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_folder_trash), null, null, null);
            }
        } else if (folder.equals("Drafts")) {
            txtView.setText(R.string.folder_draft);
            if (showIcon) {
                txtView.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_folder_draft), null, null, null);
            }
        } else {
            // An unknown folder keeps its server name and gets the generic folder icon.
            txtView.setText(folder);
            if (showIcon) {
                txtView.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_folder), null, null, null);
            }
        }
        return view;
    }

    @Override
    public final void replaceAll(Collection collection) {
        // Only delegates to the parent class; the item list is replaced there.
        super.replaceAll(collection);
    }

    @Override
    public final View getDropDownView(int position, View target, ViewGroup parent) {
        // Drop-down rows show icons.
        return bindFolderView(position, target, true);
    }

    @Override
    public final View getView(int position, View target, ViewGroup parent) {
        // The closed selection shows text only.
        return bindFolderView(position, target, false);
    }

}
