/*
 * Named TreeSet copy of a collection, sorted by element order; elements that compare equal
 * collapse into one.
 */
package com.gallara.mail.a.message;

import java.util.Collection;
import java.util.TreeSet;

public final class MessageSet extends TreeSet {
   private final String name;

   public MessageSet(Collection mailMessageCollection, String name) {
      super(mailMessageCollection);
      this.name = name;
   }

   public final String getName() {
      return this.name;
   }
}
