/*
 * Request to change a password, with two string elements, newPassword and oldPassword, both
 * created with the flag true. It reports Request and ServerAction, dispatches to
 * handleChangePasswordMessage, and exposes each value through a getter and setter pair.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class ChangePassword extends PaucMessage
{
   private PullParsableStringType mNewPassword;
   private PullParsableStringType mOldPassword;

   public ChangePassword()
   {
      mNewPassword = new PullParsableStringType("newPassword", true, this);
      mOldPassword = new PullParsableStringType("oldPassword", true, this);
   }

   /**
    * Both wrappers are built after super(xml) returns. Keep this list and its element names
    * identical to the no-argument constructor.
    */
   public ChangePassword(String xml)
   {
      super(xml);

      mNewPassword = new PullParsableStringType("newPassword", true, this);
      mOldPassword = new PullParsableStringType("oldPassword", true, this);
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
      handler.handleChangePasswordMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public String getNewPassword()
   {
      return mNewPassword.getValue();
   }

   /**
    * Sets only the new password; the old one lives in a separate wrapper and must be set through
    * setOldPassword.
    */
   public void setNewPassword(String newPassword)
   {
      mNewPassword.setValue(newPassword);
   }

   public String getOldPassword()
   {
      return mOldPassword.getValue();
   }

   public void setOldPassword(String oldPassword)
   {
      mOldPassword.setValue(oldPassword);
   }

}
