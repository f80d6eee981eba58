/*
 * Models a notification that an external contact was added, deleted or modified. It holds a
 * change-type string tied to ChangeTypeEnum, an external-contact element and an integer version.
 * Getters and setters convert between the enum and the stored string, so reads depend on the
 * stored text matching a constant name. Dispatch goes to the handler's external-contacts-changed
 * callback under the Request/Notification category pair.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.ExternalContact;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class NotifyExternalContactsChanged extends PaucMessage
{
    public enum ChangeTypeEnum
    {
        Added,
        Deleted,
        Modified,
        NOT_INITIALIZED
    }

    /**
     * The element is given ChangeTypeEnum.class along with its name and this owning message. The
     * value itself is held as a string and converted in getChangeType and setChangeType.
     */
    private PullParsableEnumeratedStringType          mChangeType     = new PullParsableEnumeratedStringType(
                                                                                              "changeType",
                                                                                              true,
                                                                                              this,
                                                                                              ChangeTypeEnum.class);

    private ExternalContact          mExternalContact       = new ExternalContact("externalContact", false, this);

    private PullParsableIntType mVersion = new PullParsableIntType("version", true, this);

    public NotifyExternalContactsChanged()
    {
    }

    public NotifyExternalContactsChanged( String aXml )
    {
        super( aXml );
    }

    public PaucCategory getCategory()
    {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.Notification;
    }

    @Override
    public void notifyHandler(PaucMessageHandler aHandler)
    {
        aHandler.handleNotifyExternalContactsChangedMessage(this);
    }

    /**
     * Enum.valueOf needs an exact constant name. A stored "Modified" yields Modified, any other
     * text throws IllegalArgumentException, and a null value throws NullPointerException.
     */
    public ChangeTypeEnum getChangeType()
    {
        return ChangeTypeEnum.valueOf(mChangeType.getValue());
    }

    public void setChangeType( final ChangeTypeEnum aChangeType )
    {
        // Stores the constant's name, because the enum does not override toString. So
        // setChangeType(Deleted) followed by getChangeType() returns Deleted, and a null argument
        // throws NullPointerException here.
        mChangeType.setValue( aChangeType.toString() );
    }

    public ExternalContact getExternalContact()
    {
        return mExternalContact;
    }

    public int getVersion()
    {
        return mVersion.getValue();
    }

    public void setVersion(int aVersion )
    {
        mVersion.setValue( aVersion );
    }
}
