/*
 * POP3 backend for ServerStrategy. Only INBOX holds server messages, and a message is found by its
 * getNumber() value rather than a UID. ensureFolder and markSeen do nothing. copyMessages only
 * loads each message's body and summary through the store, so nothing changes on the server.
 */
package com.gallara.mail.a.message;

import com.gallara.mail.account.IncomingServer;
import com.cynovia.process.PgpException;
import com.sun.mail.pop3.POP3Folder;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;

final class PopStrategy extends ServerStrategy
{
    // //////////////////////////////////////////////////

    PopStrategy(IncomingServer server) {
        super(server);
    }

    // //////////////////////////////////////////////////
    // ////////// BACKEND SPECIFIC ACTIONS ////////////
    // //////////////////////////////////////////////////


    @Override
    public final MessageFlags getMessageInfo(Message message, boolean fetchFlags) throws MessagingException {
        // Null when fetchFlags is false, so callers must expect no flags.
        return fetchFlags ? MessageFlags.fromMessage(message) : null;
    }

    @Override
    public final String getUid(Message message, Folder folder) throws MessagingException {
        // The server UID is read only for INBOX; any other folder yields an empty string.
        return folder.getFullName().equals("INBOX") ? ((POP3Folder) folder).getUID(message) : "";
    }

    @Override
    public final void deleteMessage(MailMessage message, Folder folder) throws MessagingException {
        // Messages from any folder other than INBOX are left untouched.
        if(message.getFolder().equals("INBOX")) {
            // getNumber() is the server message number, as in getMessages and getMessage.
            Message msg = ((POP3Folder) folder).getMessage(message.getNumber());
            msg.setFlag(Flags.Flag.DELETED, true);
        }
    }

    @Override
    public final void ensureFolder(String folderName) {
    }

    @Override
    public final void markSeen(List messages) {
    }

    @Override
    public final void copyMessages(List messages, String toFolder, MessageStoreImpl ms) throws PgpException, IOException, MessagingException {
        // Loading the body and then the summary stores each message locally; the toFolder argument
        // is not used.
        for(Iterator msgIter = messages.iterator(); msgIter.hasNext(); ) {
            MailMessage message = (MailMessage) msgIter.next();
            ms.loadMessage(message);
            ms.loadSummary(message);
        }
    }

    @Override
    public final Message[] getMessages(List messages, Folder parentFolder) throws MessagingException {
        // An empty list gives an empty number array and so no messages.
        int[] numbers = new int[messages.size()];
        for(int i = 0; i < numbers.length; i++) {
            numbers[i] = ((MailMessage) messages.get(i)).getNumber();
        }
        // Each message's getNumber() value is used as a message number in parentFolder.
        return parentFolder.getMessages(numbers);
    }

    @Override
    public final Message getMessage(MailMessage message, Folder parentFolder) throws MessagingException {
        if(!parentFolder.getFullName().equals("INBOX")) {
            // Any folder but INBOX is rejected, with no Folder object attached to the exception.
            throw new FolderNotFoundException(null, "POP3 only supports INBOX folder");
        }
        return parentFolder.getMessage(message.getNumber());
    }
}
