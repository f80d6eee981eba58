/*
 * Models a capability query request carrying a free query string and a query type, both built with
 * the flag true. The type is stored as an enumerated string element bound to the nested
 * QueryTypeEnum and is converted by name in the accessors. notifyHandler routes the message to the
 * handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class QueryCapability extends PaucMessage
{
  private PullParsableStringType mQueryString;
  private PullParsableEnumeratedStringType mQueryType;

  public QueryCapability()
  {
    this.mQueryString = new PullParsableStringType("queryString", true, this);

    this.mQueryType = new PullParsableEnumeratedStringType("queryType", true, 
      this, 
      QueryTypeEnum.class);
  }

  public QueryCapability(String originalDigest) {
    super(originalDigest);
    this.mQueryString = new PullParsableStringType("queryString", true, this);

    this.mQueryType = new PullParsableEnumeratedStringType("queryType", true, 
      this, 
      QueryTypeEnum.class);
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
    handler.handleQueryCapabilityMessage(this);
  }

  public String getQueryString()
  {
    return this.mQueryString.getValue();
  }

  public void setQueryString(String value)
  {
    this.mQueryString.setValue(value);
  }

  /**
   * valueOf turns the stored string back into a constant. For example, setQueryType(byMessage)
   * stores "byMessage" and this returns byMessage. A string that is not a constant name throws
   * IllegalArgumentException.
   */
  public QueryTypeEnum getQueryType()
  {
    return QueryTypeEnum.valueOf(this.mQueryType.getValue());
  }

  public void setQueryType(QueryTypeEnum value)
  {
    this.mQueryType.setValue(value.toString());
  }

  /**
   * Separate from the enum nested in QueryAllCapabilities, so values of the two cannot be swapped
   * even though the constants match.
   */
  public static enum QueryTypeEnum
  {
    byMessage, 

    byCapability, 

    NOT_INITIALIZED;
  }
}
