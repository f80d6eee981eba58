/*
 * Models a query request for call history, carrying a nested call log type element, a maximum
 * record count and a nested time period element. The two nested elements are exposed directly
 * through their getters, while the record count goes through int accessors. maxRecords is the only
 * field built with the flag false. notifyHandler routes the message to the handler's matching
 * method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallLogType;
import org.renratro.commons.paucparser.messages.complextypes.TimePeriod;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class QueryCallHistory extends PaucMessage
{
  private CallLogType mCallLogType;
  private PullParsableIntType mMaxRecords;
  private TimePeriod mTimePeriod;

  public QueryCallHistory()
  {
    this.mCallLogType = new CallLogType("callLogType", true, this);

    this.mMaxRecords = new PullParsableIntType("maxRecords", false, this);
    this.mTimePeriod = new TimePeriod("timePeriod", true, this);
  }

  /**
   * Forwards the digest to the superclass, then builds the same three elements as the no-argument
   * constructor, so both must stay identical.
   */
  public QueryCallHistory(String originalDigest) {
    super(originalDigest);
    this.mCallLogType = new CallLogType("callLogType", true, this);

    this.mMaxRecords = new PullParsableIntType("maxRecords", false, this);
    this.mTimePeriod = new TimePeriod("timePeriod", true, this);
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
    handler.handleQueryCallHistoryMessage(this);
  }

  public CallLogType getCallLogType()
  {
    return this.mCallLogType;
  }

  public int getMaxRecords()
  {
    return this.mMaxRecords.getValue();
  }

  public void setMaxRecords(int value)
  {
    this.mMaxRecords.setValue(value);
  }

  public TimePeriod getTimePeriod()
  {
    return this.mTimePeriod;
  }
}
