package com.gallara.mail.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Attachment menu: 0 picks files and 1 takes a photo. The request codes 1 and 2 identify each
 * result when it returns.
 */
final class AttachmentOptionsListener implements DialogInterface.OnClickListener
{
	final EmailEditorActivity activity;

	AttachmentOptionsListener(EmailEditorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();

		switch (which)
		{
			// Add a file to the message
			case 0:
				Intent i = new Intent(activity, AddAttachmentFilesActivity.class);
				activity.startActivityForResult(i, 1);
				break;

			// Take a photo with the camera
			case 1:
				try
				{
					activity.photoFile = File.createTempFile("attachment-", ".jpg", activity.getCacheDir());
					// The temp file is made writable and executable for all users, not only the
					// owner.
					activity.photoFile.setWritable(true, false);
					activity.photoFile.setExecutable(true, false);

					// The camera app writes the image through a content URI of the manifest's
					// file provider, with a write grant on this intent.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Uri uri = FileProvider.getUriForFile(activity, "com.gallara.mail.fileprovider", activity.photoFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					activity.startActivityForResult(intent, 2);
				}
				catch (IOException e)
				{
					// A temp file that cannot be created fails as an unchecked exception, not a
					// silent no-op.
					throw new UnsupportedOperationException("Error taking photo", e);
				}
				break;

			default:
				break;
		}
	}
}
