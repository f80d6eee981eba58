package com.jaltatia.ScsCommander.im;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsChatManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.smack.FileTransfer;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Commander manager for the IM conversations that supports persistence for
 * the Instant Message conversations. IM Conversations are stored in a DB.
 * Unread messages found in the DB are handed to the chat manager.
 */
public class ImConversationManager
    implements CommanderMgrComponentIf
{
    /**
     * Longest wait in terminate for the DB thread to exit.
     */
    private static final int WAIT_FOR_THREAD_TO_EXIT_TIMEOUT_MSEC = 1000;
    private static final String DATABASE_NAME = "avayaucc";
    private static final String DATABASE_TABLE = "imconversations";

    /**
     * Table layout version
     */
    private static final int DATABASE_VERSION = 5;
    private static final String NAME_SEPARATOR = "_";
    /**
     * A regex character class matching '.' and '-'.
     */
    private static final String DATABASE_NAME_PATTERN = "[.-]";
    private static final String DATABASE_NAME_REPLACE = "_";

    private static final String DATABASE_FIELD_ROWID = "_id";
    private static final String DATABASE_FIELD_MESSAGE = "message";
    private static final String DATABASE_FIELD_MESSAGE_TITLE = "messagetitle";
    private static final String DATABASE_FIELD_REMOTE_JID = "remotejid";
    private static final String DATABASE_FIELD_REMOTE_DISPLAYNAME = "remotedisplayname";
    private static final String DATABASE_FIELD_OUTGOING = "isoutgoing";
    private static final String DATABASE_FIELD_ISUNREAD = "isunread";
    private static final String DATABASE_FIELD_AUTO_CATEGORY = "isauto";
    private static final String DATABASE_FIELD_PROGRESS = "progress";
    private static final String DATABASE_FIELD_STATUS = "status";
    private static final String DATABASE_FIELD_ROOM_NAME = "roomname";
    private static final String DATABASE_FIELD_CHAT_MODERATOR = "chatmoderator";
    private static final String DATABASE_FIELD_PACKET_TYPE = "packettype";
    private static final String DATABASE_FIELD_TIMESTAMP = "timestamp";
    private static final String DATABASE_FIELD_DESCRIPTOR_REQUIRED = "descriptorrequired";

    /**
     * 180 * 1000 = 180000 ms.
     */
    private static final int INACTIVITY_UNLOCK_MSECS = 180 * 1000; // 3 minutes of inactivity before unlocking the conversation
    private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.ImConversationManager.TimerIntent";
    /**
     * Delay before retrying initializeDb while the old DB thread is alive.
     */
    private static final int INIT_TIMEOUT_IN_MSECS = 10 * 1000;


    private static ScsLog Log = new ScsLog(ImConversationManager.class);

    private final Context mCtx;
    private InsomniousTimer mTimer;
    private boolean mIsInitialized = false;
    private boolean mIsWaitingForConnect;

    /**
     * The map of bare Jid to ImConversation for the chat conversations with unread messages
     */
    private Map<String, ImConversation> mConversationsWithUnreadMessages = new HashMap<String, ImConversation>();

    /**
     * The map of bare Jid to ImConversation for the chat conversations with read messages
     */
    private Map<String, ImConversation> mConversationsWithReadMessages  = new HashMap<String, ImConversation>();

    /**
     * Map of farEnd bareJid to ImConversation
     */
    private Map<String, ImConversation> mImConversations = new HashMap<String, ImConversation>();

    private ScsChatManager mChatMgr;

    /**
     * The name of the server the commander is currently - or last - connected to.
     * This value is used for verifying that the next connection is for the same
     * server (if not, the component is reinitialized)
     */
    private String mServerName;

    /**
     * The name of the user currently - or last - logged in to.
     * This value is used for verifying that the next connection is for the same
     * username (if not, the component is reinitialized)
     */
    private String mUserName;

    // ----- timers ------------------------------------------------------------------

    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
    {
        @Override
        public void onTimerExpired(final Intent timerIntent)
        {
            Log.d("ScsCommander", "onTimerExpired intent: " + timerIntent);
            if (timerIntent.getAction().equals(TIMER_INTENT))
            {
                // Takes the same lock as initializeDb and the other synchronized methods. Only
                // TIMER_INTENT triggers a retry.
                synchronized (ImConversationManager.this)
                {
                    initializeDb();
                }
            }
        }
    };

    // ----- db thread imp ------------------------------------------------------------

    private LinkedBlockingQueue<DbCommand> mDbCommandQueue = new LinkedBlockingQueue<DbCommand>();
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private Thread mDbThread;
    boolean mbDone = false;

    /**
     * init stores up to three arguments before queuing; execute runs later, only on the DB thread.
     */
    abstract class DbCommand
    {
        abstract void execute();
        abstract void init(final Object param1, final Object param2, final Object param3);
    }

    private Runnable doDbProcessing = new Runnable()
    {
        @Override
        public void run()
        {
            handleDbCommands();
        }
    };

    // ---------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param ctx the context to use to open the DB.
     */
    public ImConversationManager(final Context ctx)
    {
        Log.d("ScsCommander", "ctor");
        mCtx = ctx;
        // Read once at construction. A null here is only logged; later calls use the field
        // directly.
        mChatMgr = ScsCommander.getInstance().getChatManager();
        if (mChatMgr == null)
        {
            Log.e("ScsCommander", "ImConversationManager ScsChatManager is null");
        }
        mTimer = new InsomniousTimer(mUser);
    }

    private void armTimer(final long msecs)
    {
        Log.d("ScsCommander", "Arming timer in ms: " + msecs);
        final Intent intent = new Intent(TIMER_INTENT);
        mTimer.armTimer(msecs, intent);
    }

    private void disarmTimer()
    {
        Log.d("ScsCommander", "Disarming timer");
        mTimer.disarmTimer();
    }

    private String getDataBaseCreateStatement() {
        // Layout for DATABASE_VERSION 5. A new column has to be added here and to every case in
        // onUpgrade.
        return "create table " + getDatabaseTableName() + " (" + DATABASE_FIELD_ROWID + " integer primary key autoincrement, "
                + DATABASE_FIELD_MESSAGE + " text not null, " + DATABASE_FIELD_MESSAGE_TITLE + " text, "
                + DATABASE_FIELD_REMOTE_JID + " text not null, " + DATABASE_FIELD_REMOTE_DISPLAYNAME + " text not null, "
                + DATABASE_FIELD_ISUNREAD + " integer not null, " + DATABASE_FIELD_DESCRIPTOR_REQUIRED + " integer not null, "
                + DATABASE_FIELD_AUTO_CATEGORY + " integer not null, "
                + DATABASE_FIELD_OUTGOING + " integer not null, "
                + DATABASE_FIELD_PROGRESS + " integer, "
                + DATABASE_FIELD_STATUS + " integer, "
                + DATABASE_FIELD_ROOM_NAME + " text not null, "
                + DATABASE_FIELD_CHAT_MODERATOR + " text not null, "
                + DATABASE_FIELD_PACKET_TYPE + " text not null, "
                + DATABASE_FIELD_TIMESTAMP + " text not null);";
    }

    private String getDatabaseName()
    {
        final String userEnteredServerName = ScsCommander.getInstance().getUserEnteredServerName();
        // One DB file per user and server pair keeps the histories of different accounts apart.
        // For example, user "a.b" on server "x-y.z" gives DATABASE_NAME + "_a_b_x_y_z". The server
        // name is read at call time, and mUserName must already be set by initialize.
        return DATABASE_NAME + NAME_SEPARATOR + mUserName.replaceAll(DATABASE_NAME_PATTERN, DATABASE_NAME_REPLACE) + NAME_SEPARATOR + userEnteredServerName.replaceAll(DATABASE_NAME_PATTERN, DATABASE_NAME_REPLACE);
    }

    private String getDatabaseTableName()
    {
        final String userEnteredServerName = ScsCommander.getInstance().getUserEnteredServerName();
        // Same suffix as the DB name. The table name goes unquoted into SQL text, where '.' or '-'
        // in a bare identifier would not parse as one name; hence the replacement with '_'.
        return DATABASE_TABLE + NAME_SEPARATOR + mUserName.replaceAll(DATABASE_NAME_PATTERN, DATABASE_NAME_REPLACE) + NAME_SEPARATOR + userEnteredServerName.replaceAll(DATABASE_NAME_PATTERN, DATABASE_NAME_REPLACE);
    }

    /**
     * Initializes the conversation manager, reads the conversations from the DataBase.
     * If the Scs-Agent is not yet connected, the DB read is delayed until the XMPP
     * connection is established.
     */
    public synchronized void initialize()
    {
        Log.d("ScsCommander", "initialize " + mIsInitialized);
        // Repeated calls do nothing until terminate resets the flag.
        if (mIsInitialized) return;
        mIsInitialized = true;

        mServerName = ScsCommander.getInstance().getUserEnteredServerName();
        mUserName = ScsCommander.getInstance().getUserName();
        Log.d("ScsCommander", "initialize user-entered server name " + mServerName + " username " + mUserName);
        mIsWaitingForConnect = false;
        // Commands queued for a previous session are dropped.
        mDbCommandQueue.clear();
        final ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        // With no agent, or one not yet connected, opening the DB waits for onXmppConnected.
        if (scsAgent == null || scsAgent.isConnected() == false)
        {
            Log.w("ScsCommander", "ImConversationManager delaying DB read");
            mIsWaitingForConnect = true;
        }
        else
        {
            initializeDb();
        }
    }

    /**
     * Takes a cursor pointing to a row describing an Instant Message in the
     * database of conversations, and returns the localized and user-friendly
     * representation of the sender of the IM. The name format might change based
     * upon whether the message was from us, the user, or from the other end of the chat.
     *
     * @param position A cursor pointing to the row in the db table of an Instant Message
     * @return  a localized and user-friendly representation of the Instant Message's sender
     */
    public static String getSenderDisplayName(final Cursor position)
    {
        final boolean fromSelf = getIsOutgoing(position);
        // A null display name tells getLocalizedSenderDisplayName to use our own name. The remote
        // name column is read only for incoming rows.
        final String displayname = !fromSelf ? position.getString(position.getColumnIndex(DATABASE_FIELD_REMOTE_DISPLAYNAME)) : null; // null means our own DisplayName;
       return InstantMessageDescriptor.getLocalizedSenderDisplayName(fromSelf, displayname);
    }

    public static String getRemoteDisplayName(final Cursor position)
    {
        final String displayName = position.getString(position.getColumnIndex(DATABASE_FIELD_REMOTE_DISPLAYNAME));
        return displayName;
    }

    public static String getRoomName(final Cursor position)
    {
        final String roomName = position.getString(position.getColumnIndex(DATABASE_FIELD_ROOM_NAME));
        return roomName;
    }

    public static String getChatModerator(final Cursor position)
    {
        final String chatModerator = position.getString(position.getColumnIndex(DATABASE_FIELD_CHAT_MODERATOR));
        return chatModerator;
    }

    public static String getRemoteJid(final Cursor position)
    {
        final String remoteJid = position.getString(position.getColumnIndex(DATABASE_FIELD_REMOTE_JID));
        return remoteJid;
    }

    public static boolean getIsAuto(final Cursor position)
    {
        final boolean isAuto = 1 == position.getInt(position.getColumnIndex(DATABASE_FIELD_AUTO_CATEGORY));
        return isAuto;
    }

    public static boolean getIsFileTransfer(final Cursor position)
    {
        // Category values: 0 plain, 1 auto, 2 file transfer. Insert and update store 1 when a
        // message is both auto and a file, so such a row never reads as a file transfer.
        final boolean isFile =  2 == position.getInt(position.getColumnIndex(DATABASE_FIELD_AUTO_CATEGORY));
        return isFile;
    }

    public static boolean getIsOutgoing(final Cursor position)
    {
        // Stored as 1 or 0; any nonzero value counts as true.
        final boolean outgoing = 0 != position.getInt(position.getColumnIndex(DATABASE_FIELD_OUTGOING));
        return outgoing;
    }

    public static boolean getIsUnread(final Cursor position)
    {
        final int columnIndex = position.getColumnIndex(DATABASE_FIELD_ISUNREAD);
        final boolean  unread = position.getInt(columnIndex) != 0;
        return unread;
    }

    public static boolean getIsChatActive(final Cursor position)
    {
        final int columnIndex = position.getColumnIndex(DATABASE_FIELD_DESCRIPTOR_REQUIRED);
        // Reads the descriptorrequired column; nonzero counts as true.
        final boolean  isActive = position.getInt(columnIndex) != 0;
        return isActive;
    }

    public static String getPacketType(final Cursor position)
    {
        final String  packetType = position.getString(position.getColumnIndex(DATABASE_FIELD_PACKET_TYPE));
        return packetType;
    }

    public static String getMessage(final Cursor position)
    {
        final String  message = position.getString(position.getColumnIndex(DATABASE_FIELD_MESSAGE));
        return message;
    }

    public static int getProgress(final Cursor position)
    {
        final int  progress = position.getInt(position.getColumnIndex(DATABASE_FIELD_PROGRESS));
        return progress;
    }

    public static FileTransfer.Status getStatus(final Cursor position)
    {
        final int   transferStatusNdx = position.getInt(position.getColumnIndex(DATABASE_FIELD_STATUS));
        final FileTransfer.Status statuses[] = FileTransfer.Status.values();
        // The column holds FileTransfer.Status.ordinal(), as written at insert. Reordering that
        // enum changes the meaning of stored rows, and a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return statuses[transferStatusNdx];
    }

    public static String getMessageTitle(final Cursor position)
    {
        final String  messageTitle = position.getString(position.getColumnIndex(DATABASE_FIELD_MESSAGE_TITLE));
        return messageTitle;
    }

    public static Date getMessageTimestamp(final Cursor position)
    {
        final String  timestamp = position.getString(position.getColumnIndex(DATABASE_FIELD_TIMESTAMP));
        return InstantMessageDescriptor.parseImDbDateFormat(timestamp);
    }


    // ----- imconversation manager, DB interface ------------------------------------

    /**
     * Queries the database for the IMs of the specified conversation, ordered
     * by ascending timestamp. Read or unread status is not relevant here.
     *
     * @param conv the conversation of interest
     * @return  the cursor with the matching IMs or NULL on failure
     */
    public Cursor queryConversationImMessagesSync(final ImConversation conv)
    {
        Log.d("ScsCommander", "queryConversationImMessagesSync " + conv.getFarEndBareJid());
        return dbThreadQueryConversationImMessages(conv);
    }

    /**
     * Terminates any previous DB thread and starts a new one, which opens the DB
     * and reads the conversations. If the old thread is still alive, the
     * initialization is retried later on a timer.
     */
    private synchronized void initializeDb()
    {
        Log.d("ScsCommander", "initializeDb");

        // -- terminate

        boolean result = terminateDb(0);
        if (result == false)
        {
            // wait for the old thread to quit
            Log.w("ScsCommander", "ImConversationManager delaying DB init as old thread is up " + mDbThread.getId());
            // The timer callback calls initializeDb again, which repeats this check every 10 s
            // until the old thread has exited. A new DB thread is started only after the old one
            // has gone.
            armTimer(INIT_TIMEOUT_IN_MSECS);
            return;
        }

        // -- init

        mbDone = false;
        mDbThread = new Thread(null, doDbProcessing, "ImConvDbThread");
        mDbThread.start();
    }


    private synchronized boolean terminateDb(final int maxTime)
    {
        Log.d("ScsCommander", "terminateDb");

        long id = 0;
        // A pending retry is cancelled here, so an older timer cannot start another DB thread
        // after this call.
        disarmTimer();
        if (mDbThread != null)
        {
            id = mDbThread.getId();
            Log.d("ScsCommander", "terminateDb term " + id);
            // mbDone must be true before the no-op command is queued. When take() returns, the DB
            // thread re-checks mbDone and exits without running the command it picked. If the flag
            // were set after the put, the no-op would run and the thread would block on take()
            // again.
            mbDone = true;
            try
            {
                // unblock the take
                mDbCommandQueue.put(new DbCommand()
                {
                    @Override
                    void execute()
                    {

                    }

                    @Override
                    void init(Object param1, Object param2, Object param3)
                    {

                    }
                });
            }
            catch (InterruptedException e)
            {
                Log.d("ScsCommander", "terminateDb interrupted ");
                e.printStackTrace();
            }
            // With maxTime 0, as passed by initializeDb, there is no join. The thread that was
            // just woken is then usually still alive at the check below, so the method returns
            // false and initializeDb retries on the timer.
            mDbThread.interrupt();
            if (!mDbThread.isAlive() || maxTime <= 0)
            {
                // nothing to do
            }
            else
            {
                try
                {
                    mDbThread.join(maxTime);
                }
                catch (InterruptedException e)
                {
                }
            }
            // mDbThread is cleared only once the thread has stopped, or when there was none. While
            // the old thread is alive the field keeps pointing at it, so the next attempt checks
            // the same thread again.
            if (mDbThread.isAlive())
            {
                // the old thread is still running
                Log.w("ScsCommander", "terminateDb exit thread exists " + id);
                return false;
            }
        }
        Log.d("ScsCommander", "terminateDb exit " + id);
        mDbThread = null;
        return true;

    }

    /**
     * The queue is unbounded, so put() does not wait for room. SCS_OK means only that the command
     * was queued, not that it ran or succeeded. Every db* wrapper returns this meaning.
     */
    private synchronized ScsResult executeDbCommand(final DbCommand command)
    {

        try
        {
            mDbCommandQueue.put(command);
        }
        catch (InterruptedException e)
        {
            Log.d("ScsCommander", "executeDbCommand interrupted " + command);
            e.printStackTrace();
            return ScsResult.SCS_INTERNAL_ERROR;
        }

        return ScsResult.SCS_OK;
    }

    /**
     * Internal method for the DB handler
     */
    private void handleDbCommands()
    {
        // The id is read once at the start, because terminateDb may later set mDbThread to null
        // while this thread is still finishing.
        final long id = mDbThread.getId();
        Log.d("ScsCommander", "ImConvDbThread run " + id);

        // Skipped when a stop was already requested between start() and this point.
        if (!mbDone)
        {
            dbThreadInitDb();
            dbThreadInitDbReadImConversations();
            // Rejoining runs only after the DB read, because it walks the read and unread buckets
            // that the read fills.
            rejoinMUCRoomsAsync(ScsCommander.getInstance());
        }
        for (;;)
        {
            // Checked before blocking, so a stop requested during the initial read ends the thread
            // without waiting on the queue.
            if (mbDone) break;
            // take blocks till an item is added
            DbCommand command = null;
            try
            {
                Log.d("ScsCommander", "ImConvDbThread call take " + id);
                final DbCommand pickedCommand = mDbCommandQueue.take();
                Log.d("ScsCommander", "ImConvDbThread out of take " + id);
                if (mbDone)
                {
                    Log.d("ScsCommander", "ImConvDbThread done " + id);
                    break;
                }
                command = pickedCommand;
            }
            catch (InterruptedException e)
            {
                Log.d("ScsCommander", "ImConvDbThread interrupted " + id);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                if (command != null)
                {
                    Log.d("ScsCommander", "ImConvDbThread execute " + command.toString() + " " + id);
                    command.execute();
                    Log.d("ScsCommander", "ImConvDbThread done " + command.toString() + " " + id);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (command != null)
                    Log.e("ScsCommander", "ImConvDbThread exception " + e.getMessage() + " " + command);
            }
        }
        Log.d("ScsCommander", "Thread closing DB " + id);
        // The helper is closed on the DB thread, after the loop. Commands still in the queue at
        // that point are not run.
        dbThreadClose();

        Log.d("ScsCommander", "Thread done " + id);
    }

    /**
     * Queue the initialization of the DB on the DB thread
     */
    private synchronized boolean dbInitDb()
    {
        Log.d("ScsCommander", "dbInitDb");

        DbCommand command = new DbCommand()
        {
            @Override
            void execute()
            {
                dbThreadInitDb();
            }

            @Override
            void init(Object param1, Object param2, Object param3)
            {
            }
        };
        return ScsResult.SCS_OK == executeDbCommand(command);
    }

    /**
     * Initialize the DB. Called inside the context of the DB thread
     */
    private synchronized boolean dbThreadInitDb()
    {
        Log.d("ScsCommander", "dbThreadInitDb");

        try
        {
            dbThreadOpen();
        }
        catch (SQLException e)
        {
            Log.e("ScsCommander", "Failed to open database " + getDatabaseName() + " " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Open the DB in the context of the DB thread
     */
    private void dbThreadOpen() throws SQLException
    {
        Log.d("ScsCommander", "dbThreadOpen");

        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Queue closing the DB on the DB thread
     */
    private boolean dbClose()
    {
        Log.d("ScsCommander", "dbClose");

        DbCommand command = new DbCommand()
        {
            @Override
            void execute()
            {
                dbThreadClose();
            }

            @Override
            void init(Object param1, Object param2, Object param3)
            {
            }
        };
        return ScsResult.SCS_OK == executeDbCommand(command);
    }

    private void dbThreadClose()
    {
        mDbHelper.close();
    }


    /**
     * Insert an Instant Message into the DB for the specified conversation
     *
     * @param conv the conversation to which to append the specified IM
     * @param im the Instant Message to register
     */
    private boolean dbInsertImMessage(final ImConversation conv, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "dbInsertImMessage");

        DbCommand command = new DbCommand()
        {
            private ImConversation mConv;
            InstantMessageDescriptor mIm;

            @Override
            void init(Object param1, Object param2, Object param3)
            {
                mConv = (ImConversation) param1;
                mIm = (InstantMessageDescriptor) param2;
            }

            @Override
            void execute()
            {
                dbThreadInsertImMessage(mConv, mIm);
            }
        };
        command.init(conv, im, null);
        return ScsResult.SCS_OK == executeDbCommand(command);
    }

    /**
     * The IM is stored in the DB. This is an append call. A unique id is issued
     * once the record is added to the DB which is placed as a field in the
     * InstantMessageDescriptor struct. This same field value in the DB record
     * is used to identify the exact record when that same InstantMessageDescriptor
     * is later on updated or removed.
     *
     * @param conv the conversation to which to append the specified IM
     * @param im the Instant Message to register
     */
    private void dbThreadInsertImMessage(final ImConversation conv, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "dbThreadInsertImMessage");

        if (mDb == null)
        {
            Log.w("ScsCommander", "dbThreadInsertImMessage mDB is null");
            return;
        }
        final ContentValues values = new ContentValues();
        if (im.getFile() != null)
        {
            values.put(DATABASE_FIELD_MESSAGE, im.getFile().getAbsolutePath());
        }
        else
        {
            values.put(DATABASE_FIELD_MESSAGE, im.getMessage());
        }
        values.put(DATABASE_FIELD_MESSAGE_TITLE, im.getMessageTitle());
        values.put(DATABASE_FIELD_REMOTE_JID, conv.getFarEndBareJid());
        values.put(DATABASE_FIELD_REMOTE_DISPLAYNAME, conv.getFarEndDisplayName());
        values.put(DATABASE_FIELD_ROOM_NAME, conv.getTitle());
        values.put(DATABASE_FIELD_CHAT_MODERATOR, conv.getChatModeratorJID());
        values.put(DATABASE_FIELD_OUTGOING, im.isFromSelf() ? 1 : 0);
        values.put(DATABASE_FIELD_ISUNREAD, im.isUnread() ? 1 : 0);
        values.put(DATABASE_FIELD_DESCRIPTOR_REQUIRED, im.isDescriptorRequired() ? 1 : 0);
        // A missing type is stored as "chat", the same value the upgrade gives older rows.
        values.put(DATABASE_FIELD_PACKET_TYPE, (im.getType() != null) ? im.getType() : "chat");
        if (im.isAuto())
        {
            values.put(DATABASE_FIELD_AUTO_CATEGORY, 1);
        }
        else if (im.getFile() != null)
        {
            values.put(DATABASE_FIELD_AUTO_CATEGORY, 2);
        }
        else
        {
            values.put(DATABASE_FIELD_AUTO_CATEGORY, 0);
        }

        values.put(DATABASE_FIELD_TIMESTAMP, im.formatImDbTimestamp());
        values.put(DATABASE_FIELD_PROGRESS, im.getProgress());
        values.put(DATABASE_FIELD_STATUS, im.getStatus().ordinal());
        // SQLiteDatabase.insert returns -1 on failure. The message then stays marked as not
        // stored, and later update or delete requests refuse it.
        im.setDbId(mDb.insert(getDatabaseTableName(), null, values));
    }



    /**
     * Remove the message from the DB
     *
     * @param conv the conversation of the specified IM
     * @param im the Instant Message to delete
     */
    private boolean dbDeleteImMessage(final ImConversation conv, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "dbDeleteImMessage");

        DbCommand command = new DbCommand()
        {
            private ImConversation mConv;
            InstantMessageDescriptor mIm;

            @Override
            void init(Object param1, Object param2, Object param3)
            {
                mConv = (ImConversation) param1;
                mIm = (InstantMessageDescriptor) param2;
            }

            @Override
            void execute()
            {
                dbThreadDeleteImMessage(mConv, mIm);
            }
        };
        command.init(conv, im, null);
        return ScsResult.SCS_OK == executeDbCommand(command);
    }

    /**
     * Remove the message from the DB
     *
     * @param conv the conversation from which to delete the specified IM
     * @param im the Instant Message to delete
     */
    private boolean dbThreadDeleteImMessage(final ImConversation conv, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "dbThreadDeleteImMessage");

        // -1 marks a message that was never stored, so there is no row to delete.
        if (im.getDbId() == -1)
        {
            Log.e("ScsCommander", "deleteImMessage entry not in the DB");
            return false;
        }
        else if (mDb == null)
        {
            Log.w("ScsCommander", "dbThreadDeleteImMessage mDB is null");
            return false;
        }
        final int rowsAffected = mDb.delete(getDatabaseTableName(),  DATABASE_FIELD_ROWID + "=\"" + im.getDbId() +"\"", null);
        return (rowsAffected == 1);
    }


    /**
     * Delete all the conversation IMs from the DB
     *
     * @param conv the conversation whose IMs are deleted
     */
    private boolean dbDeleteAllConversationImMessages(final ImConversation conv)
    {
        Log.d("ScsCommander", "dbDeleteAllConversationImMessages");

        DbCommand command = new DbCommand()
        {
            private ImConversation mConv;

            @Override
            void init(Object param1, Object param2, Object param3)
            {
                mConv = (ImConversation) param1;
            }

            @Override
            void execute()
            {
                dbThreadDeleteAllConversationImMessages(mConv);
            }
        };
        command.init(conv, null, null);
        return ScsResult.SCS_OK == executeDbCommand(command);
    }

    private int dbThreadDeleteAllConversationImMessages(final ImConversation conv)
    {
        Log.d("ScsCommander", "dbThreadDeleteAllConversationImMessages");

        if (conv == null)
        {
            Log.e("ScsCommander", "deleteAllConversationImMessages is null");
            return 0;
        }
        else if (mDb == null)
        {
            Log.w("ScsCommander", "dbThreadDeleteAllConversationImMessages mDB is null");
            return 0;
        }

        // Deletes every row of the far-end jid and returns the count. Returns 0 when conv is null
        // or the DB is not open.
        final int rowsAffected = mDb.delete(getDatabaseTableName(), DATABASE_FIELD_REMOTE_JID + "=?", new String[]{conv.getFarEndBareJid()});
        return rowsAffected;
    }


    /**
     * Updates an Instant Message identified by a unique DB id so that
     * regardless of whether it was previously marked as unread that it is
     * now marked as read.
     *
     * @param conv the conversation of the specified IM
     * @param im the Instant Message to mark as read
     */
    private boolean dbImMessageMarkAsRead(final ImConversation conv, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "dbImMessageMarkAsRead");
        if (im != null)
        {
            // The flag is set in memory before queuing, so the queued full-row update writes
            // isunread 0. A null im queues nothing and reports true.
            im.setIsUnread(false);
            return dbUpdateImMessage(conv, im);
        }
        return true;
    }

    /**
     * Updates an Instant Message identified by a unique DB id to entirely replace it.
     *
     * @param conv the conversation to which to update the specified IM
     * @param im the Instant Message to update
     */
    private boolean dbUpdateImMessage(final ImConversation conv, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "dbUpdateImMessage");

        DbCommand command = new DbCommand()
        {
            private ImConversation mConv;
            InstantMessageDescriptor mIm;

            @Override
            void init(Object param1, Object param2, Object param3)
            {
                mConv = (ImConversation) param1;
                mIm = (InstantMessageDescriptor) param2;
            }

            @Override
            void execute()
            {
                dbThreadUpdateImMessage(mConv, mIm);
            }
        };
        command.init(conv, im, null);
        return ScsResult.SCS_OK == executeDbCommand(command);
    }

    /**
     * Updates an Instant Message identified by a unique DB id to entirely replace it.
     *
     * @param conv the conversation of the specified IM
     * @param im the Instant Message to update
     */
    private boolean dbThreadUpdateImMessage(final ImConversation conv, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "dbThreadUpdateImMessage " + im.getFarEndBareJid());

        if (im.getDbId() == -1)
        {
            Log.e("ScsCommander", "updateImMessage entry not in the DB");
            return false;
        }
        else if (mDb == null)
        {
            Log.w("ScsCommander", "dbThreadUpdateImMessage mDB is null");
            return false;
        }
        final ContentValues values = new ContentValues();
        if (im.getFile() != null)
        {
            values.put(DATABASE_FIELD_MESSAGE, im.getFile().getAbsolutePath());
        }
        else
        {
            values.put(DATABASE_FIELD_MESSAGE, im.getMessage());
        }
        values.put(DATABASE_FIELD_MESSAGE_TITLE, im.getMessageTitle());
        values.put(DATABASE_FIELD_REMOTE_JID, conv.getFarEndBareJid());
        values.put(DATABASE_FIELD_REMOTE_DISPLAYNAME, conv.getFarEndDisplayName());
        values.put(DATABASE_FIELD_ROOM_NAME, conv.getTitle());
        values.put(DATABASE_FIELD_CHAT_MODERATOR, conv.getChatModeratorJID());
        values.put(DATABASE_FIELD_OUTGOING, im.isFromSelf() ? 1 : 0);
        values.put(DATABASE_FIELD_ISUNREAD, im.isUnread() ? 1 : 0);
        values.put(DATABASE_FIELD_DESCRIPTOR_REQUIRED, im.isDescriptorRequired() ? 1 : 0);
        values.put(DATABASE_FIELD_PACKET_TYPE, (im.getType() != null) ? im.getType() : "chat");
        if (im.isAuto())
        {
            values.put(DATABASE_FIELD_AUTO_CATEGORY, 1);
        }
        else if (im.getFile() != null)
        {
            values.put(DATABASE_FIELD_AUTO_CATEGORY, 2);
        }
        else
        {
            values.put(DATABASE_FIELD_AUTO_CATEGORY, 0);
        }
        values.put(DATABASE_FIELD_TIMESTAMP, im.formatImDbTimestamp());
        values.put(DATABASE_FIELD_PROGRESS, im.getProgress());
        values.put(DATABASE_FIELD_STATUS, im.getStatus().ordinal());
        // Rewrites every column from the descriptor's current state, not only the changed ones.
        final int rows = mDb.update(getDatabaseTableName(), values, DATABASE_FIELD_ROWID + "=\"" + im.getDbId() + "\"", null);
        return rows == 1;
    }


    /**
     * Marks all the conversation IMs as read in the DB
     *
     * @param conv the conversation of the IMs to appear as read
     */
    private boolean dbMarkAllConversationImMessagesAsRead(final ImConversation conv)
    {
        Log.d("ScsCommander", "dbMarkAllConversationImMessagesAsRead");

        DbCommand command = new DbCommand()
        {
            private ImConversation mConv;

            @Override
            void init(Object param1, Object param2, Object param3)
            {
                mConv = (ImConversation) param1;
            }

            @Override
            void execute()
            {
                dbThreadMarkAllConversationImMessagesAsRead(mConv);
            }
        };
        command.init(conv, null, null);
        return ScsResult.SCS_OK == executeDbCommand(command);
    }

    private int dbThreadMarkAllConversationImMessagesAsRead(final ImConversation conv)
    {
        Log.d("ScsCommander", "dbThreadMarkAllConversationImMessagesAsRead");

        if (conv == null)
        {
            Log.e("ScsCommander", "dbMarkAllConversationImMessagesAsRead  conv is null");
            return 0;
        }
        else if (mDb == null)
        {
            Log.w("ScsCommander", "dbMarkAllConversationImMessagesAsRead mDB is null");
            return 0;
        }

        final ContentValues values = new ContentValues();
        values.put(DATABASE_FIELD_ISUNREAD, 0);
        // Only the isunread column changes, for every row of the conversation's jid.
        final int rows = mDb.update(getDatabaseTableName(),
                values,
                DATABASE_FIELD_REMOTE_JID + "=?", new String[]{conv.getFarEndBareJid()});
        return rows;
    }

    /**
     * Start Task to read the imConversations
     *
     */
    private boolean dbReadImConversations()
    {
        Log.d("ScsCommander", "dbReadImConversations");
        DbCommand command = new DbCommand()
        {
            @Override
            void execute()
            {
                dbThreadInitDbReadImConversations();
            }

            @Override
            void init(Object param1, Object param2, Object param3)
            {

            }
        };
        return ScsResult.SCS_OK == executeDbCommand(command);
    }

    private Cursor dbThreadQueryConversationImMessages(final ImConversation conv)
    {
        Log.d("ScsCommander", "dbThreadQueryConversationImMessages " + conv.getFarEndBareJid());

        Cursor cursor = null;
        if (mDb == null)
        {
            Log.w("ScsCommander", "dbThreadQueryConversationImMessages mDB is null " + conv.getFarEndBareJid());
        }
        else
        {
            // The ascending timestamp order relies on the stored timestamp text sorting in time
            // order.
            cursor = mDb.query(true, getDatabaseTableName(), new String[]{DATABASE_FIELD_ROWID, DATABASE_FIELD_MESSAGE,
                            DATABASE_FIELD_MESSAGE_TITLE, DATABASE_FIELD_REMOTE_JID, DATABASE_FIELD_REMOTE_DISPLAYNAME,
                            DATABASE_FIELD_OUTGOING, DATABASE_FIELD_ISUNREAD, DATABASE_FIELD_DESCRIPTOR_REQUIRED, DATABASE_FIELD_PACKET_TYPE,
                            DATABASE_FIELD_AUTO_CATEGORY, DATABASE_FIELD_PROGRESS, DATABASE_FIELD_STATUS, DATABASE_FIELD_ROOM_NAME, DATABASE_FIELD_CHAT_MODERATOR,
                            DATABASE_FIELD_TIMESTAMP},
                    DATABASE_FIELD_REMOTE_JID + "=?",
                    new String[]{conv.getFarEndBareJid()},
                    null,
                    null, DATABASE_FIELD_TIMESTAMP + " ASC", null);

        }
        return cursor;

    }

    /**
     * Query DB for IM Conversations. This method ensures that a separate conversation
     * is maintained for each far-end JID found in the DB, registers the last read IM
     * of each conversation and hands the unread IMs to the chat manager.
     *
     */
    private boolean dbThreadInitDbReadImConversations()
    {
        Log.d("ScsCommander", "dbThreadInitDbReadImConversations");
        Cursor mCursor;

        if (mDb == null)
        {
            Log.w("ScsCommander", "dbThreadInitDbReadImConversations mDB is null");
            return false;
        }
        // two queries are performed:
        // 1) the first groups by remoteJid, ordered by TIMESTAMP desc,
        // regardless of whether they are unread, thus returning one
        // recorded IM for each separate farEndBareJid found in the DB
        // 2) the second, later on, filters for the unread IMs which are
        // handed to the chat manager
        mCursor = mDb.query(true, getDatabaseTableName(), new String[]{DATABASE_FIELD_ROWID, DATABASE_FIELD_MESSAGE,
                        DATABASE_FIELD_MESSAGE_TITLE, DATABASE_FIELD_REMOTE_JID, DATABASE_FIELD_REMOTE_DISPLAYNAME,
                        DATABASE_FIELD_OUTGOING, DATABASE_FIELD_ISUNREAD, DATABASE_FIELD_DESCRIPTOR_REQUIRED, DATABASE_FIELD_PACKET_TYPE,
                        DATABASE_FIELD_AUTO_CATEGORY, DATABASE_FIELD_PROGRESS, DATABASE_FIELD_STATUS, DATABASE_FIELD_ROOM_NAME, DATABASE_FIELD_CHAT_MODERATOR,
                        DATABASE_FIELD_TIMESTAMP},
                null,
                null,
                DATABASE_FIELD_REMOTE_JID,
                null, DATABASE_FIELD_TIMESTAMP + " DESC",  null);

        if (mCursor == null)
        {
            Log.e("ScsCommander", "readImConversations cursor is null");
            return false;
        }

        Log.d("ScsCommander", "readImConversationsFromStorage process last IM per conv");

        // iterate over all the "first" imConversations in the DB
        mCursor.moveToFirst();


        String fileTransferMessage = null;
        FileTransfer.Status fileTransferStatus = null;
        int fileTransferProgress = 0;
        File file = null;
        final Set<ImConversation> changedConvs = new HashSet<ImConversation>();
        // On an empty result moveToFirst() finds no row. Without this check the do/while would
        // read column values from no row.
        if (mCursor.getCount() > 0)
        {
            do
            {
                int id =  mCursor.getInt(mCursor.getColumnIndex(DATABASE_FIELD_ROWID));
                final String remoteJid = getRemoteJid(mCursor);
                final String remoteDisplayName = getRemoteDisplayName(mCursor);
                final String roomName = getRoomName(mCursor);
                final String packetType = getPacketType(mCursor);
                final String message = getMessage(mCursor);
                final  String messageTitle = getMessageTitle(mCursor);
                final boolean isOutgoing = getIsOutgoing(mCursor);
                final boolean isUnread = getIsUnread(mCursor);
                final boolean descriptorRequired = getIsChatActive(mCursor);
                final boolean isAuto = getIsAuto(mCursor);
                final String chatModerator = getChatModerator(mCursor);
                final boolean isFileTransfer = getIsFileTransfer(mCursor);
                // For file-transfer rows the message column holds the absolute file path written
                // at insert, so it is turned back into a File here. These four variables are
                // reassigned on every file-transfer row before use.
                if (isFileTransfer)
                {
                    fileTransferMessage = message;
                    file = new File(fileTransferMessage);
                    fileTransferStatus = getStatus(mCursor);
                    fileTransferProgress = getProgress(mCursor);
                }
                final Date timestamp = getMessageTimestamp(mCursor);

                Log.d("ScsCommander", "readImConversationsFromStorage " + remoteJid + " " + timestamp.toString());

                final ImConversation conv = getImConversation(remoteJid, null, remoteDisplayName, true, roomName, descriptorRequired, chatModerator);
                if (conv == null)
                {
                    Log.e("ScsCommander", "readImConversationsFromStorage createImConversation fails");
                    continue;
                }

                // "follow" only for an auto message with a non-empty title. For example, title
                // "Away" with isAuto gives "follow"; the same title without isAuto gives "im".
                final String type = (messageTitle != null && messageTitle.length() != 0) && isAuto ? "follow" : "im";

                // Outgoing rows are registered here whether read or unread. The second pass
                // ignores outgoing rows.
                if (isOutgoing)
                {
                   final InstantMessageDescriptor im;
                    // An outgoing row becomes a plain InstantMessageDescriptor only when
                    // descriptorRequired is set and the packet type is neither available nor
                    // unavailable. Otherwise it becomes a PresenceMessageDescriptor.
                    if (descriptorRequired && !packetType.equals(Presence.Type.available.name()) && !packetType.equals(Presence.Type.unavailable.name()))
                    {
                        im = new InstantMessageDescriptor(null, remoteJid, null,  true, message, messageTitle, type, isUnread, isAuto, timestamp, id, roomName, packetType, descriptorRequired, chatModerator);
                    }
                    else
                    {
                        im = new PresenceMessageDescriptor(null, remoteJid, null,  true, message, messageTitle, type, isUnread, isAuto, timestamp, id, roomName, packetType, descriptorRequired, chatModerator);
                    }
                    if (isFileTransfer)
                    {
                        im.setFile(file);
                        im.setProgress(fileTransferProgress);
                        im.setStatus(fileTransferStatus);
                    }
                    registerImMessage(conv, im);
                    changedConvs.add(conv);
                }
                else
                {
                    final InstantMessageDescriptor im;
                    // In this pass an incoming row's descriptor class depends only on the packet
                    // type, not on descriptorRequired.
                    if (isMessagePacketType(packetType))
                    {
                        im = new InstantMessageDescriptor(null, remoteJid, remoteDisplayName,  false, message, messageTitle, type, isUnread, isAuto, timestamp, id, roomName, packetType, descriptorRequired, chatModerator);
                    }
                    else
                    {
                        im = new PresenceMessageDescriptor(null, remoteJid, remoteDisplayName,  false, message, messageTitle, type, isUnread, isAuto, timestamp, id, roomName, packetType, descriptorRequired, chatModerator);
                    }
                    // Incoming unread rows are left to the second pass, which hands them to the
                    // chat manager instead of registering them here.
                    if (!isUnread)
                    {
                        if (isFileTransfer)
                        {
                            im.setFile(file);
                            im.setProgress(fileTransferProgress);
                            im.setStatus(fileTransferStatus);
                        }
                        registerImMessage(conv, im);
                        changedConvs.add(conv);
                    }
                }
            }
            while (!mbDone && mCursor.moveToNext());
        }
        mCursor.deactivate();


        // iterate over all the unread imConversations in the DB
        mCursor = mDb.query(true, getDatabaseTableName(), new String[]{DATABASE_FIELD_ROWID, DATABASE_FIELD_MESSAGE,
                        DATABASE_FIELD_MESSAGE_TITLE, DATABASE_FIELD_REMOTE_JID, DATABASE_FIELD_REMOTE_DISPLAYNAME,
                        DATABASE_FIELD_OUTGOING, DATABASE_FIELD_ISUNREAD, DATABASE_FIELD_DESCRIPTOR_REQUIRED, DATABASE_FIELD_PACKET_TYPE,
                        DATABASE_FIELD_AUTO_CATEGORY, DATABASE_FIELD_PROGRESS, DATABASE_FIELD_STATUS, DATABASE_FIELD_ROOM_NAME, DATABASE_FIELD_CHAT_MODERATOR,
                        DATABASE_FIELD_TIMESTAMP}, //columns
                DATABASE_FIELD_ISUNREAD + " <> 0",    // selection
                null, // selection arguments
                null,
                null, DATABASE_FIELD_TIMESTAMP + " ASC",  null);

        if (mCursor == null)
        {
            Log.e("ScsCommander", "readImConversations mCursor is null");
            return false;
        }

        Log.d("ScsCommander", "readImConversationsFromStorage process unread IMs");

        // iterate over all the unread imConversations in the DB
        mCursor.moveToFirst();
        if (mCursor.getCount() > 0)
        {
            do
            {
                int id =  mCursor.getInt(mCursor.getColumnIndex(DATABASE_FIELD_ROWID));
                Log.d("ScsCommander", "readImConversationsFromStorage ID is  = " + id);
                final String remoteJid = getRemoteJid(mCursor);
                final String remoteDisplayName = getRemoteDisplayName(mCursor);
                final String roomName = getRoomName(mCursor);
                final String packetType = getPacketType(mCursor);
                Log.d("ScsCommander", "readImConversationsFromStorage packetType is  = " + packetType);
                final String message = getMessage(mCursor);
                final String messageTitle = getMessageTitle(mCursor);
                final boolean descriptorRequired = getIsChatActive(mCursor);
                final boolean isOutgoing = getIsOutgoing(mCursor);
                final boolean isUnread = getIsUnread(mCursor);
                final boolean isAuto = getIsAuto(mCursor);
                final String chatModerator = getChatModerator(mCursor);
                final boolean isFileTransfer = getIsFileTransfer(mCursor);
                if (isFileTransfer)
                {
                    fileTransferMessage = message;
                    file = new File(fileTransferMessage);
                    fileTransferStatus = getStatus(mCursor);
                    fileTransferProgress = getProgress(mCursor);
                }
                final Date timestamp = getMessageTimestamp(mCursor);

                Log.d("ScsCommander", "readImConversationsFromStorage " + remoteJid + " " + timestamp.toString() + " '" + message + "'");

                final ImConversation conv = getImConversation(remoteJid, null, remoteDisplayName, true, roomName, descriptorRequired, chatModerator);
                if (conv == null)
                {
                    Log.e("ScsCommander", "readImConversationsFromStorage createImConversation fails");
                    continue;
                }

                final String type = (messageTitle != null && messageTitle.length() != 0) && isAuto ? "follow" : "im";

                if (!isOutgoing)
                {


                    Log.d("ScsCommander", "readImConversationsFromStorage isChatActive is  = " + descriptorRequired);

                    final InstantMessageDescriptor im;
                    // In this pass an incoming row needs both descriptorRequired and a message
                    // packet type to become a plain InstantMessageDescriptor.
                    if (descriptorRequired && isMessagePacketType(packetType))
                    {
                        im = new InstantMessageDescriptor(null, remoteJid, remoteDisplayName, false, message, messageTitle, type, isUnread, isAuto, timestamp, id, roomName, packetType, descriptorRequired, chatModerator);
                    }
                    else
                    {
                        im = new PresenceMessageDescriptor(null, remoteJid, remoteDisplayName, false, message, messageTitle, isUnread, isAuto, type, roomName, packetType, descriptorRequired, chatModerator);
                    }
                    if (isUnread)
                    {

                        Log.d("ScsCommander", "readImConversationsFromStorage this message was unread and message is "+im.getMessage());

                        if (isFileTransfer)
                        {
                            im.setFile(file);
                            im.setProgress(fileTransferProgress);
                            im.setStatus(fileTransferStatus);
                        }
                        mChatMgr.processNewIncomingImMessage(im, true);
                        // The chat manager received this conversation's unread IM directly. Only
                        // conversations with no unread incoming row are passed to
                        // notifyImConversationChange below.
                        changedConvs.remove(conv);
                    }

                }
            }
            while (!mbDone && mCursor.moveToNext());
        }
        mCursor.deactivate();

        // inform the app of the changed convs
        if (!mbDone)
        {
            for (final ImConversation conv : changedConvs)
            {
                mChatMgr.notifyImConversationChange(conv);
            }
        }
        return true;
	}

    /**
     * Returns true unless the packet type is a presence available or unavailable type.
     */
    private boolean isMessagePacketType(final String packetType)
    {
        return !packetType.equals(Presence.Type.available.name()) && !packetType.equals(Presence.Type.unavailable.name());
    }

    /**
     * @param farEndBareJid the bareAddress of the far-end
     * @return the existing imConversation matching the far-end, or null if none
     */
    public synchronized ImConversation getImConversation(final String farEndBareJid)
    {
        return mImConversations.get(farEndBareJid);
    }

    /**
     * @param farEndBareJid the bareAddress of the far-end
     * @param farEndDisplayName the display name of the far end or null if we don't know
     * @param create whether to create the conversation if it is not found
     * @return the matching conversation, either based upon the existing conversations or one newly created, or null
     */
    public synchronized ImConversation getImConversation(final String farEndBareJid, final String farEndFullJid, final String farEndDisplayName, final boolean create, final String roomName, final boolean isActive, final String chatModerator)
    {
        ImConversation conv;

        conv = getImConversation(farEndBareJid);
        if (conv == null && create)
        {
            conv = createImConversation(farEndBareJid, farEndFullJid, farEndDisplayName, roomName, isActive, chatModerator);
        }

        if (conv != null && farEndFullJid != null)
        {
            final String conversationFarEndFullJid = conv.getFarEndFullJid();
            // A different full jid, or none stored yet, re-locks the conversation to the given
            // one.
            if (conversationFarEndFullJid == null || !farEndFullJid.equals(conversationFarEndFullJid))
            {
                Log.d("ScsCommander", "getImConversation re-lock conversation from: " + conversationFarEndFullJid + " to: " + farEndFullJid);
                conv.updateJid(farEndFullJid);
            }
        }
        Log.d("ScsCommander", "getImConversation farEndBareJid " + farEndBareJid + " isActive chat " + (conv != null && conv.isConversationActive()));
        if(conv instanceof MultiUserImConversation)
        {
            final String farEndDisplayNameStored = conv.getFarEndDisplayName();
            if (farEndDisplayNameStored != null && !farEndDisplayName.equals(farEndDisplayNameStored))
            {
                conv.updateDisplayName(farEndDisplayName);
            }
            if(chatModerator != null)
            {
                ((MultiUserImConversation)conv).updateChatModerator(chatModerator);
                // The caller's isActive is applied only when someone else moderates the room.
                // Rooms we moderate keep their current active state.
                if(!chatModerator.equals(StringUtils.parseBareAddress(ScsCommander.getInstance().getScsAgent().getOurBareJid())))
                {
                    ((MultiUserImConversation)conv).updateIsConversationActive(isActive);
                }
            }
        }

        return conv;
    }

    /**
     * Creates and stores an ImConversation for the given far-end bare jid
     *
     * @param farEndBareJid the bare jid for the agent or room in the conversation
     * @param farEndDisplayName the display name of the agent in the conversation
     *
     * @return returns the newly created ImConversation
     */
    public synchronized ImConversation createImConversation(final String farEndBareJid, final String farEndFullJid, final String farEndDisplayName, final String roomName, final boolean isActive, final String chatModerator)
    {
        Log.d("ScsCommander", "createImConversation farEndBareJid " + farEndBareJid);
        ImConversation newConversation = null;
        // Any bare jid containing "conference" becomes a multi-user conversation. Rejoining uses
        // the same test to pick rooms.
        if(farEndBareJid.contains("conference"))
        {
            newConversation = new MultiUserImConversation(farEndBareJid, farEndFullJid, farEndDisplayName, roomName, isActive, chatModerator);

        }
        else
        {
            newConversation = new ImConversation(farEndBareJid, farEndFullJid, farEndDisplayName);
        }
        // Replaces any earlier entry for the same jid. getImConversation reuses an existing one
        // before creating.
        mImConversations.put(farEndBareJid, newConversation);

        // A new conversation starts in the read bucket until an unread message moves it.
        insertConversationWithReadMessages(newConversation.getFarEndBareJid(), newConversation);
        return newConversation;
    }

    /**
     * Registers a message with the specified conversation, updates the read/unread
     * conversation maps and stores the message in the DB if it is not there yet.
     *
     * @param conv the conversation to which to append the descriptor
     * @param im the conversation descriptor to register
     */
    public synchronized boolean registerImMessage(final ImConversation conv, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "registerImMessage conv " + conv.getFarEndBareJid() + " '" + im.getMessage() + "'");
        conv.addMessage(im);

        // mark the far-end farEndBareJid participant as unread or read
        if (im.isUnread())
        {
            if (insertConversationWithUnreadMessages(conv.getFarEndBareJid(), conv, im))
            {
                mChatMgr.notifyUnreadMessagesCountChanged();
            }
        }
        else if (mConversationsWithUnreadMessages.get(conv.getFarEndBareJid()) == null)
        {
            // only move to the read bucket when no unread messages are pending
            insertConversationWithReadMessages(conv.getFarEndBareJid(), conv);
        }

        // -1 marks a message not yet stored. Messages rebuilt from the DB with their row id are
        // not inserted again.
        if (im.getDbId() == -1)
            dbInsertImMessage(conv, im);

        return true;
    }

    /**
     * Registers a MUC presence message with the specified conversation and
     * stores it in the DB if it is not there yet.
     *
     * @param conv the conversation to which to append the descriptor
     * @param im the conversation descriptor to register
     */
    public synchronized boolean registerMUCPresenceMessage(final ImConversation conv, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "registerMUCPresenceMessage conv " + conv.getFarEndBareJid() + " '" + im.getMessage() + "'");
        conv.addMessage(im);
        if (im.getDbId() == -1)
            dbInsertImMessage(conv, im);

        return true;
    }

    /**
     * Mark the descriptor message of the specified conversation as read.
     * The specified InstantMessageDescriptor is marked as read.
     *
     * @param conv the conversation of the IM
     * @param iter the iterator obtained from a recent call to getUnreadMessageHistoryIterator
     * @param im the previously posted descriptor to mark as read
     */
    protected synchronized boolean markConversationImMessageAsRead(final ImConversation conv, final Iterator<InstantMessageDescriptor> iter, final InstantMessageDescriptor im)
    {
        if (conv == null || im == null)
        {
            Log.d("ScsCommander", "markConversationImMessageAsRead invalid params: conv " + conv + " im " + im);
            return false;
        }

        Log.d("ScsCommander", "markConversationImMessageAsRead " + conv.getFarEndBareJid());

        // Only an unread IM is touched. The iterator is passed along so the conversation can
        // advance or remove through it.
        if (im.isUnread())
        {
            conv.markImMessageAsRead(iter, im);
            dbImMessageMarkAsRead(conv, im);
        }

        return true;
    }

    private synchronized boolean markConversationAsRead(final ImConversation conv)
    {
        if (conv == null)
            return false;

        Log.d("ScsCommander", "markConversationAsRead " + conv.getFarEndBareJid());

        // The count change is announced only when the conversation was actually in the unread
        // bucket.
        if (mConversationsWithUnreadMessages.remove(conv.getFarEndBareJid()) != null)
        {
            insertConversationWithReadMessages(conv.getFarEndBareJid(), conv);
            mChatMgr.notifyUnreadMessagesCountChanged();
        }
        return true;
    }

    /** Marks all the messages of the conversation as read, in memory and in the DB,
     * and moves the conversation to the map of conversations with read message history
     * @param conv the conversation to mark as read
     * @return false if conv is null
     */
    public synchronized boolean markAllConversationImMessagesAsRead(final ImConversation conv)
    {
        if (conv == null)
            return false;

        Log.d("ScsCommander", "markAllConversationImMessagesAsRead " + conv.getFarEndBareJid());

        // Runs in memory first, then a queued DB update, then the bucket move. The DB write
        // happens later on the DB thread.
        conv.markAllImMessagesAsRead();
        dbMarkAllConversationImMessagesAsRead(conv);
        markConversationAsRead(conv);
        return true;
    }

    /**
     * Iterate on all unread conversations to retrieve and notify the application of
     * unread IM/Presence messages
     */
    public synchronized void processUnreadImMessages()
    {
        Log.d("ScsCommander", "processUnreadImMessages");
        for (final ImConversation conv : getConversationsWithUnreadMessages().values())
        {
            final Iterator<InstantMessageDescriptor> iter = conv.getUnreadMessageHistoryIterator();
            while (iter.hasNext())
            {
                final InstantMessageDescriptor im = iter.next();
                mChatMgr.processUnreadImNotification(im, true);
            }
        }
    }

    public synchronized void terminate()
    {
        Log.d("ScsCommander", "terminate " + mIsInitialized);

        if (!mIsInitialized) return;
        mIsInitialized = false;
        mIsWaitingForConnect = false;

        // Set before terminateDb so the read loops on the DB thread stop early as well.
        mbDone = true;

        // Waits up to 1000 ms. The queue and maps are cleared even when the thread has not exited
        // yet.
        terminateDb(WAIT_FOR_THREAD_TO_EXIT_TIMEOUT_MSEC);
        mDbCommandQueue.clear();
        mImConversations.clear();
        mConversationsWithReadMessages.clear();
        mConversationsWithUnreadMessages.clear();
    }

    /** This method inserts / appends chat-message entries to the existing map
     * of conversations with unread messages. Under no circumstance then would a call to
     * this method appear to REMOVE a conversation entry from this map.
     *
     * @param conversationBareJid the conversation for which to insert
     * @param conversation the ImConversation for the conversation
     * @param im the new unread message
     */
    private synchronized boolean insertConversationWithUnreadMessages(final String conversationBareJid,
                                                                      final ImConversation conversation, final InstantMessageDescriptor im)
    {
        Log.d("ScsCommander", "insertConversationWithUnreadMessage " + conversationBareJid);

        // the current insert request is to insert it to the unread bucket, but if it was in the
        // read bucket earlier, remove it from the read bucket.
        mConversationsWithReadMessages.remove(conversationBareJid);

        final ImConversation prevConversation = mConversationsWithUnreadMessages.get(conversationBareJid);
        if (prevConversation == null)
        {
            mConversationsWithUnreadMessages.put(conversationBareJid, conversation);
        }
        else
        {
            Log.d("ScsCommander", "insertConversationWithUnreadMessage new IM: " + im.formatImTimestamp() + " last " + conversation.getLastOutstanding().formatImTimestamp());
            // Returns whether the new IM compares at least equal to the conversation's last
            // outstanding one. The caller announces a changed unread count only then.
            return im.compareTo(conversation.getLastOutstanding()) >= 0;
        }
        return true;
    }

    /**
     * Inserts the conversation into the map of conversations with read messages,
     * and removes the same conversation from the map of conversations with unread messages.
     *
     * @param conversationBareJid the conversation for which to insert
     * @param conversation the ImConversation for the conversation
     */
    private synchronized void insertConversationWithReadMessages(final String conversationBareJid, final ImConversation conversation)
    {
        // the current insert request is to insert it to the read bucket, but if it was in the
        // unread bucket earlier, remove it from the unread bucket.
        Log.d("ScsCommander", "insertConversationWithReadMessages " + conversationBareJid);

        mConversationsWithUnreadMessages.remove(conversationBareJid);
        mConversationsWithReadMessages.put(conversationBareJid, conversation);
    }

    public synchronized Map<String, ImConversation> getConversationsWithUnreadMessages()
    {
        return mConversationsWithUnreadMessages;
    }

    public synchronized Map<String, ImConversation> getConversationsWithReadMessages()
    {
        return mConversationsWithReadMessages;
    }

    public synchronized int getNumberOfContactsWithUnreadMessages()
    {
        return mConversationsWithUnreadMessages.size();
    }

    public synchronized int getNumberOfContactsWithReadMessages()
    {
        return mConversationsWithReadMessages.size();
    }


    /**
     * This method updates an existing message.
     *
     * @param conv the conversation of the im
     * @param im the descriptor of the im
     * @param newMsg the replacement message
     * @return true if successful
     */
    public  boolean updateMessage(final ImConversation conv, final InstantMessageDescriptor im, final String newMsg)
    {
        if (conv == null || im == null)
        {
            Log.e("ScsCommander", "updateMessage invalid parameters " + conv + " " + im);
            return false;
        }

        // Refused below when the message has no DB row, so memory and DB stay in step.
        Log.d("ScsCommander", "updateMessage " + conv.getFarEndBareJid() + " " + im.getMessage() + ":" + newMsg + " " + im.getStatus());

        if (im.getDbId() == -1)
        {
            // if not in the DB, then shouldn't be updating it
            Log.e("ScsCommander", "updateMessage im does not exist " + conv + " " + im);
            return false;
        }

        im.updateMessage(newMsg);
        dbUpdateImMessage(conv, im);

        mChatMgr.notifyImConversationChange(conv);

        return true;
    }


    /**
     * This method sends a new ImMessage to the farEnd of the specified
     * ImConversation object and registers it in the conversation.
     *
     * @param conv the conversation to which the message is to be sent
     * @param im the descriptor for the message to be sent
     * @param send if false then this method only registers the IM in the local conversation
     * @return true if successful
     */
    public boolean sendMessage(final ImConversation conv, final InstantMessageDescriptor im, final boolean send)
    {
        if (conv == null || im == null)
        {
            Log.e("ScsCommander", "sendMessage invalid parameters " + conv + " " + im);
            return false;
        }

        final String farEndFullJid = conv.getFarEndFullJid();
        if (farEndFullJid != null)
        {
            final Date lastActivity = conv.getLastActivityDate();
            // doUnlock is true when no last activity is known, or when it is 180 s or more old.
            // For example, activity 200 s ago means 200000 ms is not under 180000 ms, so the
            // conversation is unlocked; activity 60 s ago keeps the lock.
            boolean doUnlock = lastActivity != null && lastActivity.getTime() + INACTIVITY_UNLOCK_MSECS > System.currentTimeMillis() ? false : true;
            if (doUnlock)
            {
                Log.d("ScsCommander", "sendMessage unlock conversation from  " + farEndFullJid);
                conv.updateJid(null);
            }
            else
            {
                Log.d("ScsCommander", "sendMessage to " + farEndFullJid);
            }
        }

        if (send)
        {
            final ScsAgentService.LocalBinder agent = ScsCommander.getInstance().getScsAgent();
            if (agent == null)
            {
                Log.e("ScsCommander", "sendMessage failed agent is null");
                return false;
            }
            // Sent to the bare address of the destination, whether or not the conversation is
            // locked.
            final ScsResult result = agent.sendInstantMessage(StringUtils.parseBareAddress(conv.getFarEndMessageDestination()), im.getMessage());

            if (result != ScsResult.SCS_OK)
            {
                return false;
            }
        }
        // Registered only after a successful send, or always when send is false. A failed send
        // leaves nothing in the conversation or the DB.
        registerImMessage(conv, im);
        mChatMgr.notifyImConversationChange(conv);
        return true;
    }


    /**
     * This method removes the specified conversation from the lists of maintained conversations,
     * regardless of whether is was in the map of unread or read messages.
     *
     * @param conv the conversation to remove
     * @return true if successful
     */
    public synchronized boolean clearImConversation(final ImConversation conv)
    {
        if (conv == null)
        {
            Log.e("ScsCommander", "clearImConversation invalid parameter conv");
            return false;
        }

        Log.d("ScsCommander", "clearImConversation conv " + conv.getFarEndBareJid());

        // The room is left or destroyed before local state is dropped.
        exitChatRoom(conv);
        mConversationsWithUnreadMessages.remove(conv.getFarEndBareJid());
        mConversationsWithReadMessages.remove(conv.getFarEndBareJid());
        // The object stays in mImConversations, so a later getImConversation returns the same, now
        // empty, conversation.
        conv.clear();
        dbDeleteAllConversationImMessages(conv);
        return true;
    }

    /** Exit the chat room when a user clears a group chat conversation: the moderator
     * destroys the room, a participant leaves it.
     *
     * @param conv - the conversation instance which is being cleared
     */
    private void exitChatRoom(final ImConversation conv)
    {
        Log.d("ScsCommander",":: exitChatRoom Exiting group chat room on event of delete conversation"+conv.getFarEndBareJid());
        final ScsAgentService.LocalBinder agent = ScsCommander.getInstance().getScsAgent();
        final Context ctx = ScsCommander.getInstance().getApplicationContext();
        if(agent != null)
        {
            final MultiUserChat multi = agent.getOnGoingMUCObject(conv.getFarEndBareJid());
            // Only for a jid containing "@conference" with a live MUC object. Both jids are
            // compared as bare addresses.
            if(multi != null && conv.getFarEndBareJid().contains("@conference"))
            {
                if(StringUtils.parseBareAddress(conv.getChatModeratorJID()).equals(agent.getOurBareJid()))
                {
                    Log.d("ScsCommander", ":: exitChatRoom logged in user is the moderator of this group thus destroying group");
                    try
                    {
                        multi.destroy(ctx.getResources().getString(R.string.moderator_deleted_chat), null);
                    }
                    catch(final XMPPException e)
                    {
                        // A failed destroy is only logged; local clearing still goes ahead.
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.d("ScsCommander",":: exitChatRoom Logged in user is participant of room," +
                            " thus making him leave the chat room on event of deleting conversation");
                    multi.leave();
                }
            }
        }
    }

    /**
     * This method removes all conversations from the lists of maintained conversations
     */
    public void clearAllImConversations()
    {
        Log.d("ScsCommander", "clearAllImConversations");

        for (final ImConversation conv : mImConversations.values())
        {
            // Each conversation is cleared through the chat manager, with false as its second
            // argument.
            mChatMgr.clearImConversation(conv, false);
        }
    }
    // --------------------------------------------------------------------------------------------

    // additional utilities

    /**
     * Returns true if one of the significant parameters has changed which may lead to having to
     * reinitialize the state of this component
     */
    private boolean isReinitializationRequired()
    {
        final String userEnteredServerName = ScsCommander.getInstance().getUserEnteredServerName();
        final String username = ScsCommander.getInstance().getUserName();

        Log.d("ScsCommander", "isReinitializationRequired user-entered server name " + userEnteredServerName + " username " + username);

        // A change in either value selects a different DB file and table.
        final boolean serverChanged = !userEnteredServerName.equals(mServerName);
        boolean usernameChanged = !username.equals(mUserName);
        if (!serverChanged && !usernameChanged)
        {
            return false;
        }
        Log.d("ScsCommander", "isReinitializationRequired user-entered server name or username changed request reconnect");
        return true;
    }

    private int getUnReadMessagesCount()
    {
        int unreadCount = 0;
        // Counts every unread IM in unread-bucket conversations. For example, two conversations
        // with 3 and 1 unread give 4.
        for (final ImConversation conv : ImConversationManager.this.getConversationsWithUnreadMessages().values())
        {
            final Iterator<InstantMessageDescriptor> iter = conv.getUnreadMessageHistoryIterator();
            while (iter.hasNext())
            {
                iter.next();
                ++unreadCount;
            }
        }
        return unreadCount;
    }

    /**
     * Returns the name of this manager
     */
    @Override
    public String getComponentName()
    {
        return ImConversationManager.class.getSimpleName();
    }

    /**
     * This call notifies the commander manager that the application settings have changed.
     *
     * @param app the singleton SCS Commander application
     * @return true if the component needs to be reinitialized
     */
    @Override
    public synchronized boolean onApplicationSettingsChanged(final ScsCommander app)
    {
        Log.d("ScsCommander", "onApplicationSettingsChanged");

        // The owned-room count is reset to 0 on every settings change, before checking whether
        // reinitialization is needed.
        resetPreferenceForRoomModerator();

        return isReinitializationRequired();
    }

    /**
     * Reinitializes the component if the server name or the username have changed.
     *
     * @param app the application instance
     * @param scsAgent the scs-agent with which to reconnect
     */
    @Override
    public void onApplicationReconnect(final ScsCommander app, final ScsAgentService.LocalBinder scsAgent)
    {
        Log.d("ScsCommander", "onApplicationReconnect");
        if (isReinitializationRequired())
        {
            // Rebuilds state under the new user and server, which means a different DB file and
            // table.
            terminate();
            initialize();
        }
    }

    /**
     * Initializes the component when the application starts.
     *
     * @param app the application instance
     */
    @Override
    public void onApplicationStarted(final ScsCommander app)
    {
        initialize();
    }

    /** Initializes the DB if it was waiting for the connection, otherwise processes the
     *  unread messages and rejoins the MUC rooms.
     * @param app            the application instance
     * @param xmppConnection the XMPP connection
     * @param connected      whether the connection is established
     */
    @Override
    public synchronized void onXmppConnected(final ScsCommander app, final XmppConnection xmppConnection, final boolean connected)
    {
        Log.d("ScsCommander", "onXmppConnected");
        // Only the first connect after a delayed initialize opens the DB; that thread then reads
        // and rejoins by itself. Every other call, including connected == false, re-announces
        // unread messages and rejoins rooms.
        if (mIsWaitingForConnect && connected)
        {
            mIsWaitingForConnect = false;
            initializeDb();
        }
        else
        {
            processUnreadImMessages();
            rejoinMUCRoomsAsync(app);
            Log.d("ScsCommander", "onXmppConnected rejoin done");
        }
    }


    /**
     * Announces the number of unread messages by speech once the application is operational.
     *
     * @param app   the application instance
     * @param serverInformation information about the server
     */
    @Override
    public void onAppOperational(final ScsCommander app, final ServerInformation serverInformation)
    {
        Log.d("ScsCommander", "onAppOperational");

        int unreadCount = getUnReadMessagesCount();
        if (unreadCount > 0)
        {
            final Resources resources = app.getResources();
            // The count is passed twice: once to pick the plural form, once as the format
            // argument.
            final String headline = resources.getQuantityString(R.plurals.text_to_speech_unread_im_count_messages, unreadCount, unreadCount);
            final ScsUserFeedbackRenderer scsUserFeedbackRenderer = app.getScsUserFeedbackRenderer();
            scsUserFeedbackRenderer.provideUserSpeechFeedback(headline);
        }

    }

    @Override
    public void onScsAgentServiceBound(final ScsCommander app, final ScsAgentService.LocalBinder scsAgent)
    {
    }

    @Override
    public synchronized void onXmppDisconnected(final ScsCommander app)
    {
        // unlock every conversation from the far-end full jid it was locked to
        Log.d("ScsCommander", "onXmppDisconnected");

        // Full jids from the old session are dropped, so conversations start unlocked after
        // reconnecting.
        for (final ImConversation conv : mImConversations.values())
        {
            final String farEndFullJid = conv.getFarEndFullJid();
            if (farEndFullJid != null)
            {
                Log.d("ScsCommander", "onXmppDisconnected conversation unlock: " + farEndFullJid);
                conv.updateJid(null);
            }
        }
    }

    @Override
    public void onScsAgentServiceUnbound(final ScsCommander app)
    {

    }

    @Override
    public void onApplicationRestarted(final ScsCommander app)
    {
        initialize();
    }

    @Override
    public void onApplicationShutdown(final ScsCommander app, final ScsCommander.AppShutdownOrigin origin)
    {
        // The chat manager is shut down first, then the DB thread is stopped and the maps are
        // cleared.
        mChatMgr.onApplicationShutdown(app, origin);
        terminate();
    }

    @Override
    public void onUserImInfoObtained(final ScsCommander app, final ScsUserImInfo userImInfo)
    {
    }

    @Override
    public void onMediaMounted(final ScsCommander app)
    {
    }

    @Override
    public void onMediaUnMounted(final ScsCommander app)
    {

    }

    @Override
    public void onNetworkConnected(final ScsCommander app)
    {
    }

    @Override
    public void onNetworkDisconnected(final ScsCommander app)
    {

    }

    /** Rejoins, on a separate thread, all active MUC rooms of the known conversations.
     * If a room no longer exists on the server the user is told so, and if we were its
     * moderator the stored count of owned rooms is decremented.
     *
     * @param commander - instance of ScsCommander
     */
    private void rejoinMUCRoomsAsync(final ScsCommander commander)
    {
        // Runs on a new thread, so the caller does not wait for the rejoin results.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(commander != null)
                {
                    // Both buckets are copied into one map. A jid sits in at most one bucket, so
                    // each conversation is visited once.
                    final Map<String, ImConversation> allConversations = new HashMap<String, ImConversation>();
                    synchronized (ImConversationManager.this)
                    {
                        allConversations.putAll(getConversationsWithReadMessages());
                        allConversations.putAll(getConversationsWithUnreadMessages());
                    }
                    for (Map.Entry<String, ImConversation> entry : allConversations.entrySet())
                    {
                        final ImConversation conv = entry.getValue();
                        // Only active rooms are rejoined.
                        if(conv.getFarEndBareJid().contains("conference") && conv.isConversationActive())
                        {
                            final ScsResult result = commander.getScsAgent().reJoinMUCRoom(conv.getFarEndBareJid());
                            if(result.equals(ScsResult.SCS_OK))
                            {
                                Log.e("ScsCommander", "rejoinMUCRoomsAsync :: rejoining room sucssesful for "+conv.getFarEndBareJid());
                            }
                            else
                            {
                                Log.e("ScsCommander", "rejoinMUCRoomsAsync :: this room does not exist on server now "+conv.getFarEndBareJid());
                                Log.e("ScsCommander", "rejoinMUCRoomsAsync :: RoomModerator JID  "+StringUtils.parseBareAddress(conv.getChatModeratorJID()));
                                Log.e("ScsCommander", "rejoinMUCRoomsAsync :: Our  JID  "+commander.getScsAgent().getOurBareJid());
                                if(StringUtils.parseBareAddress(conv.getChatModeratorJID()).equals(commander.getScsAgent().getOurBareJid()))
                                {
                                    Log.e("ScsCommander", "rejoinMUCRoomsAsync :: this room does not exist on server now "+conv.getFarEndBareJid()
                                            +" thus decrementing owner ship count for moderator");


                                    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance()
                                            .getApplicationContext());
                                    // Decremented once per vanished room we moderated, and never
                                    // below 0: 1 becomes 0, and 0 stays 0.
                                    int sOwnerOfGroupChats = settings.getInt("OWNER_OF_SCS_GROUP_CHATS", 0);
                                    sOwnerOfGroupChats--;
                                    if(sOwnerOfGroupChats < 0)
                                    {
                                        sOwnerOfGroupChats = 0;
                                    }

                                    Log.e("ScsCommander", "rejoinMUCRoomsAsync :: noOfGroupChatsAlreadyOwned  sOwnerOfGroupChats = "+sOwnerOfGroupChats);
                                    settings.edit().putInt("OWNER_OF_SCS_GROUP_CHATS", sOwnerOfGroupChats).commit();

                                }
                                // The user is told about every room that could not be rejoined,
                                // moderated or not.
                                commander.getScsUserFeedbackRenderer().
                                        provideUserFeedback(commander.getResources().getString(R.string.muc_room_does_not_exists,
                                                        StringUtils.parseName(conv.getFarEndBareJid())),
                                                ScsUserFeedbackRenderer.TextDuration.LENGTH_SHORT, null);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /** This method resets the value of the shared preference
     *  which holds the number of group chat rooms owned by the logged in user currently.
     *
     */
    private void resetPreferenceForRoomModerator()
    {
        Log.e("ScsCommander", "resetPreferenceForRoomModerator :: resetting preference value of no. " +
                "of rooms owned by logged in user.");
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                ScsCommander.getInstance().getApplicationContext());
        settings.edit().putInt("OWNER_OF_SCS_GROUP_CHATS", 0).commit();
    }

    /**
     * Creates and upgrades the database of the ImConversationManager.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(final Context context)
        {
            // The file name depends on the user and server, so the helper may only be created
            // after initialize has set mUserName.
            super(context, ImConversationManager.this.getDatabaseName(), null, DATABASE_VERSION);
            Log.d("ScsCommander", "ImConversationManager database ctor " + ImConversationManager.this.getDatabaseName());
        }

        @Override
        public void onCreate(final SQLiteDatabase db)
        {
            String sql = getDataBaseCreateStatement();
            db.execSQL(sql);
            Log.d("ScsCommander", "ImConversationManager database create " + getDatabaseTableName());
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
        {
            Log.w("ScsCommander", "ImConversationManager Upgrading database from version " + oldVersion + " to " + newVersion + "");
            // Cases do not fall through. Each case lists every column its version lacks up to
            // version 5: version 2 gets eight columns, version 3 six, version 4 four. A new
            // version must add its columns to every case.
            switch (oldVersion)
            {
                case 2:
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_MESSAGE_TITLE + " text default null");
                    // The default 0 makes existing rows read as plain messages.
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_AUTO_CATEGORY + " integer not null default '0'");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_PROGRESS + " integer default null");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_STATUS + " integer default null");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_ROOM_NAME + " text default null");
                    // A not-null column added to existing rows needs a default. Old rows get
                    // packet type 'chat' here and descriptorrequired 1 below.
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_PACKET_TYPE + " text not null default 'chat'");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_DESCRIPTOR_REQUIRED + " integer not null default '1'");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_CHAT_MODERATOR + " text default null");
                    break;
                case 3:
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_PROGRESS + " integer default null");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_STATUS + " integer default null");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_ROOM_NAME + " text default null");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_PACKET_TYPE + " text not null default 'chat'");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_DESCRIPTOR_REQUIRED + " integer not null default '1'");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_CHAT_MODERATOR + " text default null");
                    break;
                case 4:
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_ROOM_NAME + " text default null");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_PACKET_TYPE + " text not null default 'chat'");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_DESCRIPTOR_REQUIRED + " integer not null default '1'");
                    db.execSQL("alter table " + getDatabaseTableName() + " add column " + DATABASE_FIELD_CHAT_MODERATOR + " text default null");
                    break;
                default:
                    // any other older version: recreate the table
                    db.execSQL("drop table if exists " + getDatabaseTableName());
                    onCreate(db);
            }
        }
    }
}
