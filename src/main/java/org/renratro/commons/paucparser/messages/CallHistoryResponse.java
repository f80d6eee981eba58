/*
 * Query response holding a repeated list of call records and an isPartial boolean. Records sit in
 * a MultiElement given CallRecord's factory; they are read back as a List and added one at a time
 * with addNewCallRecord. It has the same element layout as CallLogResponse but dispatches to its
 * own handler method.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallRecord;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;

public class CallHistoryResponse extends PaucGenericResponse
{
   private MultiElement<CallRecord> mCallRecords;
   private PullParsableBooleanType mIsPartial;

   public CallHistoryResponse()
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
    * Both wrappers are created after super(xml) returns, matching the no-argument constructor
    * element for element.
    */
   public CallHistoryResponse(String xml)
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
      handler.handleCallHistoryResponseMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public List<CallRecord> getCallRecords()
   {
      return mCallRecords.getElements();
   }

   /**
    * Returns the new record from the MultiElement so the caller can fill it in; call it once per
    * record.
    */
   public CallRecord addNewCallRecord()
   {
      return mCallRecords.addNewElement();
   }

   public boolean getIsPartial()
   {
      return mIsPartial.getValue();
   }

   public void setIsPartial(boolean isPartial)
   {
      mIsPartial.setValue(isPartial);
   }

}
