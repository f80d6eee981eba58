package com.jaltatia.ScsCommander.file;

/**
 * Every callback carries the handle that tells the client which transfer it refers to.
 */
public interface FileTransferClient {
    
    /**
     * File transfer from the handle has been failed
     * @param transferHandle
     */
    void onTransferFailure(int transferHandle);
    
    /**
     * File transfer from the handle has been completed succesfully
     * @param transferHandle
     */
    void onTransferSuccess(int transferHandle);
    
    /**
     * File transfer progress
     * @param transferHandle
     * @param percent
     */
    void onTransferProgress(int transferHandle, int percent);
}
