/*
 * Represents one configuration entry as a group enum, a group name, a key and a string value.
 */
package com.calmelio.beehd.defs;

public class RvV2oipCfgParamObj
{
	public RvV2oipCfgGroupType mgroup;
	public String			   mgroupName;
	public String              mgkey;
	public String              mvalue;
	
	/**
	 * Takes the group already as an enum, so no code conversion or null mapping happens here.
	 */
	void setRvV2oipCfgParamObj(RvV2oipCfgGroupType group, String grupName, String key, String value)
	{
		this.mgroup = group;
		this.mgroupName = grupName;
		this.mgkey = key;
		this.mvalue = value;
	}
}
