/*
 * Loads the single stored account and the owner contact into one form, lets the user change the
 * owner's name and address and both server settings, then builds fresh server objects from the
 * fields and hands them to the saver. onCreate must run first: it binds every field, fills them
 * from the two stores and records the incoming protocol, which the form shows but cannot change
 * and which validation reuses. The save result arrives later, and the screen only closes when
 * handleMessage receives code 2.
 */
package com.gallara.mail.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.account.AccountStore;
import com.gallara.mail.account.Account;
import com.gallara.mail.account.Credentials;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.account.ServerConfig;
import com.gallara.mail.activities.tasks.AccountConfigSaver;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.CheckedTextUpdater;
import com.gallara.mail.view.SessionActivity;

/**
 * Edits the stored account and the owner contact in one form. Saving goes through AccountConfigSaver,
 * and its replies come back to handleMessage through the Handler created in onCreate.
 */
public class AccountConfigurationActivity extends SessionActivity implements Handler.Callback
{
    private EditText firstNameEditText;
    
    private EditText lastNameEditText;
    
    private EditText emailEditText;
    
    private TextView incomingTypeTextView;
    
    private EditText incomingHostEditText;
    
    private EditText incomingPortEditText;
    
    private EditText incomingLoginEditText;
    
    private EditText incomingPasswordEditText;
    
    private CheckBox incomingSecureCheckBox;

    private EditText outgoingHostEditText;
    
    private EditText outgoingPortEditText;
    
    private EditText outgoingLoginEditText;
    
    private EditText outgoingPasswordEditText;
    
    private CheckBox outgoingSecureCheckBox;
    
    /**
     * Bound to a Handler whose callback is this activity, so each reply from the saver runs
     * handleMessage on the thread that created the Handler in onCreate.
     */
    private AccountConfigSaver accountController;

    /**
     * Read from the stored account in onCreate and never edited by the form; validation passes it
     * unchanged to the new IncomingServer.
     */
    private Protocol protocolType;
    
    // ============================================================ Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Main layout
        setContentView(R.layout.activity_account_configuration);
        
