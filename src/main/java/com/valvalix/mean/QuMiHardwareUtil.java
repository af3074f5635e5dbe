package com.valvalix.mean;

public class QuMiHardwareUtil
{
	public String getSerial()
	{
		return "000000000000000";
	} // getSerial()
	} // class QuMiHardwareUtil
