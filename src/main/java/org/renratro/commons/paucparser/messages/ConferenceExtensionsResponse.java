/*
 * Query response made only of repeated conferenceExtension strings. They sit in a MultiElement
 * given the string-type factory: getConferenceExtensions returns its list and
 * addNewConferenceExtension adds one entry at a time. notifyHandler dispatches to the handler
 * method for this type.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class ConferenceExtensionsResponse extends PaucGenericResponse
{
   private MultiElement<PullParsableStringType> mConferenceExtensions;

   public ConferenceExtensionsResponse()
   {
      mConferenceExtensions =
         new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(),
            "conferenceExtension",
            false,
            this);
   }

   /**
    * super(xml) returns before the list wrapper is made, so the base constructor cannot see it.
    * Keep the element name as in the other constructor.
    */
   public ConferenceExtensionsResponse(String xml)
   {
      super(xml);

      mConferenceExtensions =
         new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(),
            "conferenceExtension",
            false,
            this);
   }

   @Override
   public PaucSubCategory getSubCategory()
   {
      return PaucSubCategory.QueryResponse;
   }

   @Override
   public void notifyHandler(PaucMessageHandler handler)
   {
      handler.handleConferenceExtensionsResponseMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public List<PullParsableStringType> getConferenceExtensions()
   {
      return mConferenceExtensions.getElements();
   }

   /**
    * Each call yields one new entry, to be filled in by the caller.
    */
   public PullParsableStringType addNewConferenceExtension()
   {
      return mConferenceExtensions.addNewElement();
   }

}
