/*
 * Shows one contact loaded by id, read-only, with actions to edit it, send its public key and open
 * its key details. onCreate looks up the contact-id extra in the contact repository and renders it
 * through showContact, which also refreshes the view when ContactEditorActivity returns the edited
 * contact under request code 1. Sending runs a SendMessageTask with a progress message, and its
 * success arrives in handleMessage as code 5. The contact menu is inflated only for a contact
 * without a private key.
 */
package com.gallara.mail.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.HandlerContext;
import com.gallara.mail.activities.tasks.SendMessageTask;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.view.SessionActivity;

/**
 * Contact infos view
 *
 */
public class ContactInfosActivity extends SessionActivity implements Handler.Callback, View.OnClickListener
{
    /**
     * Holds the Handler bound to this activity together with the activity as context; the send
     * task takes the holder and both parts.
     */
    private HandlerContext contactController;
    
    private TextView firstNameTextView;
    
    private TextView lastNameTextView;
    
    private TextView phoneNumberTextView;
    
    private TextView emailTextView;
    
    private TextView commentsTextView;
    
    private TextView signatureRuleTextView;
    
    private TextView enciphermentRuleTextView;
    
    private TextView publicKeyInfosButton;

    /**
     * Contact currently shown; showContact replaces it after an edit so later actions use the
     * edited copy.
     */
    private Contact contact;
    
    // ============================================================ Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Main layout
        setContentView(R.layout.activity_contact_infos);
        
        contactController = new HandlerContext(new Handler(this), this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Form
        firstNameTextView = (TextView)findViewById(R.id.contactFirstNameTextView);
        lastNameTextView = (TextView)findViewById(R.id.contactLastNameTextView);
        emailTextView = (TextView)findViewById(R.id.contactEmailTextView);
        phoneNumberTextView = (TextView)findViewById(R.id.contactPhoneNumberTextView);
        commentsTextView = (TextView)findViewById(R.id.contactCommentsTextView);
        signatureRuleTextView = (TextView)findViewById(R.id.contactSignatureRuleTextView);
        enciphermentRuleTextView = (TextView)findViewById(R.id.contactEnciphermentRuleTextView);
        publicKeyInfosButton = (TextView)findViewById(R.id.contactPublicKeyInfosButton);
        
        Intent intent = getIntent();
        // A missing extra yields -1; the result of findById goes to showContact without a null
        // check, so the id must match a stored contact.
        long contactId = intent.getLongExtra("contact-id", -1l);
        ContactRepository contactRepository = (ContactRepository)ServiceRegistry.getService("contact");
        contact = contactRepository.findById(contactId);
        showContact(contact);
    }
    
    private void showContact(Contact contact)
    {
        // Updating the field here keeps the menu actions and the key button in step with what is
        // displayed.
        this.contact = contact;
        firstNameTextView.setText(contact.getFirstName());
        lastNameTextView.setText(contact.getLastName());
        emailTextView.setText(contact.getEmail().toString());
        
        // Without a phone number the field is cleared.
        if (contact.getPhone() != null)
        {
            // The stored number is formatted for display with the platform's phone number
            // formatting; the contact itself is not changed.
            phoneNumberTextView.setText(PhoneNumberUtils.formatNumber(contact.getPhone()));
        }
        else
        {
            phoneNumberTextView.setText(null);
        }
        
        commentsTextView.setText(contact.getNickname());
        signatureRuleTextView.setText(contact.getSignPolicy().getLabelRes());
        enciphermentRuleTextView.setText(contact.getEncryptPolicy().getLabelRes());
        
        // Has a public key ?
        if (contact.hasKeyId())
        {
            // The key button is clickable only when the contact has a key id; otherwise its
            // listener is removed and it shows the no-key text.
            publicKeyInfosButton.setOnClickListener(this);
            publicKeyInfosButton.setText(R.string.contact_public_key_infos_button);
        }
        else
        {
            publicKeyInfosButton.setOnClickListener(null);
            publicKeyInfosButton.setText(R.string.contact_no_public_key);
        }

        getSupportActionBar().setTitle(contact.getDisplayName());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Load menu
        if (contact != null && !contact.hasPrivateKey())
        {
            // Skipped for a null contact or one with a private key, so those show no contact menu.
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_contact_infos, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    // ============================================================ Listeners
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the edit started from the menu; the returned contact refreshes the
        // screen and is set as this screen's result.
        if (requestCode == 1 && 
            resultCode == RESULT_OK)
        {
            Contact updatedContact = (Contact)data.getSerializableExtra("contact");
            showContact(updatedContact);
            
            // Prepare the return value
            Intent result = new Intent();
            result.putExtra("contact-id", updatedContact);
            setResult(26, result);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rc = true;
        
        switch (item.getItemId())
        {
            case android.R.id.home :
                finish();
                break;
            
            case R.id.contactsEditItem :
                if (contact != null)
                {
                    Intent editIntent = new Intent(ContactInfosActivity.this, ContactEditorActivity.class);
                    editIntent.putExtra("contact", contact);
                    startActivityForResult(editIntent, 1);
                }
                break;
            
            case R.id.contactsSendPublicKey :
                if (contact != null)
                {
                    // The task receives the holder plus its context and handler, and the progress
                    // message is set before execute.
                    ProgressTask sendTask = new SendMessageTask(contactController, contactController.context, contactController.handler, contact);
                    sendTask.setMessageResId(R.string.contact_send_key_progress);
                    sendTask.execute();
                }
                break;
                
            default :
                rc = super.onOptionsItemSelected(item);
                break;
        }
        
        return rc;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back closes without setting a result, so a result set after an edit is still the one
            // delivered.
            finish();
            handled = true;
        }
        
        if (!handled)
        {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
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
            // Code 5 is the send success; other codes return false and are left to the Handler's
            // own handleMessage.
            case 5 :
                Toast.makeText(this, R.string.contact_send_key_success, Toast.LENGTH_LONG).show();
                break;
            
            default :
                rc = false;
                break;
        }
        
        return rc;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        
        switch (viewId)
        {
            case R.id.contactPublicKeyInfosButton :
                // Opens key details by contact id; the listener is attached only when the contact
                // has a key id.
                if (contact != null)
                {
                    Intent publicKeyInfosIntent = new Intent(ContactInfosActivity.this, ContactKeyInfosActivity.class);
                    publicKeyInfosIntent.putExtra("contact-id", contact.getId());
                    startActivity(publicKeyInfosIntent);
                }
                break;
                
            default :
                // Do nothing
                break;
        }
    }
}
