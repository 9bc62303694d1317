/*
 * Lists visible files under a public external-storage directory off the calling thread. listFiles
 * starts a ListFilesTask, which calls collectFiles and then sorts the result newest first.
 */
package com.gallara.mail.activities.tasks;

import android.os.Handler;

import java.io.File;
import java.util.List;

public final class FileScanner {
  private Handler handler;

  public FileScanner(Handler handler) {
    this.handler = handler;
  }

  /**
   * Walks depth-first and appends to the caller's list. Hidden files are skipped, and so is
   * everything under a hidden directory.
   */
  final void collectFiles(final File root, final List<File> files) {
    final File[] nodes = root.listFiles();
    // Missing or unreadable directories are skipped
    if (nodes == null) {
      return;
    }
    for (File node : nodes) {
      if (!node.isHidden()) {
        if (node.isFile()) {
          files.add(node);
        } else {
          collectFiles(node, files);
        }
      }
    }
  }
  
  public final void listFiles(final String name) {
    new ListFilesTask(this, handler, name).execute();
  }
  
}
