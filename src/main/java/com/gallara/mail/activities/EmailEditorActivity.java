/*
 * Backs a compose screen for writing a new email, a reply or a forward, or one prefilled from a
 * template. onCreate wires the views and a MailController whose Handler calls back into
 * handleMessage, then asks the controller to load either a template or a source message, depending
 * on the launch extras. handleMessage fills the fields from those results or shows error dialogs.
 * The send menu item parses the three address fields and hands everything to the controller, along
 * with the reply mode and source message kept from the load. Back and Up both go through
 * confirmDiscard so a started draft is not lost silently.
 */
package com.gallara.mail.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Rfc822Tokenizer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ToggleButton;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.MailController;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.account.ServerUnreachableException;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.a.message.CertificateEmail;
import com.gallara.mail.a.message.InconsistentAddressException;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageBodyParser;
import com.gallara.mail.a.message.MessageHeaders;
import com.gallara.mail.a.message.MessageLoader;
import com.gallara.mail.a.message.ReplyMode;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.a.f.attachment.FileAttachment;
import com.gallara.mail.util.HtmlUtils;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.ExpandedListView;
import com.gallara.mail.view.SessionActivity;
import com.gallara.mail.view.adapter.AttachmentAdapter;
import com.gallara.mail.view.adapter.SimpleItemAdapter;
import com.gallara.mail.view.dialog.ButtonMode;
import com.gallara.mail.view.dialog.Dialogs;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.Message.RecipientType;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;

public class EmailEditorActivity extends SessionActivity implements Handler.Callback {

    private static final String logTag;

    static {
        logTag = LogTags.tagFor(EmailEditorActivity.class);
    }

    /**
     * Created in onCreate with a Handler bound to this activity, so any message posted to that
     * Handler is handled by handleMessage on the main thread.
     */
    private MailController mailController;

    private MultiAutoCompleteTextView toView;
    private MultiAutoCompleteTextView ccView;
    private MultiAutoCompleteTextView bccView;

    private EditText subjectView;
    private EditText bodyView;

    /**
     * Package-visible; their checked states at send time become the encrypt and sign flags passed
     * to the controller.
     */
    ToggleButton encryptToggle;
    ToggleButton signToggle;

    private AttachmentAdapter attachmentsAdapter;

    /**
     * Both stay null for a fresh message and are set only in handleMessage case 9; sendMessage
     * forwards them as they are.
     */
    private MailMessage sourceMessage;
    private ReplyMode replyAction;

    /**
     * Package-visible; read only in onActivityResult for request 2, then cleared so a later result
     * cannot add the same file twice.
     */
    File photoFile;

    private CharSequence formatAddress(InternetAddress address) {
        // A missing address is shown as the localized "unknown" text instead of failing.
        return address == null ? getText(R.string.unknown) : address.toUnicodeString();
    }

    private void confirmDiscard() {
        // A dirty draft is one with any text in the five fields or at least one attachment; only
        // then does the Yes/No dialog appear, and its callback decides whether to close.
        if (!MailUtils.isEmpty(this.toView.getText()) || !MailUtils.isEmpty(this.ccView.getText()) || !MailUtils.isEmpty(this.bccView.getText()) || !MailUtils.isEmpty(this.subjectView.getText()) || !MailUtils.isEmpty(this.bodyView.getText()) || !this.attachmentsAdapter.isEmpty()) {
            Dialogs.createDialog(this, R.string.app_name, R.string.email_cancel_edition_confirmation, ButtonMode.YES_NO_MODE, new EditorCloseCallback(this)).show();
            return;
        }
        // Nothing to lose, so the screen closes without asking.
        this.finish();
    }

