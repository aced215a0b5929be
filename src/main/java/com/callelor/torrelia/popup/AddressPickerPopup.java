/*
 * Bottom-anchored picker that shows a string list on a wheel and writes the chosen entry into a
 * given TextView. The constructor runs initData, initWheelView, then initEvent, so the wheel holds
 * its items before the buttons are wired and the initial scroll is queued. The wheel listener
 * keeps selectedValue current, confirm copies that value out, and cancel only closes.
 */
package com.callelor.torrelia.popup;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.widget.WheelView;

import java.util.List;

public class AddressPickerPopup extends razerdp.basepopup.BasePopupWindow {

    private TextView targetView;

    private WheelView wheelView;

    private List<String> items;

    private String selectedValue;

    private int selectedIndex;

    /**
     * items must be non-empty and hold only Strings, since initData reads index 0 and every entry
     * is read as a String.
     */
    public AddressPickerPopup(Context context, TextView targetView, List items) {
        super(context);
        this.targetView = targetView;
        this.items = items;
        setPopupGravity(Gravity.BOTTOM);
        init();
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.popupwindow_address);
    }

    private void init() {
        initData();
        initWheelView();
        initEvent();
    }

    private void initData() {
        selectedValue = items.get(0);
    }


    private void initWheelView() {
        wheelView = (WheelView) findViewById(R.id.wv_location);

        wheelView.setItems(items);
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedOffset, String item) {
                selectedValue = item;
                // The offset runs one ahead of the list position, so offset 3 becomes 2.
                selectedIndex = selectedOffset - 1;
            }
        });
    }

    private void selectCurrentItem(WheelView wheelView) {
        final String time = targetView.getText().toString().trim();
        String selectedParam = "";
        // an empty text maps to the placeholder item
        if (TextUtils.isEmpty(time)) {
            selectedParam = "默认空";
        } else {
            selectedParam = time;
        }
        int selectedIndex = 0;
        // The loop has no break, so the last equal item wins, and no match leaves 0. Example:
        // items [placeholder, A, B] give 0 for empty text and 2 for B.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(selectedParam)) {
                selectedIndex = i;
            }
        }
        final int index = selectedIndex;
        // Posted so the scroll runs after layout, when the rows' getTop values are real rather
        // than 0.
        wheelView.post(new Runnable() {
            @Override
            public void run() {
                scrollToView(AddressPickerPopup.this.wheelView, AddressPickerPopup.this.wheelView.getViews().getChildAt(index));
            }
        });
    }

    private void initEvent() {

        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The placeholder clears the field instead of being written literally.
                if ("默认空".equals(selectedValue)) {
                    targetView.setText("");
                } else {
                    targetView.setText(selectedValue);
                }
                dismiss();
            }
        });


        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        selectCurrentItem(wheelView);
    }

    private void scrollToView(final ScrollView scroll, View view) {
        Point childOffset = new Point();
        accumulateOffset(scroll, view.getParent(), view, childOffset);
        scroll.smoothScrollTo(0, childOffset.y);
    }

    /**
     * Adds self's left and top, then recurses with the parent as self until the parent is topView.
     * Example: a row at top 120 in a container at top 0 under the scroll view gives y 120. topView
     * must be an ancestor, because each parent is cast to ViewGroup.
     */
    private void accumulateOffset(ViewGroup topView, ViewParent parent, View self, Point accumulator) {
        ViewGroup parentView = (ViewGroup) parent;
        accumulator.x += self.getLeft();
        accumulator.y += self.getTop();
        if (parentView.equals(topView)) {
            return;
        }
        accumulateOffset(topView, parentView.getParent(), parentView, accumulator);
    }

    @Override
    protected Animation onCreateShowAnimation() {
        return null;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return null;
    }
}
