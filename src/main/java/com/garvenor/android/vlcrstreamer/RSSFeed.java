package com.garvenor.android.vlcrstreamer;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an RSS feed in document order.
 */
public class RSSFeed
{
	final List<RSSItem>	items	= new ArrayList<RSSItem>();

	public int getItemCount()
	{
		return items.size();
	}

	public RSSItem getItem(int location)
	{
		return items.get(location);
	}
}
