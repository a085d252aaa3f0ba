// Stands in for the wheel library's WheelViewAdapter: gives the rows that a WheelView shows.
package kankan.wheel.widget;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter
{
	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);
}
