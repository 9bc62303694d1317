/*
 * Base of the per-protocol backends. create picks ImapStrategy or PopStrategy from the server's
 * protocol. Each subclass implements the abstract operations against the shared IncomingServer
 * held in the protected server field. copyMessages also receives the MessageStoreImpl so a backend
 * can work through the store instead of the server.
 */
package com.gallara.mail.a.message;

import com.gallara.mail.account.IncomingServer;
import com.cynovia.process.PgpException;

import java.io.IOException;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

abstract class ServerStrategy
{
	// //////////////////////////////////////////////////

	protected final IncomingServer server;

	// //////////////////////////////////////////////////

	ServerStrategy(IncomingServer server)
	{
		this.server = server;
	}

	// //////////////////////////////////////////////////
	// //////////////////// HELPERS ////////////////////
	// //////////////////////////////////////////////////

	public static ServerStrategy create(IncomingServer server)
	{
		switch(server.protocol)
		{
		case IMAP:
			return new ImapStrategy(server);
		case POP3:
			return new PopStrategy(server);
		default:
			// Any protocol besides IMAP and POP3 is rejected here instead of getting a backend.
			throw new IllegalArgumentException("Unsupported server type: " + server.protocol);
		}
	}

	// //////////////////////////////////////////////////
	// ///////// BACKEND SPECIFIC ACTIONS ////////////
	// //////////////////////////////////////////////////

	public abstract MessageFlags getMessageInfo(final Message message, final boolean fetchFlags) throws MessagingException;

	/**
	 * The returned text is what later lookups depend on: ImapStrategy parses it back with
	 * Long.parseLong, while PopStrategy returns an empty string outside INBOX.
	 */
	public abstract String getUid(Message message, final Folder folder) throws MessagingException;

	public abstract void deleteMessage(MailMessage message, final Folder folder) throws MessagingException;

	public abstract void ensureFolder(String folderName) throws MessagingException;

	public abstract void markSeen(List messages) throws MessagingException;

	public abstract void copyMessages(List messages, String toFolder, MessageStoreImpl ms) throws PgpException, IOException, MessagingException;

	public abstract Message[] getMessages(List messages, Folder parentFolder) throws MessagingException;

	public abstract Message getMessage(MailMessage message, Folder parentFolder) throws MessagingException;
}
