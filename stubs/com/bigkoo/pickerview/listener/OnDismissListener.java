// Stand-in for the unserved Android-PickerView 4.1.9: told when a picker closes, with the picker.
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {

    void onDismiss(Object o);
}