    final void sendMessage(boolean encrypt, boolean sign) {
        // All three fields are parsed before the check, so each invalid field gets its own error
        // marker in one pass rather than stopping at the first.
        InternetAddress[] to = parseAddresses(this.toView);
        InternetAddress[] cc = parseAddresses(this.ccView);
        InternetAddress[] bcc = parseAddresses(this.bccView);
        // A null array means that field failed to parse and already shows an error, so nothing is
        // sent and the user can correct it.
        if (to != null && cc != null && bcc != null) {
            String subject = this.subjectView.getText().toString();
            String body = this.bodyView.getText().toString();
            this.mailController.sendMessage(to, cc, bcc, subject, body, this.attachmentsAdapter.getAttachments(), encrypt, sign, this.replyAction, this.sourceMessage);
        }
    }

    private InternetAddress[] parseAddresses(EditText addressesView) {
        try {
            String toAddresses = addressesView.getText().toString().trim();
            if (toAddresses.endsWith(",")) {
                toAddresses = toAddresses.substring(0, toAddresses.length() - 1);
            }
            InternetAddress[] addresses = InternetAddress.parse(toAddresses);
            for (InternetAddress address : addresses) {
                // parse alone is lenient, so each address is also validated, and any failure lands
                // in the same catch.
                address.validate();
            }
            return addresses;
        } catch (AddressException e) {
            Logger.logError("Invalid email address");
            // When the exception names the offending text, the error fills it into the template's
            // "value" slot. Otherwise a generic invalid-address error is used.
            String reference = e.getRef();
            if (reference == null) {
                addressesView.setError(getText(R.string.email_invalid));
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("value", reference);
                addressesView.setError(MailUtils.fillTemplate(getText(R.string.email_invalid_template), params));
            }
            return null;
        }
    }

