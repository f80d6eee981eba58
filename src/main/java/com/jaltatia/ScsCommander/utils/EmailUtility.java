package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The <code>EmailUtility</code> class is a helper class to send email from the
 * application through a chooser for the ACTION_SEND intent.
 *
 * The device must have an appropriate application to receive a mail intent.
 */
public class EmailUtility {

	/**
	 * A single ACTION_SEND intent is shared by all send calls on this instance, so extras from one
	 * call remain on it unless a later call puts the same key.
	 */
	private Intent mEmailIntent;
	private Context mContext;
	/**
	 * Recipient arrays default to empty, not null. The array constructors may still replace them
	 * with any reference, null included.
	 */
	private String[] mEmailIds = new String[0];
	private String[] mEmailCCIds = new String[0];
	private String[] mEmailBCCIds = new String[0];
	private String mChooserTitle;
	private String mEmailSubject;
	private String mEmailMessageBody;
	private String mEmailMimeType = "text/plain";
	private static ScsLog Log = new ScsLog(EmailUtility.class);

	/**
	 * Only one attachment is kept. Unlike a file path, a Uri is not checked for existence before
	 * it is stored.
	 */
	private Uri mAttachmentUri = null;

	/**
	 * Constructor
	 * 
	 */
	public EmailUtility(Context context) {
		mContext = context;
		mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
	}

