/*
 * Contract for objects that expose a long id through a getter and setter.
 */
package com.gallara.mail.a.identity;

public interface Entity {
    void setId(long id);

    long getId();
}
