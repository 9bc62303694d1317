package com.gallara.mail.activities;

import com.gallara.mail.TestAccount;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;

import java.util.Date;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Test helper: mail put straight into the test account's GreenMail folders. */
final class MailDrop {

    /** A plain text mail to the account, sent at minute of 2024-01-01 (dates order the threads). */
    static MimeMessage text(String from, String subject, String body, int minute) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, TestAccount.EMAIL);
        message.setSubject(subject);
        message.setText(body);
        message.setSentDate(new Date(1704067200000L + minute * 60000L));
        message.saveChanges();
        return message;
    }

    /** The account's server folder of that name, created when missing. */
    static MailFolder folder(TestAccount account, String name) throws Exception {
        ImapHostManager manager = account.mail.getManagers().getImapHostManager();
        GreenMailUser user = account.mail.getManagers().getUserManager().getUser(TestAccount.EMAIL);
        MailFolder folder = manager.getFolder(user, name);
        return folder != null ? folder : manager.createMailbox(user, name);
    }

    static void put(TestAccount account, String folder, MimeMessage message, boolean seen) throws Exception {
        folder(account, folder).appendMessage(message, seen ? new Flags(Flags.Flag.SEEN) : new Flags(), new Date());
    }
}
