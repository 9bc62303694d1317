/*
 * Compact bit set for the mail flags the app tracks, built from a javax.mail message by
 * fromMessage and read back through isDeleted and isSeen. The bits used are 1 for deleted, 16 for
 * answered, 256 for draft and 4096 for seen.
 */
package com.gallara.mail.a.message;

import javax.mail.Flags.Flag;
import javax.mail.Message;
import javax.mail.MessagingException;

public final class MessageFlags {
   public static MessageFlags DELETED = new MessageFlags(1);
   public static MessageFlags SEEN = new MessageFlags(4096);
   private int bits;

   public MessageFlags(int bits) {
      this.bits = bits;
   }

   static MessageFlags fromMessage(Message message) throws MessagingException {
      // Answered and draft bits are recorded but have no getter here; they are only visible
      // through getBits.
      int flags = 0;
      if(message.isSet(Flag.DELETED)) {
         flags |= 1;
      }

      if(message.isSet(Flag.ANSWERED)) {
         flags |= 16;
      }

      if(message.isSet(Flag.DRAFT)) {
         flags |= 256;
      }

      if(message.isSet(Flag.SEEN)) {
         flags |= 4096;
      }

      return new MessageFlags(flags);
   }

   public final int getBits() {
      return this.bits;
   }

   public final boolean isDeleted() {
      return (this.bits & 1) != 0;
   }

   public final boolean isSeen() {
      return (this.bits & 4096) != 0;
   }

   public final void markSeen() {
      this.bits |= 4096;
   }

   @Override
   public final boolean equals(Object obj) {
      return obj != null && obj instanceof MessageFlags && this.bits == ((MessageFlags)obj).bits;
   }

   @Override
   public final int hashCode() {
      int result = 1;
      result = 31 * result + this.bits;
      return result;
   }

   @Override
   public final String toString() {
      // A message that is both deleted and seen has bits 4097 and prints as "Flags=0x1001".
      return "Flags=0x" + Integer.toHexString(this.bits);
   }
}
