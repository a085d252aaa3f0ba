// Part of the stand-in for the streaming helper program: writes and reads the JSON of its replies
// (maps, lists, strings, numbers, booleans, null) without a library.
package streamhelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json
{
	private final String mText;
	private int mPos;

	private Json(String text)
	{
		mText = text;
	}

	public static String write(Object value)
	{
		StringBuilder sb = new StringBuilder();
		append(sb, value);
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object value)
	{
		if (value instanceof Map)
		{
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet())
			{
				if (!first)
					sb.append(',');
				first = false;
				append(sb, String.valueOf(e.getKey()));
				sb.append(':');
				append(sb, e.getValue());
			}
			sb.append('}');
		}
		else if (value instanceof List)
		{
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>)value)
			{
				if (!first)
					sb.append(',');
				first = false;
				append(sb, o);
			}
			sb.append(']');
		}
		else if ((value == null) || (value instanceof Number) || (value instanceof Boolean))
			sb.append(value);
		else
		{
			sb.append('"');
			for (char c : value.toString().toCharArray())
			{
				if ((c == '"') || (c == '\\'))
					sb.append('\\').append(c);
				else if (c == '\n')
					sb.append("\\n");
				else if (c == '\r')
					sb.append("\\r");
				else if (c == '\t')
					sb.append("\\t");
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int)c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	public static Object parse(String text)
	{
		Json p = new Json(text);
		Object value = p.value();
		p.skipSpace();
		if (p.mPos != text.length())
			throw new IllegalArgumentException("trailing text in JSON");
		return value;
	}

	private void skipSpace()
	{
		while ((mPos < mText.length()) && Character.isWhitespace(mText.charAt(mPos)))
			mPos++;
	}

	private char next()
	{
		skipSpace();
		if (mPos >= mText.length())
			throw new IllegalArgumentException("unexpected end of JSON");
		return mText.charAt(mPos);
	}

	private void expect(char c)
	{
		if (next() != c)
			throw new IllegalArgumentException("expected '" + c + "' at " + mPos);
		mPos++;
	}

	private Object value()
	{
		char c = next();
		if (c == '{')
		{
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			mPos++;
			if (next() == '}')
			{
				mPos++;
				return map;
			}
			do
			{
				String key = string();
				expect(':');
				map.put(key, value());
			} while (comma());
			expect('}');
			return map;
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<Object>();
			mPos++;
			if (next() == ']')
			{
				mPos++;
				return list;
			}
			do
				list.add(value());
			while (comma());
			expect(']');
			return list;
		}
		if (c == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" })
		{
			if (mText.startsWith(word, mPos))
			{
				mPos += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = mPos;
		while ((mPos < mText.length()) && ("+-.eE".indexOf(mText.charAt(mPos)) != -1 || Character.isDigit(mText.charAt(mPos))))
			mPos++;
		String num = mText.substring(start, mPos);
		if (num.isEmpty())
			throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
		if (num.matches("-?\\d+"))
			return Long.valueOf(num);
		return Double.valueOf(num);
	}

	private boolean comma()
	{
		if (next() == ',')
		{
			mPos++;
			return true;
		}
		return false;
	}

	private String string()
	{
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			if (mPos >= mText.length())
				throw new IllegalArgumentException("unterminated JSON string");
			char c = mText.charAt(mPos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			char e = mText.charAt(mPos++);
			switch (e)
			{
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char)Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
				mPos += 4;
				break;
			default: sb.append(e);
			}
		}
	}
}
