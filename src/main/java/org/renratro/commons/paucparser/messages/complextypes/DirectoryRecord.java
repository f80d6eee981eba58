/*
 * Holds one directory entry. It has a required int id and nine optional strings: a full name,
 * phone and email pairs for work, home and other, a mobile phone, and xmppIds. Each field is a
 * child element with this record as its parent. Every accessor passes its value straight to or
 * from that child, with no checks. The nested factory lets generic code make records from element
 * names.
 */
package org.renratro.commons.paucparser.messages.complextypes;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableComplexType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableTypeFactory;

public class DirectoryRecord extends PullParsableComplexType
{
    /**
     * Builds each record with the given element name, false for required, and a null parent.
     */
    public static class DirectoryRecordFactory implements PullParsableTypeFactory<DirectoryRecord>
    {
        public DirectoryRecord createInstance(String inElementName)
        {
            return new DirectoryRecord(inElementName, false, null);
        }
    }

    /**
     * The id here is an int and is set through a primitive setter, while CallRecord keeps its id
     * as a string.
     */
    private PullParsableIntType mId = new PullParsableIntType("id", true, this);
    private PullParsableStringType mFullName = new PullParsableStringType("fullName", false, this);
    /**
     * Phone numbers and email addresses are stored as plain text. This class checks no format.
     */
    private PullParsableStringType mWorkPhone = new PullParsableStringType("workPhone", false, this);
    private PullParsableStringType mWorkEmail = new PullParsableStringType("workEmail", false, this);
    private PullParsableStringType mHomePhone = new PullParsableStringType("homePhone", false, this);
    private PullParsableStringType mHomeEmail = new PullParsableStringType("homeEmail", false, this);
    private PullParsableStringType mOtherPhone = new PullParsableStringType("otherPhone", false, this);
    private PullParsableStringType mOtherEmail = new PullParsableStringType("otherEmail", false, this);
    private PullParsableStringType mMobilePhone = new PullParsableStringType("mobilePhone", false, this);
    /**
     * The xmppIds value is held as one string. This class does not split it into separate ids.
     */
    private PullParsableStringType mXmppIds = new PullParsableStringType("xmppIds", false, this);

    /**
     * The children above are created after this super call returns, each with this record as its
     * parent.
     */
    public DirectoryRecord(String inElementName, boolean inRequired, PullParsableComplexType inParent)
    {
        super(inElementName, inRequired, inParent);
    }

    public int getId()
    {
        return mId.getValue();
    }

    public void setId(int inValue)
    {
        mId.setValue(inValue);
    }

    public String getFullName()
    {
        return mFullName.getValue();
    }

    public void setFullName(String inValue)
    {
        mFullName.setValue(inValue);
    }

    public String getWorkPhone()
    {
        return mWorkPhone.getValue();
    }

    public void setWorkPhone(String inValue)
    {
        mWorkPhone.setValue(inValue);
    }

    public String getWorkEmail()
    {
        return mWorkEmail.getValue();
    }

    public void setWorkEmail(String inValue)
    {
        mWorkEmail.setValue(inValue);
    }

    public String getHomePhone()
    {
        return mHomePhone.getValue();
    }

    public void setHomePhone(String inValue)
    {
        mHomePhone.setValue(inValue);
    }

    public String getHomeEmail()
    {
        return mHomeEmail.getValue();
    }

    public void setHomeEmail(String inValue)
    {
        mHomeEmail.setValue(inValue);
    }

    public String getOtherPhone()
    {
        return mOtherPhone.getValue();
    }

    public void setOtherPhone(String inValue)
    {
        mOtherPhone.setValue(inValue);
    }

    public String getOtherEmail()
    {
        return mOtherEmail.getValue();
    }

    public void setOtherEmail(String inValue)
    {
        mOtherEmail.setValue(inValue);
    }

    public String getMobilePhone()
    {
        return mMobilePhone.getValue();
    }

    public void setMobilePhone(String inValue)
    {
        mMobilePhone.setValue(inValue);
    }

    public String getXmppIds()
    {
        return mXmppIds.getValue();
    }

    public void setXmppIds(String inValue)
    {
        mXmppIds.setValue(inValue);
    }
}
