/*
 * Models a query request for the current directory version. Its single field is a nested directory
 * type element built with the flag true, and notifyHandler routes the message to the handler's
 * matching method.
 */
package org.renratro.commons.paucparser.messages;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.DirectoryType;

public class QueryCurrentDirectoryVersion extends PaucMessage
{
  private DirectoryType mDirectoryType;

  public QueryCurrentDirectoryVersion()
  {
    this.mDirectoryType = new DirectoryType("directoryType", true, this);
  }

  public QueryCurrentDirectoryVersion(String originalDigest) {
    super(originalDigest);
    this.mDirectoryType = new DirectoryType("directoryType", true, this);
  }

  public PaucCategory getCategory()
  {
    return PaucCategory.Request;
  }

  public PaucSubCategory getSubCategory()
  {
    return PaucSubCategory.Query;
  }

  public void notifyHandler(PaucMessageHandler handler) {
    handler.handleQueryCurrentDirectoryVersionMessage(this);
  }

  /**
   * Returns the nested element held in the field, so the caller sets or reads the directory type
   * on it directly.
   */
  public DirectoryType getDirectoryType()
  {
    return this.mDirectoryType;
  }
}
