/*
 * Supplies spinner rows for a list of strings, building the closed spinner and the dropdown the
 * same way. Both getView and getDropDownView delegate to createItemView, which inflates
 * spinner_location_item and writes the string at the given position into its tv_item text at size
 * 16.
 */
package com.callelor.torrelia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.callelor.torrelia.R;

import java.util.List;

public class LocationSpinnerAdapter extends ArrayAdapter<String> {

	/**
	 * The same list handed to the ArrayAdapter superclass, so positions used here match the
	 * superclass's count.
	 */
	private List<String> items=null;
    private Context 	context;
	LayoutInflater 		inflater;
	public  Resources   resources;
	/**
	 * Overwritten on every row build, so it holds the string of the last row created, not the
	 * user's choice.
	 */
	String selectedItem = null;

	public LocationSpinnerAdapter(Context context, int textViewResourceId,
                                  List<String> objects,  Resources resources)
	{
		super(context, textViewResourceId, objects);
		this.context   = context;
		this.items   =  objects;
		this.resources = resources;
		inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createItemView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createItemView(position, convertView, parent);
	}


	public View createItemView(int position, View convertView, ViewGroup parent)
	{
		View itemView;
		itemView = inflater.inflate(R.layout.spinner_location_item, parent, false);
		selectedItem = null;

		selectedItem =  items.get(position);
		TextView content = itemView.findViewById(R.id.tv_item);
		content.setText(selectedItem);
		content.setTextSize(16);

		return itemView;
	}

}
