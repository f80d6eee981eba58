/*
 * Wraps one native engine instance behind Java methods. construct first stores this object in the
 * app handle, then creates the native instance and registers the callback classes. After that, the
 * public methods forward to native calls keyed by hV2oip and return the native int result.
 * Buffer-based calls convert between Strings and bytes in the platform default charset. In the
 * other direction, native invokes the static ...Ev methods with the app handle; they recover the
 * client from it and forward to the RvV2oipClientCb given to setCallbacks, so both construct and
 * setCallbacks must come before any event.
 */
package com.calmelio.beehd.api;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipCallRejectReason;
import com.calmelio.beehd.defs.RvV2oipCfgGroupType;
import com.calmelio.beehd.defs.RvV2oipCfgParamObj;
import com.calmelio.beehd.defs.RvV2oipClientNotifierData;
import com.calmelio.beehd.defs.RvV2oipClientPermissionType;
import com.calmelio.beehd.defs.RvV2oipClientStatus;
import com.calmelio.beehd.defs.RvV2oipClientWindowConfig;
import com.calmelio.beehd.defs.RvV2oipCompileTimeCondition;
import com.calmelio.beehd.defs.RvV2oipIncomingCallParams;
import com.calmelio.beehd.utils.ILogger;
import com.calmelio.beehd.utils.RvHV2OIP;
import com.calmelio.beehd.utils.RvHV2OIPAPP;
import com.calmelio.beehd.utils.RvHV2OIPCALL;
import com.calmelio.beehd.utils.RvHV2OIPCALLAPP;

/**
 *
 * A RvV2oipClient object represents the power user application,
 * it's created as follows:
 *    	RvV2oipClient client = new RvV2oipClient();
 *    	int res = client.construct();
 *
 */
public class RvV2oipClient
{
	private static ScsLog Log = new ScsLog(RvV2oipClient.class);
	
	/**
	 * The static handlers below call into this object directly, so it has to be set before native
	 * events arrive.
	 */
	private RvV2oipClientCb callbacks;

	private final String LOG_TAG = "ScsCommander";
	
	/**
	 * Both handles start at 0 and are handed to nconstruct. After that, hV2oip is passed to every
	 * per-instance native call, while hV2oipApp carries this object back to the static event
	 * handlers.
	 */
	private RvHV2OIP hV2oip = new RvHV2OIP(0);
	private RvHV2OIPAPP hV2oipApp = new RvHV2OIPAPP(0);
	private LoggerInterface loggerInt = new LoggerInterface();
	private ILogger logger = loggerInt;
	
	/**
	 * Package-level accessors that RvV2oipIdentity uses so an identity works on this client's
	 * handle objects.
	 */
	RvHV2OIP getRvHV2OIP() { return hV2oip; }
	RvHV2OIPAPP getRvHV2OIPAPP() { return hV2oipApp; }
	
	public void setCallbacks(RvV2oipClientCb callbacks) {
		this.callbacks = callbacks;
	}
	
	public int construct()
	{
		// This must run before nconstruct so that the static handlers can recover this client
		// through GetObject on the app handle.
		hV2oipApp.SetObject(this);
		
		int result = nconstruct(hV2oipApp, hV2oip);
		
		// The three registrations run even when nconstruct returns a failure, and their results
		// are discarded; only nconstruct's result reaches the caller.
		setClientCallbacks("com/radvision/beehd/api/RvV2oipClient");
		setIdentityCallbacks("com/radvision/beehd/api/RvV2oipIdentity");
		setCallCallbacks("com/radvision/beehd/api/RvV2oipCall");
		
		return result;
	}
	
	public int destruct()
	{
		return ndestruct(hV2oipApp, hV2oip);
	}
	
	public int start()
	{
		return nstart(hV2oip);
	}
	
	public int restart(int restartType)
	{
		return nrestart(hV2oip, restartType);
	}
	
	public int logAppMsg(int log_level, String stringToLog)
	{
		return nlogAppMsg(hV2oip, log_level, stringToLog);
	}
	
	private int setClientCallbacks(String javaClass)
	{
		return nsetClientCallbacks(hV2oip, javaClass);
	}
	
	private int setIdentityCallbacks(String javaClass)
	{
		return nsetIdCallbacks(hV2oip, javaClass);
	}
	
	private int setCallCallbacks(String javaClass)
	{
		return nsetCallCallbacks(hV2oip, javaClass);
	}
	
