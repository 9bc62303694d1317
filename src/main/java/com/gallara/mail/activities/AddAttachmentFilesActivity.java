/*
 * Lists files from one of three shared storage directories and returns the ones the user checks as
 * attachments. A spinner picks the directory; each selection, and onCreate for the downloads
 * directory, asks FileScanner to list it, and the list arrives later in handleMessage as code 1,
 * which installs a new adapter and toggles the empty-state text. On validation the checked item
 * ids index into that latest list, each file is wrapped in a FileAttachment, and the list goes
 * back in the attachments extra with RESULT_OK; Back and Up return RESULT_CANCELED.
 */
package com.gallara.mail.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.FileScanner;
import com.gallara.mail.a.f.attachment.FileAttachment;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.SortableLabeledValue;
import com.gallara.mail.view.adapter.AttachmentFileAdapter;
import com.gallara.mail.view.adapter.ReplaceableArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddAttachmentFilesActivity extends SessionActivity implements Handler.Callback, AdapterView.OnItemSelectedListener
{
    /**
     * Scanner whose results are posted to handleMessage through the Handler created in onCreate.
     */
    private FileScanner attachmentLoader;
    
    /**
     * Spinner entries in spinner order, so a selected position indexes straight into this list;
     * each value is the directory name handed to the scanner.
     */
    private List directoryItems;
    
    /**
     * Files from the most recent scan, in adapter order; null until the first result arrives.
     */
    private List attachmentFiles;
    
    private TextView noFileTextView;
    
    private ListView attachmentsListView;

    // ============================================================ Lifecycle
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_add_attachment_files);
        attachmentLoader = new FileScanner(new Handler(this));
        
        // Initializes the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        noFileTextView = (TextView)findViewById(R.id.attachmentNoFileTextView);
        
        attachmentsListView = (ListView)findViewById(R.id.attachmentsFileListView);
        Spinner typeSelectionSpinner = (Spinner)findViewById(R.id.attachmentFileTypeSpinner);
        typeSelectionSpinner.setOnItemSelectedListener(this);
        // Multiple choice lets several files be checked at once, and getCheckedItemIds reads them
        // back on validation.
        attachmentsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        directoryItems = new ArrayList();
        directoryItems.add(new SortableLabeledValue(Environment.DIRECTORY_DOWNLOADS, R.string.email_attachment_select_download_files, this));
        directoryItems.add(new SortableLabeledValue(Environment.DIRECTORY_PICTURES, R.string.email_attachment_select_pictures_files, this));
        directoryItems.add(new SortableLabeledValue(Environment.DIRECTORY_DCIM, R.string.email_attachment_select_dcim_files, this));

        // Fills the directory selector
        ReplaceableArrayAdapter adapter = new ReplaceableArrayAdapter(this, android.R.layout.simple_spinner_item, directoryItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSelectionSpinner.setAdapter(adapter);
        
        // The first scan targets the downloads directory, which matches the spinner's first entry.
        attachmentLoader.listFiles(Environment.DIRECTORY_DOWNLOADS);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Fills the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_simple_validation, menu);
        return true;
    }

    // ============================================================ Listeners
    
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        if (parent.getId() == R.id.attachmentFileTypeSpinner)
        {
            // The spinner adapter was built from directoryItems in the same order, so position
            // picks the matching directory.
            SortableLabeledValue selectedDirectoryItem = (SortableLabeledValue)directoryItems.get(position);
            String selectedFilesDirectory = (String)selectedDirectoryItem.value;
            attachmentLoader.listFiles(selectedFilesDirectory);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
    }
   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        // Back is consumed here: it reports RESULT_CANCELED and closes, and every other key falls
        // through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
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
                // Before the first scan result there is no list, so validation does nothing.
                if (attachmentFiles != null)
                {
                    long[] checkedIds = attachmentsListView.getCheckedItemIds();
                    
                    if (checkedIds.length == 0)
                    {
                        Toast.makeText(this, R.string.email_attachment_no_files_selected, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        ArrayList< FileAttachment > checkedAttachments = new ArrayList< FileAttachment >();
                        
                        for (long checkedId : checkedIds)
                        {
                            // Each checked id is cast to int and used as an index into
                            // attachmentFiles, so the adapter's item ids must equal positions; for
                            // example checked ids 0 and 2 take the first and third scanned file.
                            checkedAttachments.add(new FileAttachment((File)attachmentFiles.get((int)checkedId)));
                        }
                        
                        Intent result = new Intent();
                        // The ArrayList goes in as a Serializable extra, so FileAttachment must be
                        // serializable for the caller to read the list back.
                        result.putExtra("attachments", checkedAttachments);
                        setResult(RESULT_OK, result);
                        finish();
                    }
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
            // Code 1 carries the scan result, which replaces the previous list and gets a new
            // adapter.
            case 1 :
                attachmentFiles = (List)msg.obj;
                attachmentsListView.setAdapter(new AttachmentFileAdapter(attachmentFiles, this));
                
                // An empty directory shows the no-file text; otherwise the text is hidden with
                // GONE so it takes no space.
                if (attachmentFiles.isEmpty())
                {
                    noFileTextView.setVisibility(TextView.VISIBLE);
                }
                else
                {
                    noFileTextView.setVisibility(TextView.GONE);
                }
                break;
                
            default :
                rc = false;
                break;
        }

        return rc;
    }
}
