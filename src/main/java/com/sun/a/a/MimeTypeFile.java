/*
 * Parses mime.types-style text into typeHash. The constructors read either a stream, decoded as
 * ISO-8859-1, or a named file, and feed its lines to parse. parse joins lines continued with a
 * backslash and hands each complete entry to parseEntry. parseEntry accepts two forms: key=value
 * pairs naming type and exts, or a type followed by whitespace-separated extensions.
 */
package com.sun.a.a;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import com.sun.activation.registries.LogSupport;
import com.sun.activation.registries.MimeTypeEntry;

/**
 * Maps each file extension to its MimeTypeEntry. A later line for the same extension
 * replaces the earlier entry.
 */
public final class MimeTypeFile {

    /**
     * Name of the file read; it is set only by the file-name constructor.
     */
    private String fname = null;
    public Hashtable<String, MimeTypeEntry> typeHash = new Hashtable<String, MimeTypeEntry>();

    public MimeTypeFile() {
    }

    public MimeTypeFile(final InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
        parse(br);
    }

    public MimeTypeFile(final String fileName) throws IOException {
        this.fname = fileName;
        File file = new File(this.fname);
        // FileReader decodes with the platform default charset, unlike the stream constructor's
        // ISO-8859-1.
        FileReader fr = new FileReader(file);
        try {
            BufferedReader br = new BufferedReader(fr);
            parse(br);
        } finally {
            // A failure to close is ignored, so it cannot hide an exception thrown by parse.
            try {
                fr.close();
            } catch (IOException ex) {
            }
        }
    }

    private void parse(final BufferedReader br) throws IOException {
        String line;
        String prev = null;
        while ((line = br.readLine()) != null) {
            int many = 0;
            if (prev != null) {
                line = prev + line;
            }
            many = line.length();
            // A trailing backslash continues the entry on the next line
            if (line.length() > 0 && line.charAt(many - 1) == '\\') {
                // The backslash is dropped and the text is carried over. For example, "text/plain
                // txt \" followed by "text" becomes "text/plain txt text".
                line = line.substring(0, --many);
                prev = line;
            } else {
                prev = null;
                parseEntry(line);
            }
        }
        // Input that ends on a continued line still has its accumulated text parsed.
        if (prev != null) {
            parseEntry(prev);
        }
    }

    private void parseEntry(String line) {
        StringTokenizer st;
        String extn;
        line = line.trim();
        if (line.length() == 0 || line.charAt(0) == '#') {
            return;
        }
        // An '=' after the first character selects the key=value form. An '=' at index 0 leaves
        // the line to the plain form.
        if (line.indexOf('=') > 0) {
            LineTokenizer lineTokens = new LineTokenizer(line);
            String type = null;
            String key = null;
            String cmd = null;
            // Tokens are read as key, '=', value triples. A triple missing its '=' or its value
            // logs the line and stops parsing the rest of it, keeping entries already added.
            while (lineTokens.hasMoreTokens()) {
                key = lineTokens.nextToken();
                if (lineTokens.hasMoreTokens()) {
                    String equals = lineTokens.nextToken();
                    if (equals.equals("=") && lineTokens.hasMoreTokens()) {
                        cmd = lineTokens.nextToken();
                    } else {
                        cmd = null;
                    }
                } else {
                    cmd = null;
                }
                if (cmd == null) {
                    if (LogSupport.isLoggable()) {
                        LogSupport.log("Bad .mime.types entry: " + line);
                    }
                    break;
                }
                // type must appear before exts, because each extension takes the type seen so far.
                // If exts comes first, its entries get a null type.
                if (key.equals("type")) {
                    type = cmd;
                } else if (key.equals("exts")) {
                    // exts is split on commas, so exts=htm,html adds two entries.
                    StringTokenizer tokenizer = new StringTokenizer(cmd, ",");
                    while (tokenizer.hasMoreTokens()) {
                        extn = tokenizer.nextToken();
                        MimeTypeEntry mimeEntry = new MimeTypeEntry(type, extn);
                        typeHash.put(extn, mimeEntry);
                        if (LogSupport.isLoggable()) {
                            LogSupport.log("Added: " + mimeEntry.toString());
                        }
                    }
                }
            }
        } else {
            // In the plain form, the first token is the type and every later token is an
            // extension. For example, "image/png png" maps png to image/png, and a type with no
            // extensions adds nothing.
            st = new StringTokenizer(line);
            if (st.countTokens() == 0) {
                return;
            } else {
                extn = st.nextToken();
            }
            while (st.hasMoreTokens()) {
                String ext = st.nextToken();
                MimeTypeEntry mimeEntry = new MimeTypeEntry(extn, ext);
                typeHash.put(ext, mimeEntry);
                if (LogSupport.isLoggable()) {
                    LogSupport.log("Added: " + mimeEntry.toString());
                }
            }
        }
    }
}
