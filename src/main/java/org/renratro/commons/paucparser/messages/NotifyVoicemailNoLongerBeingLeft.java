/*
 * Models a notification that a voicemail is no longer being left, carrying the voicemail handle
 * and a boolean for whether a message was deposited. Both constructors build these two elements
 * with the flag true and pass this message into each. notifyHandler routes the message to the
 * handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyVoicemailNoLongerBeingLeft extends PaucMessage
{
  private PullParsableStringType mVoicemailHandle;
  private PullParsableBooleanType mWasMessageDeposited;

  public NotifyVoicemailNoLongerBeingLeft()
  {
    this.mVoicemailHandle = new PullParsableStringType("voicemailHandle", true, 
      this);
    this.mWasMessageDeposited = new PullParsableBooleanType(
      "wasMessageDeposited", true, this);
  }

  /**
   * Forwards the digest to the superclass before building the same elements as the no-argument
   * constructor, so both must create identical fields.
   */
  public NotifyVoicemailNoLongerBeingLeft(String originalDigest) {
    super(originalDigest);
    this.mVoicemailHandle = new PullParsableStringType("voicemailHandle", true, 
      this);
    this.mWasMessageDeposited = new PullParsableBooleanType(
      "wasMessageDeposited", true, this);
  }

  public PaucCategory getCategory()
  {
    return PaucCategory.Request;
  }

  public PaucSubCategory getSubCategory()
  {
    return PaucSubCategory.Notification;
  }

  public void notifyHandler(PaucMessageHandler handler) {
    handler.handleNotifyVoicemailNoLongerBeingLeftMessage(this);
  }

  public String getVoicemailHandle()
  {
    return this.mVoicemailHandle.getValue();
  }

  public void setVoicemailHandle(String value)
  {
    this.mVoicemailHandle.setValue(value);
  }

  /**
   * Reads the boolean element on every call rather than caching, so the result reflects whatever
   * the element currently holds.
   */
  public boolean getWasMessageDeposited()
  {
    return this.mWasMessageDeposited.getValue();
  }

  public void setWasMessageDeposited(boolean value)
  {
    this.mWasMessageDeposited.setValue(value);
  }
}
