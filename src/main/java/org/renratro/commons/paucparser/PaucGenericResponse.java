/*
 * Response message carrying an integer code and a string of details, each held in a pull-parsable
 * element constructed with this message as its third argument; the getters and setters read and
 * write those elements' values, and the category and subcategory are both fixed at Response.
 */
package org.renratro.commons.paucparser;

import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class PaucGenericResponse extends PaucMessage
{
    private PullParsableIntType    mResponseCode;

    private PullParsableStringType mResponseDetails;

    public PaucGenericResponse()
    {
        // The code element is built with flag true and the details element with false, the same
        // pair in both constructors.
        mResponseCode = new PullParsableIntType("responseCode", true, this);

        mResponseDetails = new PullParsableStringType("responseDetails", false, this);
    }

    public PaucGenericResponse(String inReqId)
    {
        super(inReqId);

        mResponseCode = new PullParsableIntType("responseCode", true, this);
        mResponseDetails = new PullParsableStringType("responseDetails", false, this);
    }

    public PaucCategory getCategory()
    {
        return PaucCategory.Response;
    }

    public PaucSubCategory getSubCategory()
    {
        return PaucSubCategory.Response;
    }

    public int getResponseCode()
    {
        return mResponseCode.getValue();
    }

    public void setResponseCode(int inValue)
    {
        mResponseCode.setValue(inValue);
    }

    public String getResponseDetails()
    {
        return mResponseDetails.getValue();
    }

    public void setResponseDetails(String inString)
    {
        mResponseDetails.setValue(inString);
    }

}
