/*
 * Request message whose body is a single directory record, and it reports itself as Request and
 * ServerAction. On notifyHandler it calls the handler method for this exact type, so a handler
 * receives it already typed.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.DirectoryRecord;

public class AddPersonalDirectoryContact extends PaucMessage
{
   private DirectoryRecord mDirectoryRecord;

   public AddPersonalDirectoryContact()
   {
      mDirectoryRecord = new DirectoryRecord("directoryRecord", true, this);
   }

   /**
    * super(xml) runs before the record below is built, so the base constructor sees no fields of
    * this class. Both constructors must create the same element.
    */
   public AddPersonalDirectoryContact(String xml)
   {
      super(xml);

      mDirectoryRecord = new DirectoryRecord("directoryRecord", true, this);
   }

   @Override
   public PaucCategory getCategory()
   {
      return PaucCategory.Request;
   }

   @Override
   public PaucSubCategory getSubCategory()
   {
      return PaucSubCategory.ServerAction;
   }

   @Override
   public void notifyHandler(PaucMessageHandler handler)
   {
      handler.handleAddPersonalDirectoryContactMessage(this);
   }

   //////////////////////////////////////////////////////////////////
   // PUBLIC INTERFACE

   public DirectoryRecord getDirectoryRecord()
   {
      return mDirectoryRecord;
   }

}
