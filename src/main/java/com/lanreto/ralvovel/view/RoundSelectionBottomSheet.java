/*
 * Shows a bottom sheet that lists rallies, each row with a numbered title, a duration and time
 * range, a favorite mark and a thumbnail. The caller must call setRoundData, and may call
 * setCurrentIndex, before the view is created, because onViewCreated builds the RoundAdapter only
 * when data and an activity are already present. For a cloud video (a URI string starting with
 * "http") every row loads the same cover through Glide. For a local video, a frame at the rally's
 * start is extracted on a shared four-thread pool and kept in a static map keyed by row position.
 * Tapping a row dismisses the sheet and then passes that position to the click consumer.
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.TimeTransformUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class RoundSelectionBottomSheet extends BottomSheetDialogFragment {

    private RecyclerView recyclerView;
    private List<GameRallyResp> rounds;
    private Consumer<Integer>  onRoundClick;
    private Uri videoUri;
    private Activity mainActivity;
    private RoundAdapter roundAdapter;
    private boolean cloud;
    private String cover;

    /**
     * Static, so it is shared by every sheet instance and outlives any one sheet. It is keyed by
     * adapter position rather than by rally, so a bitmap stored for position 3 is reused for
     * position 3 of any later list until clearAllCache or deleteRally removes it.
     */
    static ConcurrentHashMap<Integer,Bitmap> cacheImage = new ConcurrentHashMap<>();
    private int roundMarkIcon ;

    /**
     * Four worker threads, shared by all sheets, run the blocking frame extraction so bind never
     * decodes video on the UI thread.
     */
    private static final ExecutorService THUMBNAIL_POOL = Executors.newFixedThreadPool(4);

    public static ExecutorService getThumbnailPool() {
        return THUMBNAIL_POOL;
    }

    /**
     * Static entry point that closes a given sheet instance; it only dismisses it.
     */
    public static void onCloseClick(RoundSelectionBottomSheet sheet, View view) {
        sheet.dismissSheet(view);
    }

    private void dismissSheet(View view) {
        this.dismiss();
    }

    public static RoundSelectionBottomSheet newInstance() {
        RoundSelectionBottomSheet fragment = new RoundSelectionBottomSheet();
        return fragment;
    }
    public void clearAllCache() {
        cacheImage.clear();
    }
    /**
     * Drops only the bitmap stored under that position key and leaves the other keys as they are.
     */
    public void deleteRally(int index) {
        cacheImage.remove(index);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rally_selection, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // setRoundData never creates an adapter itself, so if it had not run by this point the
        // list stays empty.
        if (rounds != null && mainActivity != null) {
            roundAdapter = new RoundAdapter(mainActivity,rounds,videoUri,cover,cloud, onRoundClick,this,roundMarkIcon);
            // Pushes in an index that may have been set before the adapter existed.
            roundAdapter.setCurrentIndex(currentIndex);
            recyclerView.setAdapter(roundAdapter);
        }

        ImageView closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this::dismissSheet);

    }

    /**
     * Kept on the sheet so that a selection made before onViewCreated is not lost.
     */
    private int currentIndex=0;
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        if (roundAdapter != null) {
            roundAdapter.setCurrentIndex(index);
        }
    }
    public void setRoundData(Activity mainActivity,List<GameRallyResp> rounds,Uri videoUri,String cover, Consumer<Integer> onRoundClick,int roundMarkIcon) {
        this.mainActivity = mainActivity;
        this.rounds = rounds;
        this.videoUri = videoUri;
        this.cloud = videoUri.toString().startsWith("http");
        this.onRoundClick = onRoundClick;
        this.cover = cover;
        this.roundMarkIcon = roundMarkIcon;
        // Only asks the existing adapter to rebind. The adapter keeps the list, URI, cover and
        // icon it was built with, so new values passed here do not reach it, apart from changes
        // made in place to the same list object.
        if (roundAdapter != null) {
            roundAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void show(@NonNull androidx.fragment.app.FragmentManager manager, @Nullable String tag) {
        // A fragment transaction committed after state is saved throws IllegalStateException, so
        // in that case the call returns without showing anything.
        if (manager.isStateSaved()) {
            return;
        }
        super.show(manager, tag);
    }

    public static class RoundAdapter  extends RecyclerView.Adapter<RoundAdapter.RoundViewHolder> {

        private List<GameRallyResp> rounds;
        private Uri videoUri;
        private Consumer<Integer>  onRoundClick;
        private String cover;
        private boolean cloud;
        Activity mainActivity;
        RoundSelectionBottomSheet bottomSheet ;
        private int roundMarkIcon;
        public RoundAdapter(Activity mainActivity,List<GameRallyResp> rounds,Uri videoUri, String cover,boolean cloud, Consumer<Integer> onRoundClick,RoundSelectionBottomSheet bottomSheet,int roundMarkIcon) {
            this.mainActivity =  mainActivity;
            this.rounds = rounds;
            this.videoUri = videoUri;
            this.onRoundClick = onRoundClick;
            this.bottomSheet = bottomSheet;
            this.cover = cover;
            this.cloud = cloud;
            this.roundMarkIcon = roundMarkIcon;
        }
        private List<RoundViewHolder> viewHolders = new ArrayList<>();

        private int currentIndex = 0;


        /**
         * Rebinds every row so that both the previously highlighted row and the newly highlighted
         * row redraw.
         */
        public void setCurrentIndex(int index) {
            currentIndex = index;
            // 通知所有项更新选中状态
            notifyDataSetChanged();
        }
        @NonNull
        @Override
        public RoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rally_round, parent, false);
            RoundViewHolder holder = new RoundViewHolder(mainActivity,view,cover,cloud, videoUri, onRoundClick,bottomSheet,roundMarkIcon);

            viewHolders.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RoundViewHolder holder, int position) {
            // Only the row whose position equals currentIndex is highlighted; with currentIndex 2,
            // the third row is highlighted.
            holder.bind(rounds.get(position),position,currentIndex == position);
        }

        @Override
        public int getItemCount() {
            return rounds.size();
        }

        public static class RoundViewHolder extends RecyclerView.ViewHolder {

            private TextView roundTitle;
            private TextView roundDetails;
            private ImageView thumbnail;
            private ImageView roundMark;
            Uri videoUri;
            boolean cloud;
            String cover;
            Activity mainActivity;
            RoundSelectionBottomSheet bottomSheet;
            Consumer<Integer> onRoundClick;
            View itemView;
            private LinearLayout roundItem;
            int roundMarkIcon;
            private ColorStateList defaultTitleColors;

            public RoundViewHolder(Activity mainActivity,@NonNull View itemView,String cover,boolean cloud,Uri videoUri, Consumer<Integer> onRoundClick,RoundSelectionBottomSheet bottomSheet,int roundMarkIcon) {
                super(itemView);
                this.mainActivity = mainActivity;
                this.itemView = itemView;

                this.videoUri = videoUri;
                this.cloud = cloud;
                this.cover = cover;

                roundTitle = itemView.findViewById(R.id.roundTitle);
                // Keeps the layout's original title colors so that a holder recycled from a
                // favorite row can be reset to them in bind.
                defaultTitleColors = roundTitle.getTextColors();
                roundMark = itemView.findViewById(R.id.roundMark);
                roundDetails = itemView.findViewById(R.id.roundDetails);
                thumbnail = itemView.findViewById(R.id.thumbnail);
                thumbnail.setImageResource(R.drawable.placeholder_video);
                roundItem = itemView.findViewById(R.id.round_item);
                this.onRoundClick = onRoundClick;
                this.bottomSheet = bottomSheet;
                this.roundMarkIcon = roundMarkIcon;
            }

            /**
             * 获取视频缩略图
             */
            private Bitmap getThumbnailAtTime(long timeUs) {
                // A new retriever is opened for each call and closed by try-with-resources. It
                // returns the frame closest to timeUs, scaled to 192x108. Any failure, such as an
                // unreadable source, is logged and gives null, and the caller then leaves the
                // placeholder in place.
                try {
                    try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                        retriever.setDataSource(itemView.getContext(), videoUri);

                        // 获取指定时间的帧作为缩略图
                        // MediaMetadataRetriever.OPTION_CLOSEST 获取最接近的帧
                        return retriever.getScaledFrameAtTime(
                                timeUs,
                                MediaMetadataRetriever.OPTION_CLOSEST,
                                192, // 缩放宽度
                                108  // 缩放高度
                        );
                    }

                } catch (Exception e) {
                    Logger.e("Video Thumbnail", "Error getting thumbnail", e);
                    return null;
                }
            }

            /**
             * Every condition must hold before loading into the row or posting work to it: the
             * activity is still alive, the sheet is still attached and there is a view.
             */
            private boolean isContextValid() {
                return mainActivity != null &&
                        !mainActivity.isFinishing() &&
                        !mainActivity.isDestroyed()  &&
                        bottomSheet != null &&
                        bottomSheet.isAdded() &&
                        itemView != null;
            }

            private void onRoundItemClick(int p, View v) {
                // The sheet is dismissed before the consumer receives p, the position captured
                // when the row was bound.
                bottomSheet.dismiss();
                // 接口回调
                onRoundClick.accept(p);
            }

    /**
     * 使用 Glide 加载缩略图
     */
    void showGlideBitmap(Bitmap bitmap) {
        // Silently skips the load when the screen is gone; any exception Glide throws is only
        // printed.
        if(!isContextValid()) {
            return;
        }
        try{
            Glide.with(itemView)
                    .load(bitmap)
                    .placeholder(R.drawable.placeholder_video)  // 占位图
                    .thumbnail(0.1f)  // 先显示低质量缩略图
                    .error(R.drawable.placeholder_video)        // 错误图
                    .into(thumbnail);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 直接设置缩略图
     */
    void setThumbnailBitmap(Bitmap bitmap) {
        // Sets the image directly, without Glide or the validity check; the caller checks validity
        // first.
        thumbnail.setImageBitmap(bitmap);
    }

    void fetchThumbnail(GameRallyResp round,int index)  {
        // Runs on a pool thread. Start milliseconds are converted to microseconds, so 12500 ms
        // becomes 12500000 µs.
        Bitmap thumbnailBitmap = getThumbnailAtTime(round.getStartMs().intValue() * 1000L);
        if(thumbnailBitmap == null) {
            return;
        }
        // Cached even when this holder has since moved to another row, so the next bind of this
        // position finds the frame.
        cacheImage.put(index,thumbnailBitmap);

        mainActivity.runOnUiThread(()->{
           // While extraction ran, the holder may have been recycled for another position, or may
           // have no position (-1). Either case fails this check, which keeps a stale frame off
           // the wrong row.
           if(getAdapterPosition() != index) {
               return;
           }
           showGlideBitmap(thumbnailBitmap);
            }
        );
    }

    public void bind(GameRallyResp round,int p,boolean isCurrent) {
                if(isCurrent) {
                    // The selected row gets a blue background and every other row gets black, so a
                    // recycled holder never keeps the wrong background.
                    itemView.setBackgroundColor(Color.parseColor("#1479B8"));
                } else {
                    itemView.setBackgroundColor(Color.parseColor("#000000"));
                }
                // The listener is replaced on each bind, so a click reports the position from the
                // latest bind.
                roundItem.setOnClickListener(v -> onRoundItemClick(p, v));
                // The title number is 1-based: p = 0 shows 1.
                roundTitle.setText("回合" + (p +1));
                if(round.getFavorite() != null && round.getFavorite()) {
                    roundTitle.setTextColor(Color.parseColor("#FA891F"));
                } else {
                    roundTitle.setTextColor(defaultTitleColors);
                }
                // The duration is in whole seconds, truncated. For example, start 12500 and end
                // 20999 give 8499 / 1000 = 8, so the row shows "8s | " followed by both formatted
                // times.
                roundDetails.setText((round.getEndMs().intValue() -round.getStartMs().intValue())/1000 +"s | " + TimeTransformUtil.formatMs(round.getStartMs().intValue()) + " - "+ TimeTransformUtil.formatMs(round.getEndMs().intValue()));
                roundMark.setVisibility(round.getFavorite() != null && round.getFavorite() ? View.VISIBLE : View.GONE);
                // Applies the custom icon whenever favorite is non-null, true or false, and the
                // icon is not the default ic_mark. Clearing the tint lets the icon's own colors
                // show. Whether the mark is visible is decided separately on the line above.
                if(round.getFavorite() != null &&roundMarkIcon != R.drawable.ic_mark) {
                    roundMark.setImageResource(roundMarkIcon);
                    roundMark.setImageTintList(null);
                }



                // Cloud rows all show the same cover image, never a frame for each rally.
                if(cloud) {
                     Glide.with(itemView)
                            .load(cover)
                            .placeholder(R.drawable.placeholder_video)  // 占位图
                            .thumbnail(0.1f)  // 先显示低质量缩略图
                            .error(R.drawable.placeholder_video)        // 错误图
                            .into(thumbnail);
                } else {
                    Bitmap bitmap = cacheImage.get(p);
                    if(bitmap == null) {
                        // Resets to the placeholder first so that a recycled holder does not show
                        // the previous row's frame while extraction runs.
                        thumbnail.setImageResource(R.drawable.placeholder_video);
                        if(isContextValid()) {
                            // Each bind of a row with no cached frame submits a new task. Quick
                            // rebinds of the same position can queue several extractions, and each
                            // result overwrites the cached entry.
                            getThumbnailPool().execute(()->{
                                fetchThumbnail(round,p);
                            });

                            // 加载缩略图
                        }
                    } else {
                        if(isContextValid()) {
                            // bind runs on the UI thread, where runOnUiThread executes the action
                            // immediately rather than posting it.
                            mainActivity.runOnUiThread(()->{
                                setThumbnailBitmap(bitmap);
                            });
                        }

                    }

                }

            }
        }
    }
}
