/*
 * Holds one filter option: a display name, an optional values string and a selected flag, all of
 * which can be changed through setters.
 */
package com.callelor.torrelia.entity;

public class TaskScreeningItem {
    private String name;
    private String values;
    private boolean isSelect;

    /**
     * The three shorter constructors all chain to the full one. An item built without values gets
     * the empty string rather than null, and one built without a flag starts unselected.
     */
    public TaskScreeningItem(String name) {
        this(name, false);
    }

    public TaskScreeningItem(String name, boolean isSelect) {
        this(name, "", isSelect);
    }

    public TaskScreeningItem(String name, String values) {
        this(name, values, false);
    }

    public TaskScreeningItem(String name, String values, boolean isSelect) {
        this.name = name;
        this.values = values;
        this.isSelect = isSelect;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
