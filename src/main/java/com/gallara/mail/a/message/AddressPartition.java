package com.gallara.mail.a.message;

import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EncryptPolicy;
import com.gallara.mail.contacts.SignPolicy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.mail.internet.InternetAddress;

/**
 * This is the class which is responsible for partitionning the addresses among
 * possible encryption and signature. It operates according to the policy of the
 * contacts matching the addresses.
 */
public final class AddressPartition
{
	// //////////////////////////////////////////////////

	private final Set allAddresses = new HashSet();
	public final Set cipherAddresses = new HashSet();
	public final Set signingAddresses = new HashSet();

	// //////////////////////////////////////////////////

	public static AddressPartition partition(final Collection addresses, ContactRepository cr)
	{
		// Duplicate addresses collapse in the sets, by InternetAddress equality.
		AddressPartition ap = new AddressPartition();
		ap.allAddresses.addAll(new HashSet(addresses));
		for(Iterator addrIt = addresses.iterator(); addrIt.hasNext();)
		{
			final InternetAddress address = (InternetAddress) addrIt.next();
			Contact contact = cr.findByEmail(address.getAddress());
			// An address with no contact goes only to signingAddresses.
			if(contact == null)
			{
				ap.signingAddresses.add(address);
			}
			else
			{
				// Contact rule: SignPolicy.ALWAYS puts the address in signingAddresses. A key
				// id together with EncryptPolicy.ALWAYS puts it in cipherAddresses. An address can be
				// in both sets or in neither.
				if(contact.getSignPolicy() == SignPolicy.ALWAYS)
				{
					ap.signingAddresses.add(address);
				}
				if(contact.hasKeyId() && contact.getEncryptPolicy() == EncryptPolicy.ALWAYS)
				{
					ap.cipherAddresses.add(address);
				}
			}
		}
		return ap;
	}

	public final Set select(boolean cipher, boolean sign)
	{
		Set selectedSet = new HashSet();
		// The four flag combinations split allAddresses into disjoint groups whose union is
		// allAddresses: in both sets, cipher only, signing only, and neither.
		if(cipher && sign)
		{
			for(Iterator addrIt = cipherAddresses.iterator(); addrIt.hasNext();)
			{
				InternetAddress curAddr = (InternetAddress) addrIt.next();
				if(signingAddresses.contains(curAddr))
				{
					selectedSet.add(curAddr);
				}
			}
		}
		else if(cipher && !sign)
		{
			selectedSet.addAll(cipherAddresses);
            selectedSet.removeAll(signingAddresses);
		}
		else if(!cipher && sign)
		{
			selectedSet.addAll(signingAddresses);
            selectedSet.removeAll(cipherAddresses);
		}
		else if(!cipher && !sign)
		{
			// Addresses whose contact matched neither policy.
			selectedSet.addAll(allAddresses);
            selectedSet.removeAll(cipherAddresses);
            selectedSet.removeAll(signingAddresses);
		}
		return selectedSet;
	}

}
