/*
 * A parser exception for general failures. The two-argument constructor leaves the name, ID,
 * category and sub-category null, so only the text and the raw XML are carried.
 */
package org.renratro.commons.paucparser.exceptions;

public class PaucGeneralException extends BasePaucException
{
   public PaucGeneralException(String message, String xmlMessage, String messageName, String messageId, String messageCategory, String messageSubCategory)
   {
      super(message, xmlMessage, messageName, messageId, messageCategory, messageSubCategory);
   }

   public PaucGeneralException(String message, String xmlMessage)
   {
      super(message, xmlMessage, null, null, null, null);
   }
}
