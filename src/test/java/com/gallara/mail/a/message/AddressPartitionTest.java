/*
 * Checks AddressPartition.partition, which sorts recipient addresses into four groups by whether
 * their contact has a key and by that contact's sign and encrypt rules; select returns one group.
 * Three contacts are stored in the "contact" repository, and a fourth address has no contact at
 * all.
 */
package com.gallara.mail.a.message;

import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;

import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.contacts.EncryptPolicy;
import com.gallara.mail.contacts.SignPolicy;
import com.gallara.mail.core.ServiceRegistry;

import java.util.Arrays;

import javax.mail.internet.InternetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The send path's recipient groups: SignPolicy is the contact's signature rule and EncryptPolicy
 * its encryption rule (ContactEditorActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class AddressPartitionTest {

    /**
     * Stores a contact with blank names, the given key id and rules, and returns its address so
     * the groups can be compared by InternetAddress.
     */
    private static InternetAddress add(ContactRepository contacts, String email, String keyId, SignPolicy sign,
            EncryptPolicy cipher) {
        Contact contact = Contact.create("", "", new EmailAddress(email));
        contact.setKeyIdentifiers(keyId, null);
        contact.setSignPolicy(sign);
        contact.setEncryptPolicy(cipher);
        contacts.add(contact);
        return contact.getInternetAddress();
    }

    @Test
    public void recipientsSplitByTheirContactsKeyAndRules() throws Exception {
        ContactRepository contacts = (ContactRepository) ServiceRegistry.getService("contact");
        InternetAddress both = add(contacts, "both@example.org", "K1", SignPolicy.ALWAYS, EncryptPolicy.ALWAYS);
        InternetAddress ciphered = add(contacts, "cipher@example.org", "K2", SignPolicy.NEVER, EncryptPolicy.ALWAYS);
        // The encrypt rule is ALWAYS but there is no key id; plain still ends in the (false,
        // false) group, so encryption needs a key whatever the rule says.
        InternetAddress plain = add(contacts, "plain@example.org", null, SignPolicy.NEVER, EncryptPolicy.ALWAYS);
        InternetAddress stranger = new InternetAddress("stranger@example.org");
        AddressPartition groups = AddressPartition.partition(Arrays.asList(both, ciphered, plain, stranger), contacts);
        // select(x, y) as sendMessage pairs it: (true, true) both, (true, false) ciphered only,
        // (false, true) signed only, (false, false) plain
        assertEquals(singleton(both), groups.select(true, true));
        assertEquals(singleton(ciphered), groups.select(true, false));
        // stranger has no contact, yet lands in the signed-only group, while plain, whose contact
        // says NEVER sign, does not.
        assertEquals(singleton(stranger), groups.select(false, true));
        assertEquals(singleton(plain), groups.select(false, false));
    }
}
