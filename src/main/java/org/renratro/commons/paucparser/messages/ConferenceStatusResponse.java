/*
 * Holds a query response describing one conference: its extension, lock state, start time and list
 * of participants. Each value lives in a pull-parsable field built with its element name, a flag
 * and a reference to this message. The getters and setters only forward to those fields.
 * Participants are read as a list or added one at a time through the factory-backed MultiElement,
 * and handlers receive the finished message through notifyHandler.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.ConferenceParticipant;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class ConferenceStatusResponse extends PaucGenericResponse
{
    private PullParsableStringType mConferenceExtension = new PullParsableStringType("conferenceExtension", false, this);
    /**
     * Participant objects come from this factory. addNewConferenceParticipant returns one of them
     * so the caller can fill in its fields.
     */
    private MultiElement<ConferenceParticipant> mConferenceParticipants = new MultiElement<ConferenceParticipant>(new ConferenceParticipant.ConferenceParticipantFactory(), "conferenceParticipant", false, this);
    private PullParsableBooleanType mIsLocked = new PullParsableBooleanType("isLocked", false, this);
    private PullParsableStringType mStartTime = new PullParsableStringType("startTime", false, this);

    public ConferenceStatusResponse()
    {
        super();
    }

    public ConferenceStatusResponse(String rawXml)
    {
        super(rawXml);
    }

    @Override
    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.QueryResponse;
    }

    @Override
    public void notifyHandler(PaucMessageHandler handler)
    {
        // Routes to the handler method for this exact type, so code holding only a generic message
        // reference reaches conference-status handling without a cast.
        handler.handleConferenceStatusResponseMessage(this);
    }

    public String getConferenceExtension()
    {
        return mConferenceExtension.getValue();
    }

    public void setConferenceExtension(String conferenceExtension)
    {
        mConferenceExtension.setValue(conferenceExtension);
    }

    public List<ConferenceParticipant> getConferenceParticipants()
    {
        return mConferenceParticipants.getElements();
    }

    public ConferenceParticipant addNewConferenceParticipant()
    {
        return mConferenceParticipants.addNewElement();
    }

    public boolean getIsLocked()
    {
        return mIsLocked.getValue();
    }

    public void setIsLocked(boolean isLocked)
    {
        mIsLocked.setValue(isLocked);
    }

    public String getStartTime()
    {
        return mStartTime.getValue();
    }

    public void setStartTime(String startTime)
    {
        mStartTime.setValue(startTime);
    }
}
