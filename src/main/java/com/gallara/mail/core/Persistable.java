/*
 * Contract shared by the registry's services: save writes state, clear erases it.
 */
package com.gallara.mail.core;

import java.io.IOException;

public interface Persistable {

    void save() throws IOException;

    void clear();
}
