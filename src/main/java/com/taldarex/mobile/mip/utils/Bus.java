package com.taldarex.mobile.mip.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A bus line of the config file: its ends, first and last bus, fare and stops.
 */
public class Bus {
	public String lineid, form, to, morningBus, lastBus, price;
	public List<String> stops = new ArrayList<String>();
}
