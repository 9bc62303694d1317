package com.gallara.mail.activities;

import android.content.Intent;
import android.os.Bundle;

import com.gallara.mail.account.AccountStore;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.view.SessionActivity;

/**
 * This activity will redirect users when they start the application
 * - to the {@link InitializationActivity} if no account is present
 * - to the {@link LoginActivity} if an account exists
 */
public class BootstrapActivity extends SessionActivity
{
    // ============================================================ Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent;
        AccountStore accountStore = (AccountStore)ServiceRegistry.getService("account");
        
        // No account exists
        if (!accountStore.exists())
        {
            intent = new Intent(this, InitializationActivity.class);
        }
        else
        {
            intent = new Intent(this, LoginActivity.class);
        }
        
        startActivity(intent);
        // Finishing here keeps Back in the next screen from returning to this empty activity.
        finish();
    }
}
