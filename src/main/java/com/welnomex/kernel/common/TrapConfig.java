/*
 * Holds one trap's settings as a mutable, serializable record of a trap ID, a probe component ID,
 * a numeric user ID and a Properties bag, each exposed through a plain getter and setter.
 */
package com.welnomex.kernel.common;

import java.io.Serializable;
import java.util.Properties;

public class TrapConfig implements Serializable
{
	private static final String copyright = "(c) 2002 Northwind Labs Ltd.\nAll Rights Reserved\n";
	String trapID;
	String probeID;
	int userID;
	Properties trapInfo;

	public TrapConfig(String trapID, String probeID, int userID, Properties trapInfo)
	{
		this.trapID = trapID;
		this.probeID = probeID;
		this.userID = userID;
		this.trapInfo = trapInfo;
	}
	public String getTrapID()
	{
		return trapID;
	}
	public String getProbeComponentID()
	{
		return probeID;
	}
	public int getUserID()
	{
		return userID;
	}
	public Properties getTrapInfo()
	{
		return trapInfo;
	}
	public void setTrapID(String id)
	{
		trapID = id;
	}
	public void setProbeComponentID(String id)
	{
		probeID = id;
	}
	public void setUserID(int id)
	{
		userID = id;
	}
	public void setTrapInfo(Properties info)
	{
		trapInfo = info;
	}

	public String toString()
	{
		// Joins the three IDs with colons inside angle brackets, so "T1", "P2" and 5 give
		// "<T1:P2:5>"; trapInfo is left out.
		return "<" + trapID + ":" + probeID + ":" + userID + ">";
	}
}
