package com.jaltatia.clientplatform;

/**
 * Loads the native libraries of the client platform.
 */
public final class RuntimeInitializer {
    
    private static final boolean ANDROID_BUILD = true;

    public static void loadNativeLibraries()
    {
        // The STL runtime has to be loaded before the core library that depends on it
        System.loadLibrary("gnustl_shared");
        // Must finish before any native method in this package runs, or that call throws
        // UnsatisfiedLinkError.
        System.loadLibrary("clientplatformcore");
    }
    
}
