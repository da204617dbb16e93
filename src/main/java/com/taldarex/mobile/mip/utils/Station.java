package com.taldarex.mobile.mip.utils;

/**
 * A coach of the config file.
 */
public class Station {
	public String from, to, price, stop, time, timeSpend, type;
}
