/*
 * Message table adding lookups by thread and by folder.
 */
package com.gallara.mail.store;

import java.util.List;

public interface MessageIndex extends Table {

    List findByThread(long threadId, String folder);

    List findByFolder(String folder, boolean includeDeleted);

}
