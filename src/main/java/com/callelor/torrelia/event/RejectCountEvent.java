/*
 * Carries one RejectCount.Count value in a public field set by the constructor.
 */
package com.callelor.torrelia.event;

import com.callelor.torrelia.entity.RejectCount;

public class RejectCountEvent {
    public RejectCount.Count count;

    public RejectCountEvent(RejectCount.Count count) {
        this.count = count;
    }
}
