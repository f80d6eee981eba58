package com.jaltatia.ScsCommander.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Text preference kept as an int: SERVER_PORT is written with putInt and read with getInt, so
 * the settings screen must store the typed port the same way. Text that is no number is stored
 * as -1, the value the settings screen rejects as an invalid port.
 */
public class IntegerEditTextPreference extends EditTextPreference
{
    public IntegerEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        return Integer.toString(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value)
    {
        int intValue;
        try
        {
            intValue = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            intValue = -1;
        }
        return persistInt(intValue);
    }
}
