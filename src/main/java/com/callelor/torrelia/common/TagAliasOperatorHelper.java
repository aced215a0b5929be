/*
 * A lazily created singleton whose handleAction passes a bean's alias operation to JPush, using
 * the sequence number given as an argument. Null beans and beans not marked as alias actions are
 * ignored.
 */
package com.callelor.torrelia.common;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * Sends JPush alias requests. Each request carries its own sequence number (callers increment
 * sequence before each request).
 */
public class TagAliasOperatorHelper {

    public static final int ACTION_SET = 2;
    public static final int ACTION_DELETE = 3;

    /**
     * Shared counter, starting at 1, that callers increment and then pass to handleAction.
     */
    public static int sequence = 1;

    private static TagAliasOperatorHelper mInstance;

    public static TagAliasOperatorHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TagAliasOperatorHelper();
        }
        return mInstance;
    }

    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        if (tagAliasBean == null || !tagAliasBean.isAliasAction) {
            return;
        }
        // Only set (2) and delete (3) are acted on, and any other code is dropped; delete needs no
        // alias.
        switch (tagAliasBean.action) {
            case ACTION_SET:
                JPushInterface.setAlias(context, sequence, tagAliasBean.alias);
                break;
            case ACTION_DELETE:
                JPushInterface.deleteAlias(context, sequence);
                break;
            default:
                break;
        }
    }

    public static class TagAliasBean {
        public int action;
        public String alias;
        public boolean isAliasAction;
    }
}
