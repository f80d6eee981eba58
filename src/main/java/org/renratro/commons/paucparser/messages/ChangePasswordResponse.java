/*
 * Query response wrapping a single ChangePasswordResult element, created with the flag false and
 * returned directly from its getter. notifyHandler dispatches to
 * handleChangePasswordResponseMessage.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.ChangePasswordResult;

public class ChangePasswordResponse extends PaucGenericResponse
{
   private ChangePasswordResult mChangePasswordResult;

   public ChangePasswordResponse()
   {
      mChangePasswordResult =
         new ChangePasswordResult("ChangePasswordResult", false, this);
   }

   /**
    * super(xml) runs before the result element is created. The element name must match the one in
    * the no-argument constructor, capital C included.
    */
   public ChangePasswordResponse(String xml)
   {
      super(xml);

      mChangePasswordResult =
         new ChangePasswordResult("ChangePasswordResult", false, this);
   }

   @Override
   public PaucSubCategory getSubCategory()
   {
      return PaucSubCategory.QueryResponse;
   }

   @Override
   public void notifyHandler(PaucMessageHandler handler)
   {
      handler.handleChangePasswordResponseMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public ChangePasswordResult getChangePasswordResult()
   {
      return mChangePasswordResult;
   }

}
