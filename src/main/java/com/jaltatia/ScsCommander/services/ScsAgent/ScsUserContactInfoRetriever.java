package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * A utility class to retrieve user contact info with retry.
 */
public class ScsUserContactInfoRetriever
{
    private static ScsLog Log = new ScsLog(ScsUserContactInfoRetriever.class);
    Context mContext;
    ScsAgentService mAgent;

    /**
     * A dummy handle passed to getUserContactInformation.
     */
    private static final int CONTACT_INFO_HANDLE = 6084516;

    /**
     * Delay in milliseconds between polls in the retrieving loop.
     */
    private static final int CONTACT_INFO_TIMEOUT_MSEC = 5000;

    /**
     * Set to true when a request fails. This indicates that we need
     * to keep trying.
     */
    private boolean mbFailed = false;

    protected synchronized boolean isFailed()
    {
        return mbFailed;
    }

    protected synchronized void setFailed( boolean bValue )
    {
        mbFailed = bValue;
    }

    /**
     * The result we were looking for, this will be available right after done
     * is true.
     */
    private ScsUserContactInfo mUserContactInfo;

    protected void setUserContactInfo(ScsUserContactInfo contactInfo)
    {
        mUserContactInfo = contactInfo;
    }

    public ScsUserContactInfo getUserContactInfo()
    {
        return mUserContactInfo;
    }

    /**
     * True when we are done retrieving.
     */
    private boolean mbDone = false;

    /**
     * Main worker thread.
     */
    Thread mThread;

    /**
     * The result listener used to receive result from
     * {@link ScsAgentService#getUserContactInformation}.
     */
    private ScsResultListener mResultListener = new ScsResultListener(toString()) {
        @Override
        public void onGetUserContactInformationResult( ScsResult scsResult,
                                                       ScsUserContactInfo scsInfo,
                                                       int handle )
        {
            ScsUserContactInfoRetriever.this.onContactInfoResult( scsResult, scsInfo, handle );
        }
    };

    /**
     * Resets the result and done flag and starts a new worker thread. getUserContactInfo stays
     * null until a successful result arrives.
     */
    public void retrieve(Context context, ScsAgentService agent)
    {
        mContext = context;
        mAgent = agent;
        mUserContactInfo = null;
        setIsDone( false );
        startThread();
    }

    /**
     * Returns true if we are done retrieving and
     * {@link ScsUserContactInfoRetriever#getUserContactInfo} information will return users
     * contact info.
     */
    public synchronized boolean isDone()
    {
        return mbDone;
    }

    public synchronized void setIsDone( boolean bValue )
    {
        mbDone = bValue;
    }

    /**
     * Runs on the listener's delivery thread, not the worker thread. On success it stores the
     * info, reports it and stops polling. On a generic failure it sets the failed flag so the next
     * poll sends a new request.
     */
    protected void onContactInfoResult( ScsResult scsResult, ScsUserContactInfo scsInfo,
            int handle )
    {
        Log.d( "ScsCommander", "ScsUserContactInfoRetriever getUserContactInformation " + scsResult.toString() );
        if ( scsResult == ScsResult.SCS_OK && scsInfo != null ) {
            setUserContactInfo(scsInfo);
            if ( !isDone() ) {
                mAgent.onContactInfoResult(scsResult, scsInfo);
            }
            // finish sets done, so the trailing report below is skipped and success is reported
            // only once.
            finish();
        }
        else if (scsResult == ScsResult.SCS_UNAUTHORIZED)
        {
            Log.e("ScsCommander", "ScsUserContactInfoRetriever getUserContactInformation unauthorized - aborting");
            if ( !isDone() ) {
                mAgent.onContactInfoResult( scsResult, scsInfo );
            }
            finish();
        }
        else {
            Log.d( "ScsCommander", "ScsUserContactInfoRetriever getUserContactInformation failure "
                    + scsResult.toString() );
            // The worker loop picks this up after its current sleep, so retries happen at most
            // every 5 seconds.
            setFailed( true );
        }
        if ( !isDone() ) {
            mAgent.onContactInfoResult( scsResult, scsInfo );
        }
    }

    protected void startThread()
    {
        mThread = new Thread( null, new Runnable() {
            public void run()
            {
                ScsUserContactInfoRetriever.this.doGetInfo();
            }
        }, "UserContactInfoThread" );
        mThread.start();
    }

    /**
     * Worker loop: sends a request only when the previous one failed, then sleeps 5000 ms, and
     * repeats until finish marks it done.
     */
    private void doGetInfo()
    {
        // The listener must be started before the first request so the result callback is not
        // missed. It is stopped after the loop ends.
        mResultListener.start( mContext );

        /*
         * set this to true to trigger the first listen request. after this, it
         * is reset to false.
         */
        setFailed( true );

        while ( !isDone() ) {
            if ( isFailed() ) {
                setFailed( false );
                Log.d("ScsCommander", "ScsUserContactInfoRetriever calling getUserContactInformation");
                if (mAgent.getUserContactInformation(mResultListener, CONTACT_INFO_HANDLE) != ScsResult.SCS_OK)
                {
                    // A request that could not even be sent is retried on the next pass.
                    setFailed(true);
                }
            }

            // finish interrupts this sleep. The exception is ignored because the loop condition
            // re-checks isDone.
            try {
                Thread.sleep( CONTACT_INFO_TIMEOUT_MSEC );
            }
            catch ( InterruptedException e ) {
            }
        }

        mResultListener.stop( mContext );
        Log.d( "ScsCommander", "ScsGetUserInforRetriever is done" );
    }

    /**
     * Finish retrieving. This sets flag that we are done and interrupts the
     * thread to stop sleeping in the main fetching loop.
     */
    protected void finish()
    {
        setIsDone( true );
        // We also need to wake up the thread so it doesn't wait until timeout
        // before finishing.
        mThread.interrupt();
    }
}
