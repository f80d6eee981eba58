/*
 * Query response naming one queryString and its queryType, both created with the flag true. The
 * type is held as text in an enumerated string wrapper given QueryTypeEnum.class, and it is
 * converted to and from the enum in getQueryType and setQueryType. This enum is declared apart
 * from the one in AllCapabilitiesResponse, so the two are not interchangeable even though their
 * constants match.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class CapabilityResponse extends PaucGenericResponse
{
   public enum QueryTypeEnum
   {
      byMessage,
      byCapability,
      NOT_INITIALIZED
   }

   private PullParsableStringType mQueryString;
   private PullParsableEnumeratedStringType mQueryType;

   public CapabilityResponse()
   {
      mQueryString = new PullParsableStringType("queryString", true, this);
      mQueryType =
         new PullParsableEnumeratedStringType(
            "queryType",
            true,
            this,
            QueryTypeEnum.class);
   }

   public CapabilityResponse(String xml)
   {
      super(xml);

      mQueryString = new PullParsableStringType("queryString", true, this);
      mQueryType =
         new PullParsableEnumeratedStringType(
            "queryType",
            true,
            this,
            QueryTypeEnum.class);
   }

   @Override
   public PaucSubCategory getSubCategory()
   {
      return PaucSubCategory.QueryResponse;
   }

   @Override
   public void notifyHandler(PaucMessageHandler handler)
   {
      handler.handleCapabilityResponseMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public String getQueryString()
   {
      return mQueryString.getValue();
   }

   public void setQueryString(String queryString)
   {
      mQueryString.setValue(queryString);
   }

   /**
    * valueOf needs the exact constant name: "byCapability" maps to byCapability, other text throws
    * IllegalArgumentException, and null throws NullPointerException.
    */
   public QueryTypeEnum getQueryType()
   {
      return QueryTypeEnum.valueOf(mQueryType.getValue());
   }

   /**
    * A null argument throws NullPointerException on toString before anything is stored.
    */
   public void setQueryType(QueryTypeEnum qte)
   {
      mQueryType.setValue(qte.toString());
   }

}
