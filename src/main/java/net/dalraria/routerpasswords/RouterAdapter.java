/*
 * Binds Router objects to rows of the layout given at construction. getView reuses a recycled row
 * when there is one, otherwise it inflates a new row. It highlights rows that have notes and
 * copies six trimmed fields into the row's text views. getItems returns an array snapshot of the
 * current contents.
 */
package net.dalraria.routerpasswords;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class RouterAdapter extends ArrayAdapter<Router>
{
	int resourceId;
	Context c;
	/**
	 * Starts at -1 until a position is set; setSelectedPosition stores it and redraws the visible
	 * rows.
	 */
	private int selectedPos = -1;

	public void setSelectedPosition(int pos)
	{
		selectedPos = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}

	public int getSelectedPosition()
	{
		return selectedPos;
	}

	public RouterAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		this.resourceId = textViewResourceId;
		this.c = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		Router s = getItem(position);
		if (s == null)
		{
			v = null;
		}
		else
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused as is; a new one is inflated against parent without
			// attaching, because the list adds it itself.
			if (v == null)
				v = vi.inflate(resourceId, parent, false);
			// highlight rows that have custom notes;
			// rows without notes get no background, also when the view is recycled
			try
			{
				// A null note throws NullPointerException, which the catch turns into no
				// background. The length must exceed 1, so a note "x" is not highlighted but "ok"
				// is.
				if (s.custom.length() > 1)
					v.setBackgroundDrawable(c.getResources().getDrawable(R.drawable.my_featured));
				else
					v.setBackgroundDrawable(null);
			}
			catch (Exception e)
			{
				v.setBackgroundDrawable(null);
			}

			TextView brand = (TextView) v.findViewById(R.id.txtBrand);
			TextView model = (TextView) v.findViewById(R.id.txtModel);
			TextView protocol = (TextView) v.findViewById(R.id.txtProtocol);
			TextView user = (TextView) v.findViewById(R.id.txtUsername);
			TextView password = (TextView) v.findViewById(R.id.txtPassword);
			TextView extra = (TextView) v.findViewById(R.id.txtExtra);
			// Trimming affects only the displayed text; the Router keeps the values as stored.
			brand.setText(s.brand.trim());
			model.setText(s.model.trim());
			protocol.setText(s.protocol.trim());
			user.setText(s.username.trim());
			password.setText(s.password.trim());
			extra.setText(s.extra.trim());
		}
		return v;
	}
	
	/**
	 * Copies the adapter's items in list order into an array of exactly getCount() entries.
	 */
	public Router[] getItems()
	{
		Router[] routers = new Router[getCount()];
		for (int i = 0; i < getCount(); i++)
		{
			routers[i] = getItem(i);
		}
		return routers;
	}

}
