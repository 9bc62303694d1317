package com.gallara.mail.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.ComponentContext;
import com.gallara.mail.activities.tasks.ImportPublicKeyTask;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.KeyFileHelper;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.SessionActivity;

import java.io.File;

/**
 * Imports a public key for the address given by "email", pasted or read from the address's key
 * file on the SD card. On success it returns the key under "key" with RESULT_OK.
 */
public class ContactKeyImportActivity extends SessionActivity implements Handler.Callback, View.OnClickListener
{
    EditText keyDataField;
    
    private ComponentContext keyImporter;
    
    private String email;
    
    // ============================================================ Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Main layout
        setContentView(R.layout.activity_contact_key_import);
        
        keyImporter = new ComponentContext(new Handler(this), this);
        email = getIntent().getStringExtra("email");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(email);
        
        keyDataField = (EditText)findViewById(R.id.contactKeyImportEditText);
        findViewById(R.id.contactKeyImportSDButton).setOnClickListener(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_simple_validation, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    // ============================================================ Listeners
    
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
                if (ViewUtils.checkNotEmpty(keyDataField))
                {
                    // The key text goes in as the import content, with no password.
                    ProgressTask importTask = new ImportPublicKeyTask(keyImporter, keyImporter.context, keyImporter.handler,
                        keyDataField.getText().toString(), null);
                    importTask.setMessageResId(R.string.email_attachment_import_key_progress);
                    importTask.execute();
                }
                break;
            
            default :
                rc = super.onOptionsItemSelected(item);
                break;
        }
        
        return rc;
    }
    
    @Override
    public void onClick(View v)
    {
        // The file's text fills the key field; the user then validates it.
        File keyFile = KeyFileHelper.fileFor(email);
        
        if (!KeyFileHelper.isSdCardAvailable())
        {
            Toast.makeText(this, R.string.user_keypair_import_no_sdcard, Toast.LENGTH_LONG).show();
        }
        else if (!keyFile.exists())
        {
            Toast.makeText(this, R.string.user_keypair_import_no_file, Toast.LENGTH_LONG).show();
        }
        else
        {
            new ContactKeyImportFileTask(this, keyFile).execute();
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
                Intent result = new Intent();
                result.putExtra("key", (PgpKey)msg.obj);
                setResult(RESULT_OK, result);
                finish();
                break;
            
            case 2 :
                Toast.makeText(this, R.string.email_attachment_import_key_error, Toast.LENGTH_LONG).show();
                break;
            
            default :
                rc = false;
                break;
        }
        
        return rc;
    }
}
