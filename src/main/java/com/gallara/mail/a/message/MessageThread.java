/*
 * Groups messages that share references into one sorted thread with an id and a folder. Messages
 * live in a TreeSet ordered by MailMessage.compareTo, so the first one is the newest. The union of
 * all their references is kept, and sharesReference tests another message against it. Threads
 * compare to each other by their newest messages.
 */
package com.gallara.mail.a.message;

import com.gallara.mail.a.identity.AbstractEntity;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MessageThread extends AbstractEntity implements Comparable {
   private static final String TAG = LogTags.tagFor(MessageThread.class);
   private final TreeSet messages = new TreeSet();
   private final Set references = new HashSet();
   private final String folder;

   MessageThread(MailMessage head, long id) {
      // addMessage runs before folder is assigned, and the folder is then taken from the head
      // message.
      this.addMessage(head);
      this.folder = head.getFolder();
      this.id = id;
   }

   MessageThread(Collection thread, String folder, long id) {
      Iterator iterator = thread.iterator();

      while(iterator.hasNext()) {
         MailMessage mailText = (MailMessage)iterator.next();
         this.addMessage(mailText);
      }

      Logger.logVerbose("EmailMessageThread " + thread.size());
      this.folder = folder;
      this.id = id;
   }

   public final MailMessage getFirstMessage() {
      return this.messages.isEmpty()?null:(MailMessage)this.messages.first();
   }

   final void addMessage(MailMessage head) {
      // contains uses compareByDate rather than equals, so a message with the same date and number
      // as one already present counts as a duplicate and is skipped. Each added message must have
      // its references set, because they are merged into the thread's set.
      if(head != null && !this.messages.contains(head)) {
         this.messages.add(head);
         this.references.addAll(head.getReferences());
      }

   }

   public final List getMessages() {
      // Returns a copy, newest first; changes to the list do not reach the thread.
      return new LinkedList(this.messages);
   }

   /**
    * True as soon as any one reference of the other message is among the references gathered from
    * this thread.
    */
   final boolean sharesReference(MailMessage otherMessage) {
      boolean shared = false;
      Iterator iterator = otherMessage.getReferences().iterator();

      while(iterator.hasNext()) {
         String ref = (String)iterator.next();
         if(this.references.contains(ref)) {
            shared = true;
            break;
         }
      }

      return shared;
   }

   public final boolean isEmpty() {
      return this.messages.isEmpty();
   }

   @Override
   public int compareTo(Object another) {
      MessageThread thread1 = (MessageThread)another;
      // Orders threads newest first by their first messages; both threads must be non-empty.
      return this.getFirstMessage().compareByDate(thread1.getFirstMessage());
   }

   public final int size() {
      return this.messages.size();
   }

   public final String getFolder() {
      return this.folder;
   }
}
