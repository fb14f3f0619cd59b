/*
 * Shows a list of strings as selectable rows. Each row has a checkbox image that is pressed only
 * for the entry chosen by value through setSelected, which then redraws the list.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.echo.smartdoor.R;

import java.util.List;

public class LightSelectAdapter extends BaseAdapter
{
	public List<String> items;
	public Context context;
	/**
	 * A value of -1 means nothing is selected.
	 */
	public int selectedIndex = -1;

	public LightSelectAdapter(Context c, final List<String> list)
	{
		context = c;
		items = list;
		context.getSharedPreferences("cookie",
				android.content.Context.MODE_PRIVATE);
	}

	/**
	 * Compares each item to the given string. The last equal item wins, and no match or an empty
	 * list leaves -1, so no row is checked.
	 */
	public void setSelected(String selected)
	{
		selectedIndex = -1;
		if (items.size() > 0)
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).equals(selected))
				{
					selectedIndex = i;
				}
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return (items != null && position >= 0 && position < items.size()) ? items.get(position)
				: null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.light_list_item,
					null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.light_item_addr);
		// The item string goes into the address field of the shared light_list_item layout.
		tv.setText(items.get(position));
		TextView name = (TextView)convertView.findViewById(R.id.light_item_name);
		ImageView iv = (ImageView)convertView.findViewById(R.id.light_item_img);
		// Only the row at selectedIndex shows the pressed checkbox.
		int resId = (position == selectedIndex ? R.drawable.checkbox_pressed
				: R.drawable.checkbox_normal);
		iv.setImageResource(resId);
		name.setText("HX-BO3");

		return convertView;
	}

}
