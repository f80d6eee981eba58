/*
 * Holds a session's details in package-private fields that SessionImpl fills, either by writing
 * them directly or by passing the whole object to its native details call. Callers only read them
 * through the getters. String fields start as null, while the three URI fields start as empty URI
 * objects, so the URI getters never return null unless a field is reassigned.
 */
package com.jaltatia.clientplatform;

public class SessionDetails {

    /**
     * Set from the incoming flag in the SessionImpl constructor.
     */
    boolean mIsIncoming = false; 
    boolean mIsConference = false;

    String mRemoteDisplayName;
    boolean mIsCallerIdentityPrivate = false;
    boolean mIsRemote = false;
    /**
     * Starts true; SessionImpl sets it false on a service-unavailable event and back to true on a
     * service-available event.
     */
    boolean mIsServiceAvailable = true;
    URI mRemoteURI = new URI();


    String mAssertedRemoteDisplayName;
    URI mAssertedRemoteURI = new URI()   ;

    String mRemoteContactDisplayName;

    URI mRemoteContactURI = new URI()   ;
    String mSubject;

    String mLocalTag;

    String mRemoteTag;

    String mCallID;
    
    String mGlobalSessionID;

    /**
     * Stays 0 until something fills the details.
     */
    int mJaltatiaLineID = 0;

    String mJaltatiaLineOwner;

    /**
     * Package-private, so only code in this package can create one; SessionImpl makes one per
     * session and reuses it.
     */
    SessionDetails() {}

    public URI getRemoteURI() { return mRemoteURI;}

    public String getRemoteDisplayName() { return mRemoteDisplayName;}

    public URI getAssertedRemoteURI() { return mAssertedRemoteURI;}

    public String getAssertedRemoteDisplayName() { return mAssertedRemoteDisplayName;}

    public URI getRemoteContactURI() { return mRemoteContactURI;}

    public String getRemoteContactDisplayName() { return mRemoteContactDisplayName;}

    public String getCallID() { return mCallID;}

    public String getLocalTag() { return mLocalTag;}

    public String getRemoteTag() { return mRemoteTag;}

    public String getGlobalSessionID() {return mGlobalSessionID; }

    public int getJaltatiaLineID() { return mJaltatiaLineID;}

    public String getJaltatiaLineOwner() { return mJaltatiaLineOwner;}

    public String getSubject() { return mSubject;}

    public boolean isIncoming() { return mIsIncoming;}

    public boolean isCallerIdentityPrivate() { return mIsCallerIdentityPrivate;}

    public boolean isRemote() { return mIsRemote;}

    public boolean isServiceAvailable() {return mIsServiceAvailable;}

    public boolean isConference() {return mIsConference;}

}
