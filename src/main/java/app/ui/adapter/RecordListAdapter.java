/*
 * Formats access records into rows with two lines. The title is the record text plus the record's
 * index. The detail line is built from resource strings chosen by the coded fields type, pass,
 * door and inout, followed by the card number and time. Each record is a map whose coded fields
 * must hold Integer values.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.echo.smartdoor.R;

import java.util.ArrayList;
import java.util.Map;

public class RecordListAdapter extends BaseAdapter
{
	public ArrayList<Map<String, Object>> records;
	public Context context;

	public RecordListAdapter(Context c, final ArrayList<Map<String, Object>> list)
	{
		context = c;
		// The caller's list is kept directly, so the adapter shows whatever that list holds when
		// it is next drawn.
		records = list;
		c.getSharedPreferences("cookie",
				android.content.Context.MODE_PRIVATE);
	}

	public void setHandler(Handler handler)
	{

	}

	@Override
	public int getCount()
	{
		return records.size();
	}

	@Override
	public Object getItem(int position)
	{
		return records.get(position);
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
		// A recycled row reuses its stored views, and both texts are set again below for the
		// current record.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.record_list_item, null);
			holder.titleView = (TextView)convertView.findViewById(R.id.tv_device_name);
			holder.timeView = (TextView)convertView.findViewById(R.id.tv_device_address);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.titleView
				.setText(context.getResources().getString(R.string.record)+records.get(position).get("index"));
		// Each switch appends text only for the codes it knows, so an unknown code simply adds
		// nothing. For example, type 1, pass 1, door 2 and inout 1 give card_record, pass, door2
		// and enter, joined by spaces.
		String strMethod = "";
		// The cast requires an Integer under "type". A missing value fails when it is unboxed.
		switch((Integer)records.get(position).get("type"))
		{
		// Type codes 0 to 5 select the no-record, card, button, alarm, password or app text.
		case 0:
			strMethod+=""+context.getResources().getString(R.string.norecord);
			break;
		case 1:
			strMethod+=""+context.getResources().getString(R.string.card_record);
			break;
		case 2:
			strMethod+=""+context.getResources().getString(R.string.button_record);
			break;
		case 3:
			strMethod+=""+context.getResources().getString(R.string.alarm_record);
			break;
		case 4:
			strMethod+=""+context.getResources().getString(R.string.password_record);
			break;
		case 5:
			strMethod+=""+context.getResources().getString(R.string.app_record);
			break;
		}
		switch((Integer)records.get(position).get("pass"))
		{
		// Pass code 0 shows the no-pass text and code 1 the pass text.
		case 0:
			strMethod+=" "+context.getResources().getString(R.string.nopass);
			break;
		case 1:
			strMethod+=" "+context.getResources().getString(R.string.pass);
			break;
		}
		switch((Integer)records.get(position).get("door"))
		{
		// Door codes 1 to 4 each have their own text, so door 0 adds nothing.
		case 1:
			strMethod+=" "+context.getResources().getString(R.string.door1);
			break;
		case 2:
			strMethod+=" "+context.getResources().getString(R.string.door2);
			break;
		case 3:
			strMethod+=" "+context.getResources().getString(R.string.door3);
			break;
		case 4:
			strMethod+=" "+context.getResources().getString(R.string.door4);
			break;
		}
		switch((Integer)records.get(position).get("inout"))
		{
		// Inout code 1 means enter and code 2 means exit.
		case 1:
			strMethod+=" "+context.getResources().getString(R.string.enter);
			break;
		case 2:
			strMethod+=" "+context.getResources().getString(R.string.exit);
			break;
		}
		// The card number follows the method text after a single space. The date is appended with
		// no extra separator beyond what the date_ resource holds.
		String strTitle = strMethod + " "+context.getResources().getString(R.string.card_)+records.get(position).get("number");

		strTitle += context.getResources().getString(R.string.date_)+records.get(position).get("time");
		holder.timeView.setText(strTitle);

		return convertView;
	}

	public final class ViewHolder
	{
		public TextView titleView;
		public TextView timeView;
	}
}
