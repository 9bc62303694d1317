package com.gallara.mail.a.message;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.tasks.CronTask;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/*
	{@link BackgroundFetcher} is a background task (more especially a {@link com.gallara.mail.core.tasks.CronTask}
	responsible for fetching messages bodies from the server periodically.
 */
public class BackgroundFetcher extends CronTask
{
	private static final String TAG = LogTags.tagFor(BackgroundFetcher.class);

	// //////////////////////////////////////////////////

	/* The context in which we operate. */
	final private Context context;

	// //////////////////////////////////////////////////

	/*
		Constructs a background fetcher for the passed context.
	 */
	public BackgroundFetcher(Context context)
	{
		// Runs every 5 minutes.
		super(5L, TimeUnit.MINUTES, "messages.background.fetcher" /* The type of this task. */);
		this.context = context;
	}

	// //////////////////////////////////////////////////

	@Override
	public final void execute()
	{
		/* When only the user is logged in can the task be executed. */
		KeyService security = (KeyService) ServiceRegistry.getService("security");
		// Nothing is fetched unless the user is logged in.
		if(security == null || !security.isLoggedIn())
		{
			return;
		}

		/* Before beeing executed we check that the user is opperating on WiFi. */
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only Wi-Fi counts. On mobile data, or without Wi-Fi (null), the run is skipped entirely.
		if(wifiNetworkInfo == null || !wifiNetworkInfo.isConnected())
		{
			Logger.logInfo("Fetch canceled because wifi is not used");
			return;
		}
		/* We check the flash memory availability. */
		StatFs flashStat = new StatFs(Environment.getDataDirectory().getPath());
		long flashAvailable = flashStat.getAvailableBlocks() * (long) flashStat.getBlockSize();
		// 157286400 bytes = 150 × 1024 × 1024, so a run needs at least 150 MB free on the data
		// partition. The long cast keeps blocks × block size from overflowing int.
		if(flashAvailable < 157286400L)
		{
			Logger.logInfo("Fetch canceled because the flash memory is full (" + (flashAvailable / (1024 * 1024)) + "MB remaining)");
			return;
		}

		/* We fetch the bodies. */
		try
		{
			MessageStore ms = (MessageStore) ServiceRegistry.getService("message");
			final Set folders = MailUtils.orderFolders(ms.getFolderNames());
			for(Iterator folderIterator = folders.iterator(); folderIterator.hasNext();)
			{
				String folderName = (String) folderIterator.next();
				Logger.logVerbose("Prefetching messages in folder " + folderName);

				// Asks for up to 300 messages per folder, in the order given by orderFolders.
				ms.fetchMissingHeaders(folderName, 300);

				ms.fetchMissingBodies(folderName);
			}
		}
		catch(Throwable e)
		{
			Logger.logTrace("Error prefetching bodies");
		}
	}
}
