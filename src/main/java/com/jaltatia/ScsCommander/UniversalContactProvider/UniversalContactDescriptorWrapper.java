/*
 * Holds one replaceable UniversalContactDescriptor and hands hashing and equality to it. Two
 * wrappers of the same concrete class therefore compare equal when their descriptors share a
 * UniqueKey.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

/**
 * Wraps a UniversalContactDescriptor; equality and hashing are based on the
 * wrapped descriptor.
 */
public abstract class UniversalContactDescriptorWrapper
{
    private UniversalContactDescriptor mUniversalContactDescriptor;
        
    protected UniversalContactDescriptorWrapper(UniversalContactDescriptor parentContact)
    {
        setContactDescriptor(parentContact);
    }
        
    public UniversalContactDescriptor getUniversalContactDescriptor()
    {
        return mUniversalContactDescriptor;
    }
        
    /**
     * Replacing the descriptor changes hashCode() and equals(). A wrapper already stored in a
     * HashSet, or used as a HashMap key, would then sit in the wrong bucket.
     */
    public void setContactDescriptor(UniversalContactDescriptor descriptor)
    {
        mUniversalContactDescriptor = descriptor;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        
        // A null descriptor contributes 0, giving 31 * 1 + 0 = 31.
        result = prime * result + ((mUniversalContactDescriptor == null) ? 0 : mUniversalContactDescriptor.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means wrappers of different subclasses are never equal, even when
        // they hold the same descriptor.
        if (getClass() != obj.getClass())
            return false;

        UniversalContactDescriptorWrapper other = (UniversalContactDescriptorWrapper) obj;
        if (mUniversalContactDescriptor == null)
        {
            if (other.mUniversalContactDescriptor != null)
                return false;
        }
        else if (!mUniversalContactDescriptor.equals(other.mUniversalContactDescriptor))
            return false;
        return true;
    }
}
