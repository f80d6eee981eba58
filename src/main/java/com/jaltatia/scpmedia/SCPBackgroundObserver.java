/*
 * Process-wide Observable that holds whether the application is in the background; observers are
 * notified only when setBackgroundStatus changes the stored value.
 */
package com.jaltatia.scpmedia;

import java.util.Observable;

public class SCPBackgroundObserver extends Observable {
    private boolean isInBackground = false;
    
    private static class BackgroundObserverHolder
    {
            private static final SCPBackgroundObserver instance = new SCPBackgroundObserver();
    }   
    
    public static SCPBackgroundObserver getInstance()
    {
        return BackgroundObserverHolder.instance;
    }
    
    private SCPBackgroundObserver(){}
    
    public void setBackgroundStatus(boolean inBackgroundStatus)
    {
        // Repeating the current value returns early; Observable sends nothing unless setChanged
        // runs before notifyObservers.
        if( isInBackground == inBackgroundStatus )
            return;
        isInBackground = inBackgroundStatus;
        
        setChanged();
        notifyObservers();
    }
    
    public boolean getBackgroundStatus()
    {
        return isInBackground;
    }
}
