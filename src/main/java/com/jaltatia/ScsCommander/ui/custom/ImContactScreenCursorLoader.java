package com.jaltatia.ScsCommander.ui.custom;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.im.ImConversation;

/**
 * Loads the messages of one conversation off the main thread. The cursor may be null. The adapter
 * receiving a new cursor closes the one it held.
 */
public class ImContactScreenCursorLoader extends AsyncTaskLoader<Cursor> {

    private ImConversation mImConversation;
    private Cursor mCursor;

    public ImContactScreenCursorLoader(Context context, ImConversation imConversation) {
        super(context);
        mImConversation = imConversation;
    }

    @Override
    public Cursor loadInBackground() {
        return ScsCommander.getInstance().getImConversationManager().queryConversationImMessagesSync(mImConversation);
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