	/**
	 * The int arguments widen to long for the native call.
	 */
	public int setScreenResolution(int ResolutionWidth, int ResolutionHeight, int BitsPerPixel)
	{
		return nsetScreenResolution(hV2oip, ResolutionWidth, ResolutionHeight, BitsPerPixel);
	}
	
	public RvV2oipClientStatus getStatus()
	{
		RvV2oipClientStatus clientStatus = new RvV2oipClientStatus();
		
		int result = ngetStatus(hV2oip, clientStatus);
		// Any negative native result counts as failure and is reported as null rather than as a
		// partly filled status object.
		if(result < 0)
			return null;
		
		return clientStatus;
	}
	
	public RvV2oipCompileTimeCondition getCompileTimeCondition()
	{
		RvV2oipCompileTimeCondition compTimeCond = new RvV2oipCompileTimeCondition();
		
		int result = ngetCompileTimeCondition(compTimeCond);
		if(result >= 0)
		{
			Log.i(LOG_TAG, "Compile time conditions are: EnableH323=" + compTimeCond.mbEnableH323 +
					" EnableSip=" + compTimeCond.mbEnableSip +
					" EnableVideo=" + compTimeCond.mbEnableVideo +
					" Evaluation=" + compTimeCond.mbEvaluation +
					" SoftwareVideo=" + compTimeCond.mbSoftwareVideo);
		}
		else
		{
			Log.e(LOG_TAG, "Failed to get compile time conditions");
			compTimeCond = null;
		}
		
		return compTimeCond;
	}
	
	public String getConfig(RvV2oipClientPermissionType permissionType, RvV2oipCfgGroupType configType)
	{
		// This capacity is passed to native alongside the buffer as its length limit.
		final int maxAllowedLength = 16384;
		
		// place holder for config data
		byte [] readBuffer = new byte[maxAllowedLength];
		
		int result = ngetConfig(hV2oip, permissionType.get(), configType.get(), maxAllowedLength, readBuffer);
		if(result >= 0)
		{
			// A non-negative result is the number of bytes written. For example, a result of 120
			// decodes readBuffer[0..119] with the platform default charset, and a result of 0
			// yields an empty String.
			return new String(readBuffer, 0, result);
		}
		
		return null;
	}
	
	public int setConfig(RvV2oipClientPermissionType permissionType, String configString)
	{
		// Encodes with the platform default charset and passes the exact byte length, with no
		// terminator appended, unlike setLicenseBuffer.
		byte [] writeBuffer = configString.getBytes();
		
		int result = nsetConfig(hV2oip, permissionType.get(), writeBuffer.length, writeBuffer);
		return result;
	}
	
	public String getConfigParam(RvV2oipClientPermissionType permissionType, RvV2oipCfgGroupType configType, String parameter)
	{
		final int maxAllowedLength = 16384;
		
		// place holder for config data
		byte [] readBuffer = new byte[maxAllowedLength];
		
		// Uses the same buffer contract as getConfig, narrowed to one named parameter within the
		// group.
		int result = ngetConfigParam(hV2oip, permissionType.get(), configType.get(), parameter, maxAllowedLength, readBuffer);
		if(result >= 0)
		{
			return new String(readBuffer, 0, result);
		}
		
		return null;
	}
	
	public int setConfigParam(RvV2oipClientPermissionType permissionType, RvV2oipCfgGroupType configType, String parameter, String value, String desc)
	{
		int result = nsetConfigParam(hV2oip, permissionType.get(), configType.get(), parameter, value, desc);
		return result;
	}
	
	public int setLicenseBuffer(RvV2oipClientPermissionType permissionType, String license)
	{
		// license must be a zero terminated string
		byte [] writeBuffer = (license + '\0').getBytes();
		
		// For the license "ABC" the buffer holds 4 bytes, the last being 0. No separate length
		// argument is passed.
		int result = nsetLicenseBuffer(hV2oip, permissionType.get(), writeBuffer);
		return result;
	}
	
	public int setWindowConfig(RvV2oipClientWindowConfig videoWnd)
	{
		int result = nsetWindowConfig(hV2oip, videoWnd);
		return result;
	}
	
	public int iotMgrInit(String iot_mgr_cfg)
	{
		byte [] iotCfgData = iot_mgr_cfg.getBytes();
		
		// Like setConfig, the exact encoded length goes with the bytes and no terminator is added.
		int result = niotMgrInit(hV2oip, iotCfgData.length, iotCfgData);
		return result;
	}
	
