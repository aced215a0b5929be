/*
 * Sets and clears the JPush alias through TagAliasOperatorHelper, and records the current alias in
 * PrefsHelper so that an unchanged alias is not sent again.
 */
package com.callelor.torrelia.common;

import android.content.Context;

import com.callelor.torrelia.EwApplication;
import com.callelor.torrelia.PrefsHelper;

public class JpushUtils {
    public static void setJpushAlias(Context context, String alias) {
        // 设置推送别名
        if (alias == null) {
            return;
        }

        // When preferences already hold this alias, no request is sent and nothing is written.
        if (PrefsHelper.isJpushAlias(context, alias)) {
            return;
        }

        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        // 设置别名
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
        // The shared static sequence is bumped before each request, so every set or delete carries
        // a new number that the helper can use to match its result.
        TagAliasOperatorHelper.sequence++;
        tagAliasBean.alias = alias;
        tagAliasBean.isAliasAction = true;
        TagAliasOperatorHelper.getInstance().handleAction(EwApplication.getInstance(),
                TagAliasOperatorHelper.sequence, tagAliasBean);

        PrefsHelper.setJpushAlias(context, alias);
    }

    public static void delJpushAlias(Context context) {
        // 删除推送别名
        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_DELETE;
        TagAliasOperatorHelper.sequence++;
        tagAliasBean.isAliasAction = true;
        TagAliasOperatorHelper.getInstance().handleAction(EwApplication.getInstance(), TagAliasOperatorHelper.sequence,
                tagAliasBean);

        PrefsHelper.setJpushAlias(context, "");
    }
}
