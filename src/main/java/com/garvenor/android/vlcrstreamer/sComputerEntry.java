package com.garvenor.android.vlcrstreamer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Internal data model representation for a computer.
 */
class sComputerEntry implements Comparable<sComputerEntry> 
{
	String name; // user friendly name
	String confirmedAddress; // the IP address in printable form
	boolean bUseAsDefault;
	long rowId;
	ArrayList<String> allIPs; // all known addresses, if any
	boolean bOldHelper;
	private HashMap<String, String> txtRecord;
	
	public sComputerEntry()
	{
		bOldHelper = false;
	}
		
	/**
	 * Compare two entries - the names, then the IP addresses.
	 * @return 0 on equal or not comparable name and address strings, any other value on different strings.  
	 */
	public int compareTo(sComputerEntry another) 
	{
		int res = 0;		
		if (name != null && another != null && another.name != null)
			res = name.compareTo(another.name);

		if (res == 0)
		{			
			if (this.confirmedAddress != null && another != null && another.confirmedAddress != null)
				res = this.confirmedAddress.compareTo(another.confirmedAddress);
		}
		return res;			
	}

	@Override
	public String toString()
	{
		String res;
		
		res = "[" + name + "] on";
		String szSeparator = " ";
		if (allIPs == null || allIPs.size() == 0)
		{
			res += szSeparator + confirmedAddress;
		}
		else
		{
			for (String ip : allIPs)
			{
				if (ip.equalsIgnoreCase(confirmedAddress))
					res += szSeparator + "{" + ip + "}";
				else
					res += szSeparator + ip;
				szSeparator = "/";
			}
		}
		return res;
	}

	public HashMap<String, String> getTxtRecord() 
	{
		return txtRecord;
	}
	public void setTxtRecord(HashMap<String, String> txtRecord) 
	{
		this.txtRecord = txtRecord;
	}
}
