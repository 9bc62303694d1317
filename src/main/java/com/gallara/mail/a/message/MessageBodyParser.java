/*
 * Loads a stored MIME message and splits it into display text, attachments and inline parts.
 * loadContent reads the message from storage through loadMessage, then parseContent walks the MIME
 * tree recursively. The first text part becomes the text, PGP-armored text is decrypted with the
 * contact's key and passphrase and parsed again, and multipart children are sorted by their
 * disposition. Results stay in fields and are read through the getters after loadContent returns;
 * later loadContent calls do nothing once text is set.
 */
package com.gallara.mail.a.message;

import com.gallara.mail.a.f.attachment.MimeAttachment;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.files.AtomicWriteFile;
import com.gallara.mail.files.IoUtils;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;
import com.cynovia.process.PgpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

public class MessageBodyParser {
   private static final String TAG = LogTags.tagFor(MessageBodyParser.class);
   /**
    * Matches one "Name: value" line ending in a newline; for example "Charset: utf-8\n" gives
    * group 1 "Charset" and group 2 "utf-8".
    */
   private static final Pattern HEADER_PATTERN = Pattern.compile("([a-zA-Z-]*): (.*)\n");
   private final List attachments = new ArrayList();
   private final List inlineParts = new ArrayList();
   private Session session;
   private AtomicWriteFile storage;
   private Contact contact;
   private String text;
   private ContentType contentType;
   private boolean encrypted = false;
   private int size;

   MessageBodyParser(Session session, AtomicWriteFile storage, Contact contact) {
      this.session = session;
      this.storage = storage;
      this.contact = contact;
   }

   private static InternetHeaders parseHeaders(String message) {
      Matcher matcher = HEADER_PATTERN.matcher(message);
      InternetHeaders headers = new InternetHeaders();

      while(matcher.find()) {
         headers.addHeader(matcher.group(1), matcher.group(2));
      }

      return headers;
   }

   /**
    * Returns the first text/html child. If none matches, the loop ends holding the last child,
    * which is returned instead; null comes back only for zero children.
    */
   private static MimeBodyPart findHtmlPart(MimeMultipart part) throws MessagingException {
      MimeBodyPart alternative = null;

      for(int i = 0; i < part.getCount(); ++i) {
         alternative = (MimeBodyPart)part.getBodyPart(i);
         ContentType contentType = new ContentType(alternative.getContentType());
         if("text/html".equalsIgnoreCase(contentType.getBaseType())) {
            break;
         }
      }

      return alternative;
   }

   private void parseContent(Object content, ContentType contentType) throws PgpException, IOException, MessagingException {
      Logger.logVerbose("parseContent start " + content);
      // Only the first text part is taken: once text and contentType are set, later text parts
      // match neither branch and are dropped.
      if(this.text == null && this.contentType == null && contentType.match("text/*")) {
         String contPart = (String)content;
         // A body that starts with the armor header, after trimming whitespace, counts as
         // encrypted. The decrypted text re-enters this method with the same content type, so it
         // becomes the text unless it is armored again.
         if(contPart.trim().startsWith("-----BEGIN PGP MESSAGE-----")) {
            Logger.logVerbose("PGP message detected");
            this.encrypted = true;
            parseHeaders(contPart);
            contentType.getParameter("charset");
            // the decrypted text is parsed again with the same content type
            parseContent(ServiceRegistry.pgp.decrypt(this.contact.getKeyId(), contPart, this.contact.getPassphrase()), contentType);
         } else {
            this.text = contPart;
            this.contentType = contentType;
         }
      } else if(contentType.match("multipart/*")) {
         MimeMultipart multipart = (MimeMultipart)content;
         String disposition;
         // For multipart/alternative only the HTML part, or the last part, is parsed; the other
         // alternatives are ignored.
         if("alternative".equals(contentType.getSubType())) {
            MimeBodyPart htmlPart = findHtmlPart(multipart);
            parseContent(htmlPart.getContent(), new ContentType(htmlPart.getContentType()));
         } else {
            for(int part = 0; part < multipart.getCount(); ++part) {
               MimeBodyPart bodyPart = (MimeBodyPart)multipart.getBodyPart(part);
               disposition = bodyPart.getDisposition();
               String contentId = bodyPart.getContentID();
               // Parts without a disposition are parsed as content, so nested multiparts and text
               // are handled recursively; dispositions other than attachment and inline are
               // skipped.
               if(MailUtils.isEmpty(disposition)) {
                  parseContent(bodyPart.getContent(), new ContentType(bodyPart.getContentType()));
               } else if(disposition.equalsIgnoreCase("attachment")) {
                  this.attachments.add(new MimeAttachment(bodyPart));
               } else if(disposition.equalsIgnoreCase("inline")) {
                  // An inline part with no Content-ID is kept as an ordinary attachment; one with
                  // an ID goes to inlineParts together with that ID.
                  if(MailUtils.isEmpty(contentId)) {
                     this.attachments.add(new MimeAttachment(bodyPart));
                  } else {
                     this.inlineParts.add(new InlinePart(bodyPart, contentId));
                  }
               }
            }
         }
      }

      Logger.logVerbose("parseContent end " + content);
   }

   public final String getText() {
      return this.text;
   }

   public final ContentType getContentType() {
      return this.contentType;
   }

   public final List getAttachments() {
      return this.attachments;
   }

   public final List getInlineParts() {
      return this.inlineParts;
   }

   public final boolean isEncrypted() {
      return this.encrypted;
   }

   final MimeMessage loadMessage() {
      InputStream in = null;

      MimeMessage message;
      // The storage stream is opened on each call and closed in finally; MimeMessage reads the
      // stream while it is constructed. Any failure is rethrown unchecked.
      try {
         in = this.storage.openRead();
         message = new MimeMessage(this.session, in);
      } catch (Exception e) {
         throw new UnsupportedOperationException("Error while loading message", e);
      } finally {
         IoUtils.closeQuietly(in);
      }

      return message;
   }

   final void loadContent() throws PgpException, IOException, MessagingException {
      Logger.logVerbose("loadContent start");
      // text doubles as the loaded marker; the lists are cleared first so a retry after a failed
      // parse does not duplicate entries.
      if(this.text == null) {
         this.attachments.clear();
         this.inlineParts.clear();
         MimeMessage message = this.loadMessage();
         this.size = message.getSize();
         Logger.logVerbose("loadContent 1");
         ContentType ct = new ContentType(message.getContentType());
         Logger.logVerbose("loadContent 2");
         Object cont = message.getContent();
         Logger.logVerbose("loadContent 3");
         this.parseContent(cont, ct);
      }

      Logger.logVerbose("loadContent end");
   }
}
