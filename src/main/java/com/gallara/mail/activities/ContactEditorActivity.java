/*
 * Creates a new contact or edits one passed in the contact extra, and returns the saved contact to
 * the caller. onCreate fills the two policy spinners and, when editing, copies the contact's
 * fields into the form; a key chosen in ContactKeyImportActivity under request code 2 is held in
 * publicKey until saving. Validation sends the fields, the policies picked by spinner position and
 * the key data through ContactSaver, whose reply arrives in handleMessage: code 1 returns the
 * saved contact with RESULT_OK, code 2 marks the email as already used for a ContactException or
 * shows a generic error otherwise.
 */
package com.gallara.mail.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.ContactSaver;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactException;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.contacts.EncryptPolicy;
import com.gallara.mail.contacts.SignPolicy;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.adapter.SpinnerAdapters;

public class ContactEditorActivity extends SessionActivity implements Handler.Callback, View.OnClickListener
{
    private ContactSaver contactEditor;
    
    private EditText firstNameEditText;
    
    private EditText lastNameEditText;
    
    private EditText emailEditText;
    
    private EditText phoneNumberEditText;
    
    private EditText commentsEditText;
    
    private Spinner signatureRuleSpinner;
    
    private Spinner enciphermentRuleSpinner;
    
    /**
     * Key returned by the import screen; null unless an import succeeded, and passed to the saver
     * as is, so saving without an import sends null.
     */
    private PgpKey publicKey;

    /**
     * Contact being edited, or null for a new one; its id, key id and passphrase are carried into
     * the save.
     */
    private Contact contact;
    
    // ============================================================ Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Main layout
        setContentView(R.layout.activity_contact_editor);
        
        contactEditor = new ContactSaver(this, new Handler(this));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        firstNameEditText = (EditText)findViewById(R.id.contactFirstNameEditText);
        lastNameEditText = (EditText)findViewById(R.id.contactLastNameEditText);
        emailEditText = (EditText)findViewById(R.id.contactEmailEditText);
        phoneNumberEditText = (EditText)findViewById(R.id.contactPhoneNumberEditText);
        commentsEditText = (EditText)findViewById(R.id.contactCommentsEditText);
        signatureRuleSpinner = (Spinner)findViewById(R.id.contactSignatureRuleSpinner);
        enciphermentRuleSpinner = (Spinner)findViewById(R.id.contactEnciphermentRuleSpinner);
        View importButton = findViewById(R.id.contactImportKeyButton);
        View importTextView = findViewById(R.id.contactImportKeyTextView);
        
        importButton.setOnClickListener(this);
        
        // Fill spinners
        signatureRuleSpinner.setAdapter(SpinnerAdapters.createSpinnerAdapter(this, SignPolicy.toViewItems(this)));
        enciphermentRuleSpinner.setAdapter(SpinnerAdapters.createSpinnerAdapter(this, EncryptPolicy.toViewItems(this)));

        // Editing an existing contact
        Bundle extras = getIntent().getExtras();
        // Editing happens only when the extras hold a contact key; a launch with no extras creates
        // a new contact.
        boolean editing = extras != null && extras.containsKey("contact");
        
        if (editing)
        {
            contact = (Contact)getIntent().getSerializableExtra("contact");
            firstNameEditText.setText(contact.getFirstName());
            lastNameEditText.setText(contact.getLastName());
            emailEditText.setText(contact.getEmail().toString());
            phoneNumberEditText.setText(contact.getPhone());
            // The comments field shows the contact's nickname, and its text is saved back in the
            // same slot.
            commentsEditText.setText(contact.getNickname());
            
            // The selection relies on the view items following enum ordinal order, the same
            // mapping that saving uses with values()[position]; for example ordinal 1 selects the
            // second item and saves back as values()[1].
            signatureRuleSpinner.setSelection(contact.getSignPolicy().ordinal());
            enciphermentRuleSpinner.setSelection(contact.getEncryptPolicy().ordinal());

            actionBar.setTitle(contact.getDisplayName());
            
            // Private key contact: no key import
            if (contact.hasPrivateKey())
            {
                importButton.setVisibility(View.GONE);
                importTextView.setVisibility(View.GONE);
            }            
        }
        // New contact
        else
        {
            actionBar.setTitle(R.string.contact_new);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Load menu
        getMenuInflater().inflate(R.menu.menu_simple_validation, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    // ============================================================ Listeners
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result of the import request started in onClick updates the key; a
        // cancelled import leaves any earlier one in place.
        if (requestCode == 2 && 
            resultCode == RESULT_OK)
        {
            PgpKey key = (PgpKey)data.getSerializableExtra("key");
            publicKey = key;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rc = true;
        
        switch (item.getItemId())
        {
            case android.R.id.home :
                setResult(RESULT_CANCELED);
                finish();
                break;
            
            case R.id.validateItem :
                // Only the email is required and format-checked; names, phone and comments may be
                // empty.
                if (ViewUtils.checkNotEmpty(emailEditText) && ViewUtils.checkEmailFormat(emailEditText))
                {
                    // A new contact sends null for id, key id and passphrase, while an existing
                    // one keeps its own key id and passphrase.
                    Long contactId = contact != null ? Long.valueOf(contact.getId()) : null;
                    String keyId = contact != null ? contact.getKeyId() : null;
                    String passphrase = contact != null ? contact.getPassphrase() : null;
                    contactEditor.saveContact(contactId,
                            firstNameEditText.getText().toString(),
                            lastNameEditText.getText().toString(),
                            new EmailAddress(emailEditText.getText().toString()),
                            phoneNumberEditText.getText().toString(), 
                            commentsEditText.getText().toString(),
                            SignPolicy.values()[signatureRuleSpinner.getSelectedItemPosition()],
                            EncryptPolicy.values()[enciphermentRuleSpinner.getSelectedItemPosition()],
                            publicKey, keyId, passphrase);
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
            // Back is consumed and reports RESULT_CANCELED, the same as the Up arrow.
            setResult(RESULT_CANCELED);
            finish();
            handled = true;
        }
        
        if (!handled)
        {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        
        switch (viewId)
        {
            case R.id.contactImportKeyButton :
                // The import screen receives the typed email, so it cannot open without one and a
                // toast explains why.
                if (MailUtils.isEmpty(emailEditText.getText()))
                {
                    Toast.makeText(ContactEditorActivity.this, R.string.contact_email_missing_for_key_import, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent importIntent = new Intent(ContactEditorActivity.this, ContactKeyImportActivity.class);
                    importIntent.putExtra("email", emailEditText.getText().toString());
                    // Request code 2 is what onActivityResult matches to accept the returned key.
                    startActivityForResult(importIntent, 2);
                }
                break;
        }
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
                // Code 1 carries the contact as saved, which is returned to the caller under the
                // contact extra.
                Contact persistedContact = (Contact)msg.obj;
                Toast.makeText(this, R.string.contact_edition_success, Toast.LENGTH_LONG).show();
                // Create result and return
                Intent result = new Intent();
                result.putExtra("contact", persistedContact);
                setResult(RESULT_OK, result);
                finish();
                break;

            case 2 :
                // A ContactException is shown on the email field as an address already in use,
                // leaving the form open for correction.
                if ((msg.obj instanceof ContactException))
                {
                    emailEditText.setError(getText(R.string.contact_email_already_used));
                }
                else
                {
                    Toast.makeText(ContactEditorActivity.this, R.string.contact_edition_error, Toast.LENGTH_LONG).show();
                }
                break;
                
            default :
                rc = false;
                break;
        }
        
        return rc;
    }
}
