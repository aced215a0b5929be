/*
 * Lists User.Authorizes entries with their name and creation time. A tap on a row's authorize
 * button is forwarded, with the entry's type and type_id, to an AuthorizeListener if one is set.
 */
package com.callelor.torrelia.adapter;

import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.User;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class ExclusiveCertificationAdapter extends BaseQuickAdapter<User.Authorizes, BaseViewHolder> {

    public ExclusiveCertificationAdapter() {
        super(R.layout.item_exclusice_certification_type_2);
    }

    private AuthorizeListener authorizeListener;

    @Override
    protected void convert(BaseViewHolder helper, final User.Authorizes item) {
        //名称
        helper.setText(R.id.tv_name, item.getName());
        //创建时间
        helper.setText(R.id.tv_created_at, item.getCreatedAt());
        helper.setOnClickListener(R.id.btAuthorize, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no listener set, the tap does nothing. The field is read when the tap
                // happens, so a listener set after binding still receives taps.
                if (authorizeListener != null) {
                    authorizeListener.onAuthorize(item.getType(), item.getType_id());
                }
            }
        });
    }

    public void setAuthorizeListener(AuthorizeListener authorizeListener) {
        this.authorizeListener = authorizeListener;
    }

    /**
     * Implemented by the host to start authorization for the given type string and numeric id.
     */
    public interface AuthorizeListener {
        public void onAuthorize(String type, int id);
    }

}
