/*
 * Query response with two string elements, cellNumber and homeNumber, both created with the flag
 * false. They are exposed through plain getters and setters over their wrappers, and notifyHandler
 * dispatches to the handler method for this type.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class CallFacilityNumbersResponse extends PaucGenericResponse
{
   private PullParsableStringType mCellNumber;
   private PullParsableStringType mHomeNumber;

   public CallFacilityNumbersResponse()
   {
      mCellNumber = new PullParsableStringType("cellNumber", false, this);
      mHomeNumber = new PullParsableStringType("homeNumber", false, this);
   }

   /**
    * super(xml) completes before the two wrappers are created, so the base constructor cannot
    * reach them. Both constructors must build the same elements.
    */
   public CallFacilityNumbersResponse(String xml)
   {
      super(xml);

      mCellNumber = new PullParsableStringType("cellNumber", false, this);
      mHomeNumber = new PullParsableStringType("homeNumber", false, this);
   }

   @Override
   public PaucSubCategory getSubCategory()
   {
      return PaucSubCategory.QueryResponse;
   }

   @Override
   public void notifyHandler(PaucMessageHandler handler)
   {
      handler.handleCallFacilityNumbersResponseMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public String getCellNumber()
   {
      return mCellNumber.getValue();
   }

   /**
    * Writes into the cellNumber wrapper only; the home number is held separately and is not
    * touched.
    */
   public void setCellNumber(String cellNumber)
   {
      mCellNumber.setValue(cellNumber);
   }

   public String getHomeNumber()
   {
      return mHomeNumber.getValue();
   }

   public void setHomeNumber(String homeNumber)
   {
      mHomeNumber.setValue(homeNumber);
   }

}