    // Maps ReplyMode ordinals to the switch cases used in handleMessage
    private static int[] replyModeSwitchTable() {
        // Built lazily once and cached in the static field. A constant missing from ReplyMode is
        // skipped by its catch and leaves its slot at 0, which matches no case. For example, REPLY
        // maps to 2, so the reply branch runs.
        int[] iArr = actionOrdinals;
        if (iArr == null) {
            iArr = new int[ReplyMode.values().length];
            try {
                iArr[ReplyMode.FORWARD.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                iArr[ReplyMode.REPLY.ordinal()] = 2;
            } catch (NoSuchFieldError e2) {
            }
            try {
                iArr[ReplyMode.REPLY_ALL.ordinal()] = 3;
            } catch (NoSuchFieldError e3) {
            }
            actionOrdinals = iArr;
        }
        return iArr;
    }

    private static int[] actionOrdinals = null;

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        // Cases 7 and 12 both end the screen, 12 only after the user acknowledges the template
        // error dialog. Unknown codes return false so the Handler can fall back to other handling.
        switch (msg.what) {
            case 8:
                // These two exception types show their own dialog. Any other error shows that the
                // message could not be sent.
                Exception exception = (Exception) msg.obj;
                if (exception instanceof InconsistentAddressException) {
                    InconsistentAddressException e = (InconsistentAddressException) exception;
                    // The exception is passed twice, presumably as both dialog data and listener;
                    // the dialog receives this activity as context and as a further argument.
                    new EditorInconsistentRecipientsDialog(this, e, this, e).show();
                } else if (exception instanceof ServerUnreachableException) {
                    Dialogs.createDialog(this, R.string.email_new_message_title, R.string.email_server_unreachable_large).show();
                } else {
                    Dialogs.createDialog(this, R.string.email_new_message_title, R.string.email_sending_error).show();
                }
                result = true;
                break;
            case 9:
                MessageLoader loadResult = (MessageLoader) msg.obj;
                MessageBodyParser kdmMessage = loadResult.getBody();
                // The source message is kept even when no reply action is present, so it is still
                // passed to the controller on send.
                this.sourceMessage = loadResult.getMessage();
                MessageHeaders headers = loadResult.getSummary();
                Bundle extras = getIntent().getExtras();
                // The launch intent's action extra decides whether the body is prefilled; without
                // it the fields stay empty and only focus moves.
                this.replyAction = (ReplyMode) extras.getSerializable("action");
                if (this.replyAction != null) {
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
                    StringBuilder body = new StringBuilder();
                    // The quoted body is two blank lines for the user's text, then the original
                    // headers filled into the template, another blank line, then the original
                    // text.
                    body.append("\n\n");
                    Map<String, String> headersMap = new HashMap<String, String>();
                    headersMap.put("from", formatAddress(headers.getFrom()).toString());
                    headersMap.put("sent", dateFormat.format(headers.getDate()));
                    headersMap.put("to", InternetAddress.toString(headers.getAllRecipients()));
                    headersMap.put("subject", headers.getSubject());
                    body.append(MailUtils.fillTemplate(this.getText(R.string.email_forward_headers_template), headersMap)).append("\n\n");
                    ContentType contentType = kdmMessage.getContentType();
                    // HTML bodies are converted to plain text because the body field holds plain
                    // text. Any other content type, or none, is quoted unchanged.
                    body.append(contentType != null && "text/html".equalsIgnoreCase(contentType.getBaseType()) ? HtmlUtils.toPlainText(kdmMessage.getText()) : kdmMessage.getText());
                    this.bodyView.setText(body);
                    switch (replyModeSwitchTable()[this.replyAction.ordinal()]) {
                        case 1:
                            this.subjectView.setText(this.getText(R.string.email_forward_subject_prefix) + headers.getSubject());
                            break;
                        case 2:
                            this.toView.setText(this.formatAddress(headers.getFrom()));
                            this.subjectView.setText(this.getText(R.string.email_reply_subject_prefix) + headers.getSubject());
                            break;
                        case 3:
                            ContactRepository contactRepository = (ContactRepository) ServiceRegistry.getService("contact");
                            Contact owner = contactRepository.getOwner();
                            this.toView.setText(this.formatAddress(headers.getFrom()));
                            // Reply-all puts the original sender in To, and the original To
                            // recipients minus the account owner in Cc. The owner match is an
                            // exact string comparison of addresses. Original Cc recipients are not
                            // carried over.
                            InternetAddress[] allTo = headers.getRecipients(RecipientType.TO);
                            List<InternetAddress> to = new ArrayList<InternetAddress>();
                            for (int i = 0; i < allTo.length; ++i) {
                                InternetAddress address = allTo[i];
                                if (!address.getAddress().equals(owner.getEmail().toString())) {
                                    to.add(address);
                                }
                            }
                            // Copies the filtered list into an array because
                            // InternetAddress.toString takes an array. An empty list yields an
                            // empty Cc field.
                            InternetAddress[] addressesArray = new InternetAddress[to.size()];
                            for (int i = 0; i < to.size(); ++i) {
                                addressesArray[i] = to.get(i);
                            }
                            this.ccView.setText(InternetAddress.toString(addressesArray));
                            this.subjectView.setText(this.getText(R.string.email_reply_subject_prefix) + headers.getSubject());
                            break;
                    }
                }
                this.bodyView.requestFocus();
                result = true;
                break;
            case 11:
                CertificateEmail email = (CertificateEmail) msg.obj;
                this.bodyView.setText(email.body);
                this.subjectView.setText(email.subject);
                // notifyDataSetChanged runs after every add, so the list refreshes each time
                // rather than once at the end.
                for (Attachment attach : (List<Attachment>) email.attachments) {
                    attachmentsAdapter.addAttachment(attach);
                    attachmentsAdapter.notifyDataSetChanged();
                }
                // Focus goes to To because the prefilled content still needs recipients.
                this.toView.requestFocus();
                result = true;
                break;
            case 7:
                this.finish();
                result = true;
                break;
            case 12:
                Dialogs.createDialog(this, R.string.email_new_message_title, R.string.email_template_error, ButtonMode.OK_MODE, new EditorFinishCallback(this)).show();
                result = true;
                break;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the attachment picker and request 2 is the camera.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The picker returns its selection as a serializable list under "attachments", and all
            // of them are added at once.
            List<Attachment> attachments = (List<Attachment>) data.getSerializableExtra("attachments");
            this.attachmentsAdapter.addAttachments(attachments);
            this.attachmentsAdapter.notifyDataSetChanged();
        } else if (requestCode == 2 && resultCode == RESULT_OK && this.photoFile != null && this.photoFile.exists() && this.photoFile.length() > 0) {
            // The attachment name uses the current local time as
            // year-month-day_hour-minute-second, prefixed by "photo-" and ending in ".jpg", so
            // names sort by capture time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
            String fileName = "photo-" + format.format(new Date()) + ".jpg";
            this.attachmentsAdapter.addAttachment(new FileAttachment(this.photoFile, fileName));
            this.attachmentsAdapter.notifyDataSetChanged();
            this.photoFile = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find nothing.
        this.setContentView(R.layout.activity_email_editor);
        this.mailController = new MailController(this, new Handler(this));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toView = (MultiAutoCompleteTextView) this.findViewById(R.id.emailEditToTextView);
        this.ccView = (MultiAutoCompleteTextView) this.findViewById(R.id.emailEditCcTextView);
        this.bccView = (MultiAutoCompleteTextView) this.findViewById(R.id.emailEditCciTextView);
        this.subjectView = (EditText) this.findViewById(R.id.emailSubjectEditText);
        this.bodyView = (EditText) this.findViewById(R.id.emailBodyEditText);
        ExpandedListView attachmentsList = (ExpandedListView) this.findViewById(R.id.attachmentsListView);
        this.encryptToggle = (ToggleButton) findViewById(R.id.emailEncryptButton);
        this.signToggle = (ToggleButton) findViewById(R.id.emailSignButton);
        ContactRepository contactRepository = (ContactRepository) ServiceRegistry.getService("contact");
        // One contact list backs the three adapters, so To, Cc and Bcc all suggest the same
        // contacts.
        List<Contact> contacts = contactRepository.getAll();
        this.toView.setAdapter(new ArrayAdapter<Contact>(this, android.R.layout.select_dialog_item, contacts));
        this.ccView.setAdapter(new ArrayAdapter<Contact>(this, android.R.layout.select_dialog_item, contacts));
        this.bccView.setAdapter(new ArrayAdapter<Contact>(this, android.R.layout.select_dialog_item, contacts));
        // The RFC 822 tokenizer splits each field at commas, so completion applies to the address
        // being typed rather than the whole field.
        this.toView.setTokenizer(new Rfc822Tokenizer());
        this.ccView.setTokenizer(new Rfc822Tokenizer());
        this.bccView.setTokenizer(new Rfc822Tokenizer());
        this.attachmentsAdapter = new AttachmentAdapter(this);
        attachmentsList.setAdapter(this.attachmentsAdapter);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Both toggles default to on when their extras are absent, so a launch without these
            // keys encrypts and signs.
            this.encryptToggle.setChecked(extras.getBoolean("cipher-default", true));
            this.signToggle.setChecked(extras.getBoolean("sign-default", true));
            // A template id wins over a message id. A message is loaded only when both
            // "message-id" and "action" are present.
            if (extras.containsKey("templates")) {
                int id = extras.getInt("templates");
                this.mailController.exportKey(id, this);
            } else if (extras.containsKey("message-id") && extras.containsKey("action")) {
                long messageId = extras.getLong("message-id");
                this.mailController.loadMessage(messageId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_emails_editor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key is consumed so that it goes through the discard check instead of closing
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true marks the key as handled, so the default finish does not also run.
            result = true;
            this.confirmDiscard();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.confirmDiscard();
                result = true;
                break;
            case R.id.emailAddAttachmentItem:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The -1 means no option starts selected. The listener receives this activity to
                // act on the chosen attachment source.
                builder.setSingleChoiceItems(new SimpleItemAdapter(this), -1, new AttachmentOptionsListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();
                result = true;
                break;
            case R.id.emailSendItem:
                // The send is skipped when the To check fails, but the item still counts as
                // handled.
                if (ViewUtils.checkNotEmpty(this.toView)) {
                    this.sendMessage(this.encryptToggle.isChecked(), this.signToggle.isChecked());
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
