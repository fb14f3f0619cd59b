/*
 * Takes a snapshot of BluetoothRevThread.devices in four parallel lists (address, name, login and
 * connecting flags) and shows each entry as a row. A row holds the address, the name, a checkbox
 * image marking the selected entry, and a green name while the device is logged in. getView reads
 * only the snapshot, so refreshDevices must be called again to pick up any change in the shared
 * device list.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.echo.smartdoor.BluetoothRevThread;
import com.echo.smartdoor.R;

import java.util.ArrayList;

public class LightListAdapter extends BaseAdapter
{
	/**
	 * All four lists are filled together, index by index, so they always have the same length.
	 */
	public ArrayList<String> names = new ArrayList<String>();
	public ArrayList<String> addresses = new ArrayList<String>();
	public ArrayList<Boolean> loginStates = new ArrayList<Boolean>();
	public ArrayList<Boolean> connectingStates = new ArrayList<Boolean>();
	/**
	 * A value of -1 means no row is selected.
	 */
	public int selectedIndex = -1;
	public Context context;

	public LightListAdapter(Context c)
	{
		context = c;
		context.getSharedPreferences("cookie",
				android.content.Context.MODE_PRIVATE);
	}

	/**
	 * The selection is matched against each entry's "addr", not its name. If several entries
	 * match, the last one wins. For example, with addresses A and B and selectedName B,
	 * selectedIndex becomes 1, and with no match it stays -1.
	 */
	public void refreshDevices(String selectedName)
	{
		addresses.clear();
		names.clear();
		loginStates.clear();
		connectingStates.clear();
		selectedIndex = -1;
		if(BluetoothRevThread.devices.size()>0)
		{
			for(int i=0;i<BluetoothRevThread.devices.size();i++)
			{
				if(((String)BluetoothRevThread.devices.get(i).get("addr")).equals(selectedName))
				{
					selectedIndex = i;
				}
				addresses.add((String)BluetoothRevThread.devices.get(i).get("addr"));
				names.add((String)BluetoothRevThread.devices.get(i).get("name"));
				// Each entry must hold Boolean "login" and "connecting" values, because getView
				// unboxes the login flag.
				loginStates.add((Boolean)BluetoothRevThread.devices.get(i).get("login"));
				connectingStates.add((Boolean)BluetoothRevThread.devices.get(i).get("connecting"));
			}	
		}		
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return names != null ? names.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the name for an index inside the snapshot, and null for any index outside it.
		return (names != null && position >= 0 && position < names.size()) ? names.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * The row is rebuilt from the parallel lists by position, so position must be below names.size().
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.light_list_item,
					null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.light_item_addr);
		tv.setText(addresses.get(position));
		TextView name = (TextView)convertView.findViewById(R.id.light_item_name);
		name.setText(names.get(position));
		ImageView iv = (ImageView)convertView.findViewById(R.id.light_item_img);
		// Only the row whose position equals selectedIndex shows the pressed checkbox, so with -1
		// every row shows the normal one.
		int resId = (position == selectedIndex ? R.drawable.checkbox_pressed
				: R.drawable.checkbox_normal);
		iv.setImageResource(resId);
		name.getPaint();
		// A logged-in device is drawn in green and every other device in black. Both branches set
		// a colour, so a recycled row never keeps the previous row's colour.
		if (loginStates.get(position))
		{
			name.setTextColor(Color.GREEN);
		}
		else
		{
			name.setTextColor(Color.BLACK);
		}
		
		return convertView;
	}

}