        // Created in onCreate so a saver exists before the validate menu item can start a save.
        accountController = new AccountConfigSaver(new Handler(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Form
        firstNameEditText = (EditText)findViewById(R.id.accountConfigFirstNameEditText);
        lastNameEditText = (EditText)findViewById(R.id.accountConfigLastNameEditText);
        emailEditText = (EditText)findViewById(R.id.accountConfigEmailEditText);
        incomingTypeTextView = (TextView)findViewById(R.id.accountConfigIncomingTypeTextView);
        incomingHostEditText = (EditText)findViewById(R.id.accountConfigIncomingHostEditText);
        incomingPortEditText = (EditText)findViewById(R.id.accountConfigIncomingPortEditText);
        incomingLoginEditText = (EditText)findViewById(R.id.accountConfigIncomingLoginEditText);
        incomingPasswordEditText = (EditText)findViewById(R.id.accountConfigIncomingPasswordEditText);
        incomingSecureCheckBox = (CheckBox)findViewById(R.id.accountConfigIncomingSecureCheckBox);
        outgoingHostEditText = (EditText)findViewById(R.id.accountConfigOutgoingHostEditText);
        outgoingPortEditText = (EditText)findViewById(R.id.accountConfigOutgoingPortEditText);
        outgoingLoginEditText = (EditText)findViewById(R.id.accountConfigOutgoingLoginEditText);
        outgoingPasswordEditText = (EditText)findViewById(R.id.accountConfigOutgoingPasswordEditText);
        outgoingSecureCheckBox = (CheckBox)findViewById(R.id.accountConfigOutgoingSecureCheckBox);
        
        // Precondition: an account and an owner contact must already exist, because the results of
        // getAccount and getOwner are dereferenced below with no null check.
        AccountStore accountStore = (AccountStore)ServiceRegistry.getService("account");
        ContactRepository contactRepositoy = (ContactRepository)ServiceRegistry.getService("contact");
        Account account = accountStore.getAccount();
        Contact owner = contactRepositoy.getOwner();
        
        // Get contact information
        emailEditText.setText(owner.getEmail().toString());
        // The owner's email is shown through its toString form, and validation rebuilds an
        // EmailAddress from the edited text.
        firstNameEditText.setText(owner.getFirstName());
        lastNameEditText.setText(owner.getLastName());
        
        // Get account information
        ServerConfig incomingConfig = account.incoming;
        
        incomingHostEditText.setText(incomingConfig.host);
        incomingPortEditText.setText(String.valueOf(incomingConfig.port));
        
        Credentials login = incomingConfig.authenticator;

        // Credentials are optional; with no authenticator the login and password fields keep
        // whatever the layout gives them.
        if (login != null)
        {
            incomingLoginEditText.setText(login.getUsername());
            incomingPasswordEditText.setText(login.getPassword());
        }
        
        incomingSecureCheckBox.setChecked(incomingConfig.ssl);
        // Any protocol other than IMAP is labelled as POP3.
        incomingTypeTextView.setText(incomingConfig.protocol == Protocol.IMAP ? R.string.account_imap : R.string.account_pop3);
        protocolType = incomingConfig.protocol;
        
        ServerConfig outgoingConfig = account.outgoing;
        outgoingHostEditText.setText(outgoingConfig.host);
        outgoingPortEditText.setText(String.valueOf(outgoingConfig.port));
        
        login = outgoingConfig.authenticator;
        
        if (login != null)
        {
            outgoingLoginEditText.setText(login.getUsername());
            outgoingPasswordEditText.setText(login.getPassword());
        }
        
        outgoingSecureCheckBox.setChecked(outgoingConfig.ssl);
        
        // Listeners are attached only after the setChecked calls above, so filling the form does
        // not fire the port updater; later toggles update the port field using the incoming
        // protocol or SMTP for the outgoing side.
        incomingSecureCheckBox.setOnCheckedChangeListener(new CheckedTextUpdater(incomingPortEditText, incomingConfig.protocol));
        outgoingSecureCheckBox.setOnCheckedChangeListener(new CheckedTextUpdater(outgoingPortEditText, Protocol.SMTP));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the validation menu; its validateItem is what triggers saving in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_simple_validation, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rc = true;
        
        switch (item.getItemId())
        {
            // The Up arrow closes the form without saving anything.
            case android.R.id.home :
                finish();
                break;
            
            case R.id.validateItem :
                // Both port fields are checked for emptiness and format first, so parseInt below
                // never fails. The login and password fields are optional.
                if (ViewUtils.checkNotEmpty(emailEditText, incomingHostEditText, incomingPortEditText,
                    outgoingHostEditText, outgoingPortEditText, firstNameEditText, lastNameEditText)
                    && ViewUtils.checkPortFormat(incomingPortEditText, outgoingPortEditText))
                {
                    // A new server object is built from the fields instead of editing the loaded
                    // one, reusing the protocol recorded in onCreate.
                    IncomingServer incomingServer = new IncomingServer(protocolType);
                    incomingServer.setHost(incomingHostEditText.getText().toString());
                    incomingServer.setPort(Integer.parseInt(incomingPortEditText.getText().toString()));
                    incomingServer.setSsl(incomingSecureCheckBox.isChecked());
                    
                    // An empty login means no authenticator at all, even if a password was typed;
                    // a non-empty login is paired with the password text as it stands, possibly
                    // empty.
                    if (!MailUtils.isEmpty(incomingLoginEditText.getText()))
                    {
                        Credentials credentials = new Credentials(incomingLoginEditText.getText().toString(), incomingPasswordEditText.getText().toString());
                        incomingServer.setAuthenticator(credentials);
                    }
                    
                    // The outgoing side follows the same steps as the incoming one, with no
                    // protocol argument.
                    OutgoingServer outgoingServer = new OutgoingServer();
                    outgoingServer.setHost(outgoingHostEditText.getText().toString());
                    outgoingServer.setPort(Integer.parseInt(outgoingPortEditText.getText().toString()));
                    outgoingServer.setSsl(outgoingSecureCheckBox.isChecked());
                    
                    if (!MailUtils.isEmpty(outgoingLoginEditText.getText()))
                    {
                        Credentials credentials = new Credentials(outgoingLoginEditText.getText().toString(), outgoingPasswordEditText.getText().toString());
                        outgoingServer.setAuthenticator(credentials);
                    }
                    
                    // The result does not come back from this call; the screen stays open until
                    // handleMessage gets the success reply.
                    accountController.saveConfiguration(new EmailAddress(emailEditText.getText().toString()),
                        firstNameEditText.getText().toString(), lastNameEditText.getText().toString(), 
                        incomingServer, outgoingServer);
                }
                break;
                
            default:
                // Other items go to the superclass, and its return value becomes this method's
                // result.
                rc = super.onOptionsItemSelected(item);
                break;
        }
        
        return rc;
    }
    
    // ============================================================ Callbacks

    /* (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean rc = true;
        
        switch (msg.what)
        {
            // Code 2 is the only reply acted on: it confirms with a long toast and closes the
            // screen, while any other code returns false and is left to the Handler's own
            // handleMessage.
            case 2 :
                Toast.makeText(this, R.string.settings_account_configuration_success, Toast.LENGTH_LONG).show();
                finish();
                break;
            
            default :
                rc = false;
                break;
        }
        
        return rc;
    }
}
