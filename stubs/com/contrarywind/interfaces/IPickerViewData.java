// Stand-in for the unserved WheelView 4.1.0 (com.contrarywind): an item that gives its own text in a
// picker wheel.
package com.contrarywind.interfaces;

public interface IPickerViewData {

    String getPickerViewText();
}
