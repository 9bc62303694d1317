package com.gallara.mail.activities.tasks;

import android.os.Environment;
import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ListFilesTask extends BackgroundTask {
  /** Directory to scan. */
  private final String directoryName;

  /** Owning object. */
  final FileScanner owner;

  /**
   * Constructs the task.
   *
   * @param o Owning object
   * @param handler Parent handler
   * @param dir Directory to scan
   */
  ListFilesTask(final FileScanner o, final Handler handler,
      final String dir) {
    super(handler, 1, 2);
    owner = o;
    directoryName = dir;
  }

  /**
   * @return Result object
   */
  @Override
  protected final Object compute() {
    final File dir = Environment.getExternalStoragePublicDirectory(directoryName);
    final List<File> files = new ArrayList<File>();

    owner.collectFiles(dir, files);

    Collections.sort(files, new ModifiedDateComparator());

    return files;
  }
}
