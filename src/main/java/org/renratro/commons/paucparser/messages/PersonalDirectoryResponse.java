/*
 * Models the response to a personal directory query, carrying a repeated list of directory records
 * and a version number. The records live in a MultiElement built with a DirectoryRecordFactory
 * under the element name directoryRecord. Callers read the list through getDirectoryRecords and
 * add records one at a time with addNewDirectoryRecord. The category is inherited from the generic
 * response; only the subcategory is fixed here.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.DirectoryRecord;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class PersonalDirectoryResponse extends PaucGenericResponse
{
  private MultiElement<DirectoryRecord> mDirectoryRecords;
  private PullParsableIntType mVersion;

  public PersonalDirectoryResponse()
  {
    this.mDirectoryRecords = new MultiElement<>(new DirectoryRecord.DirectoryRecordFactory(), 
      "directoryRecord", false, this);

    this.mVersion = new PullParsableIntType("version", false, this);
  }

  public PersonalDirectoryResponse(String originalDigest) {
    super(originalDigest);
    this.mDirectoryRecords = new MultiElement<>(new DirectoryRecord.DirectoryRecordFactory(), 
      "directoryRecord", false, this);

    this.mVersion = new PullParsableIntType("version", false, this);
  }

  public PaucSubCategory getSubCategory()
  {
    return PaucSubCategory.QueryResponse;
  }

  public void notifyHandler(PaucMessageHandler handler) {
    handler.handlePersonalDirectoryResponseMessage(this);
  }

  public List<DirectoryRecord> getDirectoryRecords()
  {
    return this.mDirectoryRecords.getElements();
  }

  /**
   * Delegates creation to the MultiElement, which holds the DirectoryRecordFactory, and returns
   * the new record so the caller can fill in its fields.
   */
  public DirectoryRecord addNewDirectoryRecord()
  {
    return this.mDirectoryRecords.addNewElement();
  }

  public int getVersion()
  {
    return this.mVersion.getValue();
  }

  public void setVersion(int value)
  {
    this.mVersion.setValue(value);
  }
}
