/*
 * Bottom-centered popup that shows a message, where tapping the message opens the phone dialer
 * prefilled with the number stored in ConfigPrefs under Configs.DeviceInfo.tel. The constructor
 * stores the message and context before init sets the text.
 */
package com.callelor.torrelia.popup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Configs;
import com.callelor.torrelia.util.ConfigPrefs;

public class ErrorPopup extends razerdp.basepopup.BasePopupWindow {

    private TextView errorView;

    private String message;

    /**
     * Kept to read the stored number and to start the dial activity on tap.
     */
    private Context context;

    public ErrorPopup(Context context, String message) {
        super(context);
        this.message = message;
        this.context = context;
        setPopupGravity(Gravity.BOTTOM|Gravity.CENTER);
        init();
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.popupwindow_error);
    }

    private void init() {
        initErrorView();
        initEvent();
    }

    private void initErrorView() {
        errorView = (TextView) findViewById(R.id.tv_error);
        errorView.setText(message);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the dialer and places no call. The number is read at
                // tap time, so later changes to the stored value apply.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ConfigPrefs.getString(context, Configs.DeviceInfo.tel)));
                context.startActivity(intent);
            }
        });
    }

    private void initEvent() {

    }

    @Override
    protected Animation onCreateShowAnimation() {
        return null;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return null;
    }
}
