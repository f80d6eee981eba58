package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The <code>EmailHelper</code> class is a helper class to send email from the
 * application through a chooser for the ACTION_SEND intent.
 *
 * The device must have an appropriate application to receive a mail intent.
 */
public class EmailHelper {

    private static final String DEFAULT_MIME_TYPE = "text/plain";

    /**
     * The one ACTION_SEND intent built in the constructor is reused by every send call, so extras
     * put by an earlier call stay on it until a later call overwrites them.
     */
    private Intent mEmailIntent;
    private Context mContext;
    /**
     * Recipient arrays start empty rather than null, so a send works even if no list was ever set.
     * The array constructors store whatever reference they are given, including null.
     */
    private String[] mEmailIds = new String[0];
    private String[] mEmailCCIds = new String[0];
    private String[] mEmailBCCIds = new String[0];
    private String mChooserTitle;
    private String mEmailSubject;
    private String mEmailMessageBody;
    /**
     * Used by every send call that takes no mime type, and as the fallback when a mime type
     * argument is null.
     */
    private String mEmailMimeType = DEFAULT_MIME_TYPE;
    private static ScsLog Log = new ScsLog(EmailHelper.class);

    /**
     * Holds at most one attachment. Each successful addAttachment call replaces the previous one.
     */
    private Uri mAttachmentUri = null;

    /**
     * Constructor
     */
    public EmailHelper(Context context) {
        mContext = context;
        mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
    }

    /**
     * Constructor with mail id list.
     *
     * @param context
     * @param emailIds
     */
    public EmailHelper(Context context, List<String> emailIds) {
        mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
        mContext = context;
        setEmailIdList(emailIds);
    }

    /**
     * Constructor with mail id, cc and bcc lists.
     *
     * @param context
     * @param mailId
     * @param cc
     * @param bcc
     */
    public EmailHelper(Context context, List<String> mailId, List<String> cc,
                       List<String> bcc) {
        mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
        mContext = context;
        setEmailIdList(mailId);
        setEmailIdCCList(cc);
        setEmailIdBCCList(bcc);
    }

    /**
     * Constructor with mail id's (String Array).
     *
     * @param context
     * @param emailIds
     */
    public EmailHelper(Context context, String[] emailIds) {
        mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
        mContext = context;
        // The caller's array is stored as is, not copied, so later changes to it show up in the
        // next send.
        mEmailIds = emailIds;
    }

    /**
     * Constructor with mail id's, cc and bcc (String Arrays).
     *
     * @param context
     * @param to
     * @param cc
     * @param bcc
     */
    public EmailHelper(Context context, String[] to, String[] cc,
                       String[] bcc) {
        mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
        mContext = context;
        mEmailIds = to;
        mEmailCCIds = cc;
        mEmailBCCIds = bcc;
    }

    /**
     * Set email id list.
     *
     * @param emailIdList
     */
    public void setEmailIdList(List<String> emailIdList) {

        // A null list keeps the current recipients (empty by default) instead of clearing them. An
        // empty list does replace them with an empty array.
        if (emailIdList != null) {
            mEmailIds = emailIdList.toArray(new String[emailIdList.size()]);
        } else {
            Log.d("ScsCommander", "EmailHelper setEmailIdList empty mail id list");
        }
    }

    /**
     * Set email cc id list.
     *
     * @param emailIdList
     */
    public void setEmailIdCCList(List<String> emailIdList) {

        // A null list keeps the current CC ids, as in setEmailIdList.
        if (emailIdList != null) {
            mEmailCCIds = emailIdList.toArray(new String[emailIdList.size()]);
        } else {
            Log.d("ScsCommander", "EmailHelper setEmailIdCCList empty mail id list");
        }
    }

    /**
     * Set email bcc id list.
     *
     * @param emailIdList
     */
    public void setEmailIdBCCList(List<String> emailIdList) {

        if (emailIdList != null) {
            mEmailBCCIds = emailIdList.toArray(new String[emailIdList.size()]);
        } else {
            Log.d("ScsCommander", "EmailHelper setEmailIdBCCList empty mail id list");
        }
    }

    /**
     * Set Email Subject.
     *
     * @param emailSubject
     */
    public void setEmailSubject(String emailSubject) {
        mEmailSubject = emailSubject;
    }