	/**
	 * Constructor with mail id list.
	 * 
	 * @param context
	 * @param emailIds
	 */
	public EmailUtility(Context context, ArrayList<String> emailIds) {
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
	public EmailUtility(Context context, ArrayList<String> mailId, ArrayList<String> cc, ArrayList<String> bcc) {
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
	public EmailUtility(Context context, String[] emailIds) {
		mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
		mContext = context;
		// The array is kept by reference, not copied, so the caller's later edits reach the next
		// send.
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
	public EmailUtility(Context context, String[] to, String[] cc, String[] bcc) {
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
	public void setEmailIdList(ArrayList<String> emailIdList) {

		// A null list is ignored and the previous recipients remain. An empty list replaces them
		// with an empty array.
		if (emailIdList != null) {
			mEmailIds = emailIdList.toArray(new String[emailIdList.size()]);
		} else {
			Log.d("ScsCommander", "setEmailIdList empty mail id list");
		}
	}

	/**
	 * Set email cc id list.
	 * 
	 * @param emailIdList
	 */
	public void setEmailIdCCList(ArrayList<String> emailIdList) {

		if (emailIdList != null) {
			mEmailCCIds = emailIdList.toArray(new String[emailIdList.size()]);
		} else {
			Log.d("ScsCommander", "setEmailIdCCList empty mail id list");
		}
	}

	/**
	 * Set email bcc id list.
	 * 
	 * @param emailIdList
	 */
	public void setEmailIdBCCList(ArrayList<String> emailIdList) {

		if (emailIdList != null) {
			mEmailBCCIds = emailIdList.toArray(new String[emailIdList.size()]);
		} else {
			Log.d("ScsCommander", "setEmailIdBCCList empty mail id list");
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
	 * @param mimeType
	 *            - mime type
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
	 * Add Attachment to the email.
	 * 
	 * @param uri
	 *            - uri
	 */
	public void addAttachment(Uri uri) {
		Log.d("ScsCommander", "addAttachment: " + uri);
		// A null Uri is logged and ignored, keeping any attachment set earlier. Any non-null Uri
		// is accepted without checking what it points to.
		if (null != uri) {
			mAttachmentUri = uri;
		} else {
			Log.e("ScsCommander", "addAttachment uri is null");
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
		// The returned list is fixed-size and backed by the stored array. It throws
		// NullPointerException if that array is null.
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
	 * @return string.
	 */
	public String getEmailTitle() {
		return mChooserTitle;
	}

	/**
	 * Get Email Subject.
	 * 
	 * @return string.
	 */
	public String getEmailSubject() {
		return mEmailSubject;
	}

	/**
	 * Get Email mime type.
	 * 
	 * @return string.
	 */
	public String getEmailMimeType() {
		return mEmailMimeType;
	}

	/**
	 * Get Email body.
	 * 
	 * @return string.
	 */
	public String getEmailMessageBody() {
		return mEmailMessageBody;
	}

	/**
	 * Sends the email with chooser
	 */
	public void sendEmail() {
		Log.d("ScsCommander", "sendMail");
		// Every value here comes from the stored fields set through the setters or constructors.
		mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mEmailIds);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, mEmailCCIds);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_BCC, mEmailBCCIds);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);
		// body
		mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mEmailMessageBody);
		mEmailIntent.setType(mEmailMimeType);
		// EXTRA_STREAM is put only when an attachment was added. Otherwise the shared intent keeps
		// any stream an earlier call put on it.
		if (mAttachmentUri != null) {
			mEmailIntent.putExtra(Intent.EXTRA_STREAM, mAttachmentUri);
		}
		try {
			// A failure to start the chooser is only logged, so the caller is not told that
			// nothing was sent.
			mContext.startActivity(Intent.createChooser(mEmailIntent, mChooserTitle));
		} catch (Exception e) {
			Log.w("ScsCommander", "sendEmail " + e.getMessage(), e);
		}
	}

	/**
	 * Sends the email with chooser
	 * 
	 * @param mailIds
	 *            - mailIds
	 */
	public void sendEmail(String[] mailIds) {
		Log.d("ScsCommander", "sendEmail");
		// The argument replaces the stored recipients for this send only. mEmailIds itself is
		// unchanged.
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
	 *            - subject
	 * @param emailBody
	 *            - body
	 * @param mimeType
	 *            - mimeType
	 * @param mailIds
	 *            - mailIds
	 * @param chooserTitle
	 *            - chooser title
	 */
	public void sendEmail(String subject, String emailBody, String mimeType, String[] mailIds, String chooserTitle) {
		Log.d("ScsCommander", "sendEmail");
		// Subject, body, recipients and chooser title come from the arguments and are not stored.
		// CC, BCC and the stored attachment still apply.
		mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailIds);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, mEmailCCIds);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_BCC, mEmailBCCIds);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		// A null mime type falls back to the stored one, "text/plain" by default.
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
	 *            - subject
	 * @param emailBody
	 *            - body
	 * @param mimeType
	 *            - mimeType
	 * @param mailIds
	 *            - mailIds
	 * @param chooserTitle
	 *            - chooser title
	 * @param uri
	 *            - Uri
	 */
	public void sendEmailWithAttachment(String subject, String emailBody, String mimeType, String[] mailIds,
			String chooserTitle, Uri uri) {
		Log.d("ScsCommander", "sendMailWithAttachment");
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
		// The uri argument is used instead of mAttachmentUri. A null uri is logged and the mail is
		// still sent.
		if (uri != null) {
			mEmailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			Log.e("ScsCommander", "sendEmailWithAttachment uri is null");
		}
		try {
			mContext.startActivity(Intent.createChooser(mEmailIntent, chooserTitle));
		} catch (Exception e) {
			Log.w("ScsCommander", "sendEmail subject uri " + e.getMessage(), e);
		}
	}

	/**
	 * Sends the email with attachment.
	 * 
	 * @param mailIds
	 *            - mailIds
	 * @param uri
	 *            - Uri
	 * @param mimeType
	 *            - mimeType
	 */
	public void sendMailWithAttachment(String[] mailIds, Uri uri, String mimeType) {
		Log.d("ScsCommander", "sendMailWithAttachment");
		// Recipients, attachment and mime type come from the arguments. Subject, body and chooser
		// title come from the stored fields.
		mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailIds);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, mEmailCCIds);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_BCC, mEmailBCCIds);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);
		// A null mime type falls back to the stored mime type.
		if (mimeType != null) {
			mEmailIntent.setType(mimeType);
		} else {
			mEmailIntent.setType(mEmailMimeType);
		}
		// body
		mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mEmailMessageBody);
		if (uri != null) {
			mEmailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			Log.e("ScsCommander", "sendMailWithAttachment uri is null");
		}
		try {
			mContext.startActivity(Intent.createChooser(mEmailIntent, mChooserTitle));
		} catch (Exception e) {
			Log.w("ScsCommander", "sendEmail mimeType " + e.getMessage(), e);
		}
	}
}
