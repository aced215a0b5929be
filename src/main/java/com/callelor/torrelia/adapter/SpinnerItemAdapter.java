/*
 * Spinner adapter that renders both the closed spinner and its drop-down rows from item_spinner,
 * writing the item's string into tv_name. getView and getDropDownView both go through buildView.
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

public class SpinnerItemAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> items;
    /**
     * Stored from the constructor but not read anywhere in this class.
     */
    public Resources resources;
    LayoutInflater inflater;
    /**
     * Holds the text of whichever row was built last, not necessarily the spinner's current
     * selection.
     */
    String selectedText = null;


    public SpinnerItemAdapter(Context context, int textViewResourceId, List<String> objects, Resources resLocal) {

        super(context, textViewResourceId, objects);

        this.context = context;
        this.items = objects;
        resources = resLocal;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return buildView(position, convertView, parent);
    }

    /**
     * A new row is inflated on every call and convertView is not used, so a recycled view is never
     * returned.
     */
    public View buildView(int position, View convertView, ViewGroup parent) {
        View row = inflater.inflate(R.layout.item_spinner, parent, false);
        selectedText = null;
        // Reads the list passed to the constructor; a position outside it throws
        // IndexOutOfBoundsException.
        selectedText = items.get(position);
        TextView textView =  row.findViewById(R.id.tv_name);
        textView.setText(selectedText);

        return row;
    }

}
