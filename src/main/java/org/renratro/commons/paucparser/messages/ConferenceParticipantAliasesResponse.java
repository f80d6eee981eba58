/*
 * Query response listing alias mappings as repeated aliasMapping elements, held in a MultiElement
 * given AliasMapping's factory. The list is read with getAliasMappings and grown one entry at a
 * time with addNewAliasMapping. The message dispatches itself to
 * handleConferenceParticipantAliasesResponseMessage.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.AliasMapping;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;

public class ConferenceParticipantAliasesResponse extends PaucGenericResponse
{
   private MultiElement<AliasMapping> mAliasMappings;

   public ConferenceParticipantAliasesResponse()
   {
      mAliasMappings =
         new MultiElement<AliasMapping>(
            new AliasMapping.AliasMappingFactory(),
            "aliasMapping",
            false,
            this);
   }

   /**
    * The list wrapper is created after super(xml) returns. It must use the same element name and
    * factory as the no-argument constructor.
    */
   public ConferenceParticipantAliasesResponse(String xml)
   {
      super(xml);

      mAliasMappings =
         new MultiElement<AliasMapping>(
            new AliasMapping.AliasMappingFactory(),
            "aliasMapping",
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
      handler.handleConferenceParticipantAliasesResponseMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public List<AliasMapping> getAliasMappings()
   {
      return mAliasMappings.getElements();
   }

   /**
    * Returns the new mapping for the caller to fill in.
    */
   public AliasMapping addNewAliasMapping()
   {
      return mAliasMappings.addNewElement();
   }

}
