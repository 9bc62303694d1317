/*
 * Keeps a filtered contact list that ContactManager fills asynchronously, reporting back through
 * handleMessage by msg.what: 1 delivers the contacts, 3 the deleted ones, and 2 and 4 the load and
 * delete failures. Each edit of the search box replaces the adapter's filter. The list's choice
 * mode is the shared state that splits taps: in the default mode a tap opens the contact's infos
 * screen, and in multiple mode it ticks a row for the delete item. Returning from the editor or
 * infos screen reloads the whole list.
 */
package com.gallara.mail.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.ContactManager;
import com.gallara.mail.contacts.ContactFilter;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.adapter.ContactAdapter;
import com.gallara.mail.view.dialog.ButtonMode;
import com.gallara.mail.view.dialog.Dialogs;

import java.util.List;

/**
 * Lists the contacts, filtered by the search box. The delete item first switches the list to
 * selection mode; pressed again, it deletes the checked contacts once the user confirms.
 */
public class ContactsListActivity extends SessionActivity implements Handler.Callback, AdapterView.OnItemClickListener, TextWatcher
{
    ContactManager contactLoader;
    
    private ContactAdapter contactAdapter;
    
    private ListView contactsListView;
    
    // ============================================================ Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Main layout
        setContentView(R.layout.activity_contacts_list);
        
        // The Handler is built on the UI thread, so ContactManager's results are handled there; it
        // must exist before loadContacts at the end of onCreate.
        contactLoader = new ContactManager(this, new Handler(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        contactAdapter = new ContactAdapter(this);
        contactsListView = (ListView)findViewById(R.id.contactsListView);
        contactsListView.setAdapter(contactAdapter);
        contactsListView.setOnItemClickListener(this);
        ((EditText)findViewById(R.id.contactsSearchEditText)).addTextChangedListener(this);
        
        // Runs last, once the adapter is attached, so code 1 has a list to fill.
        contactLoader.loadContacts();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_contacts_list, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Clearing the choices first keeps ticks from one deletion round out of the next; the list's
     * choice mode and the adapter's flag are switched together here.
     */
    private void setSelectionMode(boolean selectionMode)
    {
        contactsListView.clearChoices();
        contactsListView.setChoiceMode(selectionMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        contactAdapter.setSelectionMode(selectionMode);
    }
    
    // ============================================================ Listeners
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The infos and editor screens may have changed or added a contact.
        contactLoader.loadContacts();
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
            
            case R.id.contactsAddItem :
                // onActivityResult ignores the request and result codes, so even a cancelled
                // editor triggers a reload.
                startActivityForResult(new Intent(this, ContactEditorActivity.class), 1);
                break;
            
            case R.id.contactsDeleteItem :
                // Ids are the contact ids, as the adapter has stable ids.
                long[] checkedIds = contactsListView.getCheckedItemIds();
                
                // The item acts in three steps: outside selection mode it only enters it, with
                // nothing ticked it leaves it again, and with ticks it asks for confirmation
                // before ContactsDeleteCallback gets the ids.
                if (contactsListView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE)
                {
                    setSelectionMode(true);
                }
                else if (checkedIds.length == 0)
                {
                    setSelectionMode(false);
                }
                else
                {
                    Dialogs.createDialog(this, -1, R.string.contacts_delete_confirmation,
                        ButtonMode.YES_NO_MODE, new ContactsDeleteCallback(this, checkedIds)).show();
                }
                break;
            
            default :
                rc = super.onOptionsItemSelected(item);
                break;
        }
        
        return rc;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // In selection mode the list itself ticks the row.
        if (contactsListView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE)
        {
            // Only reached outside selection mode; the row id is the contact id, passed as
            // contact-id, and request code 2 brings a reload on return.
            Intent infosIntent = new Intent(this, ContactInfosActivity.class);
            infosIntent.putExtra("contact-id", id);
            startActivityForResult(infosIntent, 2);
        }
    }
    
    /**
     * Only afterTextChanged is used; the other two TextWatcher methods stay empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
        // The filter is rebuilt from the whole box text on every change, not from the changed
        // part.
        contactAdapter.setFilter(new ContactFilter(s.toString()));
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
                // setItems notifies only when a filter is set.
                contactAdapter.setItems((List)msg.obj);
                contactAdapter.notifyDataSetChanged();
                break;
            
            case 3 :
                // Leaving selection mode after the removal also clears the ticks of the deleted
                // rows.
                contactAdapter.removeItems((List)msg.obj);
                setSelectionMode(false);
                break;
            
            case 2 :
                // A load failure only warns; the adapter keeps the items it already had.
                Toast.makeText(this, R.string.contacts_load_error, Toast.LENGTH_LONG).show();
                break;
            
            case 4 :
                // A delete failure leaves selection mode and the ticks in place.
                Toast.makeText(this, R.string.contacts_delete_error, Toast.LENGTH_LONG).show();
                break;
            
            default :
                rc = false;
                break;
        }
        
        return rc;
    }
}
