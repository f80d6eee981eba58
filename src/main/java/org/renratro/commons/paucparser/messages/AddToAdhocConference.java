/*
 * Request holding two string elements, activeCallId and heldCallId, each created with the flag
 * true. Getters and setters pass straight through to the wrappers, and notifyHandler dispatches to
 * the handler method that matches this type.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class AddToAdhocConference extends PaucMessage
{
   private PullParsableStringType mActiveCallId;
   private PullParsableStringType mHeldCallId;

   public AddToAdhocConference()
   {
      mActiveCallId = new PullParsableStringType("activeCallId", true, this);
      mHeldCallId = new PullParsableStringType("heldCallId", true, this);
   }

   /**
    * The base constructor runs first with the XML, before either wrapper exists. Keep the element
    * names here in step with the no-argument constructor.
    */
   public AddToAdhocConference(String xml)
   {
      super(xml);

      mActiveCallId = new PullParsableStringType("activeCallId", true, this);
      mHeldCallId = new PullParsableStringType("heldCallId", true, this);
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
      handler.handleAddToAdhocConferenceMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public String getActiveCallId()
   {
      return mActiveCallId.getValue();
   }

   /**
    * Stores the value in the activeCallId wrapper, and getActiveCallId reads it back from the same
    * wrapper.
    */
   public void setActiveCallId(String activeCallId)
   {
      mActiveCallId.setValue(activeCallId);
   }

   public String getHeldCallId()
   {
      return mHeldCallId.getValue();
   }

   public void setHeldCallId(String heldCallId)
   {
      mHeldCallId.setValue(heldCallId);
   }

}
