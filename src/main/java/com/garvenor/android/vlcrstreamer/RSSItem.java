package com.garvenor.android.vlcrstreamer;

/**
 * One &lt;item&gt; of an RSS 2.0 feed, filled in by RSSHandler; absent fields are "".
 */
public class RSSItem
{
	String	title		= "";
	String	description	= "";
	String	link		= "";
	String	category	= "";
	String	pubDate		= "";

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getLink()
	{
		return link;
	}

	public String getCategory()
	{
		return category;
	}

	public String getPubDate()
	{
		return pubDate;
	}
}
