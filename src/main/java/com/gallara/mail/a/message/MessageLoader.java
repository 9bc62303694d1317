package com.gallara.mail.a.message;

import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.util.HtmlUtils;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;
import com.cynovia.process.PgpException;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Loads a message's body and summary, fills in any summary fields still missing, and saves the
 * summary again only when one of them changed.
 */
public class MessageLoader
{
	private static final String TAG = LogTags.tagFor(MessageLoader.class);

	// //////////////////////////////////////////////////

	/** The message body. */
	private MessageBodyParser bodyParser;

	/** The message summary. */
	private MessageHeaders headers;

	/** The mail message. */
	private MailMessage	message;

	// //////////////////////////////////////////////////

	/*
		Constructs a message loader. Should not be called directly. Instead one should call {@link #load(MailMessage)}.
	 */
	private MessageLoader(MessageBodyParser bodyParser, MessageHeaders summary, MailMessage message)
	{
		this.bodyParser = bodyParser;
		this.headers = summary;
		this.message = message;
	}

	// //////////////////////////////////////////////////

	/**
	 * Loads a message, filling it's headers and body.
	 */
	public static MessageLoader load(MailMessage message) throws PgpException, IOException, MessagingException
	{
		// Set by every branch that changes the summary, so the summary is written at most once, at
		// the end.
		boolean rewriteSummary = false;
		MessageStore ms = (MessageStore) ServiceRegistry.getService("message");
		ContactRepository cr = (ContactRepository) ServiceRegistry.getService("contact");

		Logger.logVerbose("load getting body " + message.getUid());
		MessageBodyParser body = ms.loadMessage(message);

		Logger.logVerbose("load getting headers " + message.getUid());
		MessageHeaders summary = ms.loadSummary(message);
		Contact ownerContact = cr.getOwner();
		// The body text is cached in the summary. HTML bodies are stored as plain text; any other
		// or unknown type is stored as is.
		if(summary.getBody() == null)
		{
			Logger.logVerbose("load no body summary " + message.getUid());
			final ContentType contentType = body.getContentType();
			if(contentType != null && "text/html".equalsIgnoreCase(contentType.getBaseType()))
			{
				summary.setBody(HtmlUtils.toPlainText(body.getText()));
			}
			else
			{
				summary.setBody(body.getText());
			}
			rewriteSummary = true;
		}

		// Only states that are still open are checked again. Signed and NotSigned are kept without
		// reparsing the MIME message.
		if(summary.getSignState() == SignState.Unknown || summary.getSignState() == SignState.SignedButUserNotValidated)
		{
			Logger.logVerbose("load no signer " + message.getUid()+", "+summary.getSignState());
			// We parse the message.
			final MimeMessage mime = body.loadMessage();

			// We analyze the contenttype of the message
			final ContentType contentType = new ContentType(mime.getContentType());

			final Object content = mime.getContent();
			if(content == null)
			{
				// There is no content. We have nothing to do.
			}
			else if("text/plain".equals(contentType.getBaseType()))
			{
				// We have a text/plain element
				Logger.logVerbose("load other type " + message.getUid() + ", ContentTypes.TEXT_PLAIN .");
				final String contentStr = (String) content;

				// Only a leading armor header counts. Text with a PGP block after other text is
				// marked NotSigned.
				if(contentStr.startsWith("-----BEGIN PGP MESSAGE-----") 
						|| contentStr.startsWith("-----BEGIN PGP SIGNED MESSAGE-----")
						|| contentStr.startsWith("-----BEGIN PGP SIGNATURE-----"))
				{
					// A single PGP element. We need to extract the gpg
					// signers from it.
					final String signedId = ServiceRegistry.pgp.verify(ownerContact.getKeyId(), contentStr, ownerContact.getPassphrase());
					if(signedId != null)
					{
						summary.setSignState(SignState.Signed);
						summary.setSignedId(signedId);
					}
					else
					{
						summary.setSignState(SignState.SignedButUserNotValidated);
					}
					rewriteSummary = true;
				}
				else
				{
					// We have a true text/plain element.
					summary.setSignState(SignState.NotSigned);
					rewriteSummary = true;
				}
			}
			else if(content instanceof Multipart)
			{
				final MimeMultipart mimeMultiPart = (MimeMultipart) content;
				// Each inline part overwrites the sign state and signed id, so the last inline
				// part decides the result. Parts with a disposition never change it.
				for(int i = 0; i < mimeMultiPart.getCount(); i++)
				{
					final BodyPart mbp2 = mimeMultiPart.getBodyPart(i);
					final String disposition = mbp2.getDisposition();
					// An inline part whose content is no String (a nested multipart, an image) is
					// skipped like an empty one.
					if(MailUtils.isEmpty(disposition))
					{
						// No disposition is an inline element. Let's check if
						// it is a pgp-encoded element.
						final String signedText = mbp2.getContent() instanceof String ? (String) mbp2.getContent() : null;
						if(signedText != null)
						{
							if(signedText.startsWith("-----BEGIN PGP MESSAGE-----") 
									|| signedText.startsWith("-----BEGIN PGP SIGNED MESSAGE-----")
									|| signedText.startsWith("-----BEGIN PGP SIGNATURE-----"))
							{
								// A pgp element: we verify its signer.
								final String signedId =  ServiceRegistry.pgp.verify(ownerContact.getPgpKey().getName(),signedText, ownerContact.getPgpKey().getPassphrase());
								if(signedId != null)
								{
									summary.setSignState(SignState.Signed);
									summary.setSignedId(signedId);
								}
								else
								{
									summary.setSignState(SignState.SignedButUserNotValidated);
								}
								rewriteSummary = true;
							}
							else
							{
								// A plain text element, shown as regular text.
								summary.setSignState(SignState.NotSigned);
								rewriteSummary = true;
							}
						}
					}
					else if(disposition.equalsIgnoreCase(Part.ATTACHMENT))
					{
						/* TODO : we should certainly process this also */
					}
					Logger.logVerbose("sendCipheredMessage " +mbp2.getContentType() + ", "+(mbp2.getContent() instanceof String));
				}
			}
			else
			{
				Logger.logVerbose("load other type " + message.getUid() + ", " + contentType.getBaseType());
			}
		}
		// Nothing is written when the summary was already complete and its sign state was final.
		if(rewriteSummary)
			summary.writeJson();
		Logger.logVerbose("Message loaded " + message.getUid());

		return new MessageLoader(body, summary, message);
	}

	// //////////////////////////////////////////////////

	public final MessageBodyParser getBody()
	{
		return bodyParser;
	}

	public final MailMessage getMessage()
	{
		return message;
	}

	public final MessageHeaders getSummary()
	{
		return headers;
	}
}
