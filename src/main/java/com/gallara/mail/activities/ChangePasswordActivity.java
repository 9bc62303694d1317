/*
 * Collects the old password and a new one typed twice, checks them locally, then runs
 * SetPasswordTask with the old and new values. The task reports through the HandlerWrapper built
 * in onCreate: code 1 means success and closes the screen, code 2 carries the failure in msg.obj,
 * where a PasswordException is shown as a wrong old password and any other object as a generic
 * error.
 */
package com.gallara.mail.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.HandlerWrapper;
import com.gallara.mail.activities.tasks.SetPasswordTask;
import com.gallara.mail.core.keys.PasswordException;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.dialog.Dialogs;

public class ChangePasswordActivity extends SessionActivity implements Handler.Callback
{
    private EditText oldPasswordEditText;
    
    private EditText newPasswordEditText;
    
    private EditText confirmPasswordEditText;
    
    /**
     * Wraps the Handler bound to this activity; the task receives both the wrapper and its handler
     * field.
     */
    private HandlerWrapper passwordChanger;
    
    // ============================================================ Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Main layout
        setContentView(R.layout.activity_change_password);
        
        passwordChanger = new HandlerWrapper(new Handler(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Access the fields
        oldPasswordEditText = (EditText)findViewById(R.id.oldPasswordEditText);
        newPasswordEditText = (EditText)findViewById(R.id.newPasswordEditText);
        confirmPasswordEditText = (EditText)findViewById(R.id.confirmPasswordEditText);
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
                finish();
                break;
            
            case R.id.validateItem :
                // All three fields must be filled and the two new entries must match before the
                // task starts; the old password is not verified here, and a wrong one returns as a
                // PasswordException in handleMessage.
                if (ViewUtils.checkNotEmpty(oldPasswordEditText, newPasswordEditText, confirmPasswordEditText)
                    && ViewUtils.checkPasswordsMatch(newPasswordEditText, confirmPasswordEditText))
                {
                    String oldPassword = oldPasswordEditText.getText().toString();
                    String newPassword = newPasswordEditText.getText().toString();
                    // A new task is built on each validation, and its outcome comes back through
                    // handleMessage rather than from this call.
                    new SetPasswordTask(passwordChanger, passwordChanger.handler, oldPassword, newPassword).execute();
                }
                break;
            
            default :
                rc = super.onOptionsItemSelected(item);
                break;
        }
        
        return rc;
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
                Toast.makeText(this, R.string.settings_change_success, Toast.LENGTH_LONG).show();
                finish();
                break;
            // Code 2 keeps the screen open so the user can correct the entries and retry.
            case 2 :
                if ((msg.obj instanceof PasswordException))
                {
                    Dialogs.createDialog(this, R.string.settings_change_password, R.string.login_invalid_old_password).show();
                }
                else
                {
                    Dialogs.createDialog(this, R.string.settings_change_password, R.string.settings_change_error).show();
                }
                break;
                
            // Unknown codes return false and are left to the Handler's own handleMessage.
            default :
                rc = false;
                break;
        }
        
        return rc;
    }
}
