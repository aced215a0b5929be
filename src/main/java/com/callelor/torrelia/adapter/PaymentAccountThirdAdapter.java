/*
 * Binds PaymentAccountThird items for the multitype list library. Each row is a TextView showing a
 * label picked by account type, followed by the account string, and a tap reports that type and
 * account to the listener installed with setListener. onCreateViewHolder and onBindViewHolder only
 * forward to the protected create and bind methods.
 */
package com.callelor.torrelia.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.PaymentAccountActivity;
import com.callelor.torrelia.entity.PaymentAccountThird;

public class PaymentAccountThirdAdapter extends me.drakeet.multitype.ItemViewBinder<PaymentAccountThird, PaymentAccountThirdAdapter.ThirdAccountViewHolder> {

    /**
     * Read when a row is clicked rather than when it is bound, so a listener set after binding
     * still receives taps; while it is null, taps do nothing.
     */
    private OnAccountClickListener listener;

    @NonNull
    @Override
    protected ThirdAccountViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createThirdAccountViewHolder(inflater, parent);
    }

    @Override
    protected void onBindViewHolder(@NonNull ThirdAccountViewHolder holder, @NonNull PaymentAccountThird oldPaymentAccountThird) {
        bindThirdAccountViewHolder(holder, oldPaymentAccountThird);
    }

    @NonNull
    @SuppressWarnings("UnnecessaryLocalVariable")
    protected ThirdAccountViewHolder createThirdAccountViewHolder(
            @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_payment_account_third, parent, false);
        ThirdAccountViewHolder holder = new ThirdAccountViewHolder(root);
        return holder;
    }

    protected void bindThirdAccountViewHolder(@NonNull ThirdAccountViewHolder holder,
                                          @NonNull final PaymentAccountThird account) {
        // ALIPAY_TYPE gets the first label and every other type gets the second; the cast below
        // needs the root of item_payment_account_third to be a TextView, otherwise it throws
        // ClassCastException.
        String title = account.getType() == PaymentAccountActivity.ALIPAY_TYPE ? "支付宝账号：" : "微信账号：";
        ((TextView) (holder.itemView)).setText((title + account.getAccount()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != listener) {
                    listener.onAccountClick(account.getType(), account.getAccount());
                }
            }
        });
    }

    public void setListener(OnAccountClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped row's type and account string.
     */
    public interface OnAccountClickListener {
        void onAccountClick(int type, String account);
    }

    class ThirdAccountViewHolder extends RecyclerView.ViewHolder {

        public ThirdAccountViewHolder(View itemView) {
            super(itemView);
        }
    }
}