	public int openApiAddEvent(int eventId, String eventData)
	{
		return nOpenApiAddEvent(hV2oip, eventId, eventData);
	}
	
	public int openApiSetTags(String tags)
	{
		return nOpenApiSetTags(hV2oip, tags);
	}
	
	public void startLogger()
	{
		// Hands native the LoggerInterface, whose logLine writes each received line at info level
		// under LOG_TAG.
		nstartLog(logger);
	}
	
	class LoggerInterface implements ILogger
	{
		@Override
		public void logLine(String line)
		{
			Log.i(LOG_TAG, line);
		}
	}
	
	//
	// native functions (JNI)
	//
	private native int nconstruct(RvHV2OIPAPP hV2oipApp, RvHV2OIP hV2oip);
	
	private native int ndestruct(RvHV2OIPAPP hV2oipApp, RvHV2OIP hV2oip);
	
	private native int nstart(RvHV2OIP hV2oip);
	
	private native int nrestart(RvHV2OIP hV2oip, int restartType);
	
	private native int nlogAppMsg(RvHV2OIP hV2oip, int log_level, String stringToLog);
	
	private native int nsetCallCallbacks(RvHV2OIP hV2oip, String javaClass);
	
	private native int nsetIdCallbacks(RvHV2OIP hV2oip, String javaClass);
	
	private native int nsetClientCallbacks(RvHV2OIP hV2oip, String javaClass);
	
	private native int nsetScreenResolution(RvHV2OIP hV2oip, long width, long height, long dpi);
	
	private native int ngetStatus(RvHV2OIP hV2oip, RvV2oipClientStatus clientStatus);
	
	private native int ngetCompileTimeCondition(RvV2oipCompileTimeCondition compileTimeCondition);
	
	private native int ngetConfig(RvHV2OIP hV2oip, int permissionType, int configType, int length, byte con_data[]);
	
	private native int nsetConfig(RvHV2OIP hV2oip, int permissionType, int length, byte con_data[]);
	
	private native int ngetConfigParam(RvHV2OIP hV2oip,
										int permissionType,
										int configType,
										String parameter,
										int length,
										byte con_data[]);
	
	private native int nsetConfigParam(RvHV2OIP hV2oip,
										int permissionType,
										int configType,
										String parameter,
										String value,
										String desc);
	
	private native int nsetLicenseBuffer(RvHV2OIP hV2oip, int permissionType, byte[] license);
	
	private native int nsetWindowConfig(RvHV2OIP hV2oip, RvV2oipClientWindowConfig videoWnd);
	
	private native int niotMgrInit(RvHV2OIP hV2oip, int config_length, byte iot_mgr_cfg[]);
	
	/**
	 * openApiAddEvent()    - adds an event to the RvV2oipOpenApi module.
	 * @param eventId - eventId is the event Id
	 * @param eventData - eventData is data to be added to the event.
	 *
	 */
	private native int nOpenApiAddEvent(RvHV2OIP hV2oip, int eventId, String eventData);
	
	/**
	 * OpenApiSetTags()    - This function set the tags to be sent in event.
	 * @param tags - is the configuration as string - which parameter need to be added to OpenApi
	 *
	 */
	private native int nOpenApiSetTags(RvHV2OIP hV2oip, String tags);

	private native void nstartLog(ILogger logger);
	
	//
	// static callback functions from native
	//
	
	static void troubleNotifierEv(RvHV2OIP hV2oip, RvHV2OIPAPP hV2oipApp, RvV2oipClientNotifierData data)
	{
		// Every static handler follows this pattern: recover the client that construct stored in
		// the app handle, log and drop the event if none is stored, and otherwise forward it to
		// the registered RvV2oipClientCb.
		RvV2oipClient client = (RvV2oipClient)hV2oipApp.GetObject();
		if(client == null)
		{
			Log.e("ScsCommander", "troubleNotifierEv(): invalid client object");
			return;
		}
		Log.d("ScsCommander", "troubleNotifierEv()");
		client.callbacks.troubleNotifierEv(client, data);
	}
	
	static void setVideoWindowEv(RvHV2OIP hV2oip, RvHV2OIPAPP hV2oipApp, RvV2oipClientWindowConfig videoWnd)
	{
		RvV2oipClient client = (RvV2oipClient)hV2oipApp.GetObject();
		if(client == null)
		{
			Log.e("ScsCommander", "setVideoWindowEv(): invalid client object");
			return;
		}
		Log.d("ScsCommander", "setVideoWindowEv()");
		client.callbacks.setVideoWindowEv(client, videoWnd);
	}
	
