/*
 * Request to clear call logs, carrying a CallLogType element and a repeated list of id strings.
 * The id list is a MultiElement given the string-type factory, and each entry uses the element
 * name ids. The message reports Request and ServerAction and dispatches to
 * handleClearCallLogsMessage.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallLogType;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class ClearCallLogs extends PaucMessage
{
   private CallLogType mCallLogType;
   private MultiElement<PullParsableStringType> mIds;

   public ClearCallLogs()
   {
      mCallLogType = new CallLogType("callLogType", false, this);
      mIds =
         new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(),
            "ids",
            false,
            this);
   }

   /**
    * The base constructor runs first with the XML. Both wrappers are created afterwards, the same
    * way as in the no-argument constructor.
    */
   public ClearCallLogs(String xml)
   {
      super(xml);

      mCallLogType = new CallLogType("callLogType", false, this);
      mIds =
         new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(),
            "ids",
            false,
            this);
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
      handler.handleClearCallLogsMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public CallLogType getCallLogType()
   {
      return mCallLogType;
   }

   public List<PullParsableStringType> getIds()
   {
      return mIds.getElements();
   }

   /**
    * Returns a new id entry from the MultiElement for the caller to set. Call it once per id, and
    * read them all back with getIds.
    */
   public PullParsableStringType addNewIds()
   {
      return mIds.addNewElement();
   }

}
