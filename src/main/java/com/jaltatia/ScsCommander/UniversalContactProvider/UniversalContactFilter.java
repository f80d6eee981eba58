package com.jaltatia.ScsCommander.UniversalContactProvider;

public abstract class UniversalContactFilter
{
    /**
     * FILTER defers to doMatchTest(). BLOCK_ALL rejects and PASS_ALL accepts every contact without
     * calling it.
     */
    public static enum FilterMode
    {
        FILTER, BLOCK_ALL, PASS_ALL
    }
    
    private FilterMode mMode = FilterMode.FILTER;
    private UniversalContactFilterChangeListener mListener = null;
    
    public UniversalContactFilter()
    {
    }

    public UniversalContactFilter(UniversalContactFilterChangeListener listener)
    {
        mListener = listener;
    }

    /**
     * Listeners are not told. Call notifyFilterChanged() afterwards so they can re-run the filter.
     */
    public void setMode(FilterMode newValue)
    {
        mMode = newValue;
    }

    /**
     * Returns true or false depending upon whether the passed-in descriptor matches
     * the criteria defined in this filter.
     *
     * @param contact The contact for which the matching test will be performed
     *
     * @return True if the passed-in descriptor matches either to indicate that the
     * filter condition specified is met; otherwise, false is returned to indicate 
     * that the passed-in descriptor does not match this filter.
     */
    public boolean matches(UniversalContactDescriptor contact)
    {
        boolean result;

        if(mMode == FilterMode.FILTER)
        {
            result = doMatchTest(contact);
        }
        else
        {
            result = mMode == FilterMode.BLOCK_ALL ? false : true;
        }
        
        return result;
    }
    
    public void setUniversalContactFilterChangeListener(UniversalContactFilterChangeListener listener)
    {
        mListener = listener;
    }

    protected abstract boolean doMatchTest(UniversalContactDescriptor contact);

    /**
     * Does nothing when no listener is set. Only one listener is held, and setting a new one
     * replaces the old.
     */
    public void notifyFilterChanged()
    {
        if(mListener != null)
        {
            mListener.notifyUniversalContactFilterChanged();
        }
    }
}
