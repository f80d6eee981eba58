/*
 * Checked exception that carries, beside its text message, the raw XML and four descriptive
 * strings about the message concerned. All five are set once in the constructor and are only read
 * afterwards through the getters.
 */
package org.renratro.commons.paucparser.exceptions;

public class BasePaucException extends Exception
{
   private String mXmlMessage;
   private String mMessageName;
   private String mMessageId;
   private String mMessageCategory;
   private String mMessageSubCategory;

   /**
    * Package-private, so only classes in this exceptions package can create it. The message goes
    * to Exception, and the other arguments are stored as given, nulls included.
    */
   BasePaucException(String message, String xmlMessage, String messageName, String messageId, String messageCategory, String messageSubCategory)
   {
      super(message);

      mXmlMessage = xmlMessage;
      mMessageName = messageName;
      mMessageId = messageId;
      mMessageCategory = messageCategory;
      mMessageSubCategory = messageSubCategory;
   }

   public String getXmlMessage()
   {
      return mXmlMessage;
   }

   public String getMessageName()
   {
      return mMessageName;
   }

   public String getMessageId()
   {
      return mMessageId;
   }

   public String getMessageCategory()
   {
      return mMessageCategory;
   }

   public String getMessageSubCategory()
   {
      return mMessageSubCategory;
   }
}
