/*
 * Lists saved devices by name, with an icon for each channel that is currently reachable:
 * Bluetooth, Wi-Fi or 4G. The name turns green when any channel is reachable. Per-device settings
 * are read from the "cookie" preferences under keys made of a prefix plus the row position ("ble",
 * "wifi", "id_hex", "ismanager"), so the order of the device list must match the indexes used when
 * those keys were saved. Live state comes from the shared collections BluetoothRevThread.devices
 * and MyApp's macList, onlineMacs and online4gIds. The delete and edit buttons post messages to
 * the Handler set with setHandler.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.echo.smartdoor.BluetoothRevThread;
import com.echo.smartdoor.MyApp;
import com.echo.smartdoor.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter
{

	public List<String> devices = new ArrayList<String>();
	public Context context;
	public Handler handler;
	public SharedPreferences prefs;

	/**
	 * Swaps in the new list and redraws. The row indexes then refer to the new list's order for
	 * every preference lookup.
	 */
	public void setDevices(List<String> list)
	{
		devices = list;
		notifyDataSetChanged();
	}

	public DeviceListAdapter(Context c)
	{
		context = c;
		prefs = context.getSharedPreferences("cookie",
				android.content.Context.MODE_PRIVATE);
	}

	@Override
	public int getCount()
	{
		return devices.size();
	}

	@Override
	public Object getItem(int position)
	{
		return devices.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call and convertView is not used. Icon visibility set for
		// an earlier row therefore never carries over to this one.
		ViewHolder holder = new ViewHolder();
		View view = LayoutInflater.from(context).inflate(R.layout.device_list_item, null);
		holder.nameView = (TextView)view.findViewById(R.id.tv_device_name);
		holder.delButton = (Button)view.findViewById(R.id.delBtn);
		holder.editButton = (Button)view.findViewById(R.id.editBtn);
		holder.g4Icon = (ImageView)view.findViewById(R.id.g4Img);
		holder.wifiIcon = (ImageView)view.findViewById(R.id.wifiImg);
		holder.btIcon = (ImageView)view.findViewById(R.id.btImg);
		view.setTag(holder);
		boolean isOnline = false;
		// A Bluetooth entry counts only if its "addr" matches the address saved under "ble" plus
		// this position and its "notify" flag is true. The first such entry shows the icon and
		// ends the scan. Each entry must hold an "addr" string and a "notify" Boolean.
		if(BluetoothRevThread.devices.size()>0)
		{
			isOnline=false;
			for(int i=0;i<BluetoothRevThread.devices.size();i++)
			{
				String addr = (String)BluetoothRevThread.devices.get(i).get("addr");
				if(addr.equals(prefs.getString("ble"+position, "")))
				{
					Boolean isNotify = (Boolean)BluetoothRevThread.devices.get(i).get("notify");
					if(isNotify)
					{
						holder.btIcon.setVisibility(View.VISIBLE);
						isOnline=true;
						break;
					}
				}
			}
		}	
		// An empty saved value means no Wi-Fi address was stored for this position, so the Wi-Fi
		// check is skipped.
		if(!prefs.getString("wifi"+position, "").equals(""))
		{
			// The Wi-Fi address counts as online if it appears in either macList or onlineMacs,
			// and both cases show the same icon.
			if(MyApp.getInstance().macList.contains(prefs.getString("wifi"+position, "")))
			{
				isOnline=true;
				holder.wifiIcon.setVisibility(View.VISIBLE);
			}
			else if(MyApp.getInstance().onlineMacs.contains(prefs.getString("wifi"+position, "")))
			{
				isOnline=true;
				holder.wifiIcon.setVisibility(View.VISIBLE);
			}
		}
		// The 4G check applies only when an id was saved under "id_hex" plus this position, and it
		// looks for that id in online4gIds.
		if(!prefs.getString("id_hex"+position, "").equals(""))
		{
			if(MyApp.getInstance().online4gIds.contains(prefs.getString("id_hex"+position, "")))
			{
				isOnline=true;
				holder.g4Icon.setVisibility(View.VISIBLE);
			}
		}
		// Any single matching channel makes the device online. For example, a Wi-Fi match alone
		// shows the Wi-Fi icon and gives a green name of rgb(67, 199, 124), while no match at all
		// leaves the name gray.
		if(isOnline)
		{
			holder.nameView.setTextColor(Color.rgb(67, 199, 124));
		}
		else
		{
			holder.nameView.setTextColor(Color.GRAY);
		}
		// The name gets the manager label in parentheses when "ismanager" plus this position is
		// true. Otherwise, including when the key is absent, it gets the user label.
		if(prefs.getBoolean("ismanager"+position, false))
		{
			holder.nameView.setText(devices.get(position)+"("+context.getResources().getString(R.string.manager)+")");
		}
		else
		{
			holder.nameView.setText(devices.get(position)+"("+context.getResources().getString(R.string.user)+")");
		}
		holder.delButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (getHandler(DeviceListAdapter.this) != null)
				{
					Message msg = new Message();
					// Code 1 is delete and code 2 is edit, and arg1 is the row position in the
					// device list.
					msg.what = 1;
					msg.arg1 = position;
					getHandler(DeviceListAdapter.this).sendMessage(msg);
				}
			}

		});
		holder.editButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (getHandler(DeviceListAdapter.this) != null)
				{
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = position;
					getHandler(DeviceListAdapter.this).sendMessage(msg);
				}
			}

		});
		return view;
	}

	public final class ViewHolder
	{
		public TextView nameView;
		public Button delButton;
		public Button editButton;
		public ImageView g4Icon;
		public ImageView wifiIcon;
		public ImageView btIcon;
	}

	public static Handler getHandler(DeviceListAdapter adapter)
	{
		return adapter.handler;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

}
