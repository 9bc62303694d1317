/*
 * Local record of one stored mail: server uid, message number, flags, folder, thread id, reference
 * set and a storage key. The key names the pair of encrypted files holding the message, which
 * openHeaders and openBody both resolve under a given directory. The key must therefore be set, by
 * create or setKey, before either is called. Instances sort newest first through compareTo, and
 * that order drives the TreeSets in MessageThread and MessageSet.
 */
package com.gallara.mail.a.message;

import com.gallara.mail.a.identity.AbstractEntity;
import com.gallara.mail.files.AtomicWriteFile;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.files.EncryptedAtomicFile;
import com.gallara.mail.util.LogTags;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.UUID;

public final class MailMessage extends AbstractEntity implements Comparable {
   private static final String TAG = LogTags.tagFor(MailMessage.class);
   /**
    * -1 means the date is unknown, and compareByDate then falls back to number.
    */
   private long date = -1L;
   private String uid;
   private MessageFlags flags;
   private int number;
   private String key;
   private LinkedHashSet references;
   private String folder;
   private long threadId = -1L;

   /**
    * Sorts newest first: this.date 200 against other 100 gives diff -100, so this sorts first. If
    * either date is -1 or the dates are equal, the larger number sorts first.
    */
   public final int compareByDate(MailMessage mailMessage) {
      if(mailMessage.date != -1L && this.date != -1L) {
         long diff = mailMessage.date - this.date;
         if(diff < 0L) {
            return -1;
         }

         if(diff > 0L) {
            return 1;
         }
      }

      // For non-negative numbers this difference cannot overflow.
      return mailMessage.number - this.number;
   }

   public final long getDate() {
      return this.date;
   }

   final AtomicWriteFile openHeaders(File dir, CipherFileStreams encrEngine) {
      File file = new File(dir, this.key + ".headers");
      return new EncryptedAtomicFile(file, encrEngine);
   }

   /**
    * Package-level factory; the id stays -1 from AbstractEntity until setId, and references and
    * thread id are left unset.
    */
   static MailMessage create(long date, String uid, int number, MessageFlags flags, String folder) {
      MailMessage mc = new MailMessage();
      mc.date = date;
      mc.uid = uid;
      mc.number = number;
      mc.folder = folder;
      mc.flags = flags;
      // Millisecond time plus a random UUID keeps the key distinct even for messages created in
      // the same millisecond.
      mc.key = System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
      return mc;
   }

   public final void setNumber(int number) {
      this.number = number;
   }

   public final void setFlags(MessageFlags flags) {
      this.flags = flags;
   }

   public final void setReferences(LinkedHashSet references) {
      this.references = references;
   }

   public final void setKey(String key) {
      this.key = key;
   }

   /**
    * Uses the same key as the headers file but the ".mail" suffix, so both files for a message sit
    * side by side in dir.
    */
   final AtomicWriteFile openBody(File dir, CipherFileStreams encrEngine) {
      File file = new File(dir, this.key + ".mail");
      return new EncryptedAtomicFile(file, encrEngine);
   }

   public final String getKey() {
      return this.key;
   }

   public final void setDate(long maxDate) {
      this.date = maxDate;
   }

   public final void setFolder(String folder) {
      this.folder = folder;
   }

   public final String getFolder() {
      return this.folder;
   }

   public final void setThreadId(long threadId) {
      this.threadId = threadId;
   }

   public final void setUid(String uid) {
      this.uid = uid;
   }

   @Override
   public final int compareTo(Object another) {
      // Throws ClassCastException for anything that is not a MailMessage.
      return this.compareByDate((MailMessage)another);
   }

   public final String getUid() {
      return this.uid;
   }

   public final MessageFlags getFlags() {
      return this.flags;
   }

   public final int getNumber() {
      return this.number;
   }

   public final long getThreadId() {
      return this.threadId;
   }

   public final LinkedHashSet getReferences() {
      return this.references;
   }
}
