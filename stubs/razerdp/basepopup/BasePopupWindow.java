// Stand-in for the unserved BasePopup 2.x library (razerdp.basepopup): a real android.widget.PopupWindow
// that covers the window with a dimmed mask and places the subclass's content view by the popup gravity.
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Builds a dimmed full-window FrameLayout mask holding the subclass's content view, sized by the
 * content's own layout params or by full width and wrapped height, inside a focusable PopupWindow.
 * onCreateContentView runs inside this constructor, before any subclass field is set. A tap on the
 * mask dismisses, while the clickable content takes its own taps. showPopupWindow() needs an
 * Activity, reached by unwrapping ContextWrappers, and does nothing without one. The anchored form
 * sizes the window from the anchor's bottom to the visible frame's bottom. dismiss() plays any
 * dismiss animation on the content and closes the window only when it ends, which fires the
 * listener.
 */
public abstract class BasePopupWindow {

    private final Context mContext;
    private final PopupWindow mPopupWindow;
    private final FrameLayout mMaskLayout;
    private final View mContentView;
    private int mPopupGravity = Gravity.CENTER;
    private OnDismissListener mOnDismissListener;

    public BasePopupWindow(Context context) {
        mContext = context;
        mMaskLayout = new FrameLayout(context);
        mMaskLayout.setBackgroundColor(0x88000000);
        mContentView = onCreateContentView();
        if (mContentView != null) {
            // The content keeps the size its layout asks for; a tap on the mask around it dismisses.
            mContentView.setClickable(true);
            ViewGroup.LayoutParams lp = mContentView.getLayoutParams();
            FrameLayout.LayoutParams flp = lp == null
                    ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new FrameLayout.LayoutParams(lp.width, lp.height);
            flp.gravity = mPopupGravity;
            mMaskLayout.addView(mContentView, flp);
        }
        mMaskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mPopupWindow = new PopupWindow(mMaskLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss();
                }
            }
        });
    }

    public abstract View onCreateContentView();

    protected Animation onCreateShowAnimation() {
        return null;
    }

    protected Animation onCreateDismissAnimation() {
        return null;
    }

    public View createPopupById(int layoutId) {
        if (layoutId == 0) {
            return null;
        }
        // Inflated against a FrameLayout so the root's layout_width/height are kept.
        return LayoutInflater.from(mContext).inflate(layoutId, new FrameLayout(mContext), false);
    }

    public BasePopupWindow setPopupGravity(int gravity) {
        mPopupGravity = gravity;
        if (mContentView != null && mContentView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) mContentView.getLayoutParams()).gravity = gravity;
            mContentView.requestLayout();
        }
        return this;
    }

    /**
     * Sets the mask drawn around the content (a dim colour by default).
     */
    public BasePopupWindow setBackground(Drawable background) {
        mMaskLayout.setBackground(background);
        return this;
    }

    public BasePopupWindow setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
        return this;
    }

    public View findViewById(int id) {
        return mContentView == null ? null : mContentView.findViewById(id);
    }

    public Context getContext() {
        return mContext;
    }

    public View getContentView() {
        return mContentView;
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    /**
     * Shows the popup over the whole window, the content placed by the popup gravity.
     */
    public void showPopupWindow() {
        View root = findDecorView();
        if (root == null || isShowing()) {
            return;
        }
        mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
        startShowAnimation();
    }

    /**
     * Shows the popup below the anchor, covering the rest of the window down to its bottom.
     */
    public void showPopupWindow(View anchorView) {
        if (anchorView == null) {
            showPopupWindow();
            return;
        }
        if (isShowing()) {
            return;
        }
        Rect visible = new Rect();
        anchorView.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int height = visible.bottom - (location[1] + anchorView.getHeight());
        mPopupWindow.setHeight(height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.showAsDropDown(anchorView, 0, 0);
        startShowAnimation();
    }

    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        Animation animation = onCreateDismissAnimation();
        if (animation != null && mContentView != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    mPopupWindow.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
            mContentView.startAnimation(animation);
        } else {
            mPopupWindow.dismiss();
        }
    }

    private void startShowAnimation() {
        Animation animation = onCreateShowAnimation();
        if (animation != null && mContentView != null) {
            mContentView.startAnimation(animation);
        }
    }

    private View findDecorView() {
        Context context = mContext;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).getWindow().getDecorView();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static abstract class OnDismissListener {
        public abstract void onDismiss();
    }
}
