/*
 * How a message sent through MessageStore.sendMessage relates to replyTo.
 */
package com.gallara.mail.a.message;

public enum ReplyMode
{
    FORWARD, REPLY, REPLY_ALL
}
