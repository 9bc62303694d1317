package com.gallara.mail.a.message;

import com.gallara.mail.util.Predicate;

import java.util.Iterator;
import java.util.List;

/**
 * Matches a thread holding at least one message not yet seen.
 */
public final class UnreadFilter implements Predicate
{
	@Override
	public final boolean test(final Object thread)
    {
		final List msgs = ((MessageThread)thread).getMessages();
		for(Iterator iter = msgs.iterator(); iter.hasNext();)
		{
			if(!((MailMessage)iter.next()).getFlags().isSeen())
			{
				return true;
			}
		}
		// Also returned for a thread with no messages.
		return false;
	}
}
