/*
 * Wraps a conference participant snapshot as one row of the multi-selection list, adding a
 * selection flag and an active flag. update swaps in a newer snapshot but keeps both flags. The
 * active flag picks which localized section header the row belongs to. Equality and hashing use
 * only the wrapped snapshot and ignore both flags.
 */
package com.jaltatia.ScsCommander.ui.ConferenceScreen.adapters;

import android.content.Context;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant;
import com.jaltatia.ScsCommander.ui.custom.multiselection.SelectableEntry;

public class ActiveConferenceParticipant implements SelectableEntry
{
	private ConferenceParticipant mConferenceParticipant;
	private String mListHeaderTag;
	private boolean mbSelected;
	/**
	 * Rows start in the "on the call" section; setInactive moves them to "left the call" without
	 * removing them.
	 */
	private boolean mbActive = true;
	
	public ActiveConferenceParticipant( ConferenceParticipant aConferenceParticipant )
	{
		mConferenceParticipant = aConferenceParticipant;
	}
	
	public ConferenceParticipant getDetails()
    {
        return mConferenceParticipant;
    }
	
	/**
	 * Both flags survive the swap. Because equals and hashCode use the snapshot, this also changes
	 * which objects this one compares equal to.
	 */
	public void update( ConferenceParticipant aNewSnapShot )
	{
		mConferenceParticipant = aNewSnapShot;
	}

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mConferenceParticipant == null) ? 0 : mConferenceParticipant.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain ActiveConferenceParticipant.
        if ( ActiveConferenceParticipant.class != obj.getClass() )
            return false;
        ActiveConferenceParticipant other = (ActiveConferenceParticipant) obj;
        if ( mConferenceParticipant == null )
        {
            if ( other.mConferenceParticipant != null )
                return false;
        }
        else
            if ( !mConferenceParticipant.equals( other.mConferenceParticipant ) )
                return false;
        return true;
    }

	@Override
    public void setSelected( boolean bSelected )
    {
    	mbSelected = bSelected;
    }
    
	@Override
    public boolean isSelected()
    {
    	return mbSelected;
    }
	
	/**
	 * The adapter compares this string with the one from the row above to decide where section
	 * headers go, so both branches must return different strings.
	 */
	public String getListHeaderTag()
	{
	    Context context = ScsCommander.getInstance().getApplicationContext();
	    
		if ( mbActive )
	    {
			return context.getString( R.string.on_the_call_upper ); 			
	    }
		else
		{
			return context.getString( R.string.left_the_call_upper ); 
		}
	}
	
	public void setActive()
	{
		mbActive = true;
	}

	public void setInactive()
	{
		mbActive = false;
	}
	
	public boolean isActive()
	{
		return mbActive;
	}
}
