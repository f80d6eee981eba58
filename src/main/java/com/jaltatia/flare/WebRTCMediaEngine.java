/*
 * Subclass of SCPMediaEngine that only adds debug logs naming the instance when it is constructed
 * and finalized; noOp has no side effects and always returns true.
 */
package com.jaltatia.flare;

import android.content.Context;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.scpmedia.SCPMediaEngine;

public class WebRTCMediaEngine extends SCPMediaEngine {
    private static ScsLog Log = new ScsLog(WebRTCMediaEngine.class);
    
    /**
     * Constructs SCP Media Engine object. 
     * 
     * @param context Platform context.
     */
    public WebRTCMediaEngine(Context context){
        super(context);
        Log.d("ScsCommander", "ctor " +  this);
    }
    
    @Override
    protected void finalize() throws Throwable {
        Log.d("ScsCommander", "finalize " +  this);
        super.finalize();
    }
    
    public static boolean noOp(){
        return true;
    }
}
