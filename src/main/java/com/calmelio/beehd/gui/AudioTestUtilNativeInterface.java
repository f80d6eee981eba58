/*
 * Declares three native methods: two take a test name string, one takes an int array and returns
 * an int; no Java logic wraps them.
 */
package com.calmelio.beehd.gui;

public class AudioTestUtilNativeInterface {
    private final String LOG_TAG = AudioTestUtilNativeInterface.class.getName();

    AudioTestUtilNativeInterface () { }

    public native void nStartSysDelayTest(String testName);
    public native void nStopSysDelayTest(String testName);
    public native int nGetSysDelay_testStatus(int[] arr);
}
