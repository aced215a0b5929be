package com.callelor.torrelia.entity;

import com.contrarywind.interfaces.IPickerViewData;

/**
 * A bank the user can bind a card of; the bank picker shows its name.
 */
public class Bank implements IPickerViewData {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }
}
