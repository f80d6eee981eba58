/*
 * Models a notification that a voicemail is being left. It is a request in the notification
 * subcategory that carries caller details as a nested CallableUserDetails element and a voicemail
 * handle string. Both constructors build the same two elements and pass this message into each.
 * notifyHandler routes the message to the handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyVoicemailBeingLeft extends PaucMessage
{
  private CallableUserDetails mCallableUserDetails;
  private PullParsableStringType mVoicemailHandle;

  /**
   * Both constructors must create the same elements under the same names. The digest variant only
   * calls the superclass first, so a new field has to be added to both.
   */
  public NotifyVoicemailBeingLeft() {
    this.mCallableUserDetails = new CallableUserDetails("callableUserDetails", true, this);

    this.mVoicemailHandle = new PullParsableStringType("voicemailHandle", true, this);
  }

  public NotifyVoicemailBeingLeft(String originalDigest) {
    super(originalDigest);

    this.mCallableUserDetails = new CallableUserDetails("callableUserDetails", true, this);

    this.mVoicemailHandle = new PullParsableStringType("voicemailHandle", true, this);
  }

  public PaucCategory getCategory()
  {
    return PaucCategory.Request;
  }

  public PaucSubCategory getSubCategory()
  {
    return PaucSubCategory.Notification;
  }

  public void notifyHandler(PaucMessageHandler handler)
  {
    handler.handleNotifyVoicemailBeingLeftMessage(this);
  }

  /**
   * Returns the nested element held in the field, so callers read or fill caller details on it
   * directly instead of through setters here.
   */
  public CallableUserDetails getCallableUserDetails()
  {
    return this.mCallableUserDetails;
  }

  public String getVoicemailHandle()
  {
    return this.mVoicemailHandle.getValue();
  }

  public void setVoicemailHandle(String value)
  {
    this.mVoicemailHandle.setValue(value);
  }
}
