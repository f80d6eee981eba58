/*
 * Models a conference status query request whose single field is a conference extension string
 * built with the flag false. notifyHandler routes the message to the handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class QueryConferenceStatus extends PaucMessage
{
  private PullParsableStringType mConferenceExtension;

  public QueryConferenceStatus()
  {
    this.mConferenceExtension = new PullParsableStringType(
      "conferenceExtension", false, this);
  }

  /**
   * Forwards the digest to the superclass before building the same element as the no-argument
   * constructor, so both constructors must keep the same fields.
   */
  public QueryConferenceStatus(String originalDigest) {
    super(originalDigest);
    this.mConferenceExtension = new PullParsableStringType(
      "conferenceExtension", false, this);
  }

  public PaucCategory getCategory()
  {
    return PaucCategory.Request;
  }

  public PaucSubCategory getSubCategory()
  {
    return PaucSubCategory.Query;
  }

  public void notifyHandler(PaucMessageHandler handler) {
    handler.handleQueryConferenceStatusMessage(this);
  }

  public String getConferenceExtension()
  {
    return this.mConferenceExtension.getValue();
  }

  public void setConferenceExtension(String value)
  {
    this.mConferenceExtension.setValue(value);
  }
}
