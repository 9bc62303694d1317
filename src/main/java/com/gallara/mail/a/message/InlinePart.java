/*
 * Wraps one MIME body part as a read-only DataSource named by its Content-ID, so the part can be
 * read as a stream or embedded as Base64 text.
 */
package com.gallara.mail.a.message;

import android.util.Base64;

import com.gallara.mail.files.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.ParseException;

/*
    An inline element of an incoming email, exposed through the data source interface.
 */
public final class InlinePart implements javax.activation.DataSource
{
    private final MimeBodyPart part;
    private final ContentType contentType;
    public final String contentId;

    /*
        Creates an inline part.
     */

    InlinePart(MimeBodyPart part, String contentId) throws MessagingException
    {
        this.part = part;
        this.contentType = new ContentType(part.getContentType());
        // One enclosing pair of angle brackets is stripped: "<logo@x>" becomes "logo@x", while
        // "<logo" stays unchanged.
        if(contentId.startsWith("<") && contentId.endsWith(">"))
        {
            contentId = contentId.substring(1, contentId.length() - 1);
        }
        this.contentId = contentId;
    }

    // //////////////////////////////////////////////////

    public final String encodeBase64()
    {
        InputStream is = null;
        try
        {
            is = part.getInputStream();
            // NO_WRAP gives one line without breaks. Any failure becomes an unchecked
            // UnsupportedOperationException, and the finally block closes the stream.
            return Base64.encodeToString(IoUtils.readBytes(is), Base64.NO_WRAP);
        }
        catch(Exception e)
        {
            throw new UnsupportedOperationException("Error converting inline element in Base64", e);
        }
        finally
        {
            IoUtils.closeQuietly(is);
        }
    }

    // //////////////////////////////////////////////////

    @Override
    public final String getContentType()
    {
        // Parameters are dropped: "image/png; name=a.png" gives "image/png".
        return contentType.getBaseType();
    }

    @Override
    public final InputStream getInputStream() throws IOException
    {
        try
        {
            return part.getInputStream();
        }
        catch(MessagingException e)
        {
            // The MessagingException is wrapped because the DataSource method may only throw
            // IOException.
            throw new IOException("Error while reading inline element", e);
        }
    }

    @Override
    public final String getName()
    {
        // Null when the content type has no name parameter.
        return contentType.getParameter("name");
    }

    @Override
    public final OutputStream getOutputStream() throws IOException
    {
        throw new IOException("OutputStream not supported on inline element");
    }

}
