package com.gallara.mail.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.mail.Folder;
import javax.mail.Service;

/**
 * Utility class for the MailModel from the user side.
 * 
 */
public final class MailUtils {

	/**
	 * Regular expression that is used for matching placeholders in template
	 * string.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Fills the template string with a data specified in values map. Invokes
	 * patternMatching for finding placeholders.
	 * 
	 * @param template
	 *            template string
	 * @param values
	 *            map which contains the mapping from placeholder to its value
	 * @return String with replaced placeholders to real content
	 */
	public static CharSequence fillTemplate(CharSequence template, Map values) {
		// A placeholder is ${key}, where key is everything up to the first closing brace.
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String key = matcher.group(1);
			if (key != null) {
				String value = (String) values.get(key);
				// A key missing from values is not replaced, and the next append copies the
				// placeholder through unchanged. Example: "Hi ${name} ${x}" with name=Bob gives
				// "Hi Bob ${x}".
				if (value != null) {
					// quoteReplacement keeps "$" and backslashes in values literal.
					matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
				}
			}
		}
		matcher.appendTail(sb);
		return sb;
	}

	/**
	 * Generates a random string of 10 characters, using {@link SecureRandom}
	 * as generator and the specified alphabet.
	 * 
	 * @param alphabet
	 *            string, contains characters of appropriate alphabet
	 * @return String generated from specified alphabet
	 */
	public static String randomString(String alphabet) {
		Random rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder(10);
		for (int i = 0; i < 10; i++) {
			// The alphabet must be non-empty, because nextInt(0) throws. Characters may repeat.
			sb.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	/**
	 * Prepares linked set of default mail folders by specified set of all
	 * folders. If there is a folder with mandatory name, then this folder is
	 * placed to the first linked set. Then all other folders are added.
	 * 
	 * @param folders
	 *            set of all folders
	 * @return set with mandatory folders
	 */
	public static Set orderFolders(Set folders) {
		Set result = new LinkedHashSet();
		// Only exact, case-sensitive names are promoted. Example: {Trash, Work, INBOX} gives
		// INBOX, Trash, then Work. The remaining names follow the input set's iteration order, and
		// the LinkedHashSet never repeats a name.
		if (folders.contains("INBOX")) {
			result.add("INBOX");
		}
		if (folders.contains("Sent")) {
			result.add("Sent");
		}
		if (folders.contains("Drafts")) {
			result.add("Drafts");
		}
		if (folders.contains("Trash")) {
			result.add("Trash");
		}
		result.addAll(folders);
		return result;
	}

	/**
	 * Generate AES key.
	 * 
	 * @return generated key
	 * @throws NoSuchAlgorithmException
	 *             no such algorithm exception
	 */
	public static SecretKey generateAesKey() throws NoSuchAlgorithmException {
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		// The key is 128 bits.
		keyGen.init(128, new SecureRandom());
		return keyGen.generateKey();
	}

	/**
	 * Closes the folder.
	 * 
	 * @param folder
	 *            folder to close.
	 * @param readWrite
	 *            if one is required to change the folder
	 */
	public static void closeFolder(Folder folder, boolean readWrite) {
		// A null folder is skipped, and any Throwable from close is swallowed, so this is usable
		// in finally blocks.
		if (folder != null) {
			try {
				folder.close(readWrite);
			} catch (Throwable t) {
				// errors on closing are ignored
			}
		}
	}

	/**
	 * Closes the mail service.
	 * 
	 * @param service
	 *            service to close.
	 */
	public static void closeService(Service service) {
		// A null service is skipped, and any Throwable from close is swallowed.
		if (service != null) {
			try {
				service.close();
			} catch (Throwable t) {
				// errors on closing are ignored
			}
		}
	}

	/**
	 * True for null or zero length. Whitespace counts as content.
	 */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	public static long randomId() {
		return Math.abs(new Random().nextLong());
	}
}
