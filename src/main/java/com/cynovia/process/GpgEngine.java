/*
 * Runs a gpg command-line binary inside one long-lived shell session to generate, list, import,
 * export and delete keys, and to sign, encrypt, decrypt and verify mail content. The constructor
 * copies the binary from the app assets into the app files directory, moves the shell into that
 * directory and sets permissions on .gnupg. Most operations first call ensureTmpDirExported and
 * then type a gpg command. Text input is fed through a single-quoted here-document with a random
 * delimiter. Byte input without an armor header goes through the fixed files tmp_in, tmp_in2 and
 * tmp_out, which are removed afterwards. Results are found by scanning gpg's stdout and stderr for
 * fixed English phrases. The shell, its working directory and the temporary file names are shared
 * by every call on an instance, so calls on one instance have to run one after another.
 */
package com.cynovia.process;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Every public operation goes through the single shell field, in order. A command's output is read
 * back before the method returns, so each call leaves the shell ready for the next command.
 */
public final class GpgEngine implements PgpOperations {

    /**
     * The shell session that every gpg command is typed into. The constructor sets its working
     * directory to the folder holding the binary. That is why commands start with ./gpg and why
     * gpg output is named ./tmp_out.
     */
    private Shell shell;
    /**
     * Supplies the files directory, which holds the binary, .gnupg and the temporary files, and
     * the assets the binary is copied from.
     */
    private Context context;
    /**
     * Becomes true once TMPDIR has been redirected in this instance's shell. A new GpgEngine gets
     * a new shell, so it starts false and exports again.
     */
    private boolean tmpDirExported;
    // static ////////////
    private static final String gpgBinaryName = "gpg";
    /**
     * Looked up beside the binary in the files directory. The chmod calls name it relative to the
     * shell's working directory.
     */
    private static final String gnupgDirName = ".gnupg";
    /**
     * Name of the shell variable that keeps the TMPDIR value found before ensureTmpDirExported
     * replaces it.
     */
    private static final String tmpDirKey = "tmpdirsavedvalue";
    // private ///////////
    private File getGpgFile() {
        // The parent of this path is the files directory. The constructor cds the shell there and
        // ensureTmpDirExported uses it as TMPDIR, so both depend on this path.
        return new File(context.getFilesDir().getPath(), gpgBinaryName);
    }

    /*
     * instantiates a shell process and installs the gpg binary if needed
     * @param context the context used to retrieve the asset containing the gpg binary
     */
    public GpgEngine(final Context context) {
        // The context is needed at once to find the files directory and the assets, so a null
        // fails here with a message instead of later inside a path call.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        this.context = context;
        // The shell field is always null in a new instance, so this branch always runs here. After
        // the cd, every relative path used below (./gpg, ./tmp_out, .gnupg) resolves inside the
        // files directory.
        if (this.shell == null || this.shell.isClosed()) {
            this.shell = new Shell();
            this.shell.typeWithOptions(false, false, "cd " + getGpgFile().getParent(), false, false);
        }
        final File gpgFile = this.getGpgFile();
        // The binary is copied only when absent, so an existing file is never replaced. A failed
        // copy is deleted, so that the next instance copies it again, and chmod still runs.
        if (!gpgFile.exists()) {
            try {
                // The stream writes the binary's bytes to the target path. Any IOException from
                // opening the asset or from the copy lands in the catch below.
                final OutputStream outputStream = new FileOutputStream(gpgFile);
                final InputStream inputStream = this.context.getAssets().open(gpgBinaryName);
                IoUtils.getInstance().copyStream(inputStream, outputStream);
            } catch (IOException e) {
                gpgFile.delete();
            }
            // chmod 700 gives the owner read, write and execute on the copied file, so ./gpg can
            // run. The result of chmodPath is not checked here.
            this.chmodPath("./" + gpgBinaryName);
        }
        // Runs on every construction, even when the binary already existed. An existing keyring
        // whose directory or entries cannot be entered or executed gets a chmod before the first
        // gpg command.
        this.checkGnupgDirPermissions();
    }

