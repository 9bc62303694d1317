/*
 * Sorts files newest first: a file modified at 2000 ms comes before one modified at 1000 ms, and
 * equal times compare as 0.
 */
package com.gallara.mail.activities.tasks;

import java.io.File;
import java.util.Comparator;

final class ModifiedDateComparator implements Comparator<File> {
  /**
   * {@inheritDoc}
   *
   * @return -, 0 or +
   */
  @Override
  public final int compare(final File lhs, final File rhs) {
    if (lhs.lastModified() > rhs.lastModified()) {
      return -1;
    } else if (lhs.lastModified() < rhs.lastModified()) {
      return 1;
    } else {
      return 0;
    }
  }
}
