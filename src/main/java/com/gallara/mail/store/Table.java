/*
 * Id-keyed entity store; in BaseTable, changes reach the file only on commit.
 */
package com.gallara.mail.store;

import com.gallara.mail.a.identity.Entity;

import java.util.List;

public interface Table {

    Entity get(long id);

    void clear();

    void put(Entity entity);

    List getAll();

    void remove(long id);

    int count();

    void commit();

}
