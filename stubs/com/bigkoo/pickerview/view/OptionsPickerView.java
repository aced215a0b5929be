// Stand-in for the unserved Android-PickerView 4.1.9: up to three linked option wheels; the second
// and third wheels list the children of the items chosen on the wheels before them.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {

    /**
     * The wheels here are the platform's NumberPicker, unlike the library, which draws its own
     * WheelView.
     */
    private final NumberPicker wv1;
    private final NumberPicker wv2;
    private final NumberPicker wv3;

    private List<T> options1Items;
    private List<List<T>> options2Items;
    private List<List<List<T>>> options3Items;

    public OptionsPickerView(PickerOptions pickerOptions) {
        super(pickerOptions);
        wv1 = addWheel();
        wv2 = addWheel();
        wv3 = addWheel();
        wv1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillSecond();
            }
        });
        wv2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillThird();
            }
        });
    }

    public void setPicker(List<T> optionsItems) {
        setPicker(optionsItems, null, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
        this.options3Items = options3Items;
        fill(wv1, options1Items);
        wv2.setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
        wv3.setVisibility(options3Items == null ? View.GONE : View.VISIBLE);
        // Each wheel keeps its current position whenever the new list is still long enough. The
        // library's setPicker instead moves the wheels to the selected positions set in the picker
        // options.
        fillSecond();
    }

    private void fillSecond() {
        if (options2Items != null) {
            fill(wv2, childAt(options2Items, wv1.getValue()));
        }
        fillThird();
    }

    private void fillThird() {
        if (options3Items != null) {
            fill(wv3, childAt(childAt(options3Items, wv1.getValue()), wv2.getValue()));
        }
    }

    private static <E> E childAt(List<E> list, int index) {
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    /**
     * Shows the items' texts (getPickerViewText, else toString), keeping the position when it still fits.
     */
    private static void fill(NumberPicker wheel, List<?> items) {
        int size = items == null ? 0 : items.size();
        String[] texts = new String[Math.max(size, 1)];
        texts[0] = "";
        for (int i = 0; i < size; i++) {
            Object item = items.get(i);
            texts[i] = item instanceof IPickerViewData
                    ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        int value = Math.min(wheel.getValue(), texts.length - 1);
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(Math.max(value, 0));
    }

    @Override
    protected void returnData() {
        if (mPickerOptions.optionsSelectListener != null) {
            mPickerOptions.optionsSelectListener.onOptionsSelect(wv1.getValue(),
                    options2Items == null ? 0 : wv2.getValue(),
                    options3Items == null ? 0 : wv3.getValue(), btnSubmit);
        }
    }
}
