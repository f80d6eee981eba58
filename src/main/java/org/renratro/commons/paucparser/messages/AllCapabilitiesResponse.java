/*
 * Query response listing capability strings plus a queryType limited to the constants of
 * QueryTypeEnum. Capabilities live in a MultiElement given the string-type factory. The query type
 * is kept as text inside an enumerated string wrapper and is turned into the enum on read. Only
 * the subcategory is overridden here, so the category comes from PaucGenericResponse.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableEnumeratedStringType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class AllCapabilitiesResponse extends PaucGenericResponse
{
   /**
    * Its constants are passed as QueryTypeEnum.class to the queryType wrapper. Renaming one
    * changes the text setQueryType stores and the text getQueryType can map back.
    */
   public enum QueryTypeEnum
   {
      byMessage,
      byCapability,
      NOT_INITIALIZED
   }

   private MultiElement<PullParsableStringType> mCapabilities;
   private PullParsableEnumeratedStringType mQueryType;

   public AllCapabilitiesResponse()
   {
      mCapabilities =
         new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(),
            "capability",
            false,
            this);
      mQueryType =
         new PullParsableEnumeratedStringType(
            "queryType",
            true,
            this,
            QueryTypeEnum.class);
   }

   public AllCapabilitiesResponse(String xml)
   {
      super(xml);

      mCapabilities =
         new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(),
            "capability",
            false,
            this);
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
      handler.handleAllCapabilitiesResponseMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public List<PullParsableStringType> getCapabilities()
   {
      return mCapabilities.getElements();
   }

   public PullParsableStringType addNewCapability()
   {
      return mCapabilities.addNewElement();
   }

   /**
    * Maps the stored text back with valueOf, which needs an exact, case-sensitive constant name.
    * Text such as "byMessage" gives byMessage, any other text throws IllegalArgumentException, and
    * null throws NullPointerException.
    */
   public QueryTypeEnum getQueryType()
   {
      return QueryTypeEnum.valueOf(mQueryType.getValue());
   }

   public void setQueryType(QueryTypeEnum qte)
   {
      mQueryType.setValue(qte.toString());
   }

}