	static void setExternalVideoWindowsControlEv(RvHV2OIP hV2oip, RvHV2OIPAPP hV2oipApp, boolean isExtrenal)
	{
		RvV2oipClient client = (RvV2oipClient)hV2oipApp.GetObject();
		if(client == null)
		{
			Log.e("ScsCommander", "setExternalVideoWindowsControlEv(): invalid client object");
			return;
		}
		Log.d("ScsCommander", "setExternalVideoWindowsControlEv()");
		client.callbacks.setExternalVideoWindowsControlEv(client, isExtrenal);
	}
	
	static void setAppCfgParamEv(RvHV2OIP hV2oip, RvHV2OIPAPP hV2oipApp, int permission_type_value, RvV2oipCfgParamObj pObj)
	{
		// Converts the raw native value to the enum before dispatch; the conversion happens even
		// when the event is then dropped.
		RvV2oipClientPermissionType permissionType = RvV2oipClientPermissionType.set(permission_type_value);
		
		RvV2oipClient client = (RvV2oipClient)hV2oipApp.GetObject();
		if(client == null)
		{
			Log.e("ScsCommander", "setAppCfgParamEv(): invalid client object");
			return;
		}
		Log.d("ScsCommander", "setAppCfgParamEv()");
		client.callbacks.setAppCfgParamEv(client, permissionType, pObj);
	}
	
	static void getAppCfgParamsEv(RvHV2OIP hV2oip, RvHV2OIPAPP hV2oipApp, int permission_type_value, RvV2oipCfgParamObj[] pObjs)
	{
		RvV2oipClientPermissionType permissionType = RvV2oipClientPermissionType.set(permission_type_value);
		
		RvV2oipClient client = (RvV2oipClient)hV2oipApp.GetObject();
		if(client == null)
		{
			Log.e("ScsCommander", "getAppCfgParamsEv(): invalid client object");
			return;
		}
		Log.d("ScsCommander", "getAppCfgParamsEv()");
		client.callbacks.getAppCfgParamsEv(client, permissionType, pObjs);
	}
	
	static void callRejectedEv(RvHV2OIP hV2oip, RvHV2OIPAPP hV2oipApp, RvV2oipCallInfo callInfo, RvV2oipCallRejectReason reason)
	{
		RvV2oipClient client = (RvV2oipClient)hV2oipApp.GetObject();
		if(client == null)
		{
			Log.e("ScsCommander", "callRejectedEv(): invalid client object");
			return;
		}
		Log.d("ScsCommander", "callRejectedEv()");
		client.callbacks.callRejectedEv(client, callInfo, reason);
	}
	
	static RvHV2OIPCALLAPP callNewEv(RvHV2OIP hV2oip, RvHV2OIPAPP hV2oipApp, RvHV2OIPCALL hV2oipCall, RvV2oipIncomingCallParams appCallParams)
	{
		RvV2oipClient client = (RvV2oipClient)hV2oipApp.GetObject();
		if(client == null)
		{
			Log.e("ScsCommander", "callNewEv(): invalid client object");
			return null;
		}
		Log.d("ScsCommander", "callNewEv():"+hV2oipCall.toString());
		// The application supplies the Java call object for the incoming call. A null return sends
		// a null app handle back to native.
		RvV2oipCall call = client.callbacks.callNewEv(appCallParams);
		if(call == null)
		{
			Log.e("ScsCommander", "callNewEv(): no more beehd application calls");
			return null;
		}
		// Binds the native call handle to the application's call object and returns the resulting
		// app-side handle to native.
		return RvV2oipCall.performHandleExchange(call, hV2oipCall);
	}
	
	static RvHV2OIPCALL openApiCallDialEv(RvHV2OIP hV2oip, RvHV2OIPAPP hV2oipApp, String number, String display, boolean isSingleCall, String extraInfo)
	{
		RvV2oipClient client = (RvV2oipClient)hV2oipApp.GetObject();
		if(client == null)
		{
			Log.e("ScsCommander", "openApiCallDialEv(): invalid client object");
			return null;
		}
		// Unlike callNewEv, here the application creates the outgoing call itself, and native
		// receives that call's own handle rather than an exchanged one.
		RvV2oipCall call = client.callbacks.openApiCallDialEv(number, display, isSingleCall, extraInfo);
		if(call == null)
		{
			Log.e("ScsCommander", "openApiCallDialEv(): no more beehd application calls");
			return null;
		}
		return call.getHandle();
	}
}
