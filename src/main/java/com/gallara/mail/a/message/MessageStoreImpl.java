/*
 * Keeps a local, file-backed copy of the account's mail folders and sends outgoing mail.
 * syncFolder reads UIDs and flags from the server into the message index. fetchHeaders,
 * fetchMissingHeaders and fetchMissingBodies then write headers and raw bodies into per-message
 * files under the private "messages" directory, and loadSummary and loadMessage read those files
 * back through two LRU caches. Threads are built by linkThreads from reference sets and grouped by
 * groupByThread for listings. sendMessage builds a MIME message, splits recipients into groups
 * that are ciphered and/or signed through cipherOrSign, and queues one copy per group on the
 * MessagePool. refresh loads and saves the folder-name set, which deleteMessages and
 * moveMessagesTo need to be loaded first.
 */
package com.gallara.mail.a.message;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.account.AccountStore;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.a.f.attachment.ByteArrayAttachment;
import com.gallara.mail.a.f.pool.MessagePool;
import com.gallara.mail.store.MessageIndex;
import com.gallara.mail.store.MessageTable;
import com.gallara.mail.core.tasks.CronPool;
import com.gallara.mail.files.AtomicWriteFile;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.files.EncryptedAtomicFile;
import com.gallara.mail.files.FileUtils;
import com.gallara.mail.files.IoUtils;
import com.gallara.mail.util.ElapsedTimer;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.util.ProgressListener;
import com.cynovia.process.PgpException;
import com.cynovia.process.SignatureMode;
import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageStoreImpl implements MessageStore {
	private static final String TAG = LogTags.tagFor(MessageStoreImpl.class);


	/**
	 * Parsed MessageHeaders keyed by message id, up to 500 entries. loadHeaders, loadCachedHeaders
	 * and loadSummary fill it, and the last two synchronize on it while they do.
	 */
	private final LruCache headersCache = new LruCache(500);
	/**
	 * Parsed bodies keyed by message id, holding at most 30 entries. loadMessage and
	 * getPrefetchedBody lock on this cache, so one slow parse or download blocks every other body
	 * load.
	 */
	private final LruCache bodyCache = new LruCache(15 * 2);
	/**
	 * Folders whose syncFolder call is in progress. A second call for the same folder returns at
	 * once instead of queueing on syncLock.
	 */
	private ArrayList syncingFolders;
	private final MessagePool sender;
	private final CipherFileStreams storage;
	private final AccountStore account;
	private final ContactRepository contacts;
	private final CronPool taskPool;
	private final File messagesDir;
	private final MessageIndex messageDao;
	private final AtomicWriteFile folderListFile;
	/**
	 * Held by syncFolder and refresh, so only one folder sync or folder listing runs through these
	 * paths at a time.
	 */
	private final Object syncLock = new Object();
	/**
	 * Sorted TreeSet of folder names. It stays null until loadFolders runs (from refresh or
	 * getFolderNames), and it is set back to null when the folders file fails to parse.
	 */
	private Set folderNames;

	public MessageStoreImpl(Context context, CipherFileStreams storage, AccountStore account, ContactRepository contacts, KeyService keyService, CronPool taskPool) {
		this.storage = storage;
		this.account = account;
		this.contacts = contacts;
		this.taskPool = taskPool;
		// getDir creates the directory when it is missing. Every message's body and headers files
		// live here, as does the folder list, so clear removes them all together.
		messagesDir = context.getDir("messages", Context.MODE_PRIVATE);
		messageDao = new MessageTable(storage, context);
		// The folder list is written through the same CipherFileStreams as the message files.
		folderListFile = new EncryptedAtomicFile(new File(messagesDir, "messages.folders"), storage);
		syncingFolders = new ArrayList();
		sender = new MessagePool(storage, keyService, account, context);
		// The pool is scheduled once, here, so queued outgoing mail is processed by taskPool.
		// sendMessage later asks for an immediate run.
		taskPool.schedule(sender);
	}

	/**
	 * Removes both local files of a message. Callers pair this with messageDao.remove for the same
	 * message.
	 */
	private void deleteBodyFiles(MailMessage message) {
		message.openBody(messagesDir, storage).delete();
		message.openHeaders(messagesDir, storage).delete();
	}

	/**
	 * Writes the server message in its raw RFC 822 form into the message's body file. This happens
	 * only when that file is absent and the server copy is neither flagged DELETED nor expunged;
	 * otherwise nothing is written and no error is raised.
	 */
	private void downloadBody(MailMessage message, Message imapMessage) throws IOException, MessagingException {
		AtomicWriteFile bodyFile = message.openBody(messagesDir, storage);
		if (!bodyFile.exists() && !imapMessage.isSet(Flags.Flag.DELETED)
				&& !imapMessage.isExpunged()) {
			// When another thread is still writing the file, this call only waits and writes
			// nothing itself. Each pass sleeps 1 s, and the throw comes once the counter passes
			// 60, on the 62nd pass, so about 62 s at most. Interruption and timeout both surface
			// as IOException.
			if (bodyFile.isWriting()) {
				// another writer is busy with this file, wait up to about a minute
				int attempt = 0;
				try {
					while (bodyFile.isWriting()) {
						Thread.sleep(1000L);
						if (attempt > 60) {
							throw new TimeoutException("Write timeout reached");
						}
						attempt++;
					}

				} catch (InterruptedException ire) {
					throw new IOException("Error waiting body file write ends",
							ire);
				} catch (TimeoutException e) {
					throw new IOException("Error waiting body file write ends",e);
				}
			} else {
				OutputStream stream = null;
				try {
					// The finally block closes the stream even when writeTo throws partway.
					stream = bodyFile.openWrite();
					imapMessage.writeTo(stream);
					stream.flush();
					Logger.logVerbose(new StringBuilder("Message body ")
							.append(message.getUid()).append(" downloaded (")
							.append(FileUtils.getReadableSize(bodyFile.file))
							.append(")").toString());

				} finally {
					IoUtils.closeQuietly(stream);
				}
			}

		}
	}

	/**
	 * Fetches FLAGS, ENVELOPE and, for IMAP, all headers for the given stored messages in one
	 * request. It then stores their headers and reference sets and re-threads the folder.
	 * strategy.getMessages must return an array of the same length and order as messages, because
	 * the two are paired by index.
	 */
	private void fetchHeaders(String folderName, List messages) throws IOException, MessagingException {
		ElapsedTimer timer = ElapsedTimer.start();
		boolean messagesModified = false;
		IncomingServer server = account.getAccount().incoming;
		server.testConnection();
		ServerStrategy strategy = ServerStrategy.create(server);
		Folder folder = null;
		try {
			folder = server.getFolder(folderName);
			folder.open(Folder.READ_ONLY);
			// For an empty server folder nothing is read, messagesModified stays false, and
			// nothing is committed.
			if (folder.getMessageCount() > 0) {
				Message[] imapMessages = strategy.getMessages(messages, folder);
				FetchProfile profile = new FetchProfile();
				profile.add(FetchProfile.Item.FLAGS);
				profile.add(FetchProfile.Item.ENVELOPE);
				if (server.protocol == Protocol.IMAP) {
					profile.add(IMAPFolder.FetchProfileItem.HEADERS);
				}

				folder.fetch(imapMessages, profile);
				Logger.logVerbose(new StringBuilder("Headers fetched in ")
						.append(timer.elapsed()).toString());
				for (int i = 0; i < messages.size(); i++) {
					MailMessage message = (MailMessage) messages.get(i);
					MimeMessage imapMessage = (MimeMessage) imapMessages[i];
					// References must be set before linkThreads runs, because linkThreads only
					// threads messages whose references are non-null.
					message.setReferences(extractReferences(imapMessage));
					loadHeaders(message, imapMessage);
					messagesModified = true;
				}

				// Runs after every header is loaded and before the commit in the finally block.
				linkThreads(folderName);
			}

		} finally {
			// The folder is closed, and index changes made before a failure are still committed.
			MailUtils.closeFolder(folder, false);
			if (messagesModified) {
				messageDao.commit();
			}

		}
	}

	/**
	 * Builds the ordered reference set used for threading. It takes the ids from the first
	 * References header split on whitespace, then In-Reply-To, then the message's own Message-ID,
	 * and adds each one once. Example: References "<a> <b>", In-Reply-To "<b>" and Message-ID
	 * "<c>" give [<a>, <b>, <c>].
	 */
	private static LinkedHashSet extractReferences(MimeMessage message)
			throws MessagingException {
		LinkedHashSet references = new LinkedHashSet();
		String[] targetReferences = message.getHeader("References");
		if (targetReferences != null && targetReferences.length > 0) {
			String[] parts = targetReferences[0].trim().split("\\s+");
			for (String part : parts) {
				references.add(part.trim());
			}
		}

		String[] irt = message.getHeader("In-Reply-To");
		String inReplyTo = irt != null && irt.length != 0 ? irt[0] : null;
		if (inReplyTo != null && !references.contains(inReplyTo)) {
			references.add(inReplyTo);
		}

		String messageid = message.getMessageID();
		if (!references.contains(messageid)) {
			references.add(messageid);
		}
		return references;
	}

	/**
	 * Turns one recipient group into one queued copy. An empty group makes cipherOrSign return
	 * null, and nothing is enqueued. The group is handed to enqueue as the recipients of that
	 * copy.
	 */
	private void storeCipheredMessage(MimeMessage clearMessage,
			boolean cipher, Set cipheredForRecipients, boolean sign,
			PgpKey signerKey) throws PgpException, IOException, MessagingException {
		MimeMessage out = cipherOrSign(clearMessage, cipher,
				cipheredForRecipients, sign, signerKey);
		if (out != null) {
			sender.enqueue(out, cipheredForRecipients);
		}
	}

	/**
	 * Maps each address to its contact's key id, in the set's iteration order. It is called only
	 * when ciphering.
	 */
	private List resolveRecipients(Set cipheredForRecipients) {
		List keyIds = new ArrayList(cipheredForRecipients.size());
		for (InternetAddress recipient : (Set<InternetAddress>) cipheredForRecipients) {
			Contact addressInfo = contacts.findByEmail((recipient)
					.getAddress());
			keyIds.add(addressInfo.getKeyId());
		}
		return keyIds;

	}

	/**
	 * Parses headers from a live server message into a MessageHeaders bound to this message's
	 * headers file, and caches it. This happens only when that file is absent and the server copy
	 * is neither deleted nor expunged; otherwise the returned object has read nothing.
	 */
	private MessageHeaders loadHeaders(MailMessage message,
			Message imapMessage) throws MessagingException {

		AtomicWriteFile headersFile = message.openHeaders(messagesDir, storage);
		MessageHeaders result = new MessageHeaders(headersFile);
		if (!headersFile.exists() && !imapMessage.isSet(Flags.Flag.DELETED)
				&& !imapMessage.isExpunged()) {
			result.readMessage((MimeMessage) imapMessage);
			headersCache.put(message.getId(), result);
		}

		return result;
	}

	/**
	 * Produces the copy sent to one recipient group. Signing with a null key raises
	 * MessagingException. A null message or a null set raises NullPointerException. An empty set
	 * returns null. With neither flag set, the input message itself is returned rather than a
	 * copy.
	 */
	private MimeMessage cipherOrSign(MimeMessage clearMessage, boolean cipher,
			Set cipheredForRecipients, boolean sign, PgpKey signerKey)
			throws PgpException, IOException, MessagingException {
		if (signerKey == null && sign)
			throw new MessagingException("sign key is null, and  signing is asked"); //$NON-NLS-1$
		if (clearMessage == null) {
			throw new NullPointerException("clearMessage is null"); //$NON-NLS-1$
		} else if (cipheredForRecipients == null) {
			throw new NullPointerException("cipheredForRecipients is null"); //$NON-NLS-1$
		} else if (cipheredForRecipients.isEmpty()) {
			return null;
		} else if (sign || cipher) {
			// Work is done on a copy made with the MimeMessage copy constructor, so clearMessage
			// keeps its clear content for the next group.
			MimeMessage result = new MimeMessage(clearMessage);
			// Key ids only for a cipher: a signed-only recipient may be no contact at all.
			List keyIds = cipher ? resolveRecipients(cipheredForRecipients) : null;
			ContentType messageContentType = new ContentType(
					clearMessage.getContentType());
			Object messageContent = clearMessage.getContent();
			// A text body (plain or HTML) becomes one armored string: encryptAndSign when both
			// flags are set, encrypt for cipher only, and a clear signature for sign only.
			if (messageContentType.match("text/*")) {
				Logger.logVerbose("getCipheredOrSignedMessageIfNecessary string message"); //$NON-NLS-1$
				// Whatever the source subtype, the armored result replaces the body as text/plain
				// UTF-8. An HTML body is therefore sent as plain text that holds the armor.
				String encrypted = !cipher || !sign ? (cipher ? ServiceRegistry.pgp
						.encrypt((String) messageContent, keyIds)
						: sign ? ServiceRegistry.pgp.sign(
								signerKey.getSource(),
								(String) messageContent,
								signerKey.getPassphrase(),
								SignatureMode.ClearSign) : null)
						: ServiceRegistry.pgp.encryptAndSign(
								signerKey.getSource(),
								(String) messageContent, keyIds,
								signerKey.getPassphrase());
				result.setContent(encrypted,
						"text/plain; charset=utf-8"); //$NON-NLS-1$
				// saveChanges updates headers such as Content-Type to match the new content before
				// the copy is queued.
				result.saveChanges();
				return result;
			}

			// A message that is neither text nor multipart is returned as an unchanged copy.
			if (messageContent instanceof Multipart) {
				Logger.logVerbose("getCipheredOrSignedMessageIfNecessary multipart message"); //$NON-NLS-1$
				MimeMultipart multipart = new MimeMultipart();
				MimeMultipart source = (MimeMultipart) messageContent;
				// Parts are rebuilt one at a time. A part whose disposition is neither empty nor
				// "attachment", such as "inline", is not added to the new multipart.
				for (int i = 0; i < source.getCount(); i++) {
					BodyPart part = source.getBodyPart(i);
					String partContent = part.getDisposition();
					byte[] partByteContent = null;
					// A part with no disposition is treated as body text. Its content is cast to
					// String and replaced by a text/plain part holding the armor.
					if (MailUtils.isEmpty(partContent)) {
						String encrypted = null;
						if (cipher && sign) {
							encrypted = ServiceRegistry.pgp
									.encryptAndSign(signerKey.getSource(),
											(String) part.getContent(),
											keyIds, signerKey.getPassphrase());
						} else if (cipher) {
							encrypted = ServiceRegistry.pgp.encrypt(
									(String) part.getContent(), keyIds);
						} else if (sign) {
							encrypted = ServiceRegistry.pgp.sign(
									signerKey.getSource(),
									(String) part.getContent(),
									signerKey.getPassphrase(),
									SignatureMode.ClearSign);
						}
						MimeBodyPart mimeBodyPart = new MimeBodyPart();
						mimeBodyPart.setContent(encrypted,
								"text/plain; charset=utf-8"); //$NON-NLS-1$
						multipart.addBodyPart(mimeBodyPart);
					} else if (partContent.equalsIgnoreCase("attachment")) { //$NON-NLS-1$
						// The whole attachment is read into memory before it is ciphered or
						// signed.
						partByteContent = IoUtils.readBytes(part
								.getDataHandler().getInputStream());
						String fileName = part.getFileName();
						if (fileName == null)
							fileName = "attachment" + i; //$NON-NLS-1$
						// Example: "report.pdf" becomes "report.pdf.pgp" when ciphered, with or
						// without signing, and "report.pdf.sig" when only signed. An unnamed part
						// at index 2 is named "attachment2" first.
						if (cipher && sign) {
							String encrypted = ServiceRegistry.pgp
									.encryptAndSign(signerKey.getSource(),
											partByteContent, keyIds,
											signerKey.getPassphrase());
							partByteContent = (encrypted != null ? encrypted
									.getBytes("UTF-8") : null); //$NON-NLS-1$
							fileName += ".pgp"; //$NON-NLS-1$
						} else if (cipher) {
							String encrypted = ServiceRegistry.pgp
									.encrypt(partByteContent, keyIds);
							partByteContent = (encrypted != null ? encrypted
									.getBytes("UTF-8") : null); //$NON-NLS-1$
							fileName += ".pgp"; //$NON-NLS-1$
						} else if (sign) {
							String encrypted = ServiceRegistry.pgp.sign(
									signerKey.getSource(), partByteContent,
									signerKey.getPassphrase(),
									SignatureMode.DetachSign);
							partByteContent = (encrypted != null ? encrypted
									.getBytes("UTF-8") : null); //$NON-NLS-1$
							fileName += ".sig"; //$NON-NLS-1$
						}
						// a detached signature travels next to the original attachment
						if (!cipher && sign)
							multipart.addBodyPart(part);
						// This part carries the armored bytes. When cipher is set, it is the only
						// part for this attachment, because the original is not added.
						MimeBodyPart mimeBodyPart = new MimeBodyPart();
						mimeBodyPart.setDataHandler(new javax.activation.DataHandler(
								new ByteArrayAttachment(
										partByteContent, fileName)));
						mimeBodyPart.setFileName(fileName);
						multipart.addBodyPart(mimeBodyPart);
					}
					Logger.logVerbose(new StringBuilder(
							"getCipheredOrSignedMessageIfNecessary ") //$NON-NLS-1$
							.append(part.getContentType())
							.append(", ") //$NON-NLS-1$
							.append((part.getContent() instanceof String))
							.toString());
				}

				// Replaces the copied content with the rebuilt multipart.
				result.setContent(multipart);
				result.saveChanges();
				return result;
			} else {
				return result;
			}
		} else {
			return clearMessage;
		}
	}

	/**
	 * Returns the cached parser, or else parses an existing local body file and caches the result.
	 * It returns null when neither exists and never downloads anything.
	 */
	private MessageBodyParser getPrefetchedBody(MailMessage message) throws PgpException, IOException, MessagingException {
		MessageBodyParser result;
		synchronized (bodyCache) {
			Logger.logVerbose(new StringBuilder("Loading prefetched body for message ")
					.append(message.getUid()).toString());
			result = (MessageBodyParser) bodyCache.get(message.getId());
			AtomicWriteFile bodyFile = message.openBody(messagesDir, storage);
			IncomingServer server = account.getAccount().incoming;
			Contact owner = contacts.getOwner();
			if (result == null && bodyFile.exists()) {
				Logger.logVerbose(new StringBuilder("Loading body for message ")
						.append(message.getUid()).append(" (")
						.append(FileUtils.getReadableSize(bodyFile.file))
						.append(")").toString());
				result = new MessageBodyParser(server.getSession(), bodyFile,
						owner);
				result.loadContent();
				bodyCache.put(message.getId(), result);
			}
			Logger.logVerbose(new StringBuilder(
					"Loading prefetched body for message end ")
					.append(message.getUid()).toString());
		}
		return result;
	}
	/**
	 * A thread id of -1 means the message has no thread yet, so such messages are left out. Each message is matched by a linear scan of the
	 * threads built so far.
	 */
	private static TreeSet groupByThread(List messages) {
		// The result is a TreeSet, so threads come out in MessageThread's natural order. The loop
		// costs messages × threads comparisons.
		TreeSet result = new TreeSet();
		for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
			MailMessage message = (MailMessage) iterator.next();
			if (message.getThreadId() == -1L) {
				continue;
			}
			boolean messageIsNew = true;
			for (Iterator iterator1 = result.iterator(); iterator1.hasNext();) {
				MessageThread thread = (MessageThread) iterator1.next();
				if (thread.getId() == message.getThreadId()) {
					thread.addMessage(message);
					messageIsNew = false;
					break;
				}
			}

			if (messageIsNew) {
				// A new thread takes the id already stored on its first message.
				result.add(new MessageThread(message, message.getThreadId()));
			}
		}

		return result;
	}
	/**
	 * Returns the cached headers, or else reads the JSON headers file when it exists and caches
	 * it. It returns null when neither is available.
	 */
	private MessageHeaders loadCachedHeaders(MailMessage message)
			throws IOException {
		MessageHeaders result;
		synchronized (headersCache) {
			result = (MessageHeaders) headersCache.get(message.getId());
			AtomicWriteFile bodyFile = message.openHeaders(messagesDir, storage);
			if (result == null && bodyFile.exists()) {
				Logger.logVerbose(new StringBuilder("Loading header for message ")
						.append(message.getUid()).append(" (")
						.append(FileUtils.getReadableSize(bodyFile.file))
						.append(")").toString());
				result = new MessageHeaders(bodyFile);
				result.readJson();
				headersCache.put(message.getId(), result);
			}
		}
		return result;

	}

	private List listMessages(String folderName) {
		List messages = messageDao.findByFolder(folderName, false);
		// Sorted by MailMessage's natural order. fetchMissingBodies and fetchMissingHeaders rely
		// on this order when they cut their lists.
		Collections.sort(messages);
		return messages;

	}

	/**
	 * Keyed by getUid(). syncFolder looks entries up with the value from strategy.getUid
	 * and passes that same value as the second argument of MailMessage.create, so the two must
	 * stay equal.
	 */
	private static Map mapByUid(List messages) {
		// When two stored messages share a uid, the later one in the list replaces the earlier
		// one.
		Map result = new HashMap();
		for (Iterator messagesIt = messages.iterator(); messagesIt.hasNext();) {
			MailMessage message = (MailMessage) messagesIt.next();
			result.put(message.getUid(), message);
		}

		return result;
	}

	/**
	 * Gives a thread id to each message in the folder that has references but no thread yet. The
	 * message joins the first existing thread whose sharesReference accepts it; otherwise it
	 * starts a new thread with a random id. New threads go into the same set, so a later message
	 * in the same pass can join one of them instead of opening another.
	 */
	private void linkThreads(String folderName) {
		List messages = messageDao.findByFolder(folderName, false);
		Set messageThreads = groupByThread(messages);
		for (Iterator iterator1 = messages.iterator(); iterator1.hasNext();) {
			MailMessage message1 = (MailMessage) iterator1.next();
			if (message1.getReferences() != null
					&& message1.getThreadId() == -1L) {
				boolean messageAdded = false;
				for (Iterator iterator2 = messageThreads.iterator(); iterator2
						.hasNext();) {
					MessageThread thread = (MessageThread) iterator2.next();
					if (thread.sharesReference(message1)) {
						thread.addMessage(message1);
						messageAdded = true;
						message1.setThreadId(thread.getId());
						break;
					}
				}

				if (!messageAdded) {
					long threadId = MailUtils.randomId();
					messageThreads.add(new MessageThread(message1, threadId));
					message1.setThreadId(threadId);
				}
			}
		}
	}

	/**
	 * Writes the folder set as a JSON array through the atomic file. It is synchronized on this,
	 * like loadFolders.
	 */
	private synchronized void saveFolders() throws IOException {
		JSONArray array = new JSONArray(folderNames);
		folderListFile.writeJsonArray(array);
	}

	/**
	 * Builds a fresh TreeSet on every call, so names added in memory since the last save are
	 * dropped. On malformed JSON it leaves folderNames null and throws IOException.
	 */
	private synchronized void loadFolders() throws IOException {
		try {
			folderNames = new TreeSet();
			if (folderListFile.exists()) {
				JSONArray array = folderListFile.readJsonArray();
				for (int i = 0; i < array.length(); i++) {
					folderNames.add(array.getString(i));
				}
			}
		} catch (JSONException e) {
			folderNames = null;
			throw new IOException("Error reading folders file", e);
		}
	}

	/**
	 * Downloads bodies for messages that have a headers file but no body file, at most 20 per
	 * call, in listMessages order. It returns the number selected, even when the server folder is
	 * empty or downloadBody skips a deleted message.
	 */
	@Override
	public final int fetchMissingBodies(String folderName) throws IOException,
			MessagingException {
		ElapsedTimer timer = ElapsedTimer.start();
		List messages = listMessages(folderName);
		List fetchBodies = new ArrayList();
		for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
			MailMessage mailMessage = (MailMessage) iterator.next();
			if (!mailMessage.openBody(messagesDir, storage).exists()
					&& mailMessage.openHeaders(messagesDir, storage).exists())
				fetchBodies.add(mailMessage);
		}

		// Example: with 30 candidates, size exceeds 20, so subList(0, min(20, 29)) keeps the first
		// 20. With exactly 20 candidates the list is left whole.
		if (fetchBodies.size() > 20)
			fetchBodies = fetchBodies.subList(0,
					Math.min(20, fetchBodies.size() - 1));
		if (fetchBodies.isEmpty())
			return 0;
		Logger.logVerbose(new StringBuilder("Fetching new ")
				.append(fetchBodies.size()).append(" bodies").toString()); //$NON-NLS-1$
		IncomingServer server = account.getAccount().incoming;
		server.testConnection();
		ServerStrategy strategy = ServerStrategy.create(server);
		Folder folder = null;
		try {
			folder = server.getFolder(folderName);
			folder.open(Folder.READ_ONLY);
			if (folder.getMessageCount() > 0) {
				for (Iterator iterator1 = fetchBodies.iterator(); iterator1
						.hasNext();) {
					MailMessage message = (MailMessage) iterator1.next();
					Logger.logVerbose(new StringBuilder(
							"Fetching body for message ").append(message.getUid()).toString()); //$NON-NLS-1$
					// The strategy finds the server message that matches the stored one.
					Message imapMessage = strategy.getMessage(message, folder);
					downloadBody(message, imapMessage);
				}
				Logger.logVerbose(new StringBuilder("Body fetched in ").append(timer.elapsed()).toString()); //$NON-NLS-1$
			}
			Logger.logVerbose(new StringBuilder("Bodies fetched and saved in ")
					.append(timer.elapsed()).toString());
			return fetchBodies.size();
		} finally {
			MailUtils.closeFolder(folder, false);
		}
	}

	/**
	 * Selects messages that lack a headers file, up to limit, in listMessages order. Example: with
	 * 40 missing and a limit of 25, the first 25 are kept. A limit of 0 gives an empty list, which
	 * returns 0. A negative limit makes subList throw IndexOutOfBoundsException when any message
	 * is missing.
	 */
	@Override
	public final int fetchMissingHeaders(String folderName, int limit)
			throws IOException, MessagingException {
		ElapsedTimer timer = ElapsedTimer.start();
		List messages = listMessages(folderName);
		List fetchHeaders = new ArrayList();
		for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
			MailMessage mailMessage = (MailMessage) iterator.next();
			if (!mailMessage.openHeaders(messagesDir, storage).exists())
				fetchHeaders.add(mailMessage);
		}

		if (fetchHeaders.size() > limit)
			fetchHeaders = fetchHeaders.subList(0,
					Math.min(limit, fetchHeaders.size() - 1));
		if (fetchHeaders.isEmpty())
			return 0;
		Logger.logVerbose(new StringBuilder("Fetching new ")
				.append(fetchHeaders.size()).append(" headers").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// Returns the number requested rather than the number of headers actually written.
		fetchHeaders(folderName, fetchHeaders);
		Logger.logVerbose(new StringBuilder("Headers fetched and saved in ")
				.append(timer.elapsed()).toString());
		return fetchHeaders.size();
	}

	/**
	 * Tries the cache, then the local file, then the server. The whole path, including the network
	 * download, holds the bodyCache lock. The nested lock taken in getPrefetchedBody is allowed
	 * because Java monitors are reentrant.
	 */
	@Override
	public final MessageBodyParser loadMessage(MailMessage message)
			throws PgpException, IOException, MessagingException {
		MessageBodyParser result;
		synchronized (bodyCache) {
			Logger.logVerbose(new StringBuilder("Loading body for message ")
					.append(message.getUid()).toString());
			result = getPrefetchedBody(message);
			if (result == null) {
				Logger.logVerbose(new StringBuilder("getBody not in cache").toString()); //$NON-NLS-1$
				AtomicWriteFile bodyFile = message.openBody(messagesDir, storage);
				IncomingServer server = account.getAccount().incoming;
				Contact owner = contacts.getOwner();
				// downloadBody may write nothing when the server copy is deleted or expunged. The
				// parser below is still created over the file.
				if (!bodyFile.exists()) {
					Logger.logVerbose(new StringBuilder(
							"No local body found for message ").append(
							message.getUid()).toString()); //$NON-NLS-1$
					server.testConnection();
					ServerStrategy strategy = ServerStrategy.create(server);
					Folder folder = null;
					try {
						folder = server.getFolder(message.getFolder());
						folder.open(Folder.READ_ONLY);
						Message imapMessage = strategy.getMessage(message,
								folder);
						downloadBody(message, imapMessage);
						Logger.logVerbose(new StringBuilder(
								"Message body stored localy ").append(
								message.getUid()).toString()); //$NON-NLS-1$
					} finally {
						MailUtils.closeFolder(folder, false);
					}

				}
				result = new MessageBodyParser(server.getSession(),
						bodyFile, owner);
				result.loadContent();
				// Cached so that later calls and getPrefetchedBody reuse the parsed body.
				bodyCache.put(message.getId(), result);
			}
			Logger.logVerbose(new StringBuilder("Loading body for message end ").append(message.getUid()).toString()); //$NON-NLS-1$
		}
		return result;

	}

	@Override
	public final MailMessage findMessage(long messageId) {
		// Looks up by the index's message id, not by server uid.
		return (MailMessage) messageDao.get(messageId);
	}

	@Override
	public final MessageThread findThread(long threadId,
			String folderName) {
		// An empty result gives null rather than an empty thread.
		List messages = messageDao.findByThread(threadId, folderName);
		Logger.logVerbose(new StringBuilder("getThreadById message size=")
				.append(messages.size()).toString()); //$NON-NLS-1$
		MessageThread emailMessageThread = null;
		if (!messages.isEmpty()) {
			emailMessageThread = new MessageThread(messages, folderName,
					threadId);
			Logger.logVerbose(new StringBuilder(
					"getThreadById emailMessageThread size=") //$NON-NLS-1$
					.append(emailMessageThread.size()).toString());
		}
		return emailMessageThread;
	}

	@Override
	public final void save() throws IOException {
		// The folder set must already be loaded before it is written. The index commit follows.
		saveFolders();
		messageDao.commit();
	}

	@Override
	public final void syncFolder(String folderName,
			ProgressListener progressListener) throws IOException, MessagingException {
		// A sync already running for this folder makes this call return without work. The outer
		// finally removes the name in every case, including the early return when the server
		// folder does not exist.
		try {
			if (syncingFolders.contains(folderName))
				return;
			syncingFolders.add(folderName);
			synchronized (syncLock) {
				boolean messagesModified = false;
				boolean wasEmpty = true;
				ElapsedTimer timer = ElapsedTimer.start();
				IncomingServer server = account.getAccount().incoming;
				ServerStrategy strategy = ServerStrategy.create(server);
				server.testConnection();
				List newMessages = new ArrayList();
				Folder folder = null;
				try {
					folder = server.getFolder(folderName);
					if (!folder.exists())
						return;
					folder.open(Folder.READ_ONLY);
					int messageCount = folder.getMessageCount();
					Logger.logVerbose(new StringBuilder("Reading ")
							.append(messageCount).append(" messages from folder ").append(folderName).toString()); //$NON-NLS-1$
					if (progressListener != null)
						progressListener.onProgress(0, messageCount);
					Message messagesToScan[] = folder.getMessages();
					FetchProfile fetchProfile = new FetchProfile();
					// Only UID and FLAGS are prefetched for the whole folder. Envelopes and
					// headers are fetched later, and only for new messages.
					fetchProfile.add(UIDFolder.FetchProfileItem.UID);
					fetchProfile.add(UIDFolder.FetchProfileItem.FLAGS);
					folder.fetch(messagesToScan, fetchProfile);

					Logger.logVerbose(new StringBuilder(
							"Messages UID fetched in ") //$NON-NLS-1$
							.append(timer.elapsed()).toString());
					Map storedEmailMessages = mapByUid(messageDao.findByFolder(folderName, true));

					// True only when nothing was stored for this folder, that is on a first sync.
					// New messages are then fetched through fetchMissingHeaders with a limit of 25
					// instead of all at once.
					wasEmpty = storedEmailMessages.isEmpty();
					int currentProgress = 1;
					Set uids = new HashSet();
					for (Message message : messagesToScan) {
						if (progressListener != null)
							progressListener.onProgress(currentProgress,
									messageCount);
						// Every server uid is collected, so the set difference after the loop can
						// find stored messages that the server no longer lists.
						String uid = strategy.getUid(message,
								folder);
						uids.add(uid);

						// An expunged server message is removed from the index, and its local
						// files are deleted.
						if (message.isExpunged()) {
							if (uid != null) {
								MailMessage parsedEmailMessage = (MailMessage) storedEmailMessages.get(uid);
								messageDao.remove(parsedEmailMessage
										.getId());
								deleteBodyFiles(parsedEmailMessage);
								messagesModified = true;
							}

						} else if (!storedEmailMessages.containsKey(uid)) {
							// A message without a Date header gets -1, the unknown date.
							MailMessage emailMessage = MailMessage.create(
									message.getSentDate() == null ? -1L : message.getSentDate().getTime(),
									uid,
									message.getMessageNumber(),
									strategy.getMessageInfo(message, true),
									folderName);
							// New messages are stored with flags from getMessageInfo(message,
							// true). They are collected for the header fetch that runs after the
							// folder closes.
							messageDao.put(emailMessage);
							newMessages.add(emailMessage);
							messagesModified = true;
						} else {
							MailMessage emailMessage = (MailMessage) storedEmailMessages.get(uid);
							// A stored message that is now flagged DELETED on the server is
							// removed locally, just like an expunged one.
							if (message.isSet(Flags.Flag.DELETED)) {
								messageDao.remove(emailMessage.getId());
								deleteBodyFiles(emailMessage);
								messagesModified = true;
							} else {
								MessageFlags messageInfo = strategy.getMessageInfo(message, false);
								// Flags are rewritten only when the strategy returns non-null
								// flags that differ from the stored ones.
								if (messageInfo != null && !emailMessage.getFlags().equals(messageInfo)) {
									emailMessage.setFlags(messageInfo);
									messageDao.put(emailMessage);
									messagesModified = true;
								}
								// getNumber holds the server message number, which changes as
								// earlier messages are removed.
								if (message.getMessageNumber() != emailMessage.getNumber()) {
									emailMessage.setNumber(message
											.getMessageNumber());
									messageDao.put(emailMessage);
									messagesModified = true;
								}
								// Example: a stored date of -1 (unknown) and a server date of 1000
								// set the date to 1000. A server message without a Date header
								// leaves the stored value unchanged.
								if (message.getSentDate() != null && (emailMessage.getDate() == -1L
										|| emailMessage.getDate() != message
												.getSentDate().getTime())) {
									emailMessage.setDate(message
											.getSentDate().getTime());
									messageDao.put(emailMessage);
									messagesModified = true;
								}
							}
						}
						currentProgress++;
					}
					// stored messages that the server no longer lists
					Set messageIds = new HashSet();
					// Example: stored uids {1,2,3} and server uids {2,3,4} leave {1}, which is
					// removed below, while 4 was created in the loop.
					messageIds.addAll(storedEmailMessages.keySet());
					messageIds.removeAll(uids);
					if (!messageIds.isEmpty()) {
						messagesModified = true;
						for (Iterator messageIdsIt = messageIds.iterator(); messageIdsIt
								.hasNext();) {
							MailMessage gone = (MailMessage) storedEmailMessages.get(messageIdsIt.next());
							messageDao.remove(gone.getId());
							deleteBodyFiles(gone);
						}
					}
					if (progressListener != null)
						progressListener.onProgress(messageCount,
								messageCount);
					// All index changes from the pass go in one commit, made only when something
					// changed.
					if (messagesModified)
						messageDao.commit();
					Logger.logVerbose(new StringBuilder(
							"Messages fetched in ") //$NON-NLS-1$
							.append(timer.elapsed()).toString());
				} finally {
					MailUtils.closeFolder(folder, true);
				}
				Logger.logVerbose(new StringBuilder(
						(new StringBuilder(String.valueOf(newMessages.size())))
								.append(" new messages found, wasEmpty=") //$NON-NLS-1$
								.append(wasEmpty).toString())
						.toString());
				// The header fetch runs after the folder is closed, still inside syncLock, and
				// opens the folder again. On a first sync, fetchMissingHeaders takes up to 25 of
				// all messages lacking headers, in listMessages order, rather than newMessages
				// itself.
				if (!newMessages.isEmpty())
					if (wasEmpty)
						fetchMissingHeaders(folderName, 25);
					else
						fetchHeaders(folderName, newMessages);
			}
		} finally {
			syncingFolders.remove(folderName);
		}
	}

	/**
	 * Every message is assumed to be in the folder of the first one. Outside Trash, when a Trash
	 * folder is known and the server is not POP3 (whose Trash is only local, and whose INBOX sync
	 * would list the message again), messages are moved there; otherwise they are deleted on the
	 * server.
	 * folderNames must already be loaded.
	 */
	@Override
	public final void deleteMessages(List messages) throws PgpException,
			IOException, MessagingException {
		// An empty list does nothing.
		if (!messages.isEmpty()) {
			String folderName = ((MailMessage) messages.get(0)).getFolder();
			if (!folderName.equals("Trash") && folderNames.contains("Trash")
					&& account.getAccount().incoming.protocol != Protocol.POP3) {
				Logger.logVerbose("Moving messages to Trash folder");
				moveMessagesTo(messages, "Trash");
			} else {
				Logger.logVerbose((new StringBuilder(
						"Deleting permanently ")
						.append(messages.size()).append(" messages")
						.toString()));
				IncomingServer server = account.getAccount().incoming;
				ServerStrategy strategy = ServerStrategy.create(server);
				Folder folder = null;
				try {
					folder = server.getFolder(folderName);
					// Opened READ_WRITE because deleteMessage changes the server folder. The index
					// is committed once, after the loop.
					folder.open(Folder.READ_WRITE);
					for (Iterator iterator = messages.iterator(); iterator
							.hasNext();) {
						MailMessage message = (MailMessage) iterator.next();
						strategy.deleteMessage(message, folder);
						messageDao.remove(message.getId());
						deleteBodyFiles(message);
						Logger.logVerbose((new StringBuilder(
								"Message deleted: ")).append(
								message.getUid()).toString());
						messageDao.remove(message.getId());
					}
					messageDao.commit();

				} finally {
					MailUtils.closeFolder(folder, true);
				}
			}
		}
	}

	@Override
	public final void moveMessagesTo(List messages, String toFolderName) throws PgpException, IOException, MessagingException {
		// An empty list returns before any server call or index change.
		if (messages.isEmpty())
			return;
		IncomingServer server = account.getAccount().incoming;
		// The copy is done through the server strategy, which receives this store.
		ServerStrategy.create(server).copyMessages(messages, toFolderName, this);
		// TreeSet.add is true only for a new name, so the folder file is rewritten only when the
		// target folder is new. folderNames must already be loaded.
		if (folderNames.add(toFolderName))
			saveFolders();
		for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
			MailMessage message = (MailMessage) iterator.next();
			// On POP3 the message stays in the index with its folder changed. On other protocols
			// its index entry is removed.
			if (server.protocol == Protocol.POP3) {
				message.setFolder(toFolderName);
				messageDao.put(message);
			} else {
				messageDao.remove(message.getId());
			}
		}

		messageDao.commit();
	}

	@Override
	public final int getUnreadCount(String folderName) {
		int count = 0;
		// Recomputed from the index on every call by counting messages whose flags are not seen.
		for (Iterator iterator = messageDao.findByFolder(folderName, false).iterator(); iterator.hasNext();)
			if (!((MailMessage) iterator.next()).getFlags().isSeen())
				count++;
		return count;
	}

	@Override
	public final MessageHeaders loadSummary(MailMessage message)
			throws IOException, MessagingException {
		MessageHeaders result;
		synchronized (headersCache) {
			// When neither the cache nor the file has the headers, this calls fetchMissingHeaders
			// with a limit of 25 for the message's whole folder. The network fetch runs while
			// headersCache's lock is held, and the headers file is read afterwards.
			result = loadCachedHeaders(message);
			if (result == null) {
				Logger.logVerbose("getHeaders not in cache");
				AtomicWriteFile headersFile = message.openHeaders(messagesDir,
						storage);
				result = new MessageHeaders(headersFile);
				fetchMissingHeaders(message.getFolder(), 25);
				result.readJson();
				headersCache.put(message.getId(), result);
			}
		}
		return result;
	}

	@Override
	public final void clear() {
		// Drops the index and deletes the whole messages directory, including the folder-list
		// file.
		messageDao.clear();
		FileUtils.deleteRecursively(messagesDir);
	}

	@Override
	public final void setSeen(List messages) throws MessagingException {
		IncomingServer server = account.getAccount().incoming;
		// The server is updated first. If markSeen throws, no local flag or index entry changes.
		ServerStrategy.create(server).markSeen(messages);
		for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
			MailMessage message = (MailMessage) iterator.next();
			message.getFlags().markSeen();
			messageDao.put(message);
		}

		messageDao.commit();
	}

	@Override
	public final MessageSet getFolder(String folderName) {
		List messages = listMessages(folderName);
		// The view holds only threaded messages, so a message without a thread id is missing from
		// it until linkThreads assigns one.
		TreeSet messageThreads = groupByThread(messages);
		return new MessageSet(messageThreads, folderName);
	}

	@Override
	public final void refresh() throws IOException, MessagingException {
		// Under syncLock, this reloads the saved folder list, adds every server folder, makes sure
		// Sent, Trash and Drafts exist on the server, and saves the list. It only adds names, so a
		// folder deleted on the server stays in the set.
		synchronized (syncLock) {
			long startTime;
			IncomingServer server;
			ServerStrategy strategy;
			startTime = System.currentTimeMillis();
			server = account.getAccount().incoming;
			server.testConnection();
			strategy = ServerStrategy.create(server);
			loadFolders();
			// The JavaMail pattern "*" matches folders at every level below the default folder.
			Folder folders[] = server.getStore().getDefaultFolder().list(
					"*"); //$NON-NLS-1$
			for (Folder folder : folders) {
				folderNames.add(folder.getFullName());
			}
			Logger.logVerbose("Folders synchronized in "
					+ ((System.currentTimeMillis() - startTime) / 1000L)
					+ " seconds");
			if (!folderNames.contains("Sent")) {
				strategy.ensureFolder("Sent");
				folderNames.add("Sent");
			}
			if (!folderNames.contains("Trash")) {
				strategy.ensureFolder("Trash");
				folderNames.add("Trash");
			}
			if (!folderNames.contains("Drafts")) {
				strategy.ensureFolder("Drafts");
				folderNames.add("Drafts");
			}
			saveFolders();
		}
	}

	@Override
	public final Set getFolderNames() {
		// Returns the live set rather than a copy, so callers see later changes. When the file is
		// missing, an immutable empty set is returned and folderNames stays null. A load failure
		// is rethrown as UnsupportedOperationException.
		if (folderNames != null)
			return folderNames;
		if (folderListFile.exists())
			try {
				loadFolders();
				return folderNames;
			} catch (IOException e) {
				throw new UnsupportedOperationException(
						"Error getting the folders", e);
			}
		else
			return Collections.emptySet();
	}

	@Override
	public final MessagePool getPool() {
		return sender;
	}

	/**
	 * Returns one more than the highest number stored in the folder. Example: numbers {3,7} give
	 * 8, and an empty folder gives 1.
	 */
	private static int nextIndex(String folderName, MessageIndex messageDao) {
		List messages = messageDao.findByFolder(folderName, true);
		int result = 0;
		for (Iterator messageIt = messages.iterator(); messageIt
				.hasNext();) {
			MailMessage sendMM = (MailMessage) messageIt.next();
			if (sendMM.getNumber() > result) {
				result = sendMM.getNumber();
			}
		}

		return result + 1;
	}

	@Override
	public final void sendMessage(InternetAddress to[], InternetAddress cc[],
			InternetAddress bcc[], String subject, String text,
			String textType, List attachments, ReplyMode replyMode, MailMessage lastMessage, boolean cipher, boolean sign) throws PgpException, IOException, MessagingException {
		// A HashSet, so an address listed in both to and cc is counted and sent once.
		Set recipients = new HashSet();
		Contact owner = contacts.getOwner();
		PgpKey signerKey = owner.getPgpKey();
		Session sess = account.getAccount().outgoing.getSession();
		MimeMessage out;
		if (lastMessage == null || replyMode == null) {
			out = new MimeMessage(sess);
		} else {
			// Loading the earlier message may download its body from the server first.
			MessageBodyParser lastBody = loadMessage(lastMessage);
			MimeMessage messageToReply = lastBody.loadMessage();
			switch (replyMode){
			case REPLY:
				out = (MimeMessage) messageToReply.reply(false);
				break;

			case REPLY_ALL:
				out = (MimeMessage) messageToReply.reply(true);
				break;

			// Forwarding adds the earlier message's attachments to the caller's list, which is
			// modified in place, and builds the reply headers with reply(false).
			case FORWARD:
			default:
				attachments.addAll(lastBody.getAttachments());
				out = (MimeMessage) messageToReply.reply(false);
				break;
			}
		}
		// Replaces the subject that reply() produced.
		out.setSubject(subject);
		out.setFrom(owner.getInternetAddress());
		if (to != null) {
			out.setRecipients(MimeMessage.RecipientType.TO, to);
			recipients.addAll( Arrays.asList(to));
		}
		if (cc != null) {
			out.setRecipients(MimeMessage.RecipientType.CC, cc);
			recipients.addAll( Arrays.asList(cc));
		}
		if (bcc != null) {
			out.setRecipients(MimeMessage.RecipientType.BCC, bcc);
			recipients.addAll( Arrays.asList(bcc));
		}

		// Raised before anything is queued.
		if (recipients.isEmpty()) {
			throw new SendFailedException("No recipient found to send message");
		}
		
		Logger.logVerbose(new StringBuilder(
				"Will sent the message to ").append(recipients.size()).append(" recipients (cipher=").append(cipher).append(", sign=").append(sign).append(") ").append(out.getMessageID()).append(", ").append(out.getHeader("Message-ID")).toString()); //$NON-NLS-1$
		// A multipart is built whenever there are attachments or the message is a forward. A null
		// text adds no body part.
		if (attachments.size() > 0 || replyMode == ReplyMode.FORWARD) {
			MimeMultipart multipart = new MimeMultipart();
			if (text != null) {
				MimeBodyPart mbp1 = new MimeBodyPart();
				mbp1.setContent(text, textType);
				multipart.addBodyPart(mbp1);
			}
			for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
				Attachment attachment = (Attachment) iterator.next();
				MimeBodyPart mbp1 = new MimeBodyPart();
				mbp1.setDataHandler(new javax.activation.DataHandler(attachment));
				mbp1.setFileName(attachment.getName());
				multipart.addBodyPart(mbp1);
			}

			out.setContent(multipart);
		} else {
			out.setContent(text, textType);
		}
		// one outgoing copy per group of recipients, ciphered and/or signed as each group allows
		AddressPartition groups = AddressPartition.partition(
				recipients, contacts);
		// In each call, the group chosen by select(x, y) is sent with cipher = x and sign = y.
		// Empty groups queue nothing.
		if (sign && cipher) {
			storeCipheredMessage(out, false, groups.select(false, false),
					false, signerKey);
			storeCipheredMessage(out, false, groups.select(false, true), true,
					signerKey);
			storeCipheredMessage(out, true, groups.select(true, false), false,
					signerKey);
			storeCipheredMessage(out, true, groups.select(true, true), true,
					signerKey);
		} else if (sign) {
			storeCipheredMessage(out, false, groups.select(false, false),
					false, signerKey);
			storeCipheredMessage(out, false, groups.signingAddresses, true,
					signerKey);
		} else if (cipher) {
			storeCipheredMessage(out, false, groups.select(false, false),
					false, signerKey);
			storeCipheredMessage(out, true, groups.cipherAddresses, false,
					signerKey);
		} else {
			// With neither flag set, cipherOrSign returns out itself, so one plain copy goes to
			// all recipients.
			storeCipheredMessage(out, false, recipients, false,
					signerKey);
		}
		// The Sent copy is made only when the folder set is loaded.
		if (folderNames != null) {
			// keep a copy for the owner in the Sent folder
			Logger.logVerbose("Will sent the message to SENT folder ");
			owner = contacts.getOwner();
			signerKey = owner.getPgpKey();
			recipients = new HashSet();
			recipients.add(owner.getInternetAddress());
			MimeMessage mm = new MessageIdMimeMessage(out);
			// setFlag here only marks the local MimeMessage object. saveChanges then refreshes its
			// headers.
			mm.setFlag(Flags.Flag.SEEN, true);
			mm.saveChanges();
			// The owner's copy is ciphered and/or signed with the same flags, resolving the
			// owner's own key id when ciphering. out is replaced by that copy.
			out = cipherOrSign(mm, cipher, recipients, sign,
					signerKey);
			if (out != null) {
				IncomingServer incomingServer = account.getAccount().incoming;
				// On POP3, the body and headers files are written from mm, the clear copy, under a
				// random uid and the next number in Sent, and nothing is queued. Otherwise the
				// possibly ciphered copy is queued with null recipients.
				if (incomingServer.protocol == Protocol.POP3) {
					MailMessage sendMM = MailMessage.create(System
							.currentTimeMillis(), MailUtils.randomString("abcdef0123456789"), nextIndex("Sent", messageDao), MessageFlags.SEEN, "Sent"); //$NON-NLS-2$ //$NON-NLS-1$
					downloadBody(sendMM, mm);
					loadHeaders(sendMM, mm);
					// references and a thread, without which the Sent listing skips the copy
					sendMM.setReferences(extractReferences(mm));
					Logger.logVerbose((new StringBuilder(
							"Will sent the message to SENT folder ")).append(mm.getMessageID()).toString());
					// save writes the folder list and commits before the new entry is put.
					// linkThreads and a second commit follow.
					save();
					messageDao.put(sendMM);
					linkThreads("Sent");
					messageDao.commit();
				} else {
					sender.enqueue(out, null);
				}
			}
		}
		// The queue is persisted first, and then the named task is run at once rather than at its
		// next scheduled time.
		sender.savePool();
		taskPool.runNow("sending.pool");
	}

}
