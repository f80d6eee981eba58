/*
 * Request carrying one string element, jid, that reports Request and ServerAction and dispatches
 * itself to handleAddToRosterMessage. getJid and setJid read and write the wrapper directly.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class AddToRoster extends PaucMessage
{
   private PullParsableStringType mJid;

   public AddToRoster()
   {
      mJid = new PullParsableStringType("jid", true, this);
   }

   /**
    * Builds the same element as the no-argument constructor, after super(xml) returns, so a change
    * to the element name must be made in both places.
    */
   public AddToRoster(String xml)
   {
      super(xml);

      mJid = new PullParsableStringType("jid", true, this);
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
      handler.handleAddToRosterMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public String getJid()
   {
      return mJid.getValue();
   }

   public void setJid(String jid)
   {
      mJid.setValue(jid);
   }

}