    /**
     * Set Email chooser title.
     *
     * @param chooserTitle
     */
    public void setEmailTitle(String chooserTitle) {
        mChooserTitle = chooserTitle;
    }

    /**
     * Set Email mime type
     *
     * @param mimeType - mime type
     */
    public void setEmailMimeType(String mimeType) {
        mEmailMimeType = mimeType;
    }

    /**
     * Set Email message body.
     *
     * @param emailBody
     */
    public void setEmailMessageBody(String emailBody) {
        mEmailMessageBody = emailBody;
    }

    /**
     * Add Attachment to email.
     *
     * @param path -  file path
     */
    public void addAttachment(String path) {
        Log.d("ScsCommander", "EmailHelper addAttachment: " + path);
        // The file must exist at the time of this call. A null path or a missing file is logged,
        // and any earlier attachment stays in place.
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                mAttachmentUri = Uri.fromFile(file);
            } else {
                Log.e("ScsCommander", "EmailHelper setAttachment file: " + path + " does not exist.");
            }
        } else {
            Log.e("ScsCommander", "EmailHelper setAttachment file path is null");
        }
    }

    /**
     * Add Attachment to email.
     *
     * @param file - file
     */
    public void addAttachment(File file) {
        Log.d("ScsCommander", "EmailHelper addAttachment: " + file);
        // Same existence rule as the path overload. A null or missing file leaves the earlier
        // attachment unchanged.
        if (file != null) {
            if (file.exists()) {
                mAttachmentUri = Uri.fromFile(file);
            } else {
                Log.e("ScsCommander", "EmailHelper setAttachment file: " + file.getAbsolutePath() + " does not exist.");
            }
        } else {
            Log.e("ScsCommander", "EmailHelper setAttachment file is null");
        }
    }

    /**
     * Get email id's (String Array)
     *
     * @return String[]
     */
    public String[] getEmailIds() {
        return mEmailIds;
    }

    /**
     * Get email cc id's (String Array)
     *
     * @return String[]
     */
    public String[] getEmailCCIds() {
        return mEmailCCIds;
    }

    /**
     * Get email bcc id's (String Array)
     *
     * @return String[]
     */
    public String[] getEmailBCCIds() {
        return mEmailBCCIds;
    }

    /**
     * Get email id's (List)
     *
     * @return List
     */
    public List<String> getEmailIdList() {
        // Arrays.asList returns a fixed-size list backed by the stored array, so set() writes
        // through and add() or remove() throw. A null array throws NullPointerException here.
        return Arrays.asList(mEmailIds);
    }

    /**
     * Get email cc id's (List)
     *
     * @return List
     */
    public List<String> getEmailIdCCList() {
        return Arrays.asList(mEmailCCIds);
    }

    /**
     * Get email bcc id's (List)
     *
     * @return List
     */
    public List<String> getEmailIdBCCList() {
        return Arrays.asList(mEmailBCCIds);
    }

    /**
     * Get Email chooser Title.
     *
     * @return String.
     */
    public String getEmailTitle() {
        return mChooserTitle;
    }

    /**
     * Get Email Subject.
     *
     * @return String.
     */
    public String getEmailSubject() {
        return mEmailSubject;
    }

    /**
     * Get Email mime type.
     *
     * @return String.
     */
    public String getEmailMimeType() {
        return mEmailMimeType;
    }

    /**
     * Get Email body.
     *
     * @return String.
     */
    public String getEmailMessageBody() {
        return mEmailMessageBody;
    }

    /**
     * Returns null for a null or nonexistent file, so callers can skip the attachment with a
     * single null check.
     */
    private Uri getUriForFile(File file) {

        Uri uri = null;
        if (file != null && file.exists()) {
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * Sends the email with chooser
     */
    public void sendEmail() {
        Log.d("ScsCommander", "EmailHelper sendMail");
        // Recipients, subject, body, mime type and chooser title all come from the stored fields.
        mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mEmailIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, mEmailCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_BCC, mEmailBCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);
        // body
        mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mEmailMessageBody);
        mEmailIntent.setType(mEmailMimeType);
        // With no stored attachment nothing is put here, so the intent keeps whatever EXTRA_STREAM
        // it already carries.
        if (mAttachmentUri != null) {
            mEmailIntent.putExtra(Intent.EXTRA_STREAM, mAttachmentUri);
        }
        // Any failure to start the chooser is logged, not thrown, so callers get no signal that
        // nothing was sent.
        try {
            mContext.startActivity(Intent.createChooser(mEmailIntent, mChooserTitle));
        } catch (Exception e) {
            Log.w("ScsCommander", "sendEmail " + e.getMessage(), e);
        }
    }

    /**
     * Sends the email with chooser
     *
     * @param mailIds
     */
    public void sendEmail(String[] mailIds) {
        Log.d("ScsCommander", "EmailHelper sendMail");
        // Only the recipients come from the argument, and mEmailIds is not updated. Everything
        // else comes from the stored fields.
        mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, mEmailCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_BCC, mEmailBCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);
        // body
        mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mEmailMessageBody);
        mEmailIntent.setType(mEmailMimeType);
        if (mAttachmentUri != null) {
            mEmailIntent.putExtra(Intent.EXTRA_STREAM, mAttachmentUri);
        }
        try {
            mContext.startActivity(Intent.createChooser(mEmailIntent, mChooserTitle));
        } catch (Exception e) {
            Log.w("ScsCommander", "sendEmail mailIds " + e.getMessage(), e);
        }
    }

    /**
     * Sends the email
     *
     * @param subject
     * @param emailBody
     * @param mimeType
     * @param mailIds
     * @param chooserTitle
     */
    public void sendEmail(String subject, String emailBody,
                          String mimeType, String[] mailIds, String chooserTitle) {
        Log.d("ScsCommander", "EmailHelper sendMail");
        // Recipients, subject, body and chooser title come from the arguments and are not stored.
        // CC, BCC and any stored attachment still come from the fields.
        mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, mEmailCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_BCC, mEmailBCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // A null mime type falls back to the stored one, which is "text/plain" unless
        // setEmailMimeType changed it.
        if (mimeType != null) {
            mEmailIntent.setType(mimeType);
        } else {
            mEmailIntent.setType(mEmailMimeType);
        }
        if (mAttachmentUri != null) {
            mEmailIntent.putExtra(Intent.EXTRA_STREAM, mAttachmentUri);
        }
        mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        try {
            mContext.startActivity(Intent.createChooser(mEmailIntent, chooserTitle));
        } catch (Exception e) {
            Log.w("ScsCommander", "sendEmail subject " + e.getMessage(), e);
        }
    }

    /**
     * Sends the email with attachment
     *
     * @param subject
     * @param emailBody
     * @param mimeType
     * @param mailIds
     * @param chooserTitle
     * @param file         attachment
     */
    public void sendEmailWithAttachment(String subject,
                                        String emailBody, String mimeType, String[] mailIds,
                                        String chooserTitle, File file) {
        Log.d("ScsCommander", "EmailHelper " + "sendMailWithAttachment");
        mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, mEmailCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_BCC, mEmailBCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (mimeType != null) {
            mEmailIntent.setType(mimeType);
        } else {
            mEmailIntent.setType(mEmailMimeType);
        }
        mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        // This overload attaches the given file and ignores mAttachmentUri. If the file is null or
        // missing, the mail is still sent, only without this attachment.
        Uri uri = getUriForFile(file);
        if (uri != null) {
            mEmailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            Log.e("ScsCommander", "EmailHelper Attachment file does not exist");
        }
        try {
            mContext.startActivity(Intent.createChooser(mEmailIntent, chooserTitle));
        } catch (Exception e) {
            Log.w("ScsCommander", "sendEmail subject mailIds " + e.getMessage(), e);
        }
    }

    /**
     * Sends the email with attachment.
     *
     * @param mailIds
     * @param file      attachment
     */
    public void sendMailWithAttachment(String[] mailIds, File file) {
        Log.d("ScsCommander", "EmailHelper sendMailWithAttachment");
        // Recipients and attachment come from the arguments. Subject, body, mime type and chooser
        // title come from the stored fields.
        mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, mEmailCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_BCC, mEmailBCCIds);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);
        mEmailIntent.setType(mEmailMimeType);
        // body
        mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mEmailMessageBody);
        Uri uri = getUriForFile(file);
        if (uri != null) {
            mEmailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            Log.e("ScsCommander", "EmailHelper Attachment file does not exist");
        }
        try {
            mContext.startActivity(Intent.createChooser(mEmailIntent, mChooserTitle));
        } catch (Exception e) {
            Log.w("ScsCommander", "sendEmail subject mailIds attachment " + e.getMessage(), e);
        }
    }
}
