/*
 * Carries a message's text, raw XML, name, ID, category and sub-category, all passed unchanged to
 * BasePaucException.
 */
package org.renratro.commons.paucparser.exceptions;

public class PaucMessageValidityException extends BasePaucException
{
   public PaucMessageValidityException(String message, String xmlMessage, String messageName, String messageId, String messageCategory, String messageSubCategory)
   {
      super(message, xmlMessage, messageName, messageId, messageCategory, messageSubCategory);
   }
}
