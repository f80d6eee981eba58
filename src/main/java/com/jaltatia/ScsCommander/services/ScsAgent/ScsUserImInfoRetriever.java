/*
 * Runs one asynchronous request for a user's IM info, either through ScsAgentService or through a
 * RestClient, and reports the outcome back to the agent. retrieve resets state and calls
 * doGetInfo, which starts mResultListener and issues the request. The answer arrives through the
 * listener in onImInfoResult, which stops the listener, keeps the info on success and forwards the
 * result in single-port or parallel form. The synchronized mbDone flag is shared by the
 * immediate-failure path and the callback path, and each path calls finish, so later results are
 * dropped. retrieve must run before any result arrives because it sets mAgent and mContext.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.Context;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

public class ScsUserImInfoRetriever
{
	private static ScsLog Log = new ScsLog(ScsUserImInfoRetriever.class);
	/**
	 * Fixed handle value passed with every getUserImInformation request.
	 */
	private static final int IM_INFO_HANDLE = 128451;
	private ScsUserImInfo mUserImInfo;
	ScsAgentService mAgent;
	Context mContext;
	/**
	 * retrieve sets this to false and finish sets it to true. Once it is true, incoming results
	 * are logged but not forwarded.
	 */
	private boolean mbDone = false;
	private String mImRequestPrefix = "";

	/**
	 * Fixed at construction and passed to the agent with parallel responses, so the agent can tell
	 * which port's request answered.
	 */
	private int mPort;

	public ScsUserImInfoRetriever(int port)
	{
		mPort = port;
	}
	
	private boolean mIsUserEnteredPortInUI = false;
	
	/**
	 * Relays the asynchronous IM info answer to onImInfoResult. The listener's tag is this
	 * retriever's toString.
	 */
	private ScsResultListener mResultListener = new ScsResultListener(this.toString())
	{
		@Override
		public void onGetUserImInfoResult(ScsResult result, ScsUserImInfo userImInfo, int usid)
		{
			ScsUserImInfoRetriever.this.onImInfoResult(result, userImInfo, usid);
		}
	};
	
	protected void setUserImInfo(ScsUserImInfo imInfo)
	{
		mUserImInfo = imInfo;
	}
	
	public ScsUserImInfo getUserImInfo()
	{
		return mUserImInfo;
	}

	/**
	 * Clears mUserImInfo before requesting, so a failed retry reports null rather than an earlier
	 * result.
	 */
	public void retrieve(Context context, ScsAgentService agent, boolean isUserEnteredPortInUI, String imRequestPrefix)
	{
		mContext = context;
		mAgent = agent;
		mUserImInfo = null;
		mIsUserEnteredPortInUI = isUserEnteredPortInUI;
		mImRequestPrefix = imRequestPrefix;
		setIsDone(false);
		doGetInfo();
	}

	/**
	 * Synchronized so that the request path and the result callback see the same done flag.
	 */
	public synchronized boolean isDone()
	{
		return mbDone;
	}
	
	public synchronized void setIsDone( boolean bDone )
	{
		mbDone = bDone;
	}
	/**
	 * Stops the listener first so that no further results arrive. Stores userImInfo only when the
	 * result is SCS_OK and the info is non-null, so on failure getUserImInfo stays null from
	 * retrieve.
	 */
	protected void onImInfoResult(ScsResult result, ScsUserImInfo userImInfo, int usid)
	{
		Log.d("ScsCommander", "ScsUserImInfoRetriever getUserImInformation " + result.toString());
		mResultListener.stop(mContext);
		if (result == ScsResult.SCS_OK && null != userImInfo)
		{
			setUserImInfo(userImInfo);
		}
		if( !isDone() )
		{
			// In parallel mode the raw userImInfo and mPort are forwarded. When the user set a
			// port in settings, the request prefix is passed too. In single-port mode the agent
			// gets the stored info, which is null on failure.
			if(mAgent.isParallelRequestRequired())
			{
				Log.d("==== onImInfoResult :: isParallelRequestRequired : Scsresult : " + result + "port is :" + mPort);
				if(ScsCommander.getInstance().isUserSpecifiedPortInSettings()) {
				Log.d("==== onImInfoResult :: isParallelRequestRequired because User Specified Port In Settings : prefix  - " + mImRequestPrefix + " port : " + mPort);
				mAgent.onConcurrentImInfoResponseForUserEnteredPort(result, userImInfo, usid, mPort, mImRequestPrefix);
				}
				else mAgent.onConcurrentImInfoResponse(result, userImInfo, usid,mPort);
			}
	        else
            {
		      Log.i(" ==== onImInfoResult() : Single port connection case result : " + result + "  port is :" + mPort);
		      mAgent.onImInfoResult(result, getUserImInfo());
            }
			finish();
		}
		else
		{
		    // A result arriving after finish is dropped here.
		    Log.d("==== onImInfoResult else response not passed to scsagent  Scsresult " + result + "port is " + mPort);
		}
	}

	/**
	 * The listener starts before the request is issued. If the agent refuses the request
	 * immediately, the listener is stopped, the failure is reported with null info and the
	 * retriever finishes.
	 */
	private void doGetInfo()
	{
		mResultListener.start(mContext);
		if( !isDone() )
		{
			Log.d("ScsCommander", "ScsUserImInfoRetriever calling getUserImInformation");
			ScsResult result = mAgent.getUserImInformation(mResultListener, IM_INFO_HANDLE, mImRequestPrefix);
			if( ScsResult.SCS_OK != result )
			{
				if( !isDone() )
				{
					mResultListener.stop(mContext);
					mAgent.onImInfoResult( result, getUserImInfo() );
					finish();
				}
			}
		}
	}

	protected void finish()
	{
		Log.d("ScsCommander", "ScsGetUserInforRetriever is done");
		setIsDone(true);
	}

	/**
	 * Same flow as doGetInfo() but the request goes through the given RestClient. An immediate
	 * non-OK result is still reported to mAgent, followed by finish.
	 */
	private void doGetInfo(RestClient restClient)
	{
		mResultListener.start(mContext);
		if( !isDone() )
		{
			Log.d("ScsCommander", "doGetInfo(): ScsUserImInfoRetriever calling getUserImInformation");
			
			ScsResult result = restClient.getUserImInformation(mResultListener, IM_INFO_HANDLE, mImRequestPrefix);
			if( ScsResult.SCS_OK != result )
			{
				if( !isDone() )
				{
				    mAgent.onImInfoResult(result, getUserImInfo());
				    finish();
				}
			}
		}
	}

	/**
	 * RestClient variant of retrieve. It resets the same state before delegating to
	 * doGetInfo(RestClient).
	 */
	public void retrieve(Context context, ScsAgentService agent, RestClient restClient, boolean isUserEnteredPortInUI, String imRequestPrefix)
	{
		mContext = context;
		mAgent = agent;
		mUserImInfo = null;
		mIsUserEnteredPortInUI = isUserEnteredPortInUI;
		mImRequestPrefix = imRequestPrefix;
		setIsDone(false);
		doGetInfo(restClient);
	}

	/**
	 * Changes the prefix used by the next request. Either retrieve overload overwrites it.
	 */
	public void setIMRequestPrefix(String imRequestPrefix)
	{
		mImRequestPrefix = imRequestPrefix;
	}
}
