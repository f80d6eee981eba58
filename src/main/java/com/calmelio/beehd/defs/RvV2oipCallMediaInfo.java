/*
 * Holds per-stream media statistics for a call in a fixed-size array. The getter and setter only
 * accept an index that is non-negative and below numOfInfoStreams; otherwise they log an error and
 * do nothing, and the getter returns null.
 */
package com.calmelio.beehd.defs;

import com.jaltatia.ScsCommander.logging.ScsLog;

public class RvV2oipCallMediaInfo
{
	private static ScsLog Log = new ScsLog(RvV2oipCallMediaInfo.class);
	
	private final String LOG_TAG = RvV2oipCallMediaInfo.class.getName();
	public final int RV_V2OIP_MAX_STREAMS_PER_TYPE = 3;
	public int numOfInfoStreams;
	public RvV2oipMediaStreamInfo[] streamsStatsInfo;

	public RvV2oipCallMediaInfo()
	{
		// 3 streams per type times 4 gives 12 slots, allocated empty and filled only through
		// setStreamsStatsInfo.
		streamsStatsInfo = new RvV2oipMediaStreamInfo[RV_V2OIP_MAX_STREAMS_PER_TYPE*4];
	}

	int getNumOfInfoStreams()
	{
		return numOfInfoStreams;
	}

	RvV2oipMediaStreamInfo getStreamsStatsInfo(int index)
	{
		RvV2oipMediaStreamInfo Res = null;
		// numOfInfoStreams starts at 0, so until it is assigned, every index fails this check,
		// logs, and returns null.
		if (index>=0 && index<getNumOfInfoStreams())
			Res = streamsStatsInfo[index];
		else
		{
			String errorMessage = "getStreamsStatsInfo wrong value index ="+index;
			Log.e(LOG_TAG, errorMessage);
		}

		return Res;
	}

	void setStreamsStatsInfo(int index, RvV2oipMediaStreamInfo streamsStatsInfo)
	{
		if (index>=0 && index<getNumOfInfoStreams())
			this.streamsStatsInfo[index] = streamsStatsInfo;
		else 
		{
			String errorMessage = "setStreamsStatsInfo wrong value index ="+index;
			Log.e(LOG_TAG, errorMessage);
		}
	}
}
