package com.gallara.mail.store;

import com.gallara.mail.a.identity.Entity;

import java.util.List;

/**
 * Entities keyed by long id. Changes stay in memory until commit.
 */
public interface Table {

    Entity get(long urn);

    void clear();

    void put(Entity message);

    List getAll();

    void remove(long urn);

    int count();

    void commit();

}
