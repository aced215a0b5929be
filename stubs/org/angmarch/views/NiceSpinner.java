// Stand-in for the unserved nice-spinner library: a TextView (usable from XML) showing the selected item of
// its adapter. A click opens a ListPopupWindow with the adapter's rows; choosing one selects it, shows it and
// tells the OnSpinnerItemSelectedListener.
package org.angmarch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

public class NiceSpinner extends TextView {
    private ListAdapter adapter;
    private int selectedIndex;
    private OnSpinnerItemSelectedListener onSpinnerItemSelectedListener;
    private ListPopupWindow popupWindow;

    public NiceSpinner(Context context) {
        super(context);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        popupWindow = new ListPopupWindow(getContext());
        popupWindow.setAnchorView(this);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position);
                popupWindow.dismiss();
                if (onSpinnerItemSelectedListener != null) {
                    onSpinnerItemSelectedListener.onItemSelected(NiceSpinner.this, view, position, id);
                }
            }
        });
    }

    /**
     * Shows the adapter's rows and selects the first one.
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        popupWindow.setAdapter(adapter);
        select(0);
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        this.onSpinnerItemSelectedListener = listener;
    }

    /**
     * The selected item, or null while the adapter is missing or empty.
     */
    public Object getSelectedItem() {
        if (adapter == null || selectedIndex >= adapter.getCount()) {
            return null;
        }
        return adapter.getItem(selectedIndex);
    }

    private void select(int position) {
        selectedIndex = position;
        Object item = getSelectedItem();
        setText(item != null ? item.toString() : "");
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (isEnabled() && adapter != null && adapter.getCount() > 0) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.show();
            }
        }
        return true;
    }
}
