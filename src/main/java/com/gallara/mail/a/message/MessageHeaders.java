/*
 * Keeps the summary fields of one message and persists them as a JSON object through an
 * AtomicWriteFile. The fields are subject, date, sender, recipients by type, sign state, signer id
 * and a shortened body. readMessage fills them from a parsed MimeMessage and writes them at once,
 * and readJson restores them from storage later. writeJson needs date to be set, so one of those
 * two must run before it. Setters such as setBody and setSignState change only memory until
 * writeJson is called again; both JSON methods are synchronized on the instance.
 */
package com.gallara.mail.a.message;

import com.gallara.mail.files.AtomicWriteFile;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageHeaders {
   private static final String TAG = LogTags.tagFor(MessageHeaders.class);
   /**
    * Parses the date text at the end of a Received header: abbreviated weekday, day, month name,
    * four-digit year, 24-hour time and zone, in English.
    */
   private static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
   private String subject;
   private Date date;
   private InternetAddress from;
   /**
    * Maps each RecipientType to an InternetAddress array; a type that never had recipients has no
    * entry.
    */
   private Map recipients = new HashMap();
   private SignState signState = SignState.Unknown;
   private final AtomicWriteFile storage;
   private String signedId;
   private String body;

   MessageHeaders(AtomicWriteFile storage) {
      this.storage = storage;
   }

   /**
    * A null array leaves the map untouched. Every element must be an InternetAddress or the cast
    * throws.
    */
   private void putRecipients(Address[] recipients, RecipientType type) {
      if(recipients != null) {
         InternetAddress[] addresses = new InternetAddress[recipients.length];

         for(int i = 0; i < recipients.length; ++i) {
            addresses[i] = (InternetAddress)recipients[i];
         }

         this.recipients.put(type, addresses);
      }

   }

   /**
    * Tries the Date header first, then the text after the last semicolon of the first Received
    * header, and finally the current time, so the result is never null.
    */
   private static Date parseSentDate(MimeMessage message) throws MessagingException {
      Date date = message.getSentDate();
      if(date == null) {
         String[] received = message.getHeader("Received");
         if(received != null && received.length > 0) {
            int index = received[0].lastIndexOf(";");
            if(index != -1) {
               try {
                  String dateText = received[0].substring(index + 1).trim();
                  date = DATE_FORMAT.parse(dateText);
               } catch (ParseException e) {
                  Logger.logDebug("Error parsing received date. " + e.getMessage());
               }
            }
         }

         if(date == null) {
            date = new Date();
         }
      }

      return date;
   }

   public final InternetAddress getFrom() {
      return this.from;
   }

   public final void setSignState(SignState signState) {
      this.signState = signState;
   }

   final void setSignedId(String signedId) {
      this.signedId = signedId;
   }

   final void readMessage(MimeMessage message) throws MessagingException {
      this.subject = message.getSubject();
      Address[] from = message.getFrom();
      // The sender is kept only when exactly one From address exists; none or several leave from
      // unchanged.
      if(from != null && from.length == 1) {
         this.from = (InternetAddress)from[0];
      }

      this.date = parseSentDate(message);
      this.putRecipients(message.getRecipients(RecipientType.TO), RecipientType.TO);
      this.putRecipients(message.getRecipients(RecipientType.CC), RecipientType.CC);
      this.putRecipients(message.getRecipients(RecipientType.BCC), RecipientType.BCC);
      this.writeJson();
   }

   public final InternetAddress[] getRecipients(RecipientType type) {
      InternetAddress[] addresses = (InternetAddress[])this.recipients.get(type);
      // A missing type yields an empty array rather than null, which getAllRecipients relies on.
      return addresses == null?new InternetAddress[0]:addresses;
   }

   public final String getSubject() {
      return this.subject;
   }

   final void setBody(String body) {
      // Keeps a preview: a 200-character body becomes its first 150 characters plus "...", 153 in
      // all. Bodies of 150 or fewer characters are kept as they are, and null stays null.
      if(body != null && body.length() > 150) {
         this.body = body.substring(0, 150) + "...";
      } else {
         this.body = body;
      }

   }

   /**
    * Concatenates TO, then CC, then BCC, keeping any address that appears under more than one
    * type.
    */
   public final InternetAddress[] getAllRecipients() {
      List allRecipients = new ArrayList();
      allRecipients.addAll(Arrays.asList(this.getRecipients(RecipientType.TO)));
      allRecipients.addAll(Arrays.asList(this.getRecipients(RecipientType.CC)));
      allRecipients.addAll(Arrays.asList(this.getRecipients(RecipientType.BCC)));
      return (InternetAddress[])allRecipients.toArray(new InternetAddress[0]);
   }

   public final Date getDate() {
      return this.date;
   }

   public final String getSignedId() {
      return this.signedId;
   }

   public final SignState getSignState() {
      return this.signState;
   }

   public final String getBody() {
      return this.body;
   }

   final synchronized void readJson() throws IOException {
      try {
         JSONObject json = this.storage.readJsonObject();
         // A missing subject is not an error, but a missing or non-numeric "date" throws and
         // surfaces as IOException.
         this.subject = json.optString("subject");
         this.date = new Date(json.getLong("date"));
         if(json.has("body")) {
            this.body = json.getString("body");
         }

         if(json.has("from")) {
            // Only the first parsed address is used as the sender.
            this.from = (InternetAddress)InternetAddress.parse(json.getString("from"))[0];
         }

         if(json.has("recipients-to")) {
            this.recipients.put(RecipientType.TO, InternetAddress.parse(json.getString("recipients-to")));
         }

         if(json.has("recipients-cc")) {
            this.recipients.put(RecipientType.CC, InternetAddress.parse(json.getString("recipients-cc")));
         }

         if(json.has("recipients-bcc")) {
            this.recipients.put(RecipientType.BCC, InternetAddress.parse(json.getString("recipients-bcc")));
         }

         if(json.has("signed")) {
            // Codes go through SignState.fromCode, so an unrecognised number becomes Unknown.
            this.signState = SignState.fromCode(json.getInt("signed"));
         }

         if(json.has("signed-id")) {
            this.signedId = json.getString("signed-id");
         }

      } catch (JSONException e) {
         throw new IOException("Error reading message header", e);
      } catch (AddressException e) {
         throw new IOException("Error reading message header", e);
      }
   }

   public final synchronized void writeJson() {
      try {
         JSONObject json = new JSONObject();
         json.put("subject", this.subject);
         json.put("date", this.date.getTime());
         if(this.body != null) {
            json.put("body", this.body);
         }

         if(this.from != null) {
            json.put("from", InternetAddress.toString(new Address[]{this.from}));
         }

         InternetAddress[] recipients = (InternetAddress[])this.recipients.get(RecipientType.TO);
         // Empty or absent recipient lists are not written, and readJson then leaves that type
         // without an entry.
         if(recipients != null && recipients.length > 0) {
            json.put("recipients-to", InternetAddress.toString(recipients));
         }

         recipients = (InternetAddress[])this.recipients.get(RecipientType.CC);
         if(recipients != null && recipients.length > 0) {
            json.put("recipients-cc", InternetAddress.toString(recipients));
         }

         recipients = (InternetAddress[])this.recipients.get(RecipientType.BCC);
         if(recipients != null && recipients.length > 0) {
            json.put("recipients-bcc", InternetAddress.toString(recipients));
         }

         // The sign state is always written as its numeric code, which is Unknown by default.
         json.put("signed", this.signState.getCode());
         if(this.signedId != null) {
            json.put("signed-id", this.signedId);
         }

         this.storage.writeJsonObject(json);
      } catch (JSONException e) {
         // Save failures are rethrown unchecked, so readMessage declares no checked exception for
         // the write.
         throw new UnsupportedOperationException("Email headers save error", e);
      } catch (IOException e) {
         throw new UnsupportedOperationException("Email headers save error", e);
      }
   }
}
