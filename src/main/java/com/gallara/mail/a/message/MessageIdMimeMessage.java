package com.gallara.mail.a.message;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * A MimeMessage copy that keeps the Message-ID of the message it was built from.
 */
public final class MessageIdMimeMessage extends MimeMessage
{
	// //////////////////////////////////////////////////

	/** The original {@link MimeMessage} on which we operate. */
	private MimeMessage original;

	// //////////////////////////////////////////////////

	/*
		Constructs a new message.
	 */
	public MessageIdMimeMessage(final MimeMessage mimeMessage) throws MessagingException
	{
		super(mimeMessage);
		if(mimeMessage == null)
		{
			throw new NullPointerException("mimeMessage is null");
		}
		// updateMessageID reads this field. JavaMail calls it from saveChanges, so the copy keeps
		// the original Message-ID instead of getting a new one.
		original = mimeMessage;
	}

	// //////////////////////////////////////////////////

	/*
		Copies the message id.
	 */
	@Override
	protected final void updateMessageID() throws MessagingException {
		// Keep the ID of the original message.
		setHeader("Message-ID", original.getMessageID());
	}
}
