/*
 * Action response listing callable user details and a numberOfMatches count. Details are repeated
 * elements in a MultiElement given CallableUserDetails' factory, and the count is an int wrapper
 * created with the flag false. Unlike the query responses alongside it, its subcategory is
 * ActionResponse.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class CallUserResponse extends PaucGenericResponse
{
   private MultiElement<CallableUserDetails> mCallableUserDetails;
   private PullParsableIntType mNumberOfMatches;

   public CallUserResponse()
   {
      mCallableUserDetails =
         new MultiElement<CallableUserDetails>(
            new CallableUserDetails.CallableUserDetailsFactory(),
            "callableUserDetails",
            false,
            this);
      mNumberOfMatches =
         new PullParsableIntType("numberOfMatches", false, this);
   }

   /**
    * The base constructor gets the XML before the two wrappers exist. Element names must match the
    * other constructor.
    */
   public CallUserResponse(String xml)
   {
      super(xml);

      mCallableUserDetails =
         new MultiElement<CallableUserDetails>(
            new CallableUserDetails.CallableUserDetailsFactory(),
            "callableUserDetails",
            false,
            this);
      mNumberOfMatches =
         new PullParsableIntType("numberOfMatches", false, this);
   }

   @Override
   public PaucSubCategory getSubCategory()
   {
      return PaucSubCategory.ActionResponse;
   }

   @Override
   public void notifyHandler(PaucMessageHandler handler)
   {
      handler.handleCallUserResponseMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public List<CallableUserDetails> getCallableUserDetails()
   {
      return mCallableUserDetails.getElements();
   }

   /**
    * Creates a new details entry through the MultiElement and returns it for filling in.
    * numberOfMatches is not updated by this call, so set it separately if it should agree.
    */
   public CallableUserDetails addNewCallableUserDetails()
   {
      return mCallableUserDetails.addNewElement();
   }

   public int getNumberOfMatches()
   {
      return mNumberOfMatches.getValue();
   }

   public void setNumberOfMatches(int numberOfMatches)
   {
      mNumberOfMatches.setValue(numberOfMatches);
   }

}
