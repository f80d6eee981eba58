/*
 * Query response with the same layout as CallHistoryResponse: repeated callRecord elements from
 * CallRecord's factory and an isPartial flag. Only the handler call differs, going to
 * handleCallLogResponseMessage, so a handler tells the two apart by method rather than by type
 * checks.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallRecord;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;

public class CallLogResponse extends PaucGenericResponse
{
   private MultiElement<CallRecord> mCallRecords;
   private PullParsableBooleanType mIsPartial;

   public CallLogResponse()
   {
      mCallRecords =
         new MultiElement<CallRecord>(
            new CallRecord.CallRecordFactory(),
            "callRecord",
            false,
            this);
      mIsPartial = new PullParsableBooleanType("isPartial", true, this);
   }

   /**
    * The base constructor receives the XML before these wrappers exist. Keep the element names
    * identical to the other constructor.
    */
   public CallLogResponse(String xml)
   {
      super(xml);

      mCallRecords =
         new MultiElement<CallRecord>(
            new CallRecord.CallRecordFactory(),
            "callRecord",
            false,
            this);
      mIsPartial = new PullParsableBooleanType("isPartial", true, this);
   }

   @Override
   public PaucSubCategory getSubCategory()
   {
      return PaucSubCategory.QueryResponse;
   }

   @Override
   public void notifyHandler(PaucMessageHandler handler)
   {
      handler.handleCallLogResponseMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public List<CallRecord> getCallRecords()
   {
      return mCallRecords.getElements();
   }

   /**
    * Delegates to addNewElement and returns that record for the caller to populate. getCallRecords
    * returns the list from the same MultiElement.
    */
   public CallRecord addNewCallRecord()
   {
      return mCallRecords.addNewElement();
   }

   public boolean getIsPartial()
   {
      return mIsPartial.getValue();
   }

   /**
    * Sets the isPartial element through its boolean wrapper, and getIsPartial reads the same
    * wrapper back.
    */
   public void setIsPartial(boolean isPartial)
   {
      mIsPartial.setValue(isPartial);
   }

}
