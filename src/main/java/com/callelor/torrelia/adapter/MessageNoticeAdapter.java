/*
 * Shows each message as a notice row with its content and dateline text, taken from the model as
 * is. Rows get no click handling here.
 */
package com.callelor.torrelia.adapter;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.Message;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class MessageNoticeAdapter extends BaseQuickAdapter<Message.MessageModel, BaseViewHolder> {

    public MessageNoticeAdapter() {
        super(R.layout.item_message_notice);
    }

    @Override
    protected void convert(BaseViewHolder helper, Message.MessageModel item) {
        //消息内容
        helper.setText(R.id.tv_message_content, item.getContent());
        //通知时间
        helper.setText(R.id.tv_dateline, item.getDateline());
    }
}
