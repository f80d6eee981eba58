/*
 * Declares paired acquire and release calls that implementing classes supply.
 */
package org.jivesoftware.smack.util;

public interface CpuWakeLockIf
{
   public void acquire();
   public void release();
}
