/*
 * Empty shared base that the concrete attachment classes extend; it adds no behaviour of its own.
 */
package com.gallara.mail.a.f.attachment;

public abstract class AbstractAttachment implements Attachment {

}
