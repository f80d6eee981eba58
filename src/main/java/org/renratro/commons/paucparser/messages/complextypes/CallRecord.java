/*
 * Holds one call log entry. It has a required string id, an optional date string, two optional int
 * fields, and four nested complex elements. Each nested element is built here with this record as
 * its parent and false for required. The nested ones are reached only through getters that return
 * the live objects, so they are edited in place.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableTypeFactory;

public class CallRecord extends PullParsableComplexType
{
    /**
     * Builds each record with the given element name, false for required, and a null parent.
     */
    public static class CallRecordFactory implements PullParsableTypeFactory<CallRecord>
    {
        public CallRecord createInstance(String inElementName)
        {
            return new CallRecord(inElementName, false, null);
        }
    }

    private PullParsableStringType mId = new PullParsableStringType("id", true, this);
    private PullParsableStringType mDate = new PullParsableStringType("date", false, this);
    /**
     * Duration and call count are ints set through primitive setters. No range check is done here,
     * so negative values are stored as given.
     */
    private PullParsableIntType mDuration = new PullParsableIntType("duration", false, this);
    private PullParsableIntType mNumCalls = new PullParsableIntType("numCalls", false, this);
    /**
     * The four nested elements have no setters. Callers change them through the returned objects,
     * for example getCallDirection().setCallDirection(outbound).
     */
    private CallableUserDetails mCallableUserDetails = new CallableUserDetails("callableUserDetails", false, this);
    private CallLogChangeType mCallLogChangeType = new CallLogChangeType("callLogChangeType", false, this);
    private CallDirection mCallDirection = new CallDirection("callDirection", false, this);
    private CallTermination mCallTermination = new CallTermination("callTermination", false, this);

    public CallRecord(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public String getId()
    {
        return mId.getValue();
    }

    public void setId(String inValue)
    {
        mId.setValue(inValue);
    }

    public String getDate()
    {
        return mDate.getValue();
    }

    public void setDate(String inValue)
    {
        mDate.setValue(inValue);
    }

    public int getDuration()
    {
        return mDuration.getValue();
    }

    public void setDuration(int inValue)
    {
        mDuration.setValue(inValue);
    }

    public int getNumCalls()
    {
        return mNumCalls.getValue();
    }

    public void setNumCalls(int inValue)
    {
        mNumCalls.setValue(inValue);
    }

    public CallableUserDetails getCallableUserDetails()
    {
        return mCallableUserDetails;
    }

    public CallLogChangeType getCallLogChangeType()
    {
        return mCallLogChangeType;
    }

    public CallDirection getCallDirection()
    {
        return mCallDirection;
    }

    public CallTermination getCallTermination()
    {
        return mCallTermination;
    }
}
