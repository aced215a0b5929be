/*
 * Drives a grid of picked media (photos, videos and audio clips) with an add tile after the items
 * and, when ShootRules are given, a rule card in front of them. Positions map to three view types:
 * 0 is the rule card, 1 is the add tile and 2 is a media item. When rules exist, every media
 * position is one higher than its list index. getItemCount, isAddButtonPosition and bindHolder
 * must all agree on this layout, and the delete handler edits the list and then issues matching
 * notifications. Add-tile taps go to AddPicListener, audio taps open AudioPlayActivity, and other
 * media taps go to an optional ItemClickListener.
 */
package com.callelor.torrelia.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.AudioPlayActivity;
import com.callelor.torrelia.util.ViewClickListener;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.entity.ShootRules;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.tools.DateUtils;
import com.luck.picture.lib.tools.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {

    /**
     * One holder class serves both layouts. bindHolder uses only tvScene, tvCount, tvTaskDuration
     * and tvDetail for the rule card, and the other views for the add and media tiles.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImg;
        LinearLayout llDel;
        TextView tv_duration;
        TextView tvTaskDuration;
        TextView tvCount;
        TextView tvScene, tvDetail;

        public ViewHolder(View view) {
            super(view);
            mImg = view.findViewById(R.id.fiv);
            llDel = view.findViewById(R.id.ll_del);
            tv_duration = view.findViewById(R.id.tv_duration);
            tvTaskDuration = view.findViewById(R.id.tv_task_duration);
            tvCount = view.findViewById(R.id.tv_count);
            tvScene = view.findViewById(R.id.tv_scene);
            tvDetail = view.findViewById(R.id.tv_detail);
        }
    }

    private LayoutInflater mInflater;
    /**
     * After setList this is the caller's own list object, so deletions made here also shrink the
     * list the caller passed in.
     */
    private List<MediaInfo> list = new ArrayList<>();
    /**
     * Cap on media items. Once the list reaches it, the add tile is left out of the count.
     */
    private int maxSelectNum = 9;
    /**
     * Used to load drawables, build the detail dialog and start AudioPlayActivity.
     */
    private Context context;
    private AddPicListener addPicListener;
    /**
     * Null unless the three-argument constructor is used. When set, position 0 becomes the rule
     * card and every item shifts down by one.
     */
    private ShootRules shootRules;

    public GridImageAdapter(Context context, AddPicListener addPicListener) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.addPicListener = addPicListener;
    }

    public GridImageAdapter(Context context, AddPicListener addPicListener, ShootRules shootRules) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.addPicListener = addPicListener;
        this.shootRules = shootRules;
    }

    /**
     * No notification is sent. The new cap applies when the RecyclerView next asks for counts, for
     * example after setList.
     */
    public void setMaxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
    }

    /**
     * A null argument is ignored and the current data stays. Otherwise the whole grid rebinds.
     */
    public void setList(List<MediaInfo> list) {
        if (list != null) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Example with a cap of 9: 3 items give 4 positions without rules (items 0–2, add tile 3) and
     * 5 with rules (rule card 0, items 1–3, add tile 4). 9 items give 9 or 10, because the add
     * tile is dropped at the cap.
     */
    @Override
    public int getItemCount() {
        if (shootRules == null) {
            if (list.size() < maxSelectNum) {
                return list.size() + 1;
            } else {
                return list.size();
            }
        } else {
            if (list.size() < maxSelectNum) {
                return list.size() + 2;
            } else {
                return list.size() + 1;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The rule check runs first, so position 0 is the rule card even when the list is empty
        // and the add tile would otherwise sit there.
        if (shootRules != null && position == 0) { // 添加规则
            return 0;
        } else { // 添加按钮或者图片
            return isAddButtonPosition(position) ? 1 : 2;
        }
    }

    /**
     * i is the view type from getItemViewType. Type 0 inflates the rule-card layout, while the add
     * tile and media tiles share gv_filter_image and differ only in how bindHolder fills them.
     */
    public ViewHolder createHolder(ViewGroup viewGroup, int i) {
        ViewHolder holder;
        if (shootRules != null && i == 0) {
            View view = mInflater.inflate(R.layout.gv_filter_item, viewGroup, false);
            holder = new ViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.gv_filter_image, viewGroup, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    // 根据屏幕的位置 判断 加号的位置
    // 判断第一个位置是否是加号按钮
    // 第一次是从0开始
    private boolean isAddButtonPosition(int position) {
        // The add tile sits right after the last item: at list.size() without rules and at
        // list.size() + 1 with them. Example: 3 items put it at 3 or 4. This position is only
        // within getItemCount while the list is below the cap.
        if (shootRules == null) {
            return position == (list.size() == 0 ? 0 : list.size());
        } else {
            return position == (list.size() == 0 ? 0 : list.size()) + 1;
        }
    }

    /**
     * Two near-identical branches. Without rules, the position is the list index. With rules,
     * position 0 is the rule card and media come from list.get(position - 1). Views, visibility
     * and listeners are set on every bind because holders are recycled across positions.
     */
    public void bindHolder(ViewHolder holder, int position) {
        if (shootRules == null) {
            if (getItemViewType(position) == 1) { // 添加按钮
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                holder.mImg.setLayoutParams(layoutParams);
                holder.mImg.setImageResource(R.drawable.ic_upload_file);
                // Both constructors take addPicListener and the tap calls it directly, so it must
                // be non-null.
                holder.mImg.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        addPicListener.onAddClick();
                    }
                });
                // INVISIBLE hides the delete control on the add tile but keeps its space in the
                // layout.
                holder.llDel.setVisibility(View.INVISIBLE);

            } else {
                holder.llDel.setVisibility(View.VISIBLE);
                holder.llDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the tap happens, not captured at bind time,
                        // because earlier deletions shift this row's position.
                        int index = holder.getAdapterPosition();
                        // 这里有时会返回-1造成数据下标越界
                        if (index != RecyclerView.NO_POSITION) {
                            // The list changes before any notification, so getItemCount already
                            // reflects the removal when RecyclerView asks for it.
                            list.remove(index);
                            notifyItemRemoved(index);
                            // Rows from index onward are rebound so they show the items that moved
                            // up. Below the maximum the add tile comes back at the end.
                            notifyItemRangeChanged(index, list.size());
                            // Worked case with a cap of 9: 9 items showed no add tile. Deleting
                            // one leaves 8, getItemCount becomes 9, and the tile is inserted at
                            // position 8.
                            if (list.size() == maxSelectNum - 1) {
                                notifyItemInserted(getItemCount() - 1);
                            }
                        }
                    }
                });

                MediaInfo media = list.get(position);
                int mimeType = media.getMimeType();
                String path;
                // The original file is used when it exists on disk as a regular file. Otherwise
                // the compressed copy's path is loaded.
                File file = new File(media.getPath());
                if (file.isFile() && file.exists()) {
                    path = media.getPath();
                } else
                    path = media.getCompressPath();
                // The duration label is visible when isPictureType returns 2, and audio items
                // force it visible just below regardless.
                int pictureType = PictureMimeType.isPictureType(media.getPictureType());
                long duration = media.getDuration();
                holder.tv_duration.setVisibility(pictureType == 2
                        ? View.VISIBLE : View.GONE);

                // The label's icon is the audio drawable for audio and the video drawable for
                // everything else.
                if (mimeType == PictureMimeType.ofAudio()) {
                    holder.tv_duration.setVisibility(View.VISIBLE);
                    Drawable drawable = ContextCompat.getDrawable(context,
                            R.drawable.picture_audio);
                    StringUtils.modifyTextViewDrawable(holder.tv_duration, drawable, 0);
                } else {
                    Drawable drawable = ContextCompat.getDrawable(context,
                            R.drawable.video_icon);
                    StringUtils.modifyTextViewDrawable(holder.tv_duration, drawable, 0);
                }
                holder.tv_duration.setText(DateUtils.timeParse(duration));
                if (mimeType == PictureMimeType.ofAudio()) {
                    // Audio has no thumbnail, so a fixed 100×100 icon is centered in the cell
                    // instead.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    holder.mImg.setLayoutParams(layoutParams);
                    holder.mImg.setImageResource(R.drawable.ic_item_audio);
                } else {
                    // Full-size params are restored because a recycled media holder may still
                    // carry an audio item's 100×100 centered layout.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    holder.mImg.setLayoutParams(layoutParams);

                    // Glide center-crops the thumbnail, shows color_f6 while it loads, and caches
                    // both the source and the transformed image on disk.
                    com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                            .centerCrop()
                            .placeholder(R.color.color_f6)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                    com.bumptech.glide.Glide.with(holder.itemView.getContext())
                            .load(path)
                            .apply(options)
                            .into(holder.mImg);
                }
                //itemView 的点击事件
                if (mimeType == PictureMimeType.ofAudio()) {
                    // A recorded clip plays in the audio player.
                    holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, AudioPlayActivity.class).putExtra("path", path)));
                } else if (itemClickListener != null) {
                    // In this branch the adapter position handed to the listener equals the list
                    // index.
                    holder.itemView.setOnClickListener(v -> {
                        int adapterPosition = holder.getAdapterPosition();
                        itemClickListener.onItemClick(adapterPosition, v);
                    });
                } else {
                    // The listener is cleared because a recycled holder may still have a click
                    // handler from its previous row.
                    holder.itemView.setOnClickListener(null);
                }
            }
        } else {
            // Rule card: the scene text, then a count label built from the rule's type, direction
            // and count.
            if (position == 0) {
                holder.tvScene.setText(shootRules.getScene());
                // The type is matched ignoring case against photo, video and sound. Direction 1
                // picks the landscape wording, 2 the portrait wording, and any other value leaves
                // out the orientation. Example: type "Video", direction 2 and count 3 give the
                // portrait-video text with 3. Any other type leaves tvCount as it was.
                if (shootRules.getType().equalsIgnoreCase("photo")) {
                    if (shootRules.getDirection() == 1) {
                        holder.tvCount.setText("横拍照片" + shootRules.getCount() + "张");
                    } else if (shootRules.getDirection() == 2) {
                        holder.tvCount.setText("竖拍照片" + shootRules.getCount() + "张");
                    } else {
                        holder.tvCount.setText("照片" + shootRules.getCount() + "张");
                    }
                } else if (shootRules.getType().equalsIgnoreCase("video")) {
                    if (shootRules.getDirection() == 1) {
                        holder.tvCount.setText("横拍视频" + shootRules.getCount() + "个");
                    } else if (shootRules.getDirection() == 2) {
                        holder.tvCount.setText("竖拍视频" + shootRules.getCount() + "个");
                    } else {
                        holder.tvCount.setText("视频" + shootRules.getCount() + "个");
                    }
                    // A minimum-length line appears only for video and sound rules with a positive
                    // duration. Photo rules leave tvTaskDuration unset.
                    if (shootRules.getDuration() > 0) {
                        holder.tvTaskDuration.setText("每个至少" + shootRules.getDuration() + "秒");
                    }
                } else if (shootRules.getType().equalsIgnoreCase("sound")) {
                    holder.tvCount.setText("音频" + shootRules.getCount() + "个");
                    if (shootRules.getDuration() > 0) {
                        holder.tvTaskDuration.setText("每个至少" + shootRules.getDuration() + "秒");
                    }
                }

                // Without detail text, the detail marker is hidden and no card click handler is
                // set. With detail text, tapping the card opens a dialog showing the text with a
                // confirm button.
                if (TextUtils.isEmpty(shootRules.getDetail())) {
                    holder.tvDetail.setVisibility(View.GONE);
                } else {
                    holder.tvDetail.setVisibility(View.VISIBLE);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(shootRules.getDetail()).setPositiveButton("确定", (dialog, which) -> onConfirmClick(dialog, which)).show();
                        }

                        private void onConfirmClick(DialogInterface dialog, int which) {
                        }
                    });

                }
            } else {
                if (getItemViewType(position) == 1) { // 添加按钮
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    holder.mImg.setLayoutParams(layoutParams);
                    holder.mImg.setImageResource(R.drawable.ic_upload_file);
                    holder.mImg.setOnClickListener(new ViewClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            addPicListener.onAddClick();
                        }
                    });
                    holder.llDel.setVisibility(View.INVISIBLE);

                } else {
                    holder.llDel.setVisibility(View.VISIBLE);
                    holder.llDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int index = holder.getAdapterPosition();
                            // 这里有时会返回-1造成数据下标越界
                            if (index != RecyclerView.NO_POSITION) {
                                // index - 1 turns the adapter position into a list index, because
                                // the rule card holds position 0. The notifications use the
                                // adapter position itself.
                                list.remove(index - 1);
                                notifyItemRemoved(index);
                                notifyItemRangeChanged(index, list.size());
                                // The same re-insertion as without rules. With a cap of 9,
                                // deleting from 9 items leaves 8, getItemCount becomes 10, and the
                                // add tile goes in at position 9.
                                if (list.size() == maxSelectNum - 1) {
                                    notifyItemInserted(getItemCount() - 1);
                                }
                            }
                        }
                    });

                    // position - 1 applies the same rule-card offset. From here the tile is built
                    // just as in the branch without rules.
                    MediaInfo media = list.get(position - 1);
                    int mimeType = media.getMimeType();
                    String path;
                    File file = new File(media.getPath());
                    if (file.isFile() && file.exists()) {
                        path = media.getPath();
                    } else
                        path = media.getCompressPath();
                    int pictureType = PictureMimeType.isPictureType(media.getPictureType());
                    long duration = media.getDuration();
                    holder.tv_duration.setVisibility(pictureType == 2
                            ? View.VISIBLE : View.GONE);

                    if (mimeType == PictureMimeType.ofAudio()) {
                        holder.tv_duration.setVisibility(View.VISIBLE);
                        Drawable drawable = ContextCompat.getDrawable(context,
                                R.drawable.picture_audio);
                        StringUtils.modifyTextViewDrawable(holder.tv_duration, drawable, 0);
                    } else {
                        Drawable drawable = ContextCompat.getDrawable(context,
                                R.drawable.video_icon);
                        StringUtils.modifyTextViewDrawable(holder.tv_duration, drawable, 0);
                    }
                    holder.tv_duration.setText(DateUtils.timeParse(duration));
                    if (mimeType == PictureMimeType.ofAudio()) {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        holder.mImg.setLayoutParams(layoutParams);
                        holder.mImg.setImageResource(R.drawable.ic_item_audio);
                    } else {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        holder.mImg.setLayoutParams(layoutParams);

                        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                                .centerCrop()
                                .placeholder(R.color.color_f6)
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                        com.bumptech.glide.Glide.with(holder.itemView.getContext())
                                .load(path)
                                .apply(options)
                                .into(holder.mImg);
                    }
                    //itemView 的点击事件
                    if (mimeType == PictureMimeType.ofAudio()) {
                        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, AudioPlayActivity.class).putExtra("path", path)));
                    } else if (itemClickListener != null) {
                        // dispatchItemClick reports the adapter position, so in this branch the
                        // listener receives the list index plus one.
                        holder.itemView.setOnClickListener(v -> {
                            dispatchItemClick(holder, v);
                        });
                    } else {
                        holder.itemView.setOnClickListener(null);
                    }
                }
            }
        }
    }

    /**
     * Reads the holder's position when the tap happens and calls whichever listener is set at that
     * moment, which must still be non-null.
     */
    private void dispatchItemClick(ViewHolder holder, View view) {
        int adapterPosition = holder.getAdapterPosition();
        itemClickListener.onItemClick(adapterPosition, view);
    }

    /**
     * Callback for the add tile. The shootRules field holds the rules the listener was built with,
     * and it stays null when the no-argument constructor is used.
     */
    public abstract static class AddPicListener {
        public ShootRules shootRules;

        public AddPicListener(ShootRules shootRules) {
            this.shootRules = shootRules;
        }

        public AddPicListener() {
        }

        public abstract void onAddClick();
    }

    /**
     * Checked at bind time: rows bound while it is null get no item click handler until they are
     * rebound.
     */
    protected ItemClickListener itemClickListener;


    public interface ItemClickListener {
        void onItemClick(int position, View v);
    }

    /**
     * Set this before setList so the first binding already attaches click handlers.
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    // Obtain the container view
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType and picks the layout in createHolder.
        return createHolder(parent, viewType);
    }

    // Bind the container view
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // All binding, including listener setup, happens in bindHolder.
        bindHolder(holder, position);
    }
}
