package com.gallara.mail.a.message;

import com.gallara.mail.account.IncomingServer;
import com.cynovia.process.PgpException;

import java.io.IOException;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Server operations that differ between IMAP and POP3. Callers pick an instance through create().
 */
abstract class ServerStrategy
{
	// //////////////////////////////////////////////////

	protected final com.gallara.mail.account.IncomingServer account;

	// //////////////////////////////////////////////////

	ServerStrategy(com.gallara.mail.account.IncomingServer account)
	{
		this.account = account;
	}

	// //////////////////////////////////////////////////
	// //////////////////// HELPERS ////////////////////
	// //////////////////////////////////////////////////

	public static ServerStrategy create(IncomingServer account)
	{
		// Only IMAP and POP3 are handled. Any other protocol value throws an
		// IllegalArgumentException.
		switch(account.protocol)
		{
		case IMAP:
			return new ImapStrategy(account);
		case POP3:
			return new PopStrategy(account);
		default:
			throw new IllegalArgumentException("Unsupported server type: " + account.protocol);
		}
	}

	// //////////////////////////////////////////////////
	// ///////// BACKEND SPECIFIC ACTIONS ////////////
	// //////////////////////////////////////////////////

	public abstract MessageFlags getMessageInfo(final Message message, final boolean fetchFlags) throws MessagingException;

	public abstract String getUid(Message message, final Folder folder) throws MessagingException;

	public abstract void deleteMessage(MailMessage message, final Folder folder) throws MessagingException;

	public abstract void ensureFolder(String folderName) throws MessagingException;

	public abstract void markSeen(List messages) throws MessagingException;

	public abstract void copyMessages(List messages, String toFolder, MessageStoreImpl ms) throws PgpException, IOException, MessagingException;

	public abstract Message[] getMessages(List messages, Folder parentFolder) throws MessagingException;

	public abstract Message getMessage(MailMessage message, Folder parentFolder) throws MessagingException;
}
