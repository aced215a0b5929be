/*
 * Single callback with no arguments and no result, used for passing an action to run.
 */
package com.callelor.torrelia.page;

public interface ActionCallback {
    void execute();
}
