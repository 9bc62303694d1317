/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.gallara.mail.contacts;

public final class ContactException extends Exception{
    public ContactException(String message){
        super(message);
    }
}
