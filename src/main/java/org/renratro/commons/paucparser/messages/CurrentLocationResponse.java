/*
 * Query response whose only content is a list of FullLocation entries under the element name
 * "fullLocation". Callers read the list, or append a new entry and then fill it in.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.FullLocation;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;

public class CurrentLocationResponse extends PaucGenericResponse
{
    private MultiElement<FullLocation> mFullLocations = new MultiElement<FullLocation>(new FullLocation.FullLocationFactory(), "fullLocation", false, this);

    public CurrentLocationResponse()
    {
        super();
    }

    public CurrentLocationResponse(String rawXml)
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
        handler.handleCurrentLocationResponseMessage(this);
    }

    public List<FullLocation> getFullLocations()
    {
        return mFullLocations.getElements();
    }

    public FullLocation addNewFullLocation()
    {
        // Returns the entry that MultiElement obtains from FullLocationFactory. The caller
        // populates this returned object rather than passing a finished one in.
        return mFullLocations.addNewElement();
    }
}
