/*
 * A separate exception type carrying the same six values, which BasePaucException receives
 * unchanged, so handlers can catch it on its own.
 */
package org.renratro.commons.paucparser.exceptions;

public class UnsupportedPaucMessageException extends BasePaucException
{
   public UnsupportedPaucMessageException(String message, String xmlMessage, String messageName, String messageId, String messageCategory, String messageSubCategory)
   {
      super(message, xmlMessage, messageName, messageId, messageCategory, messageSubCategory);
   }
}
