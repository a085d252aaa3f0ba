// Stands in for the wheel library's AbstractWheelTextAdapter: inflates the item layout for each row and
// puts getItemText into the row's text view.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.WheelViewAdapter;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter
{
	/** No layout (a plain TextView is made) or no text view id (the row itself is the TextView). */
	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		itemResourceId = itemResource;
		itemTextResourceId = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource)
	{
		itemTextResourceId = itemTextResource;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent)
	{
		if ((index < 0) || (index >= getItemsCount()))
			return null;
		if (convertView == null)
			convertView = (itemResourceId == NO_RESOURCE) ? new TextView(context) : inflater.inflate(itemResourceId, parent, false);
		View text = (itemTextResourceId == NO_RESOURCE) ? convertView : convertView.findViewById(itemTextResourceId);
		if (text instanceof TextView)
		{
			CharSequence s = getItemText(index);
			((TextView)text).setText((s == null) ? "" : s);
		}
		return convertView;
	}
}
