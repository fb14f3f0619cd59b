/*
 * Binds a list of card records to rows that show a display name and a line with the card number
 * and its validity. Each record is a map with the keys number, index, start and end. Display names
 * come from the private "cookie" preferences, keyed by "name_" plus the card number. The two row
 * buttons only post a message carrying the row position to the Handler given to setHandler, so
 * clicks do nothing until the owning screen sets one.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.echo.smartdoor.R;

import java.util.ArrayList;
import java.util.Map;

public class AppListAdapter extends BaseAdapter
{
	/**
	 * The constructor stores the caller's list itself rather than a copy, so later edits to that
	 * list appear on the next redraw.
	 */
	public ArrayList<Map<String, Object>> items;
	public Context context;
	/**
	 * This stays null until setHandler is called, and while it is null the button clicks are
	 * ignored.
	 */
	public Handler handler;
	public SharedPreferences prefs;

	public AppListAdapter(Context c, final ArrayList<Map<String, Object>> list)
	{
		context = c;
		items = list;
		prefs = context.getSharedPreferences("cookie",
				android.content.Context.MODE_PRIVATE);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// A row is inflated only when no recycled view is given. A recycled row reuses the view
		// lookups kept in its tag, so every field below must be set again for the new position.
		if (convertView == null)
		{

			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, null);
			holder.nameText = (TextView)convertView.findViewById(R.id.tv_device_name);
			holder.addressText = (TextView)convertView.findViewById(R.id.tv_device_address);
			holder.delButton = (Button)convertView.findViewById(R.id.delBtn);
			holder.sendButton = (Button)convertView.findViewById(R.id.sendBtn);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// A missing key returns the empty default, which means the card has no saved name.
		final String name = prefs.getString("name_"+items.get(position).get("number"), "");
		if(name.equals(""))
		{
			// Unnamed cards get the user_ text plus a 1-based number, so position 0 shows that
			// text followed by 1.
			holder.nameText.setText(context.getResources().getString(R.string.user_)+(position+1));
		}
		else
		{
			holder.nameText.setText(name);
		}
		// With index 3, start S and end E, this gives the index_ text, then 3, then the valid_
		// text, then S-E.
		String strValid = context.getResources().getString(R.string.index_) + items.get(position).get("index")+context.getResources().getString(R.string.valid_) +items.get(position).get("start")+"-"+items.get(position).get("end");
		holder.addressText.setText(context.getResources().getString(R.string.card_)+items.get(position).get("number")+ " " + strValid);
		holder.delButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The handler is read at click time, so one set after the row was bound is still
				// used.
				if (getHandler(AppListAdapter.this) != null)
				{
					Message msg = new Message();
					// Code 1 marks the delete button and code 2 the send button, and arg1 carries
					// the row position.
					msg.what = 1;
					msg.arg1 = position;
					getHandler(AppListAdapter.this).sendMessage(msg);
				}
			}

		});
		holder.sendButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (getHandler(AppListAdapter.this) != null)
				{
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = position;
					getHandler(AppListAdapter.this).sendMessage(msg);
				}
			}

		});
		return convertView;
	}

	public final class ViewHolder
	{
		public TextView nameText;
		public TextView addressText;
		public Button delButton;
		public Button sendButton;
	}

	/**
	 * The anonymous click listeners reach the handler through this static accessor.
	 */
	public static Handler getHandler(AppListAdapter adapter)
	{
		return adapter.handler;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

}
