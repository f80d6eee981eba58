package com.jaltatia.ScsCommander.voip;

public enum VoipAudioCodec
{
    G711A,
    G711U,
    G722,
    G729,
    G726,
    ISAC;

	/**
	 * Converts string representation of audio codec type to the the enum
	 * value. case sensitive
	 * 
	 * @param type
	 *            String representation of audio codec
	 * @return VoipAudioCodec enumeration value or null for unknown
	 */
	public static VoipAudioCodec fromString(String type) {
		if (type == null) {
			return null;
		}
		// Matching is by suffix of the enum name, in declaration order. For example, "22" gives
		// G722 and "U" gives G711U.
		for (VoipAudioCodec value : VoipAudioCodec.values()) {
			if (value.toString().endsWith(type)) {
				return value;
			}
		}
		return null;
	}

	public static String voipAudioCodecArrayToString(VoipAudioCodec[] vac) {
		// For example, {G711A, G722} gives ": G711A: G722". A null or empty array gives "".
		StringBuilder sb = new StringBuilder();
		if (vac != null)
		{
			for (VoipAudioCodec v : vac)
			{
				// every codec name is prefixed with ": "
				sb.append(": ");
				sb.append(v.name());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Compares two sequences of VoipAudioCodec to find out whether they differ
	 * @param codec a sequence of VoipAudioCodec
	 * @param other a sequence of VoipAudioCodec
	 * @return <code>true</code> if the sequences are different
	 */
	public static boolean areCodecPreferencesDifferent(VoipAudioCodec[] codec, VoipAudioCodec[] other) {
		
		if (codec == null) {
			// if the first is null other can be null or not.
			return other != null;
		} else if (other == null) {
			// first is not null, but the other is null
			return true;
		}
		// Comparing the joined names makes the check order-sensitive. {G711A, G722} and {G722,
		// G711A} count as different.
		final String myCodecs = voipAudioCodecArrayToString( codec );
		final String codecs = voipAudioCodecArrayToString( other );
		return !myCodecs.equals(codecs);
	}
}
