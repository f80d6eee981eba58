/*
 * Models a query request for the call log, carrying a nested call log type element and two integer
 * elements for a maximum record count and a number of days. Where QueryCallHistory holds a nested
 * time period, this class holds a day count instead. The two integer fields are built with the
 * flag false and the call log type with true. notifyHandler routes the message to the handler's
 * matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.CallLogType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class QueryCallLog extends PaucMessage
{
  private CallLogType mCallLogType;
  private PullParsableIntType mMaxRecords;
  private PullParsableIntType mNumberOfDays;

  public QueryCallLog()
  {
    this.mCallLogType = new CallLogType("callLogType", true, this);

    this.mMaxRecords = new PullParsableIntType("maxRecords", false, this);
    this.mNumberOfDays = new PullParsableIntType("numberOfDays", false, this);
  }

  /**
   * Forwards the digest to the superclass, then builds the same three elements as the no-argument
   * constructor, so both must stay identical.
   */
  public QueryCallLog(String originalDigest) {
    super(originalDigest);
    this.mCallLogType = new CallLogType("callLogType", true, this);

    this.mMaxRecords = new PullParsableIntType("maxRecords", false, this);
    this.mNumberOfDays = new PullParsableIntType("numberOfDays", false, this);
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
    handler.handleQueryCallLogMessage(this);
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

  public int getNumberOfDays()
  {
    return this.mNumberOfDays.getValue();
  }

  public void setNumberOfDays(int value)
  {
    this.mNumberOfDays.setValue(value);
  }
}
