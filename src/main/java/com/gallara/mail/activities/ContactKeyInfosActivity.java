/*
 * Looks up the contact named by the intent to title the screen, then starts a key load task whose
 * results come back through a Handler bound to this activity. handleMessage reads the code in
 * msg.what: 1 carries a PgpKey whose fields fill the text views of the layout, and 2 reports a
 * failure with a toast and closes the screen.
 */
package com.gallara.mail.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.view.SessionActivity;

import java.text.DateFormat;

/**
 * Shows the public key of the contact given by "contact-id", loaded by ContactKeyInfosLoadTask.
 */
public class ContactKeyInfosActivity extends SessionActivity implements Handler.Callback
{
    /**
     * Set once in onCreate from the repository, before the load task starts.
     */
    Contact contact;
    
    // ============================================================ Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Main layout
        setContentView(R.layout.activity_contact_key_infos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A missing extra gives -1.
        long contactId = getIntent().getLongExtra("contact-id", -1l);
        ContactRepository contactRepository = (ContactRepository)ServiceRegistry.getService("contact");
        contact = contactRepository.findById(contactId);
        getSupportActionBar().setTitle(contact.getDisplayName());
        
        // The Handler is made on the UI thread, so the task's messages reach handleMessage there,
        // after onCreate has set the layout and the contact.
        new ContactKeyInfosLoadTask(this, new Handler(this)).execute();
    }
    
    /**
     * Each id passed must name a TextView in activity_contact_key_infos, or the cast fails.
     */
    private void setText(int viewId, String text)
    {
        ((TextView)findViewById(viewId)).setText(text);
    }
    
    // ============================================================ Listeners
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /* (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean rc = true;
        
        switch (msg.what)
        {
            case 1 :
                PgpKey key = (PgpKey)msg.obj;
                // One date-only format in the default locale serves both the creation and the
                // expiration date.
                DateFormat dateFormat = DateFormat.getDateInstance();
                // As in UserKeyPairSummaryFragment: PgpKey.parse fills the key id into source.
                setText(R.id.keyIdTextView, key.getSource());
                setText(R.id.keyNameTextView, key.getName());
                setText(R.id.keyEmailTextView, key.getEmail());
                setText(R.id.keyFingerprintTextView, key.getFingerprint());
                // The size prints as a plain decimal, so a key size of 2048 shows as 2048.
                setText(R.id.keyLengthTextView, String.valueOf(key.getKeySize()));
                setText(R.id.keyCreationTextView, dateFormat.format(key.getCreationDate()));
                // A key with no expiration date shows the never string rather than a date.
                setText(R.id.keyExpirationTextView, key.getExpirationDate() == null ? getString(R.string.never)
                        : dateFormat.format(key.getExpirationDate()));
                break;
            
            case 2 :
                Toast.makeText(this, R.string.email_keys_info_error, Toast.LENGTH_LONG).show();
                finish();
                break;
            
            default :
                // Other codes return false, leaving them to the Handler's own handleMessage.
                rc = false;
                break;
        }
        
        return rc;
    }
}
