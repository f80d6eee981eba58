/*
 * Models a query request for a current location. Its single field is a jid string element built
 * with the flag true, and notifyHandler routes the message to the handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class QueryCurrentLocation extends PaucMessage
{
  private PullParsableStringType mJid;

  public QueryCurrentLocation()
  {
    this.mJid = new PullParsableStringType("jid", true, this);
  }

  /**
   * Forwards the digest to the superclass before building the same jid element as the no-argument
   * constructor, so both constructors must keep the same fields.
   */
  public QueryCurrentLocation(String originalDigest) {
    super(originalDigest);
    this.mJid = new PullParsableStringType("jid", true, this);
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
    handler.handleQueryCurrentLocationMessage(this);
  }

  public String getJid()
  {
    return this.mJid.getValue();
  }

  public void setJid(String value)
  {
    this.mJid.setValue(value);
  }
}
