/*
 * Binds PaymentAccountType items for the multitype list library by inflating
 * item_payment_account_type and writing the item's title into the root view. That root must be a
 * TextView for the cast in bindTypeViewHolder to succeed. The public hooks only forward to the
 * protected create and bind methods, which subclasses may override.
 */
package com.callelor.torrelia.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.PaymentAccountType;

public class PaymentAccountTypeAdapter extends me.drakeet.multitype.ItemViewBinder<PaymentAccountType, PaymentAccountTypeAdapter.TypeViewHolder> {

    @NonNull
    @Override
    protected TypeViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createTypeViewHolder(inflater, parent);
    }

    @Override
    protected void onBindViewHolder(@NonNull TypeViewHolder holder, @NonNull PaymentAccountType oldPaymentAccountType) {
        bindTypeViewHolder(holder, oldPaymentAccountType);
    }

    @NonNull
    @SuppressWarnings("UnnecessaryLocalVariable")
    protected TypeViewHolder createTypeViewHolder(
            @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View root = inflater.inflate(R.layout.item_payment_account_type, parent, false);
        TypeViewHolder holder = new TypeViewHolder(root);
        return holder;
    }

    protected void bindTypeViewHolder(@NonNull TypeViewHolder holder,
                                          @NonNull PaymentAccountType type) {
        ((TextView) (holder.itemView)).setText(type.getTitle());
    }

    /**
     * Holds nothing beyond the root view, and these rows have no click handling.
     */
    class TypeViewHolder extends RecyclerView.ViewHolder {

        public TypeViewHolder(View itemView) {
            super(itemView);
        }
    }
}
