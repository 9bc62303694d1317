/*
 * Builds a message that hands out the device owner's public PGP key. create looks up the contact
 * repository in the service registry and fills the subject and body templates from app resources.
 * The owner's display name goes in under the key "user.name", and the owner's armored key is
 * attached. The private constructor makes create the only way to get an instance.
 */
package com.gallara.mail.a.message;

import android.content.Context;

import com.gallara.mail.R;
import com.gallara.mail.a.f.attachment.ByteArrayAttachment;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.util.MailUtils;
import com.cynovia.process.PgpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Сообщение с сертификатом.
 */
public final class CertificateEmail {
   public String subject;
   public String body;
   public List attachments = new ArrayList();
   public String contentType = "text/plain; charset=utf-8";

   public static CertificateEmail create(Context ctx) throws PgpException, UnsupportedEncodingException {
      ContactRepository cr = (ContactRepository) ServiceRegistry.getService("contact");
      Contact owner = cr.getOwner();
      Map map = new HashMap();
      map.put("user.name", owner.getDisplayName());
      CertificateEmail ce = new CertificateEmail();
      ce.subject = MailUtils.fillTemplate(ctx.getText(R.string.user_cert_email_subject), map).toString();
      ce.body = MailUtils.fillTemplate(ctx.getText(R.string.user_cert_email_body), map).toString();
      // The armored key text is encoded as UTF-8 bytes, named after the owner's email address plus
      // ".asc", and typed application/pgp-keys.
      ce.attachments.add(new ByteArrayAttachment(owner.getPgpKey().getArmoredKey().getBytes("UTF-8"), owner.getEmail().toString() + ".asc", "application/pgp-keys"));
      return ce;
   }

   private CertificateEmail() {
   }
}
