/*
 * Models a query request for conference extensions that carries no fields of its own: both
 * constructors only set up the base message, and notifyHandler routes it to the handler's matching
 * method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;

public class QueryConferenceExtensions extends PaucMessage
{
  public QueryConferenceExtensions(String originalDigest)
  {
    super(originalDigest);
  }

  public QueryConferenceExtensions() {
  }

  public PaucCategory getCategory() {
    return PaucCategory.Request;
  }

  public PaucSubCategory getSubCategory() {
    return PaucSubCategory.Query;
  }

  public void notifyHandler(PaucMessageHandler handler) {
    handler.handleQueryConferenceExtensionsMessage(this);
  }
}
