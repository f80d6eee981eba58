/*
 * Models a server-action request to pick up a voicemail that is being left. It carries a nested
 * call facility element, a flag for pickup at the VoIP client and the voicemail handle. Unlike the
 * notification messages, its subcategory is ServerAction, and all three fields are built with the
 * flag false. notifyHandler routes the message to the handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallFacility;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class PickupVoicemailBeingLeft extends PaucMessage
{
  private CallFacility mCallFacility;
  private PullParsableBooleanType mPickupAtVoipClient;
  private PullParsableStringType mVoicemailHandle;

  public PickupVoicemailBeingLeft()
  {
    this.mCallFacility = new CallFacility("callFacility", false, this);
    this.mPickupAtVoipClient = new PullParsableBooleanType("pickupAtVoipClient", 
      false, this);
    this.mVoicemailHandle = new PullParsableStringType("voicemailHandle", 
      false, this);
  }

  /**
   * Forwards the digest to the superclass, then builds the same three elements as the no-argument
   * constructor, so both must stay identical.
   */
  public PickupVoicemailBeingLeft(String originalDigest) {
    super(originalDigest);
    this.mCallFacility = new CallFacility("callFacility", false, this);
    this.mPickupAtVoipClient = new PullParsableBooleanType("pickupAtVoipClient", 
      false, this);
    this.mVoicemailHandle = new PullParsableStringType("voicemailHandle", 
      false, this);
  }

  public PaucCategory getCategory()
  {
    return PaucCategory.Request;
  }

  public PaucSubCategory getSubCategory()
  {
    return PaucSubCategory.ServerAction;
  }

  public void notifyHandler(PaucMessageHandler handler) {
    handler.handlePickupVoicemailBeingLeftMessage(this);
  }

  /**
   * Returns the nested element held in the field, so the caller reads or fills call facility
   * details on it directly.
   */
  public CallFacility getCallFacility()
  {
    return this.mCallFacility;
  }

  public boolean getPickupAtVoipClient()
  {
    return this.mPickupAtVoipClient.getValue();
  }

  public void setPickupAtVoipClient(boolean value)
  {
    this.mPickupAtVoipClient.setValue(value);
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
