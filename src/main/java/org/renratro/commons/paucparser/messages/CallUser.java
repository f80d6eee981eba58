/*
 * Request to place a call, made of five string elements and one nested CallFacility element. Only
 * PartyToCall is created with the flag true; accountCode, callFacility, callingParty, correlatorId
 * and subject use false. Each string field has a getter and setter pair over its wrapper, while
 * the CallFacility is handed out as an object for the caller to work on directly. The message
 * reports Request and ServerAction and dispatches to handleCallUserMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallFacility;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class CallUser extends PaucMessage
{
   private PullParsableStringType mAccountCode;
   private CallFacility mCallFacility;
   private PullParsableStringType mCallingParty;
   private PullParsableStringType mCorrelatorId;
   private PullParsableStringType mPartyToCall;
   private PullParsableStringType mSubject;

   public CallUser()
   {
      mAccountCode = new PullParsableStringType("accountCode", false, this);
      mCallFacility = new CallFacility("callFacility", false, this);
      mCallingParty = new PullParsableStringType("callingParty", false, this);
      mCorrelatorId = new PullParsableStringType("correlatorId", false, this);
      // The element name starts with a capital P, unlike its siblings; the two constructors must
      // spell it the same way.
      mPartyToCall = new PullParsableStringType("PartyToCall", true, this);
      mSubject = new PullParsableStringType("subject", false, this);
   }

   /**
    * super(xml) runs first, so all six wrappers below are created only after the base constructor
    * returns. The list must match the no-argument constructor.
    */
   public CallUser(String xml)
   {
      super(xml);

      mAccountCode = new PullParsableStringType("accountCode", false, this);
      mCallFacility = new CallFacility("callFacility", false, this);
      mCallingParty = new PullParsableStringType("callingParty", false, this);
      mCorrelatorId = new PullParsableStringType("correlatorId", false, this);
      mPartyToCall = new PullParsableStringType("PartyToCall", true, this);
      mSubject = new PullParsableStringType("subject", false, this);
   }

   @Override
   public PaucCategory getCategory()
   {
      return PaucCategory.Request;
   }

   @Override
   public PaucSubCategory getSubCategory()
   {
      return PaucSubCategory.ServerAction;
   }

   @Override
   public void notifyHandler(PaucMessageHandler handler)
   {
      handler.handleCallUserMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public String getAccountCode()
   {
      return mAccountCode.getValue();
   }

   public void setAccountCode(String accountCode)
   {
      mAccountCode.setValue(accountCode);
   }

   /**
    * Returns the nested element held in this message, and there is no setter for it, so it is
    * changed only through the returned object.
    */
   public CallFacility getCallFacility()
   {
      return mCallFacility;
   }

   public String getCallingParty()
   {
      return mCallingParty.getValue();
   }

   public void setCallingParty(String callingParty)
   {
      mCallingParty.setValue(callingParty);
   }

   public String getCorrelatorId()
   {
      return mCorrelatorId.getValue();
   }

   public void setCorrelatorId(String correlatorId)
   {
      mCorrelatorId.setValue(correlatorId);
   }

   public String getPartyToCall()
   {
      return mPartyToCall.getValue();
   }

   public void setPartyToCall(String partyToCall)
   {
      mPartyToCall.setValue(partyToCall);
   }

   public String getSubject()
   {
      return mSubject.getValue();
   }

   public void setSubject(String subject)
   {
      mSubject.setValue(subject);
   }

}
