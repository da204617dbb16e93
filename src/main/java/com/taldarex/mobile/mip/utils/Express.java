package com.taldarex.mobile.mip.utils;

/**
 * An express company of the config file.
 */
public class Express {
	public String tel, name;
}
