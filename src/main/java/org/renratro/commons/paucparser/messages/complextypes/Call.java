/*
 * Holds the details of one call as a flat element. It has six string children, of which only
 * callId is passed true for required, and three boolean children. Each child is keyed by its
 * element name and has this object as its parent. Every getter and setter simply reads or writes
 * that child's value, with no checks or conversion.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableTypeFactory;

public class Call extends PullParsableComplexType
{
    /**
     * Builds each Call with the given element name, false for required, and a null parent, for
     * generic code that makes Calls from element names.
     */
    public static class CallFactory implements PullParsableTypeFactory<Call>
    {
        public Call createInstance(String inElementName)
        {
            return new Call(inElementName, false, null);
        }
    }

    /**
     * This is the only child passed true for the required flag; every other field here is
     * optional.
     */
    private PullParsableStringType mCallId = new PullParsableStringType("callId", true, this);
    private PullParsableStringType mFarEndNumber = new PullParsableStringType("farEndNumber", false, this);
    private PullParsableStringType mNearEndNumber = new PullParsableStringType("nearEndNumber", false, this);
    private PullParsableStringType mFarEndDisplayName = new PullParsableStringType("farEndDisplayName", false, this);
    /**
     * The start time is stored as plain text. This class does no date parsing or checking, so any
     * format agreement is left to the code that sets and reads it.
     */
    private PullParsableStringType mStartTime = new PullParsableStringType("startTime", false, this);
    private PullParsableStringType mCorrelatorId = new PullParsableStringType("correlatorId", false, this);
    /**
     * The three flags use the boolean type, and their setters take a primitive boolean, so callers
     * cannot pass null.
     */
    private PullParsableBooleanType mIsBeingRecorded = new PullParsableBooleanType("isBeingRecorded", false, this);
    private PullParsableBooleanType mIsConferenceCall = new PullParsableBooleanType("isConferenceCall", false, this);
    private PullParsableBooleanType mIsAdhoc = new PullParsableBooleanType("isAdhoc", false, this);

    /**
     * Java runs the field initializers above after this super call returns. So every child is
     * created with the base class already set up for this object.
     */
    public Call(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public String getCallId()
    {
        return mCallId.getValue();
    }

    public void setCallId(String inValue)
    {
        mCallId.setValue(inValue);
    }

    public String getFarEndNumber()
    {
        return mFarEndNumber.getValue();
    }

    public void setFarEndNumber(String inValue)
    {
        mFarEndNumber.setValue(inValue);
    }

    public String getNearEndNumber()
    {
        return mNearEndNumber.getValue();
    }

    public void setNearEndNumber(String inValue)
    {
        mNearEndNumber.setValue(inValue);
    }

    public String getFarEndDisplayName()
    {
        return mFarEndDisplayName.getValue();
    }

    public void setFarEndDisplayName(String inValue)
    {
        mFarEndDisplayName.setValue(inValue);
    }

    public String getStartTime()
    {
        return mStartTime.getValue();
    }

    public void setStartTime(String inValue)
    {
        mStartTime.setValue(inValue);
    }

    public String getCorrelatorId()
    {
        return mCorrelatorId.getValue();
    }

    public void setCorrelatorId(String inValue)
    {
        mCorrelatorId.setValue(inValue);
    }

    public boolean getIsBeingRecorded()
    {
        return mIsBeingRecorded.getValue();
    }

    public void setIsBeingRecorded(boolean inValue)
    {
        mIsBeingRecorded.setValue(inValue);
    }

    public boolean getIsConferenceCall()
    {
        return mIsConferenceCall.getValue();
    }

    public void setIsConferenceCall(boolean inValue)
    {
        mIsConferenceCall.setValue(inValue);
    }

    public boolean getIsAdhoc()
    {
        return mIsAdhoc.getValue();
    }

    public void setIsAdhoc(boolean inValue)
    {
        mIsAdhoc.setValue(inValue);
    }
}
