/*
 * Models a query request for all capabilities. Its single field is a query type stored as an
 * enumerated string element bound to the nested QueryTypeEnum and converted by name in the
 * accessors. notifyHandler routes the message to the handler's matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;

public class QueryAllCapabilities extends PaucMessage
{
  private PullParsableEnumeratedStringType mQueryType;

  public QueryAllCapabilities()
  {
    this.mQueryType = new PullParsableEnumeratedStringType("queryType", true, 
      this, 
      QueryTypeEnum.class);
  }

  public QueryAllCapabilities(String originalDigest) {
    super(originalDigest);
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
    handler.handleQueryAllCapabilitiesMessage(this);
  }

  /**
   * Uses valueOf on the stored string, so only an exact constant name such as byCapability
   * converts; any other string throws IllegalArgumentException.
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
   * This enum is distinct from the one nested in QueryCapability, so their values are not
   * interchangeable even though the constants match.
   */
  public static enum QueryTypeEnum
  {
    byMessage, 

    byCapability, 

    NOT_INITIALIZED;
  }
}
