/*
 * Builds an RSSFeed as a SAX parser walks the document. startElement opens an item and clears the
 * text buffer, characters collects text, and endElement either stores the buffer into the open
 * item's field or closes the item. Elements outside an item are ignored, because no item is open
 * then.
 */
package com.garvenor.android.vlcrstreamer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the title, description, link, category and pubDate of each &lt;item&gt; of
 * an RSS 2.0 feed. The channel's own elements are skipped.
 */
public class RSSHandler extends DefaultHandler
{
	private final RSSFeed		mFeed	= new RSSFeed();
	/**
	 * Non-null only between an item's start and end tags; text from elements read while it is null
	 * is dropped.
	 */
	private RSSItem				mItem	= null;
	private final StringBuilder	mText	= new StringBuilder();

	public RSSFeed getFeed()
	{
		return mFeed;
	}

	/**
	 * Uses the local name when the parser supplies one, as a namespace-aware parser does, and the
	 * qualified name otherwise.
	 */
	private static String ElementName(String localName, String qName)
	{
		return ((localName != null) && (localName.length() > 0)) ? localName : qName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (ElementName(localName, qName).equals("item"))
			mItem = new RSSItem();
		// The buffer is cleared at every start tag, so an element keeps only the text after its
		// last child's start. Example: for <title>A<b/>B</title> the title is "B".
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX may split one run of text across several calls, so the pieces are appended.
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (mItem == null)
			return;

		String name = ElementName(localName, qName);
		// The text is trimmed. If an item repeats an element, the last one wins, and unknown
		// elements are ignored.
		String text = mText.toString().trim();
		if (name.equals("item"))
		{
			mFeed.items.add(mItem);
			mItem = null;
		}
		else if (name.equals("title"))
			mItem.title = text;
		else if (name.equals("description"))
			mItem.description = text;
		else if (name.equals("link"))
			mItem.link = text;
		else if (name.equals("category"))
			mItem.category = text;
		else if (name.equals("pubDate"))
			mItem.pubDate = text;
	}
}
