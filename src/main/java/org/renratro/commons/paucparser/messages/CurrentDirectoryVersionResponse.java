/*
 * Query response carrying a single integer directory version, read and written through getVersion
 * and setVersion, which forward to one pull-parsable int field named "version".
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class CurrentDirectoryVersionResponse extends PaucGenericResponse
{
    private PullParsableIntType mVersion = new PullParsableIntType("version", false, this);

    public CurrentDirectoryVersionResponse()
    {
        super();
    }

    public CurrentDirectoryVersionResponse(String rawXml)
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
        // Dispatches to the version-response handler method, so the handler chooses its behavior
        // by message type rather than by inspecting fields.
        handler.handleCurrentDirectoryVersionResponseMessage(this);
    }

    public int getVersion()
    {
        return mVersion.getValue();
    }

    public void setVersion(int version)
    {
        mVersion.setValue(version);
    }
}
