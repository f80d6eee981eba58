/*
 * Models a notification that a voicemail message's status changed, carrying a change type, a
 * nested folder type element and a voicemail id. The change type is kept as an enumerated string
 * element bound to ChangeTypeEnum and is converted to and from the enum only in the accessors.
 * notifyHandler hands the message to the handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class NotifyVoicemailMessageStatusChanged extends PaucMessage
{
  private PullParsableEnumeratedStringType mChangeType;
  private VoicemailFolderType mVoicemailFolderType;
  private PullParsableStringType mVoicemailId;

  public NotifyVoicemailMessageStatusChanged() {
    this.mChangeType = new PullParsableEnumeratedStringType("changeType",
      true, this, 
      ChangeTypeEnum.class);
    this.mVoicemailFolderType = new VoicemailFolderType(
      "voicemailFolderType", true, this);
    this.mVoicemailId = new PullParsableStringType("voicemailId", true, this);
  }

  /**
   * Passes the digest to the superclass, then builds the same three elements as the no-argument
   * constructor, so the two constructors must stay in step.
   */
  public NotifyVoicemailMessageStatusChanged(String originalDigest) {
    super(originalDigest);
    this.mChangeType = new PullParsableEnumeratedStringType("changeType",
      true, this, 
      ChangeTypeEnum.class);
    this.mVoicemailFolderType = new VoicemailFolderType(
      "voicemailFolderType", true, this);
    this.mVoicemailId = new PullParsableStringType("voicemailId", true, this);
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
    handler.handleNotifyVoicemailMessageStatusChangedMessage(this);
  }

  /**
   * Converts the stored string with valueOf, so only an exact constant name succeeds. Any other
   * string throws IllegalArgumentException and a null string throws NullPointerException. Example:
   * after setChangeType(Read) the element holds "Read" and this returns Read again.
   */
  public ChangeTypeEnum getChangeType()
  {
    return ChangeTypeEnum.valueOf(this.mChangeType.getValue());
  }

  public void setChangeType(ChangeTypeEnum value)
  {
    this.mChangeType.setValue(value.toString());
  }

  public VoicemailFolderType getVoicemailFolderType()
  {
    return this.mVoicemailFolderType;
  }

  public String getVoicemailId()
  {
    return this.mVoicemailId.getValue();
  }

  public void setVoicemailId(String value)
  {
    this.mVoicemailId.setValue(value);
  }

  public static enum ChangeTypeEnum
  {
    MovedOut, 
    MovedIn, 
    Added, 
    Deleted, 
    Read, 
    Unread, 
    NOT_INITIALIZED;
  }
}
