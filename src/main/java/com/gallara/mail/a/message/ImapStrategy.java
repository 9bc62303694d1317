/*
 * IMAP backend for ServerStrategy that finds each stored MailMessage by its numeric server UID.
 * Batch operations group the messages by folder name and open each source folder read-write. They
 * then turn UIDs into server messages and drop the ones no longer present before setting flags or
 * copying. markSeen sets SEEN in each folder. copyMessages copies into a destination folder,
 * creating it if needed, and then flags the source messages DELETED.
 */
package com.gallara.mail.a.message;

import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.util.MailUtils;
import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * IMAP backend. A message's uid is parsed as its server UID, so it must hold a decimal
 * long or a NumberFormatException is thrown.
 */
final class ImapStrategy extends ServerStrategy
{
	// //////////////////////////////////////////////////

	ImapStrategy(IncomingServer server)
	{
		super(server);
	}

	// //////////////////////////////////////////////////
	// /////////////////// HELPERS /////////////////////
	// //////////////////////////////////////////////////

	/**
	 * Maps message to their folders.
	 */
	private static Map groupByFolder(Collection messages)
	{
		// Each list keeps the input order of its messages, but the order of the folders follows
		// HashMap and is unspecified.
		Map groupsMap = new HashMap();
		for(Iterator iter = messages.iterator(); iter.hasNext();)
		{
			MailMessage msg = (MailMessage) iter.next();
			String folderName = msg.getFolder();
			if(!groupsMap.containsKey(folderName))
			{
				groupsMap.put(folderName, new ArrayList());
			}
			List list = (List) groupsMap.get(folderName);
			list.add(msg);
		}
		return groupsMap;
	}

	/**
	 * The messages a folder still holds: getMessages gives null for a UID gone from the server.
	 */
	private static Message[] present(Message[] messages)
	{
		// The array is copied into an ArrayList because the fixed-size list from Arrays.asList
		// would reject removeAll once a null is found. Example: [m1, null, m3] becomes [m1, m3].
		List result = new ArrayList(Arrays.asList(messages));
		result.removeAll(Collections.singleton(null));
		return (Message[]) result.toArray(new Message[0]);
	}

	// //////////////////////////////////////////////////
	// ////////// BACKEND SPECIFIC ACTIONS /////////////
	// //////////////////////////////////////////////////

	@Override
	public final MessageFlags getMessageInfo(Message message, boolean fetchFlags) throws MessagingException
	{
		// fetchFlags is ignored, so flags are always read; PopStrategy honours it instead.
		return MessageFlags.fromMessage(message);
	}

	@Override
	public final String getUid(Message message, Folder folder) throws MessagingException
	{
		// The long UID becomes decimal text, the form that getMessages, getMessage and
		// deleteMessage parse back with Long.parseLong.
		return String.valueOf(((IMAPFolder) folder).getUID(message));
	}

	@Override
	public final void deleteMessage(MailMessage message, Folder folder) throws MessagingException
	{
		IMAPFolder imapFolder = (IMAPFolder) folder;
		// A message already expunged on the server, or gone from it (null), is not flagged again.
		Message msg = imapFolder.getMessageByUID(Long.parseLong(message.getUid()));
		if(msg != null && !msg.isExpunged())
		{
			// The message is only flagged here; it stays on the server until the folder is
			// expunged.
			msg.setFlag(Flags.Flag.DELETED, true);
		}
	}

	@Override
	public final void ensureFolder(String folderName) throws MessagingException
	{
		Folder keyFolder = server.getFolder(folderName);
		if(!keyFolder.exists())
		{
			keyFolder.create(Folder.HOLDS_MESSAGES);
		}
	}

	@Override
	public final void markSeen(List messages) throws MessagingException
	{
		Map groups = groupByFolder(messages);
		Folder folder = null;
		for(Iterator iter = groups.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			try
			{
				String folderName = (String) entry.getKey();
				// The folder is opened read-write because setting flags needs write access, and
				// the finally block closes it even when flagging throws.
				folder = server.getFolder(folderName);
				folder.open(Folder.READ_WRITE);
				List folderMessages = (List) entry.getValue();
				folder.setFlags(present(getMessages(folderMessages, folder)), new Flags(Flags.Flag.SEEN), true);
			}
			finally
			{
				MailUtils.closeFolder(folder, false);
			}
		}
	}

	@Override
	public final void copyMessages(List messages, String toFolder, MessageStoreImpl ms) throws MessagingException
	{
		Folder destFolder = null;
		Folder folder = null;
		try
		{
			// The destination is created if missing and stays open across all source groups; only
			// the outer finally closes it.
			destFolder = server.getFolder(toFolder);
			if(!destFolder.exists())
			{
				destFolder.create(Folder.HOLDS_MESSAGES);
			}
			destFolder.open(Folder.READ_WRITE);
			Map groups = groupByFolder(messages);
			for(Iterator iter = groups.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iter.next();
				try
				{
					folder = server.getFolder((String) entry.getKey());
					folder.open(Folder.READ_WRITE);
					List folderMessages = (List) entry.getValue();
					Message[] msgArr = present(getMessages(folderMessages, folder));
					folder.copyMessages(msgArr, destFolder);
					// Flagging the copied sources DELETED turns the copy into a move. The source
					// folder is then closed with true here, where markSeen passes false.
					folder.setFlags(msgArr, new Flags(Flags.Flag.DELETED), true);
				}
				finally
				{
					MailUtils.closeFolder(folder, true);
				}
			}
		}
		finally
		{
			MailUtils.closeFolder(destFolder, false);
		}
	}

	@Override
	public final Message[] getMessages(List messages, Folder parentFolder) throws MessagingException
	{
		IMAPFolder f = (IMAPFolder) parentFolder;
		// The UIDs keep the list order, so result index i matches messages.get(i). An empty list
		// gives an empty array.
		long[] uids = new long[messages.size()];
		for(int i = 0; i < uids.length; i++)
		{
			MailMessage msg = (MailMessage) messages.get(i);
			uids[i] = Long.parseLong(msg.getUid());
		}
		return f.getMessagesByUID(uids);
	}

	@Override
	public final Message getMessage(MailMessage message, Folder parentFolder) throws MessagingException
	{
		// Null when the UID no longer exists on the server, the case deleteMessage checks for.
		return ((IMAPFolder) parentFolder).getMessageByUID(Long.parseLong(message.getUid()));
	}
}
