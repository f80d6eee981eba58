/*
 * Query response for directory changes. It carries a current version number, a list of
 * DirectoryRecord entries, a list of integers under recordsToDelete, the counts numAdd and
 * numDelete, and a fullResync flag. The scalar values go through getter and setter pairs that
 * forward to pull-parsable fields. The two lists are read whole or grown one element at a time
 * through MultiElement. Each field here is built with the flag false.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucGenericResponse;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.DirectoryRecord;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableBooleanType;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableIntType;

public class DirectoryDeltasResponse extends PaucGenericResponse
{
    private PullParsableIntType mCurrentVersion = new PullParsableIntType("currentVersion", false, this);
    private MultiElement<DirectoryRecord> mDirectoryRecords = new MultiElement<DirectoryRecord>(new DirectoryRecord.DirectoryRecordFactory(), "directoryRecord", false, this);
    private PullParsableBooleanType mFullResync = new PullParsableBooleanType("fullResync", false, this);
    private PullParsableIntType mNumAdd = new PullParsableIntType("numAdd", false, this);
    private PullParsableIntType mNumDelete = new PullParsableIntType("numDelete", false, this);
    /**
     * Each element is itself a PullParsableIntType made by its factory. Callers read a number by
     * calling getValue on an element rather than getting a plain Integer list.
     */
    private MultiElement<PullParsableIntType> mRecordsToDeletes = new MultiElement<PullParsableIntType>(new PullParsableIntType.PullParsableIntTypeFactory(), "recordsToDelete", false, this);

    public DirectoryDeltasResponse()
    {
        super();
    }

    public DirectoryDeltasResponse(String rawXml)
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
        handler.handleDirectoryDeltasResponseMessage(this);
    }

    public int getCurrentVersion()
    {
        return mCurrentVersion.getValue();
    }

    public void setCurrentVersion(int currentVersion)
    {
        mCurrentVersion.setValue(currentVersion);
    }

    public List<DirectoryRecord> getDirectoryRecords()
    {
        return mDirectoryRecords.getElements();
    }

    public DirectoryRecord addNewDirectoryRecord()
    {
        return mDirectoryRecords.addNewElement();
    }

    public boolean getFullResync()
    {
        return mFullResync.getValue();
    }

    public void setFullResync(boolean fullResync)
    {
        mFullResync.setValue(fullResync);
    }

    public int getNumAdd()
    {
        return mNumAdd.getValue();
    }

    /**
     * numAdd and numDelete are stored on their own. Nothing in this class ties them to the sizes
     * of the record lists, so they change only through their setters.
     */
    public void setNumAdd(int numAdd)
    {
        mNumAdd.setValue(numAdd);
    }

    public int getNumDelete()
    {
        return mNumDelete.getValue();
    }

    public void setNumDelete(int numDelete)
    {
        mNumDelete.setValue(numDelete);
    }

    public List<PullParsableIntType> getRecordsToDeletes()
    {
        return mRecordsToDeletes.getElements();
    }

    public PullParsableIntType addNewRecordsToDelete()
    {
        // Returns the new int wrapper from the factory; call setValue on it to record the number.
        return mRecordsToDeletes.addNewElement();
    }
}
