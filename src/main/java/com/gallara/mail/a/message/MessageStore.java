/*
 * Contract of the message service registered as "message" in ServiceRegistry. It covers syncing
 * and fetching folders, loading bodies and summaries, and deleting, moving, marking and sending
 * messages. In this package, BackgroundFetcher runs fetchMissingHeaders with a limit of 300 and
 * then fetchMissingBodies for each name from getFolderNames. MessageLoader calls loadMessage
 * before loadSummary for a single message.
 */
package com.gallara.mail.a.message;

import com.gallara.mail.core.Persistable;
import com.gallara.mail.a.f.pool.MessagePool;
import com.gallara.mail.util.ProgressListener;
import com.cynovia.process.PgpException;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public interface MessageStore extends Persistable 
{

	public abstract int fetchMissingBodies(String folder) throws IOException, MessagingException;

	public abstract int fetchMissingHeaders(String folderName, int limit) throws IOException, MessagingException;

	public abstract MessageBodyParser loadMessage(final MailMessage message) throws PgpException, IOException, MessagingException;
	
	public abstract MailMessage findMessage(long id);
	
	public abstract MessageThread findThread(long id, String name);

	public abstract void syncFolder(String folderName, ProgressListener listener) throws IOException, MessagingException;

	public abstract void deleteMessages(List messages) throws PgpException, IOException, MessagingException;

	public abstract void moveMessagesTo(List messages, String destFolder) throws PgpException, IOException, MessagingException;

	public abstract void sendMessage(final InternetAddress[] to, final InternetAddress[] cc, final InternetAddress[] bcc, final String subject,
			final String text, final String textType, final List attachmentList, final ReplyMode replyMode, final MailMessage replyTo,
			boolean cipher, boolean sign) throws PgpException, IOException, MessagingException;
	
	public abstract int getUnreadCount(String serverFolder);
	
	/**
	 * PopStrategy.copyMessages calls loadMessage and then this method for each message, in place
	 * of a server-side copy.
	 */
	public abstract MessageHeaders loadSummary(MailMessage mb) throws IOException, MessagingException;
	
	public abstract void setSeen(List messages) throws MessagingException;
	
	public abstract MessageSet getFolder(String name);
	
	public abstract void refresh() throws IOException, MessagingException;
	
	public abstract Set getFolderNames();
	
	public abstract MessagePool getPool();

}
