/*
 * Carries one Amount in a public field set by the constructor.
 */
package com.callelor.torrelia.event;

import com.callelor.torrelia.entity.Amount;

public class AmountEvent {
    public Amount amount;

    public AmountEvent(Amount amount) {
        this.amount = amount;
    }
}
