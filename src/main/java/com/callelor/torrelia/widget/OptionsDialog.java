/*
 * Shows a full-width list of text options anchored to the bottom of the screen. Tapping a row
 * reports its position to the click listener and then closes the dialog. The cancel button only
 * closes it. Closing also drops the listener, view and adapter references, so setOptions must be
 * called while the dialog is still undismissed.
 */
package com.callelor.torrelia.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.widget.CustomLinearLayoutManager;
import com.alvolio.android.open.widget.GravityDialog;

import java.util.Arrays;

public class OptionsDialog extends GravityDialog implements DialogInterface.OnDismissListener {

    private View mView;

    private RecyclerView recyclerView;
    private OptionAdapter optionAdapter;

    private OnOptionClickListener listener;

    public OptionsDialog(Context context) {
        super(context, 0.6f, Gravity.BOTTOM);
        // Stretches the dialog to the screen width.
        fitWidth();

        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_options, null);
        setContentView(mView);
        setOnDismissListener(this);

        initView();
        initEvent();
    }

    private void initView() {
        recyclerView = mView.findViewById(R.id.recycler_view);

        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);

        optionAdapter = new OptionAdapter();
        recyclerView.setAdapter(optionAdapter);
    }

    private void initEvent() {
        mView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Drops every reference on dismissal, so this instance cannot be reused afterwards.
        listener = null;
        mView = null;
        recyclerView = null;
        optionAdapter = null;
    }

    /**
     * The listener is stored only while the adapter exists. Options are appended, so a second call
     * adds rows after the existing ones.
     */
    public void setOptions(String[] options, OnOptionClickListener listener) {
        if (optionAdapter != null) {
            this.listener = listener;
        }
        optionAdapter.addData(Arrays.asList(options));
    }

    private class OptionAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public OptionAdapter() {
            super(R.layout.item_options);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            ((TextView) helper.itemView).setText(item);

            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, a tap does nothing and the dialog stays open.
                    if (listener != null) {
                        // The adapter position matches the index in the options array, because
                        // rows are only ever appended in array order.
                        listener.onClick(OptionsDialog.this, helper.getAdapterPosition());
                        dismiss();
                    }
                }
            });
        }

    }

    public interface OnOptionClickListener {
        void onClick(OptionsDialog dialog, int position);
    }

}
