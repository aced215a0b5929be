/*
 * Binds one bank card per row of a MultiType list and reports taps to a single listener. The list
 * adapter calls onCreateViewHolder, which inflates the card row and caches its three text views,
 * then onBindViewHolder, which casts the raw item to User.BankCard and fills those views. A tap on
 * a row passes the fixed PaymentAccountActivity.BACK_CARD_TYPE, the bank name and the card number
 * to the listener; the holder's name is shown but not passed on.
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
import com.callelor.torrelia.entity.User;

import me.drakeet.multitype.ItemViewBinder;

public class BankCardAdapter2 extends ItemViewBinder {

    /**
     * One listener is shared by every row; it may be null, and it is read at tap time.
     */
    private OnBankCardClickListener listener;

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return inflateViewHolder(inflater, parent);
    }

    /**
     * The binder is registered without type parameters, so a non-BankCard item or holder fails
     * here with a ClassCastException.
     */
    @Override
    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @NonNull Object item) {
        bindItem((BankCardViewHolder) holder, (User.BankCard) item);
    }

    @NonNull
    protected BankCardViewHolder inflateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.item_bank_card, parent, false);
        return new BankCardViewHolder(rootView);
    }

    protected void bindItem(@NonNull BankCardViewHolder holder, @NonNull User.BankCard bankCard) {
        holder.bankNameView.setText(bankCard.getBankName());
        holder.cardNoView.setText(bankCard.getCardNo());
        holder.userNameView.setText(bankCard.getName());
        // The click listener is replaced on every bind, so a recycled row always reports the card
        // it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing; a listener set after binding is still
                // used, because the field is read inside onClick.
                if (listener != null) {
                    listener.onBankCardSelected(PaymentAccountActivity.BACK_CARD_TYPE, bankCard.getBankName(), bankCard.getCardNo());
                }
            }
        });
    }

    class BankCardViewHolder extends RecyclerView.ViewHolder {

        TextView bankNameView;
        TextView cardNoView;
        TextView userNameView;

        public BankCardViewHolder(View itemView) {
            super(itemView);
            bankNameView = itemView.findViewById(R.id.tv_bank_name);
            cardNoView = itemView.findViewById(R.id.tv_bank_card);
            userNameView = itemView.findViewById(R.id.tv_user_name);
        }
    }

    public void setListener(OnBankCardClickListener listener) {
        this.listener = listener;
    }

    public interface OnBankCardClickListener {

        void onBankCardSelected(int bankCardType, String name, String cardNo);
    }
}