    /**
     * Runs gpg -d on an existing file only to learn the signature status that gpg writes to stderr
     * during decryption. It returns the text after the first "key ID " up to the next line end.
     * The caller owns the input file. tmp_out receives the plaintext and is cleared both before
     * and after the run. It throws PgpException when the command fails to start, when no "Good
     * signature from " appears, or when the id has no following "\n". Because joinLines adds no
     * separators, that newline exists only if the stderr lines keep their own line ends.
     */
    private String verifyCipheredSignature(final String myUid, final File cipheredMailContentToBeChecked, final String myPassphrase) throws PgpException {
        if (myUid == null) {
            throw new NullPointerException("myUid is null");
        }
        if (cipheredMailContentToBeChecked == null) {
            throw new NullPointerException("cipheredMailContentToBeChecked is null");
        }
        // Needed before gpg runs so that its temporary files go to the files directory. After the
        // first call in an instance this does nothing.
        this.ensureTmpDirExported();
        // delete tmp_out file (in case it already exists)
        this.deleteTmpOut();
        // The passphrase sits inside double quotes after shellEscape, so $, `, \ and " inside it
        // stay literal. A null passphrase leaves the whole option out of the command.
        final String passphrase = (myPassphrase != null) ? " --passphrase \"" + GpgEngine.shellEscape(myPassphrase) + "\"" : "";
        // -u picks the key, -d -a decrypts, and -o sends the plaintext to ./tmp_out, which is the
        // file that getTmpOutFile names. That keeps stdout free of message content, and only
        // stderr is parsed.
        final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch -u \"" + GpgEngine.shellEscape(myUid) + "\" -d -a " + passphrase + " -o ./" + tmpOutName + " " + cipheredMailContentToBeChecked.getAbsolutePath(), true, true);
        if (!success) {
            this.deleteTmpOut();
            throw new PgpException("Impossible to verify the ciphered mail signature (no result)");
        }
        // Stdout is read and discarded. Only stderr carries the verdict.
        GpgEngine.joinLines(this.shell.readAllStdout());
        final ArrayList<String> stderrList = this.shell.readAllStderr();
        final String stderrString = GpgEngine.joinLines(stderrList);
        // tmp_out is deleted before any parsing, so the decrypted text does not outlive this call
        // even when one of the throws below is taken.
        this.deleteTmpOut();
        final String signatureOKString = "Good signature from ";
        // Example: stderr holding "Good signature from ..." and "... key ID 1464A072\n" gives
        // "1464A072". The first "key ID " anywhere in stderr is used, even one printed on an
        // earlier line than the good-signature message.
        if ((stderrString != null) && stderrString.contains(signatureOKString)) {
            final String keyIdStr = "key ID ";
            final int keyIdStrIndex = stderrString.indexOf(keyIdStr);
            if (keyIdStrIndex == -1) {
                throw new PgpException("Impossible to verify the ciphered mail signature (no key id found)");
            }
            final int begin = keyIdStrIndex + keyIdStr.length();
            final String leftString = stderrString.substring(begin);
            final String endToken = "\n";
            final int endTokenIndex = leftString.indexOf(endToken);
            if (endTokenIndex == -1) {
                throw new PgpException("Impossible to verify the ciphered mail signature (no end line)");
            }
            return leftString.substring(0, endTokenIndex);
        } else {
            throw new PgpException("Impossible to verify the ciphered mail signature (err null)");
        }
    }

    /**
     * Concatenates the lines with nothing between them. A null or empty list gives null, which
     * callers read as "no output". Null entries are skipped, so a list holding only nulls gives ""
     * rather than null. Any line ends in the result are the ones already inside the entries.
     */
    private static String joinLines(final ArrayList<String> list) {
        if ((list == null) || (list.size() == 0)) {
            return null;
        } else {
            final StringBuilder finalString = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                final String valueStr = list.get(i);
                if (valueStr != null) {
                    finalString.append(valueStr);
                }
            }
            return finalString.toString();
        }
    }

    /**
     * Reads gpg's import summary from the joined stderr text and the key ids from the separate
     * stderr lines. The three counters are parsed the same way: find the label, take the text up
     * to the next "\n", cut it at "(" and parse an int. A missing label, a missing newline or a
     * value that is not a number leaves that counter at 0 and does not throw. Null stderr input is
     * the only case that throws.
     */
    private static String[] parseImportedKeys(final List<String> stderrList, final String result) throws PgpException {
        if ((stderrList == null) || (result == null)) {
            throw new PgpException("Impossible to import the keys (err null)");
        }
        // total process keys
        int processedKeys = 0;
        {
            final String stringToken = "Total number processed: ";
            final int index = result.indexOf(stringToken);
            if (index != -1) {
                final int begin = index + stringToken.length();
                final String leftString = result.substring(begin);
                final String endToken = "\n";
                final int endIndex = leftString.indexOf(endToken);
                if (endIndex != -1) {
                    String value = leftString.substring(0, endIndex);
                    // go until the "(" is met
                    final int parenIndex = value.indexOf("(");
                    if (parenIndex != -1) {
                        // Example: "3  (RSA: 3)\n" gives "3  " before the cut, and the trim turns
                        // it into "3". Trim runs only when a "(" exists, so a value such as " 3"
                        // with no "(" fails parseInt and the counter stays 0.
                        value = value.substring(0, parenIndex).trim();
                    }
                    try {
                        processedKeys = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        // key imported
        int importedKeys = 0;
        {
            final String stringToken = "imported: ";
            // indexOf finds the first "imported: " in the text. The value is read from that
            // occurrence only.
            final int index = result.indexOf(stringToken);
            if (index != -1) {
                final int begin = index + stringToken.length();
                final String leftString = result.substring(begin);
                final String endToken = "\n";
                final int endIndex = leftString.indexOf(endToken);
                if (endIndex != -1) {
                    String value = leftString.substring(0, endIndex);
                    // go until the "(" is met
                    final int parenIndex = value.indexOf("(");
                    if (parenIndex != -1) {
                        value = value.substring(0, parenIndex).trim();
                    }
                    try {
                        importedKeys = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        // keys unchanged
        int unchangedKeys = 0;
        {
            final String stringToken = "unchanged: ";
            // Keys gpg already had are reported as unchanged. They still count as a successful
            // import in the test below, so re-importing a known key returns its id.
            final int index = result.indexOf(stringToken);
            if (index != -1) {
                final int begin = index + stringToken.length();
                final String leftString = result.substring(begin);
                final String endToken = "\n";
                final int endIndex = leftString.indexOf(endToken);
                if (endIndex != -1) {
                    String value = leftString.substring(0, endIndex);
                    // go until the "(" is met
                    final int parenIndex = value.indexOf("(");
                    if (parenIndex != -1) {
                        value = value.substring(0, parenIndex).trim();
                    }
                    try {
                        unchangedKeys = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        // Example: processed 1, imported 0, unchanged 1 passes the test. Processed 0, or imported
        // plus unchanged equal to 0, returns an empty array, not null, even when "gpg: key" lines
        // exist in stderr.
        if ((processedKeys <= 0) || ((importedKeys + unchangedKeys) <= 0)) { // if no key is processed or if no key has been imported or unchanged
            return new String[] {};
        } else {
            final ArrayList<String> ids = new ArrayList<String>();
            // Each stderr line starting with "gpg: key " contributes the text before its first
            // ":". For example, "gpg: key 1464A072: public key imported" gives "1464A072". Ids are
            // not de-duplicated and their count is not compared with the counters, so two lines
            // about one key give that id twice.
            for (int i = 0; i < stderrList.size(); i++) {
                final String line = stderrList.get(i);
                if (line != null) {
                    final String token = "gpg: key ";
                    if (line.startsWith(token)) {
                        final String substring = line.substring(token.length());
                        final String endToken = ":";
                        final int endTokenIndex = substring.indexOf(endToken);
                        if (endTokenIndex != -1) {
                            final String id = substring.substring(0, endTokenIndex);
                            ids.add(id);
                        }
                    }
                }
            }
            // Copies the list into an array of exactly its size. The order follows the order of
            // the stderr lines.
            final String[] idsArray = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                idsArray[i] = ids.get(i);
            }
            return idsArray;
        }
    }

    /**
     * The three temporary files sit in the files directory. gpg's -o ./tmp_out names the same file
     * as getTmpOutFile only because the constructor cd'd the shell there.
     */
    private File getTmpInFile() {
        return new File(this.context.getFilesDir().getPath(), tmpInName);
    }
    /**
     * Holds a second input, the detached signature in verifyDetached, next to the signed data in
     * tmp_in.
     */
    private File getTmpIn2File() {
        return new File(this.context.getFilesDir().getPath(), tmpIn2Name);
    }
    /**
     * gpg writes here through -o ./tmp_out. The Java side reads it back and then deletes it.
     */
    private File getTmpOutFile() {
        return new File(this.context.getFilesDir().getPath(), tmpOutName);
    }
    // armorHeaders is declared by PgpOperations
    private static boolean hasArmorHeader(final String content) {
        // This is only a prefix test. Leading whitespace or any byte before the header makes the
        // content count as binary, and callers then take their tmp_in file path instead of the
        // text path.
        if (content != null) {
            for (String h : armorHeaders) {
                if (content.startsWith(h)) {
                    return true;
                }
            }
        }
        return false;
    }
    // escapes the characters that keep a special meaning between double quotes in sh
    private static String shellEscape(final String value) {
        // Backslashes are doubled first. If that ran later, it would also double the backslashes
        // added for ", $ and `. Example: a"b$c becomes a\"b\$c. Null in gives null out.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }
    // one single-quoted sh word: each ' inside becomes '\'' (end quote, escaped quote, new quote)
    private static String shellQuote(final String value) {
        // Example: it's becomes 'it'\''s'. This is used only for the importKeys file path. A null
        // value would throw from replace.
        return "'" + value.replace("'", "'\\''") + "'";
    }
    /**
     * One generator is shared by all instances and used only to make here-document delimiters.
     */
    private static final SecureRandom delimiterRandom = new SecureRandom();
    // returns a here-document delimiter that does not occur in the given content
    private static String heredocDelimiter(final String content) {
        // Gives "EOF" plus the hex of a non-negative random long. It draws again while the
        // candidate occurs anywhere in the content. A body line equal to the delimiter would end
        // the here-document early, and the remaining text would reach the shell as commands.
        // Callers quote the delimiter as <<'EOF…', which makes the shell take the body literally,
        // with no $ or backquote expansion.
        String delimiter;
        do {
            delimiter = "EOF" + Long.toHexString(delimiterRandom.nextLong() & Long.MAX_VALUE);
        } while (content.contains(delimiter));
        return delimiter;
    }
    // private constants
    private static final String tmpInName = "tmp_in";
    /**
     * Resolves to "tmp_in2".
     */
    private static final String tmpIn2Name = tmpInName + "2";
    private static final String tmpOutName = "tmp_out";

    private boolean checkGnupgDirPermissions() {
        final File gnupgDir = new File(this.getGpgFile().getParentFile(), GpgEngine.gnupgDirName);
        if (gnupgDir.exists()) {
            final boolean dirOk;
            // For a directory, canExecute means it can be entered. gpg has to enter .gnupg to
            // reach the keyring.
            if (!gnupgDir.canExecute()) {
                dirOk = this.chmodPath(GpgEngine.gnupgDirName);
            } else {
                dirOk = true;
            }
            final File[] list = gnupgDir.listFiles();
            final boolean filesOk;
            if ((list != null) && (list.length > 0)) {
                boolean allFilesOk = true;
                for (int i = 0; i < list.length; i++) {
                    if (!list[i].canExecute()) {
                        allFilesOk = false;
                    }
                }
                if (!allFilesOk) {
                    allFilesOk = this.chmodPath(GpgEngine.gnupgDirName + "/*");
                }
                filesOk = allFilesOk;
            } else {
                filesOk = true;
            }
            if (!dirOk || !filesOk) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the current TMPDIR in tmpdirsavedvalue and points TMPDIR at the files directory, once
     * per instance. The two exports run in this order so that the saved value is the old one.
     * generateKey, getFingerprint, the export methods and the delete methods do not call this.
     * They see the redirected TMPDIR only if an earlier call on the same instance exported it.
     */
    private void ensureTmpDirExported() {
        if (!this.tmpDirExported) {
            this.shell.typeWithOptions(false, false, "export " + GpgEngine.tmpDirKey + "=$TMPDIR", false, false);
            this.shell.typeWithOptions(false, false, "export TMPDIR=" + this.getGpgFile().getParent(), false, false);
            this.tmpDirExported = true;
        }
    }

    /**
     * chmod prints nothing when it succeeds, so silence is the success test. Each stream is read
     * with a 500 limit. A null result on both streams gives true. Any text, or a TimeoutException
     * on either stream, gives false. Both streams are read even after the first one fails, so
     * neither is left unread for the next command.
     */
    private final boolean chmodPath(final String path) {
        final boolean success;
        this.shell.typeCommand("chmod 700 " + path);
        boolean stdoutSilent;
        try {
            final String stdoutString = this.shell.readStdoutUpTo(-1, 500);
            if (stdoutString == null) {
                stdoutSilent = true;
            } else {
                stdoutSilent = false;
            }
        } catch (TimeoutException e) {
            stdoutSilent = false;
        }
        boolean stderrSilent;
        try {
            final String stderrString = this.shell.readStderrUpTo(-1, 500);
            if (stderrString == null) {
                stderrSilent = true;
            } else {
                stderrSilent = false;
            }
        } catch (TimeoutException e) {
            stderrSilent = false;
        }
        if (stdoutSilent && stderrSilent) {
            success =  true;
        } else {
            success =  false;
        }
        return success;
    }

    // PUBLIC
    @Override
    public final String getKeyInfo(final String keyid) throws PgpException {
        // Runs gpg --list-keys (every key when keyid is null) and turns the listing into one line
        // per key: name, comment, email, expiry, key id, created, length and algorithm. The
        // lines are joined with "\n". Returns null when no record was completed.
        this.ensureTmpDirExported();
        final boolean success;
        if (keyid == null) {
            // Only stdout is read after this command. The listing lines are parsed from the
            // separate entries of stdoutList, not from joined text.
            success = this.shell.typeCommand("./" + GpgEngine.gpgBinaryName + " --list-keys");
        } else {
            success = this.shell.typeCommand("./" + GpgEngine.gpgBinaryName + " --list-keys \"" + GpgEngine.shellEscape(keyid) + "\"");
        }
        if (!success) {
            throw new PgpException("Impossible to get information (no result)");
        }
        final ArrayList<String> stdoutList = this.shell.readAllStdout();
        if (stdoutList == null) {
            throw new PgpException("Impossible to get information (out null)");
        } else {
            // pub   1024D/1464A072 2005-05-11 Name (Comment) <user@mail.example>
            // sub   1024g/7B1DE52A 2005-05-11
            String keyName = null;
            String keyComment = null;
            String keyEmail = null;
            String keyExpire = null;
            String keyId = null;
            String keyCreated = null;
            String keyLength = null;
            String keyAlgo = null;
            String pubKeyAlgo = null;
            final StringBuilder infos = new StringBuilder();
            for (String line : stdoutList) {
                // Reset for every line, so only the line being examined can trigger output.
                boolean readKey = false;
                if (line.trim().startsWith("pub") || line.trim().startsWith("sub")) {
                    String keyLength2 = "";
                    String keyAlgo2 = "";
                    String keyId2 = "";
                    String keyCreated2 = "";
                    String keyExpire2 = "";
                    final String slashToken = "/";
                    final int slashTokenIndex = line.indexOf(slashToken);
                    if (slashTokenIndex != -1) {
                        // Length and algorithm come from the five characters before the slash. In
                        // "pub   1024D/1464A072" the slash is at index 11, so substring(6, 10)
                        // trims to "1024" and substring(10, 11) is "D". A slash nearer the start
                        // than index 5 leaves both empty.
                        if (slashTokenIndex >= 5) {
                            keyLength2 = line.substring(slashTokenIndex - 5, slashTokenIndex - 1).trim();
                            keyAlgo2 = line.substring(slashTokenIndex - 1, slashTokenIndex).trim();
                        }
                        final int start = slashTokenIndex + slashToken.length();
                        final int keyIdLength = 8;
                        // keyId is the 8 characters after the slash, "1464A072" in the
                        // example. A line with fewer than 8 characters after the slash throws
                        // StringIndexOutOfBoundsException.
                        keyId2 = line.substring(start, start + keyIdLength);
                        // Holds the creation date and anything after it. For a pub line in the
                        // example, the trimmed text starts with "2005-05-11".
                        final String theRestOfTheLine = line.substring(start + keyIdLength).trim();
                        if (theRestOfTheLine.length() >= 10) {
                            // A key without expiry leaves just the 10-character date here. The
                            // date is parsed in the default time zone, so "2005-05-11" becomes
                            // epoch milliseconds at local midnight. An unparseable date keeps its
                            // raw 10-character text.
                            keyCreated2 = theRestOfTheLine.substring(0, 10); // the purpose here is to read date string such as 2016-08-06
                            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                final java.util.Date date = simpleDateFormat.parse(keyCreated2);
                                keyCreated2 = "" + date.getTime();
                            } catch (ParseException e) {
                            }
                        }
                        // The expiry is the text between " [expires: " and the first "]" on the
                        // line, for example "2016-05-08". It is converted to epoch milliseconds
                        // like the creation date, and it keeps its raw text if parsing fails.
                        final String expireToken = " [expires: ";
                        final int expireTokenIndex = line.indexOf(expireToken);
                        if (expireTokenIndex != -1) {
                            final int expireLastTokenIndex = line.indexOf("]");
                            if (expireLastTokenIndex != -1) {
                                keyExpire2 = line.substring(expireTokenIndex + expireToken.length(), expireLastTokenIndex);
                                // 2016-05-08
                                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    final java.util.Date date = simpleDateFormat.parse(keyExpire2);
                                    keyExpire2 = "" + date.getTime();
                                } catch (ParseException e) {
                                }
                            }
                        }
                    }
                    // A sub line overwrites only pubKeyAlgo, with the subkey's letter. Its id,
                    // length and dates are discarded, so the record reports the primary key's
                    // values.
                    if (line.trim().startsWith("pub")) {
                        keyLength = keyLength2;
                        keyAlgo = keyAlgo2;
                        keyId = keyId2;
                        keyCreated = keyCreated2;
                        keyExpire = keyExpire2;
                    } else {
                        pubKeyAlgo = keyAlgo2;
                    }
                } else if (line.trim().startsWith("uid")) {
                    line = line.substring(3).trim();
                    String keyComment2 = "";
                    final String openComment = " (";
                    final int openCommentIndex = line.indexOf(openComment);
                    final String closeComment = ") <";
                    final int closeCommentIndex = line.indexOf(closeComment);
                    if ((openCommentIndex != -1) && (closeCommentIndex != -1)) {
                        keyComment2 = line.substring(openCommentIndex + openComment.length(), closeCommentIndex);
                    }
                    keyComment = keyComment2;
                    String keyEmail2 = "";
                    final String emailBegin = " <";
                    final int emailBeginIndex = line.indexOf(emailBegin);
                    final String emailEnd = ">";
                    final int emailEndIndex = line.indexOf(emailEnd);
                    if ((emailBeginIndex != -1) && (emailEndIndex != -1)) {
                        keyEmail2 = line.substring(emailBeginIndex + emailBegin.length(), emailEndIndex);
                    }
                    keyEmail = keyEmail2;
                    String keyName2 = null;
                    if ((openCommentIndex != -1) && (closeCommentIndex != -1)) {
                        keyName2 = line.substring(0, openCommentIndex);
                    } else if ((emailBeginIndex != -1) && (emailEndIndex != -1)) {
                        keyName2 = line.substring(0, emailBeginIndex);
                    } else {
                        keyName2 = line;
                    }
                    keyName = keyName2;
                }
                // Only a blank line completes a record. A listing whose last key has no empty line
                // after it adds nothing for that key. A blank line with no key before it adds a
                // record of empty fields ending in Unknown.
                if (line.trim().equals("")) {
                    readKey = true;
                }
                if (readKey) {
                    // The algorithm is decided from the primary and subkey letters: D with g gives
                    // DsaElgamal, D with D gives DsaSignOnly, R with R gives RsaSignonly, and any
                    // other pair gives Unknown. These two letters are not reset below, so a key
                    // listed with no sub line reuses the previous key's subkey letter.
                    KeyAlgorithm keyAlgorithm = KeyAlgorithm.Unknown;
                    if ((keyAlgo != null) && (pubKeyAlgo != null) && keyAlgo.equals("D") && pubKeyAlgo.equals("g")) {
                        keyAlgorithm = KeyAlgorithm.DsaElgamal;
                    }
                    if ((keyAlgo != null) && (pubKeyAlgo != null) && keyAlgo.equals("D") && pubKeyAlgo.equals("D")) {
                        keyAlgorithm = KeyAlgorithm.DsaSignOnly;
                    }
                    if ((keyAlgo != null) && (pubKeyAlgo != null) && keyAlgo.equals("R") && pubKeyAlgo.equals("R")) {
                        keyAlgorithm = KeyAlgorithm.RsaSignonly;
                    }
                    // write the email, name, length and algo
                    if (infos.length() != 0) {
                        infos.append("\n");
                    }
                    infos.append(keyName == null ? "" : keyName).append(", ");
                    infos.append(keyComment == null ? "" : keyComment).append(", ");
                    infos.append(keyEmail == null ? "" : keyEmail).append(", ");
                    infos.append(keyExpire == null ? "" : keyExpire).append(", ");
                    infos.append(keyId == null ? "" : keyId).append(", ");
                    infos.append(keyCreated == null ? "" : keyCreated).append(", ");
                    infos.append(keyLength == null ? "" : keyLength).append(", ");
                    infos.append(keyAlgorithm);
                    // the algorithms are kept for the next key
                    keyName = null;
                    keyComment = null;
                    keyEmail = null;
                    keyExpire = null;
                    keyId = null;
                    keyCreated = null;
                    keyLength = null;
                }
            }
            // Null rather than "" tells callers that no record was completed.
            return infos.length() == 0 ? null : infos.toString();
        }
    }
    @Override
    public final String verify(final String myUid, final String cipheredMailContentToBeChecked, final String myPassphrase) throws PgpException {
        if (cipheredMailContentToBeChecked == null) {
            throw new NullPointerException("mailContentToBeChecked is null");
        }
        this.ensureTmpDirExported();
        final String delimiter = GpgEngine.heredocDelimiter(cipheredMailContentToBeChecked);
        // The opening line only declares the here-document. The shell runs gpg once the delimiter
        // line arrives, so the command's output can only be read after the two typed lines that
        // follow.
        final boolean success = this.shell.typeWithOptionsAndTimeout(true, true, "./" + gpgBinaryName + " --batch --verify<<'" + delimiter + "'", false, false, 5000);
        if (!success) {
            throw new PgpException("Impossible to verify the mail signature (no result)");
        } else {
            // The body is typed first and then the delimiter. Only the delimiter is sent with the
            // trailing flags true, and output is read only after it, once gpg has its whole input.
            this.shell.typeWithOptions(false, false, cipheredMailContentToBeChecked, false, false);
            this.shell.typeWithOptions(false, false, delimiter, true, true);
            GpgEngine.joinLines(this.shell.readAllStdout());
            final ArrayList<String> stderrList = this.shell.readAllStderr();
            final String stderrString = GpgEngine.joinLines(stderrList);
            // gpg writes its verification messages to stderr, so empty stderr means no verdict can
            // be read.
            if ((stderrString == null)) {
                throw new PgpException("Impossible to verify the mail signature (err null)");
            } else {
                final String signatureOKString = "Good signature from ";
                if (stderrString.contains(signatureOKString)) {
                    final String keyIdStr = "key ID ";
                    final int keyIdStrIndex = stderrString.indexOf(keyIdStr);
                    if (keyIdStrIndex == -1) {
                        throw new PgpException("Impossible to verify the mail signature (no key id found)");
                    }
                    final int begin = keyIdStrIndex + keyIdStr.length();
                    final String leftString = stderrString.substring(begin);
                    final String endToken = "\n";
                    final int endTokenIndex = leftString.indexOf(endToken);
                    if (endTokenIndex == -1) {
                        throw new PgpException("Impossible to verify the mail signature (no end line)");
                    }
                    return leftString.substring(0, endTokenIndex);
                } else {
                    final String cipheredSignatureString = "verify signatures failed: unexpected data"; // indicates that the mail is ciphered
                    if (stderrString.contains(cipheredSignatureString)) {
                        if (myUid == null) {
                            throw new NullPointerException("myUid is null");
                        }
                        if (cipheredMailContentToBeChecked == null) {
                            throw new NullPointerException("cipheredMailContentToBeChecked is null");
                        }
                        // The flag is already set at this point, so this call does nothing.
                        this.ensureTmpDirExported();
                        final String passphrase = (myPassphrase != null) ? " --passphrase \"" + GpgEngine.shellEscape(myPassphrase) + "\"" : "";
                        // Reuses the same delimiter, which is still absent from the content, to
                        // feed the text to gpg a second time, now with -d. The decrypted text on
                        // stdout is read and discarded.
                        final boolean cipheredSuccess = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch -u \"" + GpgEngine.shellEscape(myUid) + "\" -d -a " + passphrase + "<<'" + delimiter + "'", false, false);
                        if (!cipheredSuccess) {
                            throw new PgpException("Impossible to verify the ciphered mail signature (no result)");
                        }
                        this.shell.typeWithOptions(false, false, cipheredMailContentToBeChecked, false, false);
                        this.shell.typeWithOptions(false, false, delimiter, true, true);
                        GpgEngine.joinLines(this.shell.readAllStdout());
                        final String cipheredStderrString = GpgEngine.joinLines(this.shell.readAllStderr());
                        if ((cipheredStderrString != null) && cipheredStderrString.contains(signatureOKString)) {
                            final String keyIdStr = "key ID ";
                            final int keyIdStrIndex = cipheredStderrString.indexOf(keyIdStr);
                            if (keyIdStrIndex == -1) {
                                throw new PgpException("Impossible to verify the ciphered mail signature (no key id found)");
                            }
                            final int begin = keyIdStrIndex + keyIdStr.length();
                            final String leftString = cipheredStderrString.substring(begin);
                            final String endToken = "\n";
                            final int endTokenIndex = leftString.indexOf(endToken);
                            if (endTokenIndex == -1) {
                                throw new PgpException("Impossible to verify the ciphered mail signature (no end line)");
                            }
                            return leftString.substring(0, endTokenIndex);
                        }
                        // Decryption ran but stderr shows no good signature. This returns null,
                        // the same as a missing key.
                        return null;
                    }
                    final String noKeyCipheredSignatureString = "public key not found";
                    // gpg reports a missing public key when the signer is not in the keyring. The
                    // signature cannot be checked, and this is reported as null instead of an
                    // exception.
                    if (stderrString.contains(noKeyCipheredSignatureString)) {
                        return null;
                    }
                    throw new PgpException("Impossible to verify the mail signature (bad err)");
                }
            }
        }
    }
    @Override
    public final String sign(final String myUid, final String mailContentToBeSigned, final String myPassphrase, final SignatureMode signatureType) throws PgpException {
        if (myUid == null) {
            throw new NullPointerException("myUid is null");
        }
        if (mailContentToBeSigned == null) {
            throw new NullPointerException("mailContentToBeSigned is null");
        }
        this.ensureTmpDirExported();
        String result = null;
        // gpg --batch -u 0B1D77B7! -s -a <<EOF; the "!" signs with that key itself rather than a
        // signing subkey (RSA and DSA sign-only keys have one), so verify reports the id contacts hold
        final String passphrase = (myPassphrase != null) ? " --passphrase \"" + GpgEngine.shellEscape(myPassphrase) + "\"" : "";
        // ClearSign maps to --clearsign, DetachSign to -b, and any other value, including null, to
        // -s. With -a each of them gives armored text.
        final String signatureTypeString = (signatureType == SignatureMode.ClearSign) ? "--clearsign" : ((signatureType == SignatureMode.DetachSign) ? "-b" : "-s");
        final String delimiter = GpgEngine.heredocDelimiter(mailContentToBeSigned);
        // The "!" after the escaped uid sits inside the double quotes, so gpg receives it as part
        // of the user id, for example 0B1D77B7!.
        final boolean success = this.shell.typeWithOptionsAndTimeout(true, true, "./" + gpgBinaryName + " --batch -u \"" + GpgEngine.shellEscape(myUid) + "!\" " + signatureTypeString + " -a " + passphrase + "<<'" + delimiter + "'", false, false, 5000);
        if (!success) {
            throw new PgpException("Impossible to sign the mail (no result)");
        } else {
            this.shell.typeWithOptions(false, false, mailContentToBeSigned, false, false);
            this.shell.typeWithOptions(false, false, delimiter, true, true);
            final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
            final ArrayList<String> stderrList = this.shell.readAllStderr();
            final String stderrString = GpgEngine.joinLines(stderrList);
            if (stdoutString == null) {
                throw new PgpException("Impossible to sign the mail (out null)");
            } else {
                result = stdoutString;
            }
        }
        return result;
    }
    @Override
    public final String generateKey(final String name, final String emailAddress, String nameComment, final String passphrase, final KeyAlgorithm keyAlgorithm, final KeySize keySize, final int expirationTimeInWeeks) throws PgpException {
        String genKeyFileContent = "";
        // Example: DsaElgamal with s2048 and 52 weeks gives Key-Type: DSA, Key-Length: 2048,
        // Subkey-Type: ELG-E, Subkey-Length: 2048, Name-Real, Name-Email and Expire-Date: 52w. A
        // null or unlisted algorithm or size leaves out its Type or Length lines.
        if (keyAlgorithm == KeyAlgorithm.DsaElgamal) {
            genKeyFileContent += "Key-Type: DSA\n";
        } else if (keyAlgorithm == KeyAlgorithm.DsaSignOnly) {
            genKeyFileContent += "Key-Type: DSA\n";
        } else if (keyAlgorithm == KeyAlgorithm.RsaSignonly) {
            genKeyFileContent += "Key-Type: RSA\n";
        }
        if (keySize == KeySize.s1024) {
            genKeyFileContent += "Key-Length: 1024\n";
        } else if (keySize == KeySize.s2048) {
            genKeyFileContent += "Key-Length: 2048\n";
        } else if (keySize == KeySize.s4096) {
            genKeyFileContent += "Key-Length: 4096\n";
        }
        if (keyAlgorithm == KeyAlgorithm.DsaElgamal) {
            genKeyFileContent += "Subkey-Type: ELG-E\n";
        } else if (keyAlgorithm == KeyAlgorithm.DsaSignOnly) {
            genKeyFileContent += "Subkey-Type: DSA\n";
        } else if (keyAlgorithm == KeyAlgorithm.RsaSignonly) {
            genKeyFileContent += "Subkey-Type: RSA\n";
        }
        if (keySize == KeySize.s1024) {
            genKeyFileContent += "Subkey-Length: 1024\n";
        } else if (keySize == KeySize.s2048) {
            genKeyFileContent += "Subkey-Length: 2048\n";
        } else if (keySize == KeySize.s4096) {
            genKeyFileContent += "Subkey-Length: 4096\n";
        }
        genKeyFileContent += "Name-Real: " + name + "\n";
        if (nameComment != null) {
            nameComment = nameComment.trim();
        }
        // A comment that is only spaces trims to "" and is left out of the file, the same as null.
        if ((nameComment != null) && !nameComment.equals("")) {
            genKeyFileContent += "Name-Comment: " + nameComment + "\n";
        }
        genKeyFileContent += "Name-Email: " + emailAddress + "\n";
        // Zero or negative weeks give Expire-Date: 0, which gpg's parameter format reads as no
        // expiry. Positive weeks get the w suffix, so 52 gives "52w".
        if (expirationTimeInWeeks <= 0) {
            genKeyFileContent += "Expire-Date: 0\n";
        } else {
            genKeyFileContent += "Expire-Date: " + expirationTimeInWeeks + "w\n";
        }
        // A null or empty passphrase leaves out the Passphrase line, and the key is created
        // without one.
        if ((passphrase != null) && !passphrase.equals("")) {
            genKeyFileContent += "Passphrase: " + passphrase + "\n";
        }
        // %commit makes gpg create the key. %echo zzzz then prints a message ending in zzzz on
        // stderr, and the read loop below waits for that marker.
        genKeyFileContent += "%commit\n";
        genKeyFileContent += "%echo zzzz\n";
        this.deleteTmpIn();
        final File file = this.getTmpInFile();
        {
            try {
                final OutputStream outputStream = new FileOutputStream(file);
                try {
                    // getBytes uses the platform default charset, so non-ASCII names are written
                    // in that encoding.
                    outputStream.write(genKeyFileContent.getBytes());
                } finally {
                    outputStream.close();
                }
            } catch (IOException e) {
                this.deleteTmpIn();
                throw new PgpException("Impossible to write the content into file", e);
            }
        }
        // typeCommand is used here instead of the here-document pattern because gpg reads its
        // parameters from the file named on the command line.
        final boolean success = this.shell.typeCommand("./" + gpgBinaryName + " --batch --gen-key " + file.getAbsolutePath());
        if (!success) {
            this.checkGnupgDirPermissions();
            this.deleteTmpIn();
            throw new PgpException("Impossible to gen key (no result)");
        } else {
            // read stderr until the four "z" line ends (the "%echo zzzz" output) are met
            int lineEndCount = 0;
            int emptyReadCount = 0;
            final StringBuffer stderrStringBuffer = new StringBuffer();
            // lineEndCount counts chunks that end in "z". The loop stops at four, which the four z
            // of the echoed marker can supply, and any earlier chunk ending in z counts too.
            // emptyReadCount is set to 0 after a non-null read and then incremented, so it is 1
            // plus the number of null reads in a row. About 30 000 null reads, or a
            // TimeoutException, ends the loop early.
            while ((lineEndCount < 4) && (emptyReadCount < 30_000)) {
                try {
                    final String tmpStderrString = this.shell.readStderrUpTo('z', 5000);
                    if (tmpStderrString != null) {
                        stderrStringBuffer.append(tmpStderrString);
                        if (tmpStderrString.endsWith("z")) {
                            lineEndCount++;
                        }
                        emptyReadCount = 0;
                    }
                    emptyReadCount++;
                } catch (TimeoutException e) {
                    break;
                }
            }
            // These run whatever the loop's outcome, so permissions are set and the parameter
            // file, which can hold the passphrase, is removed before any throw below.
            this.checkGnupgDirPermissions();
            this.deleteTmpIn();
            final String stderrString = stderrStringBuffer.toString();
            if (lineEndCount != 4) {
                throw new PgpException("Impossible to gen key (no return)");
            } else {
                // Example: stderr "gpg: key 1464A072 marked as ultimately trusted" gives begin =
                // index − 8 and end = index, so the id is "1464A072". keyNameStartToken is empty
                // and shifts the offset by zero.
                final String keyIdStartToken = " marked as ultimately trusted";
                final int keyIdStartTokenIndex = stderrString.indexOf(keyIdStartToken); // the key id is the 8 characters before this token
                final String keyNameStartToken = "";
                if ((keyIdStartTokenIndex == -1) || ((keyIdStartTokenIndex - "12345678".length() - keyNameStartToken.length()) < 0)) {
                    throw new PgpException("Impossible to gen key (no key found)");
                }
                final int begin = keyIdStartTokenIndex - "12345678".length() - keyNameStartToken.length();
                final int end = begin + "12345678".length();
                final String keyIdString = stderrString.substring(begin, end);
                return keyIdString;
            }
        }
    }
    @Override
    public final String encryptAndSign(final String myUid, final String mailContentToBeCipheredAndSigned, final List<String> receiverUids, final String myPassphrase) throws PgpException {
        if (myUid == null) {
            throw new NullPointerException("myUid is null");
        }
        if (mailContentToBeCipheredAndSigned == null) {
            throw new NullPointerException("mailContentToBeCipheredAndSigned is null");
        }
        if (receiverUids == null) {
            throw new NullPointerException("receiverUids is null");
        }
        // An empty list would leave gpg with no -r option, so it is rejected before any command is
        // typed.
        if (receiverUids.size() <= 0) {
            throw new IndexOutOfBoundsException("receiverUids has a zero length");
        }
        this.ensureTmpDirExported();
        String result = null;
        final String passphrase = (myPassphrase != null) ? " --passphrase \"" + GpgEngine.shellEscape(myPassphrase) + "\"" : "";
        String receivers = "";
        for (String receiver : receiverUids) {
            receivers += " -r \"" + GpgEngine.shellEscape(receiver) + "\"";
        }
        final String delimiter = GpgEngine.heredocDelimiter(mailContentToBeCipheredAndSigned);
        // "!": signed by the key myUid names, not by a signing subkey (see sign)
        final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch -u \"" + GpgEngine.shellEscape(myUid) + "!\" -e -s --trust-model always -a " + receivers + " " + passphrase + "<<'" + delimiter + "'", false, false);
        if (!success) {
            throw new PgpException("Impossible to cipher and sign the mail (no result)");
        } else {
            this.shell.typeWithOptions(false, false, mailContentToBeCipheredAndSigned, false, false);
            this.shell.typeWithOptions(false, false, delimiter, true, true);
            final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
            final ArrayList<String> stderrList = this.shell.readAllStderr();
            final String stderrString = GpgEngine.joinLines(stderrList);
            if (stdoutString == null) {
                throw new PgpException("Impossible to cipher and sign the mail (out null)");
            } else {
                result = stdoutString;
            }
        }
        return result;
    }
    @Override
    public final String encrypt(final String mailContentToBeCiphered, final List<String> receiverUids) throws PgpException {
        if (mailContentToBeCiphered == null) {
            throw new NullPointerException("mailContentToBeCiphered is null");
        }
        if (receiverUids == null) {
            throw new NullPointerException("receiverUids is null");
        }
        if (receiverUids.size() <= 0) {
            throw new IndexOutOfBoundsException("receiverUids has a zero length");
        }
        this.ensureTmpDirExported();
        String result = null;
        String receivers = "";
        for (String receiver : receiverUids) {
            receivers += " -r \"" + GpgEngine.shellEscape(receiver) + "\"";
        }
        final String delimiter = GpgEngine.heredocDelimiter(mailContentToBeCiphered);
        // The same command as encryptAndSign without -u, -s and the passphrase.
        final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch -e --trust-model always -a " + receivers + "<<'" + delimiter + "'", false, false);
        if (!success) {
            throw new PgpException("Impossible to cipher the mail (no result)");
        } else {
            this.shell.typeWithOptions(false, false, mailContentToBeCiphered, false, false);
            this.shell.typeWithOptions(false, false, delimiter, true, true);
            final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
            final ArrayList<String> stderrList = this.shell.readAllStderr();
            final String stderrString = GpgEngine.joinLines(stderrList);
            if (stdoutString == null) {
                throw new PgpException("Impossible to cipher the mail (out null)");
            } else {
                result = stdoutString;
            }
        }
        return result;
    }
    /**
     * Armored input is verified as text by verify. Other bytes are written to tmp_in and verified
     * from there. The bytes are turned into text with the platform default charset.
     */
    @Override
    public final String verifySigned(final String myUid, final byte[] mailContentToBeChecked, final String myPassphrase) throws PgpException {
        if (mailContentToBeChecked == null) {
            throw new NullPointerException("mailContentToBeChecked is null");
        }
        // Decodes with the platform default charset only to test for an armor header. The file
        // path writes the original bytes unchanged.
        final String mailContentToBeCheckedString = new String(mailContentToBeChecked);
        // Armored text goes through the here-document path of verify. Binary content goes to
        // tmp_in, so none of its bytes pass through the shell as text.
        if (GpgEngine.hasArmorHeader(mailContentToBeCheckedString)) {
            return this.verify(myUid, mailContentToBeCheckedString, myPassphrase);
        } else {
            this.ensureTmpDirExported();
            this.deleteTmpIn();
            final File file = this.getTmpInFile();
            {
                try {
                    final OutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(mailContentToBeChecked);
                    outputStream.close();
                } catch (IOException e) {
                    this.deleteTmpIn();
                    throw new PgpException("Impossible to write the content into file", e);
                }
            }
            // gpg reads the signed file directly. The stdout read below is joined but not used.
            final boolean success = this.shell.typeWithOptionsAndTimeout(true, true, "./" + gpgBinaryName + " --batch --verify " + file.getAbsolutePath(), true, true, 5000);
            if (!success) {
                this.deleteTmpIn();
                throw new PgpException("Impossible to verify the mail signature (no result)");
            } else {
                final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
                final ArrayList<String> stderrList = this.shell.readAllStderr();
                final String stderrString = GpgEngine.joinLines(stderrList);
                if (stderrString == null) {
                    this.deleteTmpIn();
                    throw new PgpException("Impossible to verify the mail signature (err null)");
                } else {
                    final String signatureOKString = "Good signature from ";
                    if (stderrString.contains(signatureOKString)) {
                        // tmp_in is deleted before parsing. The throws that follow leave no file
                        // behind.
                        this.deleteTmpIn();
                        final String keyIdStr = "key ID ";
                        final int keyIdStrIndex = stderrString.indexOf(keyIdStr);
                        if (keyIdStrIndex == -1) {
                            throw new PgpException("Impossible to verify the mail signature (no key id found)");
                        }
                        final int begin = keyIdStrIndex + keyIdStr.length();
                        final String leftString = stderrString.substring(begin);
                        final String endToken = "\n";
                        final int endTokenIndex = leftString.indexOf(endToken);
                        if (endTokenIndex == -1) {
                            throw new PgpException("Impossible to verify the mail signature (no end line)");
                        }
                        return leftString.substring(0, endTokenIndex);
                    } else {
                        final String cipheredSignatureString = "verify signatures failed: unexpected data"; // indicates that the mail is ciphered
                        // On "unexpected data", tmp_in is kept until verifyCipheredSignature has
                        // read the same file. If that method throws, the file stays until the next
                        // operation deletes tmp_in before writing.
                        if (stderrString.contains(cipheredSignatureString)) {
                            final String result = this.verifyCipheredSignature(myUid, file, myPassphrase);
                            this.deleteTmpIn();
                            return result;
                        }
                        final String noKeyCipheredSignatureString = "public key not found";
                        if (stderrString.contains(noKeyCipheredSignatureString)) {
                            this.deleteTmpIn();
                            return null;
                        }
                        this.deleteTmpIn();
                        throw new PgpException("Impossible to verify the mail signature (bad err)");
                    }
                }
            }
        }
    }
    @Override
    public final String sign(final String myUid, final byte[] mailContentToBeSigned, final String myPassphrase, final SignatureMode signatureType) throws PgpException {
        if (myUid == null) {
            throw new NullPointerException("myUid is null");
        }
        if (mailContentToBeSigned == null) {
            throw new NullPointerException("mailContentToBeSigned is null");
        }
        if (signatureType == null) {
            throw new NullPointerException("signatureType is null");
        }
        String result = null;
        final String mailContentToBeSignedString = new String(mailContentToBeSigned);
        if (GpgEngine.hasArmorHeader(mailContentToBeSignedString)) {
            return this.sign(myUid, mailContentToBeSignedString, myPassphrase, signatureType);
        } else {
            final byte[] signedBytes = this.signData(myUid, mailContentToBeSigned, myPassphrase, signatureType);
            if (signedBytes == null) {
                return null;
            } else {
                return new String(signedBytes);
            }
        }
    }
    /**
     * Writes the bytes to tmp_in, runs gpg with -o into ./tmp_out and returns that file's bytes.
     * Success is judged by silence: any stdout or stderr text throws, so a gpg warning fails the
     * call too. Both temporary files are cleared before the write and again on each path that
     * follows the gpg run.
     */
    private byte[] signData(final String myUid, final byte[] mailContentToBeSigned, final String myPassphrase, final SignatureMode signatureType) throws PgpException {
        if (myUid == null) {
            throw new NullPointerException("myUid is null");
        }
        if (mailContentToBeSigned == null) {
            throw new NullPointerException("mailContentToBeSigned is null");
        }
        if (signatureType == null) {
            throw new NullPointerException("signatureType is null");
        }
        this.ensureTmpDirExported();
        this.deleteTmpIn();
        this.deleteTmpOut();
        // write the mail content to a tmp file
        final File file = this.getTmpInFile();
        {
            try {
                final OutputStream outputStream = new FileOutputStream(file);
                outputStream.write(mailContentToBeSigned);
                outputStream.close();
            } catch (IOException e) {
                this.deleteTmpIn();
                throw new PgpException("Impossible to write the content into file", e);
            }
        }
        // gpg --batch -u 0B1D77B7! -s -a <<EOF; the "!" signs with that key itself rather than a
        // signing subkey (RSA and DSA sign-only keys have one), so verify reports the id contacts hold
        final String passphrase = (myPassphrase != null) ? " --passphrase \"" + GpgEngine.shellEscape(myPassphrase) + "\"" : "";
        final String signatureTypeString = (signatureType == SignatureMode.ClearSign) ? "--clearsign" : ((signatureType == SignatureMode.DetachSign) ? "-b" : "-s");
        // -o names the output relative to the shell's working directory, which is the folder
        // getTmpOutFile points into. The Java read below therefore finds what gpg wrote. The
        // signature type and the "!" rule match the text variant of sign.
        final boolean success = this.shell.typeWithOptionsAndTimeout(true, true, "./" + gpgBinaryName + " --batch -u \"" + GpgEngine.shellEscape(myUid) + "!\" " + signatureTypeString + " -a " + passphrase + " -o ./" + tmpOutName + " " + file.getAbsolutePath(), true, true, 5000);
        if (!success) {
            this.deleteTmpIn();
            this.deleteTmpOut();
            throw new PgpException("Impossible to sign the mail (no result)");
        } else {
            final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
            final ArrayList<String> stderrList = this.shell.readAllStderr();
            final String stderrString = GpgEngine.joinLines(stderrList);
            // The input file is removed before the result is examined, so it does not remain on
            // either branch.
            this.deleteTmpIn();
            if ((stdoutString != null) || (stderrString != null)) {
                this.deleteTmpOut();
                throw new PgpException("Impossible to sign the mail (out null)");
            } else {
                try {
                    final FileInputStream inputStream = new FileInputStream(this.getTmpOutFile());
                    // The bytes are returned as read, not decoded. sign(byte[]) turns them into a
                    // String.
                    final byte[] content = IoUtils.getInstance().readAllBytes(inputStream);
                    this.deleteTmpOut();
                    return content;
                } catch (FileNotFoundException e) {
                    this.deleteTmpOut();
                    throw new PgpException("Impossible to sign the mail (file not found)", e);
                } catch (IOException e) {
                    this.deleteTmpOut();
                    throw new PgpException("Impossible to sign the mail (io exception)", e);
                }
            }
        }
    }
    /**
     * Armored input goes to encryptAndSign. Other bytes are encrypted and signed from tmp_in
     * into tmp_out, and the armored result is returned as text.
     */
    @Override
    public final String encryptAndSign(final String myUid, final byte[] mailContentToBeCipheredAndSigned, final List<String> receiverUids, final String myPassphrase) throws PgpException {
        // Each argument is checked before the armor test, so the string variant called below
        // receives non-null values and a non-empty list.
        if (myUid == null) {
            throw new NullPointerException("myUid is null");
        }
        if (mailContentToBeCipheredAndSigned == null) {
            throw new NullPointerException("mailContentToBeCipheredAndSigned is null");
        }
        if (receiverUids == null) {
            throw new NullPointerException("receiverUids is null");
        }
        if (receiverUids.size() <= 0) {
            throw new IndexOutOfBoundsException("receiverUids has a zero length");
        }
        String result = null;
        final String mailContentToBeCipheredAndSignedString = new String(mailContentToBeCipheredAndSigned);
        if (GpgEngine.hasArmorHeader(mailContentToBeCipheredAndSignedString)) {
            return this.encryptAndSign(myUid, mailContentToBeCipheredAndSignedString, receiverUids, myPassphrase);
        } else {
            this.ensureTmpDirExported();
            this.deleteTmpIn();
            this.deleteTmpOut();
            // write the mail content to a tmp file
            final File file = this.getTmpInFile();
            {
                try {
                    final OutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(mailContentToBeCipheredAndSigned);
                    outputStream.close();
                } catch (IOException e) {
                    this.deleteTmpIn();
                    throw new PgpException("Impossible to write the content into file", e);
                }
            }
            final String passphrase = (myPassphrase != null) ? " --passphrase \"" + GpgEngine.shellEscape(myPassphrase) + "\"" : "";
            String receivers = "";
            for (String receiver : receiverUids) {
                receivers += " -r \"" + GpgEngine.shellEscape(receiver) + "\"";
            }
            // "!": signed by the key myUid names, not by a signing subkey (see sign)
            final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch -u \"" + GpgEngine.shellEscape(myUid) + "!\" -e -s --trust-model always -a " + receivers + " " + passphrase + " -o ./" + tmpOutName + " " + file.getAbsolutePath(), true, true);
            if (!success) {
                this.deleteTmpIn();
                this.deleteTmpOut();
                throw new PgpException("Impossible to cipher and sign the mail (no result)");
            } else {
                final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
                final ArrayList<String> stderrList = this.shell.readAllStderr();
                final String stderrString = GpgEngine.joinLines(stderrList);
                this.deleteTmpIn();
                if ((stdoutString != null) || (stderrString != null)) {
                    this.deleteTmpOut();
                    throw new PgpException("Impossible to cipher and sign the mail (out null)");
                } else {
                    try {
                        final FileInputStream inputStream = new FileInputStream(this.getTmpOutFile());
                        final byte[] content = IoUtils.getInstance().readAllBytes(inputStream);
                        this.deleteTmpOut();
                        // Decoded with the platform default charset. This is enough because -a
                        // makes the output ASCII armor.
                        return new String(content);
                    } catch (FileNotFoundException e) {
                        this.deleteTmpOut();
                        throw new PgpException("Impossible to cipher and sign the mail (file not found)", e);
                    } catch (IOException e) {
                        this.deleteTmpOut();
                        throw new PgpException("Impossible to cipher and sign the mail (io exception)", e);
                    }
                }
            }
        }
    }
    @Override
    public final String verifyDetached(final String myUid, final byte[] clearMailContentToBeChecked, final byte[] signatureContentPart, final String myPassphrase) throws PgpException {
        if (clearMailContentToBeChecked == null) {
            throw new NullPointerException("clearMailContentToBeChecked is null");
        }
        if (signatureContentPart == null) {
            throw new NullPointerException("signatureContentPart is null");
        }
        this.ensureTmpDirExported();
        this.deleteTmpIn();
        // Both files are cleared first, so the verify below never sees a signature or data left by
        // an earlier call.
        this.deleteTmpIn2();
        final File file = this.getTmpInFile();
        {
            try {
                final OutputStream outputStream = new FileOutputStream(file);
                outputStream.write(clearMailContentToBeChecked);
                outputStream.close();
            } catch (IOException e) {
                this.deleteTmpIn();
                this.deleteTmpIn2();
                throw new PgpException("Impossible to write the content into file", e);
            }
        }
        final File signatureFile = this.getTmpIn2File();
        try {
            final OutputStream outputStream = new FileOutputStream(signatureFile);
            outputStream.write(signatureContentPart);
            outputStream.close();
        } catch (IOException e) {
            this.deleteTmpIn();
            this.deleteTmpIn2();
            throw new PgpException("Impossible to write the signature content into file", e);
        }
        // gpg --verify takes the signature file first and the signed data second. Swapping them
        // would make gpg treat the data as the signature.
        final boolean success = this.shell.typeWithOptionsAndTimeout(true, true, "./" + gpgBinaryName + " --batch --verify " + signatureFile.getAbsolutePath() + " " + file.getAbsolutePath(), true, true, 5000);
        if (!success) {
            this.deleteTmpIn();
            this.deleteTmpIn2();
            throw new PgpException("Impossible to verify the mail signature (no result)");
        } else {
            GpgEngine.joinLines(this.shell.readAllStdout());
            final ArrayList<String> stderrList = this.shell.readAllStderr();
            final String stderrString = GpgEngine.joinLines(stderrList);
            if (stderrString == null) {
                this.deleteTmpIn();
                this.deleteTmpIn2();
                throw new PgpException("Impossible to verify the mail signature (err null)");
            } else {
                final String signatureOKString = "Good signature from ";
                if (stderrString.contains(signatureOKString)) {
                    this.deleteTmpIn();
                    this.deleteTmpIn2();
                    final String keyIdStr = "key ID ";
                    final int keyIdStrIndex = stderrString.indexOf(keyIdStr);
                    if (keyIdStrIndex == -1) {
                        throw new PgpException("Impossible to verify the mail signature (no key id found)");
                    }
                    final int begin = keyIdStrIndex + keyIdStr.length();
                    final String leftString = stderrString.substring(begin);
                    final String endToken = "\n";
                    final int endTokenIndex = leftString.indexOf(endToken);
                    if (endTokenIndex == -1) {
                        throw new PgpException("Impossible to verify the mail signature (no end line)");
                    }
                    return leftString.substring(0, endTokenIndex);
                } else {
                    final String cipheredSignatureString = "verify signatures failed: unexpected data"; // indicates that the mail is ciphered
                    if (stderrString.contains(cipheredSignatureString)) {
                        // Only the data file is passed on for decryption. The signature file takes
                        // no part in this branch.
                        final String result = this.verifyCipheredSignature(myUid, file, myPassphrase);
                        this.deleteTmpIn();
                        this.deleteTmpIn2();
                        return result;
                    }
                    final String noKeyCipheredSignatureString = "public key not found";
                    if (stderrString.contains(noKeyCipheredSignatureString)) {
                        this.deleteTmpIn();
                        this.deleteTmpIn2();
                        return null;
                    }
                    this.deleteTmpIn();
                    this.deleteTmpIn2();
                    throw new PgpException("Impossible to verify the mail signature (bad err)");
                }
            }
        }
    }
    /**
     * Encrypts to the receivers without signing. Armored input goes to encrypt; other
     * bytes go through tmp_in and tmp_out.
     */
    @Override
    public final String encrypt(final byte[] mailContentToBeCiphered, final List<String> receiverUids) throws PgpException {
        if (mailContentToBeCiphered == null) {
            throw new NullPointerException("mailContentToBeCiphered is null");
        }
        if (receiverUids == null) {
            throw new NullPointerException("receiverUids is null");
        }
        if (receiverUids.size() <= 0) {
            throw new IndexOutOfBoundsException("receiverUids has a zero length");
        }
        String result = null;
        final String mailContentToBeCipheredString = new String(mailContentToBeCiphered);
        if (GpgEngine.hasArmorHeader(mailContentToBeCipheredString)) {
            return this.encrypt(mailContentToBeCipheredString, receiverUids);
        } else {
            this.ensureTmpDirExported();
            this.deleteTmpIn();
            this.deleteTmpOut();
            String receivers = "";
            for (String receiver : receiverUids) {
                receivers += " -r \"" + GpgEngine.shellEscape(receiver) + "\"";
            }
            // write the mail content to a tmp file
            final File file = this.getTmpInFile();
            {
                try {
                    final OutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(mailContentToBeCiphered);
                    outputStream.close();
                } catch (IOException e) {
                    this.deleteTmpIn();
                    throw new PgpException("Impossible to write the content into file", e);
                }
            }
            // Output goes to ./tmp_out. Silence on both streams is required before the file is
            // read, the same as in signData.
            final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch -e --trust-model always -a " + receivers + " -o ./" + tmpOutName + " " + file.getAbsolutePath(), true, true);
            if (!success) {
                this.deleteTmpIn();
                this.deleteTmpOut();
                throw new PgpException("Impossible to cipher the mail (no result)");
            } else {
                final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
                final ArrayList<String> stderrList = this.shell.readAllStderr();
                final String stderrString = GpgEngine.joinLines(stderrList);
                this.deleteTmpIn();
                // tmp_in is already gone at this point, so only tmp_out needs removing on this
                // path.
                if ((stdoutString != null) || (stderrString != null)) {
                    this.deleteTmpOut();
                    throw new PgpException("Impossible to cipher the mail (out null)");
                } else {
                    try {
                        final FileInputStream inputStream = new FileInputStream(this.getTmpOutFile());
                        final byte[] content = IoUtils.getInstance().readAllBytes(inputStream);
                        this.deleteTmpOut();
                        return new String(content);
                    } catch (FileNotFoundException e) {
                        this.deleteTmpOut();
                        throw new PgpException("Impossible to cipher the mail (file not found)", e);
                    } catch (IOException e) {
                        this.deleteTmpOut();
                        throw new PgpException("Impossible to cipher the mail (io exception)", e);
                    }
                }
            }
        }
    }
    @Override
    public final String[] importKeys(final File keys, final String myPassphrase) throws PgpException {
        if (keys == null) {
            throw new NullPointerException("keys is null");
        }
        String[] result = null;
        this.ensureTmpDirExported();
        final boolean success;
        if (myPassphrase == null) {
            // shellQuote wraps the path in single quotes, so spaces and quote characters in it
            // stay literal.
            success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch --import " + GpgEngine.shellQuote(keys.getAbsolutePath()), true, true);
        } else {
            success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch --decrypt --passphrase \"" + GpgEngine.shellEscape(myPassphrase) + "\" " + GpgEngine.shellQuote(keys.getAbsolutePath()) + " | ./" + gpgBinaryName + " --batch --import", true, true);
        }
        if (!success) {
            // Permissions on .gnupg are set after every import attempt, successful or not.
            this.checkGnupgDirPermissions();
            throw new PgpException("Impossible to import the keys (no result)");
        } else {
            GpgEngine.joinLines(this.shell.readAllStdout());
            final ArrayList<String> stderrList = this.shell.readAllStderr();
            final String stderrString = GpgEngine.joinLines(stderrList);
            this.checkGnupgDirPermissions();
            // Returns the ids gpg named, or an empty array when the summary shows nothing
            // processed or nothing imported or unchanged.
            result = GpgEngine.parseImportedKeys(stderrList, stderrString);
            return result;
        }
    }
    @Override
    public final String[] importKeys(final String cipheredKeys, final String myPassphrase) throws PgpException {
        if (cipheredKeys == null) {
            throw new NullPointerException("keys is null");
        }
        String[] result = null;
        String keys;
        if (myPassphrase != null) {
            keys = this.decryptWithPassword(cipheredKeys, myPassphrase);
        } else {
            keys = cipheredKeys;
        }
        if (keys == null) {
            throw new PgpException("Impossible to import keys (cannot deciphered content)");
        }
        this.ensureTmpDirExported();
        final String delimiter = GpgEngine.heredocDelimiter(keys);
        // The delimiter is drawn against the decrypted keys, because those are what is typed as
        // the body.
        final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch --import<<'" + delimiter + "'", false, false);
        if (!success) {
            this.checkGnupgDirPermissions();
            throw new PgpException("Impossible to import the keys (no result)");
        } else {
            this.shell.typeWithOptions(false, false, keys, false, false);
            this.shell.typeWithOptions(false, false, delimiter, true, true);
            GpgEngine.joinLines(this.shell.readAllStdout());
            final ArrayList<String> stderrList = this.shell.readAllStderr();
            final String stderrString = GpgEngine.joinLines(stderrList);
            this.checkGnupgDirPermissions();
            result = GpgEngine.parseImportedKeys(stderrList, stderrString);
            return result;
        }
    }
    @Override
    public final String[] importKeys(final byte[] keys) throws PgpException {
        if (keys == null) {
            throw new NullPointerException("keys is null");
        }
        String[] result = null;
        final String keysString = new String(keys);
        if (GpgEngine.hasArmorHeader(keysString)) {
            result = this.importKeys(keysString, null);
        } else {
            if (keys == null) {
                throw new PgpException("Impossible to import keys (cannot deciphered content)");
            }
            this.ensureTmpDirExported();
            this.deleteTmpIn();
            // write the key content to a tmp file
            final File file = this.getTmpInFile();
            {
                try {
                    final OutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(keys);
                    outputStream.close();
                } catch (IOException e) {
                    this.deleteTmpIn();
                    throw new PgpException("Impossible to write the content into file", e);
                }
            }
            // The command names tmp_in directly, so no shell quoting is needed around key bytes.
            final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch --import " + file.getAbsolutePath(), true, true);
            if (!success) {
                this.checkGnupgDirPermissions();
                this.deleteTmpIn();
                throw new PgpException("Impossible to import the keys (no result)");
            } else {
                GpgEngine.joinLines(this.shell.readAllStdout());
                final ArrayList<String> stderrList = this.shell.readAllStderr();
                final String stderrString = GpgEngine.joinLines(stderrList);
                this.checkGnupgDirPermissions();
                // tmp_in is removed before parsing. A PgpException from parseImportedKeys leaves
                // nothing behind.
                this.deleteTmpIn();
                result = GpgEngine.parseImportedKeys(stderrList, stderrString);
                return result;
            }
        }
        // Reached only from the armored branch, which holds the result of the text import.
        return result;
    }
    @Override
    public final String getFingerprint(final String uid) throws PgpException {
        final String result;
        if (uid == null) {
            throw new NullPointerException("uid is null");
        }
        // typeAndWait is used because the command needs no input body. Stderr is read below only
        // to empty it.
        final boolean success = this.shell.typeAndWait("./" + gpgBinaryName + " --batch --fingerprint \"" + GpgEngine.shellEscape(uid) + "\"");
        if (!success) {
            throw new PgpException("Impossible to get the fingerprint (no result)");
        } else {
            final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
            GpgEngine.joinLines(this.shell.readAllStderr());
            if (stdoutString == null) {
                throw new PgpException("Impossible to get the fingerprint (out null)");
            } else {
                final String keyIdStartToken = "Key fingerprint = ";
                final int keyIdStartTokenIndex = stdoutString.indexOf(keyIdStartToken);
                if (keyIdStartTokenIndex == -1) {
                    throw new PgpException("Impossible to get the fingerprint (no Key fingerprint)");
                }
                final int keyIdEndTokenIndex = keyIdStartTokenIndex + keyIdStartToken.length();
                final String lastString = stdoutString.substring(keyIdEndTokenIndex);
                final String endToken = "\n";
                final int endTokenIndex = lastString.indexOf(endToken);
                if (endTokenIndex == -1) {
                    throw new PgpException("Impossible to get the fingerprint (no line end)");
                }
                final String fingerprint = lastString.substring(0, endTokenIndex);
                result = fingerprint;
            }
        }
        return result;
    }
    @Override
    public final String exportArmoredKey(final String uid, final String passphrase) throws PgpException {
        // export
        final boolean success;
        if (uid == null) {
            success = this.shell.typeAndWait("./" + gpgBinaryName + " --batch -a --export");
        } else {
            success = this.shell.typeAndWait("./" + gpgBinaryName + " --batch -a --export \"" + GpgEngine.shellEscape(uid) + "\"");
        }
        String result = null;
        if (!success) {
            throw new PgpException("Impossible to export the key (no result)");
        }
        final String out = GpgEngine.joinLines(this.shell.readAllStdout());
        GpgEngine.joinLines(this.shell.readAllStderr());
        // check export
        if (out == null) {
            throw new PgpException("Impossible to export the key (out is null)");
        }
        if (passphrase == null) {
            result = out;
        } else {
            result = this.encryptWithPassword(out, passphrase);
            if (result == null) {
                throw new PgpException("Impossible to export the key (impossible to cipher)");
            }
        }
        return result;
    }
    @Override
    public final String decrypt(final String myUid, final String mailContentToBeDeciphered, final String myPassphrase) throws PgpException {
        if (myUid == null) {
            throw new NullPointerException("myUid is null");
        }
        if (mailContentToBeDeciphered == null) {
            throw new NullPointerException("mailContentToBeDeciphered is null");
        }
        this.ensureTmpDirExported();
        final String passphrase = (myPassphrase != null) ? " --passphrase \"" + GpgEngine.shellEscape(myPassphrase) + "\"" : "";
        final String delimiter = GpgEngine.heredocDelimiter(mailContentToBeDeciphered);
        final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch -u \"" + GpgEngine.shellEscape(myUid) + "\" -d -a " + passphrase + "<<'" + delimiter + "'", false, false);
        if (!success) {
            throw new PgpException("Impossible to decipher the mail (no result)");
        } else {
            this.shell.typeWithOptions(false, false, mailContentToBeDeciphered, false, false);
            this.shell.typeWithOptions(false, false, delimiter, true, true);
            final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
            final ArrayList<String> stderrList = this.shell.readAllStderr();
            final String stderrString = GpgEngine.joinLines(stderrList);
            if (stdoutString == null) {
                throw new PgpException("Impossible to decipher the mail (out null)");
            } else {
                return stdoutString;
            }
        }
    }
    @Override
    public final byte[] decryptContent(final String myUid, final byte[] mailContentToBeDeciphered, final String myPassphrase) throws PgpException {
        if (myUid == null) {
            throw new NullPointerException("myUid is null");
        }
        if (mailContentToBeDeciphered == null) {
            throw new NullPointerException("mailContentToBeDeciphered is null");
        }
        this.ensureTmpDirExported();
        this.deleteTmpIn();
        this.deleteTmpOut();
        // write the mail content to a tmp file
        final File file = this.getTmpInFile();
        {
            try {
                final OutputStream outputStream = new FileOutputStream(file);
                outputStream.write(mailContentToBeDeciphered);
                outputStream.close();
            } catch (IOException e) {
                this.deleteTmpIn();
                throw new PgpException("Impossible to write the content into file", e);
            }
        }
        final String passphrase = (myPassphrase != null) ? " --passphrase \"" + GpgEngine.shellEscape(myPassphrase) + "\"" : "";
        // -o keeps the plaintext out of the shell's output. Binary content comes back intact as
        // bytes instead of joined text lines.
        final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch -u \"" + GpgEngine.shellEscape(myUid) + "\" -d -a " + passphrase + " -o ./" + tmpOutName + " " + file.getAbsolutePath(), true, true);
        if (!success) {
            this.deleteTmpIn();
            this.deleteTmpOut();
            throw new PgpException("Impossible to decipher the mail (no result)");
        } else {
            GpgEngine.joinLines(this.shell.readAllStdout());
            GpgEngine.joinLines(this.shell.readAllStderr());
            try {
                final FileInputStream inputStream = new FileInputStream(this.getTmpOutFile());
                final byte[] content = IoUtils.getInstance().readAllBytes(inputStream);
                this.deleteTmpIn();
                this.deleteTmpOut();
                return content;
            } catch (FileNotFoundException e) {
                this.deleteTmpIn();
                this.deleteTmpOut();
                throw new PgpException("Impossible to read the deciphered content (file not found)", e);
            } catch (IOException e) {
                this.deleteTmpIn();
                this.deleteTmpOut();
                throw new PgpException("Impossible to read the deciphered content (io exception)", e);
            }
        }
    }
    @Override
    public final String exportPublicKey(final String passphrase) throws PgpException {
        return this.exportArmoredKey(null, passphrase);
    }
    @Override
    public final String exportKeyPair(final String uid, final String passphrase) throws PgpException {
        if (uid == null) {
            throw new NullPointerException("myUid is null");
        }
        String result = null;
        {
            final boolean success = this.shell.typeAndWait("./" + gpgBinaryName + " --batch -a --export-secret-key \"" + GpgEngine.shellEscape(uid) + "\"");
            if (!success) {
                throw new PgpException("Impossible to export the keys (no result)");
            } else {
                final String stdoutString = GpgEngine.joinLines(this.shell.readAllStdout());
                final ArrayList<String> stderrList = this.shell.readAllStderr();
                final String stderrString = GpgEngine.joinLines(stderrList);
                if (stdoutString == null) {
                    throw new PgpException("Impossible to export the key (out null)");
                } else {
                    final StringBuilder content = new StringBuilder();
                    content.append(stdoutString);
                    // A second gpg run, through exportArmoredKey with a null passphrase, so the
                    // public block is appended unencrypted before the whole text is encrypted
                    // once.
                    final String publicKey = this.exportArmoredKey(uid, null);
                    if (publicKey == null) {
                        throw new PgpException("Impossible to export the key (public key null)");
                    } else {
                        content.append(publicKey);
                        if (passphrase == null) {
                            result = content.toString();
                        } else {
                            result = this.encryptWithPassword(content.toString(), passphrase);
                            if (result == null) {
                                throw new PgpException("Impossible to export the key (impossible to cipher)");
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    // tmp_out tmp_in tmp_in2
    private void deleteTmpOut() {
        // Each file-based operation deletes these files before writing, so no leftover from an
        // earlier call is taken as its input or output. It deletes them again afterwards.
        IoUtils.getInstance().deleteRecursively(this.getTmpOutFile());
    }
    private void deleteTmpIn() {
        IoUtils.getInstance().deleteRecursively(this.getTmpInFile());
    }
    private void deleteTmpIn2() {
        IoUtils.getInstance().deleteRecursively(this.getTmpIn2File());
    }

    /**
     * Encrypts text symmetrically with gpg -c -a under the given password and returns the armored
     * output read in one readStdoutUpTo call with a 50 000 limit. A command that fails to start,
     * or a stdout timeout, gives null, and exportArmoredKey and exportKeyPair turn that null into
     * a PgpException. Stderr is read and ignored.
     */
    private String encryptWithPassword(final String content, final String password) {
        if (content == null) {
            throw new NullPointerException("content is null");
        }
        if (password == null) {
            throw new NullPointerException("password is null");
        }
        this.ensureTmpDirExported();
        final String delimiter = GpgEngine.heredocDelimiter(content);
        final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch -c -a --passphrase \"" + GpgEngine.shellEscape(password) + "\" <<'" + delimiter + "'", false, false);
        String result = null;
        if (success) {
            this.shell.typeWithOptions(false, false, content, false, false);
            this.shell.typeWithOptions(false, false, delimiter, true, true);
            {
                String stdoutString = null;
                try {
                    stdoutString = this.shell.readStdoutUpTo(-1, 50_000);
                } catch (TimeoutException e) {
                }
                result = stdoutString;
            }
            {
                try {
                    // Reading stderr empties that stream before the next command, even though its
                    // text is not used.
                    this.shell.readStderrUpTo(-1, 50_000);
                } catch (TimeoutException e) {
                }
            }
        }
        return result;
    }
    /**
     * Decrypts symmetric armored text with the password and returns stdout. Null means the command
     * did not start or stdout timed out. A stderr containing "decryption failed" throws instead.
     * Stdout is read before stderr, so the output is taken first and discarded when the failure
     * text appears.
     */
    private String decryptWithPassword(final String content, final String password) throws PgpException {
        if (content == null) {
            throw new NullPointerException("content is null");
        }
        if (password == null) {
            throw new NullPointerException("password is null");
        }
        this.ensureTmpDirExported();
        final String delimiter = GpgEngine.heredocDelimiter(content);
        final boolean success = this.shell.typeWithOptions(true, true, "./" + gpgBinaryName + " --batch --decrypt -a --passphrase \"" + GpgEngine.shellEscape(password) + "\" <<'" + delimiter + "'", false, false);
        String result = null;
        if (success) {
            this.shell.typeWithOptions(false, false, content, false, false);
            this.shell.typeWithOptions(false, false, delimiter, true, true);
            {
                String stdoutString = null;
                try {
                    stdoutString = this.shell.readStdoutUpTo(-1, 50_000);
                } catch (TimeoutException e) {
                }
                result = stdoutString;
            }
            {
                String stderrString = null;
                try {
                    stderrString = this.shell.readStderrUpTo(-1, 50_000);
                } catch (TimeoutException e) {
                }
                if ((stderrString != null) && stderrString.contains("decryption failed")) {
                    throw new PgpException("decryption failed");
                }
            }
        }
        return result;
    }

    @Override
    public final boolean deletePublicKey(final String uid) throws PgpException {
        if (uid == null) {
            throw new NullPointerException("uid is null");
        }
        final boolean success = this.shell.typeAndWait("./" + gpgBinaryName + " --batch --yes --delete-key \"" + GpgEngine.shellEscape(uid) + "\"");
        if (!success) {
            throw new PgpException("Impossible to delete the key (no result)");
        }
        String stdoutString = null;
        boolean stdoutStringTimeout;
        try {
            stdoutString = this.shell.readStdoutUpTo(-1, 5000);
            stdoutStringTimeout = false;
        } catch (TimeoutException e) {
            stdoutStringTimeout = true;
        }
        String stderrString = null;
        // Starts true and becomes false only after a read returns, while the stdout flag is set in
        // both branches. The two flags end up meaning the same thing.
        boolean stderrStringTimeout = true;
        try {
            stderrString = this.shell.readStderrUpTo(-1, 5000);
            stderrStringTimeout = false;
        } catch (TimeoutException e) {
        }
        // the deletion succeeded only if gpg printed nothing and did not time out
        return (stdoutString == null) && !stdoutStringTimeout && (stderrString == null) && !stderrStringTimeout;
    }
    @Override
    public final boolean deleteKeyPair(final String uid) throws PgpException {
        if (uid == null) {
            throw new NullPointerException("myUid is null");
        }
        final String fingerprint = this.getFingerprint(uid);
        if (fingerprint == null) {
            throw new PgpException("Impossible to delete the keys (impossible to get the fingerprint)");
        }
        {
            // The secret key is addressed by the fingerprint text exactly as getFingerprint
            // returned it, not by the uid.
            final boolean success = this.shell.typeAndWait("./" + gpgBinaryName + " --batch --delete-secret-keys \"" + GpgEngine.shellEscape(fingerprint) + "\"");
            if (!success) {
                throw new PgpException("Impossible to delete the keys (no result)");
            }
            {
                String stdoutString = null;
                boolean stdoutStringTimeout;
                try {
                    stdoutString = this.shell.readStdoutUpTo(-1, 5000);
                    stdoutStringTimeout = false;
                } catch (TimeoutException e) {
                    stdoutStringTimeout = true;
                }
                String stderrString = null;
                boolean stderrStringTimeout = true;
                try {
                    stderrString = this.shell.readStderrUpTo(-1, 5000);
                    stderrStringTimeout = false;
                } catch (TimeoutException e) {
                }
                // Any output, or a timeout on either stream, ends the method with false, and
                // deletePublicKey is not run.
                if (((stdoutString != null) || stdoutStringTimeout) || ((stderrString != null) || stderrStringTimeout)) {
                    return false;
                }
            }
        }
        // the secret key is deleted, now delete the public key
        return this.deletePublicKey(uid);
    }
}
