package com.valvalix.mean;

public class QuMiHardwareUtil
{
	public String getSerial()
	{
		String serial = "000000000000000";		
		
		return serial;
	} // getSerial()
	} // class QuMiHardwareUtil
