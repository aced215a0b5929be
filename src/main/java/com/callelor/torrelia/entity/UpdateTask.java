/*
 * Gson maps a JSON object's slot_id and slot_no keys onto these two fields through the
 * SerializedName annotations, and the accessors expose them unchanged.
 */
package com.callelor.torrelia.entity;

import com.google.gson.annotations.SerializedName;

public class UpdateTask {
    @SerializedName("slot_id")
    private int slotId;
    @SerializedName("slot_no")
    private String slot_no;

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public String getSlot_no() {
        return slot_no;
    }

    public void setSlot_no(String slot_no) {
        this.slot_no = slot_no;
    }
}
