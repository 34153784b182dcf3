/*
 * Feeds a RecyclerView with a profile header at position 0, then either one empty-state row or the
 * recorded videos followed by one footer row. Pages of VideoResp arrive through setData, which
 * replaces the rows, and addData, which appends them. Both treat a full page as a sign that more
 * may follow, and setLoading and updateFooterState switch the footer between a spinner and an end
 * marker. getItemViewType maps positions onto that layout and picks a year-summary row by video
 * source. The header holder loads the profile and membership, and record holders write the page
 * total into the captured header view.
 */
package com.lanreto.ralvovel.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.api.resp.Tuple2;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.RetryUploadRecordVideoInfoUtil;
import com.lanreto.ralvovel.utils.TimeTransformUtil;

import app.session.UserCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * With three records the item count is 5: position 0 is the header, positions 1 to 3 map to record
 * indices 0 to 2, and position 4 is the footer. With no records the count is 2, the header plus
 * the empty row, and there is no footer.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "RecordAdapter";
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EMPTY = 1;  // 空数据类型
    private static final int TYPE_RECORD = 2;
    private static final int TYPE_LOADING = 3;
    private static final int TYPE_NOMORE = 4;
    /**
     * Chosen per record rather than per position, so year summaries can sit anywhere among
     * ordinary records.
     */
    private static final int TYPE_YEAR_SUMMARY = 5;

    /**
     * Adapter position minus one indexes this list because the header takes position 0.
     */
    private List<VideoResp> records = new ArrayList<>();
    /**
     * Total reported by the last setData page and shown in the header. It can exceed
     * records.size() while more pages remain, and addData never changes it.
     */
    private int totalRecords;
    /**
     * Together with hasMore this decides the footer row; showLoading is checked first in
     * getItemViewType.
     */
    private boolean showLoading = false;
    private boolean hasMore = true;
    /**
     * Called with true to ask the owner for a reload, both from the header refresh button and
     * after pending uploads succeed.
     */
    Consumer<Boolean> refreshCallback;
    Activity mainActivity;
    /**
     * Last header view inflated. Record and year-summary holders created afterwards keep this
     * reference to write the count, and holders created while it is still null skip that write.
     */
    View headerView;
    public RecordAdapter(Consumer<Boolean> refreshCallback, Activity mainActivity) {
        this.refreshCallback = refreshCallback;
        this.mainActivity = mainActivity;
    }

    /**
     * Appends one page after the current records. A page whose size is at least the page size may
     * have a successor; for example, page size 20 with 12 items sets hasMore false, so the footer
     * becomes the end marker.
     */
    public void addData(PageResult<VideoResp> pageResult) {
        // First new row. The header sits at 0, so with 10 records already shown the new ones start
        // at 11, where the footer was, which pushes the footer down.
        int startPosition = records.size() + 1;
        boolean wasEmpty = records.isEmpty();
        // 检查是否还有更多数据
        updateFooterState(false, pageResult.getData().size() >= pageResult.getPageSize());
        records.addAll(pageResult.getData());

        // Going from empty turns the empty row into records plus a footer, which an insert range
        // cannot describe, so the whole list is redrawn.
        if (wasEmpty) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(startPosition, pageResult.getData().size());
        }
    }

    @Override
    public int getItemCount() {
        if (records.isEmpty()) {
            return 2; // 头部 + empty
        }
        return records.size() + 2; // header + footer
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // While the list is empty every non-header position maps to the empty row; getItemCount
        // limits that to position 1.
        if (records.isEmpty()) {
            return TYPE_EMPTY;
        }
        // The footer is the last row. Loading is checked first, so the spinner shows even when
        // hasMore is false.
        if (position == getItemCount() - 1) {
            if (showLoading) {
                return TYPE_LOADING;
            }
            if (!hasMore) {
                return TYPE_NOMORE;
            }
        }
        // When the footer is neither loading nor at the end, pos equals records.size(), and the
        // else branch below still returns TYPE_NOMORE.
        int pos = position - 1;
        if(pos < records.size()){
            VideoResp videoResp = records.get(pos);
            if(videoResp != null ){
                // The match ignores case, so YEAR_SUMMARY also picks the summary layout.
                if ("year_summary".equalsIgnoreCase(videoResp.getVideoSource())) {
                    return TYPE_YEAR_SUMMARY;
                }
            }
            return TYPE_RECORD;
        }else {
            return TYPE_NOMORE;
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                // Kept in the field so record and year-summary holders created afterwards receive
                // this header view.
                View headerView = inflater.inflate(R.layout.home_header, parent, false);
                HeaderViewHolder headerViewHolder = new HeaderViewHolder(this, headerView, mainActivity);
                this.headerView = headerView;
                return headerViewHolder;
            case TYPE_EMPTY:  // 空数据类型
                return new EmptyViewHolder(inflater.inflate(R.layout.home_item_empty, parent, false));
            case TYPE_RECORD:
                View recordView = inflater.inflate(R.layout.item_record, parent, false);
                RecordViewHolder recordViewHolder = new RecordViewHolder(this, recordView, this.headerView, mainActivity);
                return recordViewHolder;
            case TYPE_YEAR_SUMMARY:
                View yearView = inflater.inflate(R.layout.item_year_summary, parent, false);
                return new YearSummaryViewHolder(this, yearView, this.headerView, mainActivity);
            case TYPE_LOADING:
                return new LoadingViewHolder(inflater.inflate(R.layout.item_loading_more, parent, false));
            case TYPE_NOMORE:
                return new NoMoreViewHolder(inflater.inflate(R.layout.item_no_more, parent, false));
            default:
                // Reached only for a view type outside the six constants above.
                throw new IllegalArgumentException("Invalid view type");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed here. The position > 0 and range checks keep a footer or stale
        // position from reading outside records.
        int type = getItemViewType(position);

        if (type == TYPE_RECORD && position > 0) {
            int pos = position - 1;
            if(pos >= 0 && pos < records.size()) {
                // Each record bind rewrites the header's total as well, so the count follows the
                // latest setData even when the header itself is not rebound.
                VideoResp record = records.get(pos);
                ((RecordViewHolder) holder).bindTotalRecords(totalRecords);
                ((RecordViewHolder) holder).bind(record);
            }

        }else if ( type == TYPE_YEAR_SUMMARY && position > 0) {
            int pos = position - 1;
            if(pos >= 0 && pos < records.size()) {
                VideoResp record = records.get(pos);
                ((YearSummaryViewHolder)holder).bindTotalRecords(totalRecords);
                ((YearSummaryViewHolder) holder).bind(record);
            }
        }else if(type == TYPE_HEADER){
            ((HeaderViewHolder) holder).bind();
        }
    }


    /**
     * Passes true to the owner's callback; the adapter's own data is not touched here.
     */
    public void refresh() {
        refreshCallback.accept(true);
    }

    /**
     * Replaces all rows with one page and takes the total from it. A null page clears the list and
     * marks the end, but leaves totalRecords at its previous value.
     */
    public void setData(PageResult<VideoResp> pageResult) {
        if (pageResult != null) {
            this.records = pageResult.getData();
            this.totalRecords = (int) pageResult.getTotal();
            this.hasMore = pageResult.getData().size() >= pageResult.getPageSize();
        } else {
            this.records = new ArrayList<>();
            this.hasMore = false;
        }
        // hasMore is already assigned, so this call only has an effect when the spinner was on: it
        // turns the spinner off and notifies the footer.
        updateFooterState(false, hasMore);
        // Full redraw, since the row count and types may all differ from the previous page.
        notifyDataSetChanged();
    }

    /**
     * Flipping the flag changes the footer's view type, so only the last row is notified to
     * rebind. Repeated calls with the same value do nothing.
     */
    public void setLoading(boolean loading) {
        if (this.showLoading != loading) {
            this.showLoading = loading;
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * Sets both footer flags together and notifies the last row only when either flag changed.
     */
    public void updateFooterState(boolean showLoading, boolean hasMore) {
        // getItemCount does not depend on the footer flags, so this position is the same before
        // and after the change.
        int lastPosition = getItemCount() - 1;
        if (this.showLoading == showLoading && this.hasMore == hasMore) {
            return;
        }
        this.showLoading = showLoading;
        this.hasMore = hasMore;
        notifyItemChanged(lastPosition);
    }

    // 空数据ViewHolder
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Header row. It wires the settings button once at construction, and on each bind it fills the
     * profile, the membership and the pending-upload banner through callbacks.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private int avatarClickCount = 0;
        private long lastAvatarClickTime = 0;
        private static final int REQUIRED_CLICKS = 9; // 需要连续点击的次数
        private static final long CLICK_INTERVAL = 3000; // 点击间隔（毫秒）
        RecordAdapter adapter;
        private Activity mainActivity;
        public HeaderViewHolder(RecordAdapter adapter, View itemView, Activity mainActivity) {
            super(itemView);
            this.adapter = adapter;
            this.mainActivity = mainActivity;
            // Set in the constructor, so it survives rebinds; the other header listeners are set
            // only when a profile arrives.
            itemView.findViewById(R.id.setting).setOnClickListener(v -> openSettings(v, itemView));
        }

        /**
         * 设置
         */
        static void openSettings(View view, View itemView){
            // 设置按钮点击事件
            Intent intent = new Intent(view.getContext(), SettingsActivity.class);
            view.getContext().startActivity(intent);
        }

        public void bind() {
            if(!isContextValid()){
                return;
            }
            // The result comes back through onUserProfileLoaded, which does all the view work.
            UserCache.fetchUserProfile(this::onUserProfileLoaded, mainActivity);
        }

        void onUserProfileLoaded(UserProfileResp userInfo) {
            // A null profile is treated as signed out: the login screen opens and this activity
            // finishes, so nothing else is filled.
            if(null == userInfo){
                Intent intent = new Intent(mainActivity, LoginActivity.class);
                mainActivity.startActivity(intent);
                mainActivity.finish();
                return;
            }
            // 检查Context状态
            if (!isContextValid()) {
                return;
            }

            // 设置基本信息
            ImageView avatarView = itemView.findViewById(R.id.iv_avatar);

            ((TextView)itemView.findViewById(R.id.tv_name))
                    .setText(userInfo.getNickname());
            ((TextView)itemView.findViewById(R.id.tv_ntrp))
                    .setText(userInfo.getNtrp() == null ? "0" : userInfo.getNtrp());

            final TextView genderView = (TextView)itemView.findViewById(R.id.tv_gender);
            avatarView.setOnClickListener(this::onAvatarClick);
            itemView.findViewById(R.id.refresh_record)
                    .setOnClickListener(this::onRefreshClick);
            // 加载头像
            int defaultAvatar = (userInfo.getGender() == null || userInfo.getGender())
                    ? R.drawable.men
                    : R.drawable.women;
            // A null gender gets the male default here. The drawable stays until Glide replaces
            // it, and it doubles as Glide's placeholder and error image.
            avatarView.setImageResource(defaultAvatar);

            // A remote avatar loads only for a non-empty URL. thumbnail(0.1f) shows a tenth-size
            // version first, and circleCrop rounds the image.
            if (userInfo.getHeadImg() != null &&
                    !userInfo.getHeadImg().isEmpty() &&
                    isContextValid()) {
                Glide.with(mainActivity)
                        .load(userInfo.getHeadImg())
                        .placeholder(defaultAvatar)
                        .error(defaultAvatar)
                        .thumbnail(0.1f)
                        .circleCrop()
                        .into(avatarView);
            }
            // A null gender shows 未知 here, even though the avatar above uses the male default.
            if (userInfo.getGender() == null) {
                genderView.setText("未知");
            } else if (userInfo.getGender()) {
                genderView.setText("男");
            } else {
                genderView.setText("女");
            }
            final TextView handTypeView = (TextView)itemView.findViewById(R.id.tv_hand);
            // Only the exact string LEFT shows 左; null or any other value shows 右.
            if ("LEFT".equals(userInfo.getHandType())) {
                handTypeView.setText("左");
            } else {
                handTypeView.setText("右");
            }
            // Membership is requested only after a non-null profile has loaded; onMemberLoaded
            // fills the expiry text and the upgrade button.
            UserCache.fetchMemberInfo(this::onMemberLoaded);

            // The banner is only ever made visible here and is hidden in onUploadFinished after a
            // successful retry. For example, 2 cached records puts 2 into the banner text.
            int cacheNumber = RetryUploadRecordVideoInfoUtil.cacheNumber();
            if(cacheNumber  > 0 ){
                View retryUploadView = itemView.findViewById(R.id.btn_retry_upload);
                retryUploadView.setVisibility(View.VISIBLE);
                TextView colorText = itemView.findViewById(R.id.tv_retry_upload_text);
                colorText.setText("您有" + cacheNumber+ "条未完成的录制分析记录，点此继续处理");
                retryUploadView.setOnClickListener(v -> onRetryUploadClick(v, retryUploadView));
            }
        }


        /**
         * Each tap less than 3000 ms after the previous one adds one, and a slower tap restarts
         * the count at 1. The 9th quick tap only resets the count to 0. Earlier taps log how many
         * remain, so the 4th logs 5.
         */
        private void handleAvatarClick() {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastAvatarClickTime < CLICK_INTERVAL) {
                avatarClickCount++;
            } else {
                avatarClickCount = 1; // 重置点击次数
            }
            lastAvatarClickTime = currentTime;
            if (avatarClickCount >= REQUIRED_CLICKS) {
                avatarClickCount = 0;
            } else {
                Logger.i("Home",  "再点击" + (REQUIRED_CLICKS - avatarClickCount) + "次加载模型");
            }
        }

        /**
         * True only while the activity is neither finishing nor destroyed, so view and Glide work
         * is skipped on a closing screen.
         */
        private boolean isContextValid() {
            return mainActivity != null &&
                    !mainActivity.isFinishing() &&
                    !mainActivity.isDestroyed() &&
                    itemView != null;
        }

        /**
         * 头像点击
         */
        void onAvatarClick(View v) {
            handleAvatarClick();
        }

        void onRefreshClick(View v) {
            adapter.refresh();
        }

        void openMemberSubscribe(View view) {
            Intent intent = new Intent(mainActivity, MemberSubscribeActivity.class);
            mainActivity.startActivity(intent);
        }

        /**
         * The upgrade listener is set on every callback. A null response shows the failure text,
         * and any vip value other than FREE, including null, shows the view-membership label.
         */
        void onMemberLoaded(MemberResp memberResp) {
            final TextView expireTimeView = (TextView)itemView.findViewById(R.id.tv_member_time);
            final Button upgradeButton = (Button)itemView.findViewById(R.id.btn_upgrade);
            upgradeButton.setOnClickListener(this::openMemberSubscribe);
            if (memberResp == null) {
                upgradeButton.setText("成为Pro会员");
                expireTimeView.setText("获取失败");
            } else {
                if (!"FREE".equals(memberResp.getVip())) {
                    upgradeButton.setText("查看会员信息");
                } else {
                    upgradeButton.setText("成为Pro会员");
                }
                // The remaining privilege balance is formatted as a duration.
                expireTimeView.setText(memberResp.getPrivilegeBalance().formatDuration());
            }
        }

        /**
         * viewArgs1 is the retry banner, passed through so it can be hidden once the pending
         * uploads finish.
         */
        void onRetryUploadClick(View view, View viewArgs1) {
            // The retry waits for every upload callback, which Retrofit delivers on the main
            // thread, so it runs on its own thread and reports back on the main thread.
            new Thread(() -> RetryUploadRecordVideoInfoUtil.checkAndUploadPendingVideos(mainActivity,
                    isFinished -> mainActivity.runOnUiThread(() -> this.onUploadFinished(viewArgs1, isFinished)))).start();
        }

        /**
         * Runs on the UI thread. On success it shows a toast, asks the owner to reload and hides
         * the banner; on failure the banner stays so the user can tap it again.
         */
        private void onUploadFinished(View v, Boolean isFinished) {
            if(isFinished) {
                Toast.makeText(mainActivity, "记录已上传，即将刷新数据", Toast.LENGTH_SHORT).show();
                adapter.refreshCallback.accept(true);
                v.setVisibility(View.GONE);
            }else {
                Toast.makeText(mainActivity, "记录上传失败，请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ordinary record row; the header view and activity are fixed when the adapter creates it.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime, tvDuration, tvRounds,cutFlag,uploadStatusText;
        ImageView tvImage, uploadStatusIc;
        RecordAdapter adapter;
        Activity mainActivity;
        View headerView;
        public RecordViewHolder(RecordAdapter adapter, View itemView, View headerView, Activity mainActivity) {
            super(itemView);
            this.mainActivity = mainActivity;
            this.headerView = headerView;
            this.adapter = adapter;
            tvTime = itemView.findViewById(R.id.tv_time);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            tvRounds = itemView.findViewById(R.id.tv_rounds);
            tvImage = itemView.findViewById(R.id.tv_image);
            cutFlag = itemView.findViewById(R.id.cut_flag);
            uploadStatusIc = itemView.findViewById(R.id.upload_status_ic);
            uploadStatusText = itemView.findViewById(R.id.upload_status_text);
        }

        /**
         * Pairs a label with a drawable. Null becomes an empty string because a switch on a null
         * String throws, and any value other than UPLOADED or UPLOADING falls through to the
         * waiting state.
         */
        private Tuple2<String,Integer>  convertUploadStatus(String uploadStatus){
            switch (uploadStatus == null ? "" : uploadStatus){
                case "UPLOADED" : {
                    return Tuple2.of("已备份", R.drawable.uploaded);
                }
                case "UPLOADING": {
                    return Tuple2.of("备份中", R.drawable.uploading);
                }
            }
            return Tuple2.of("待备份", R.drawable.wait_upload);
        }

        /**
         * Writes the total into the header's count text; skipped when this holder was created
         * before any header existed.
         */
        public void bindTotalRecords(int totalRecords) {
            if(headerView == null) {
                return;
            }
            TextView tvRecordCount = headerView.findViewById(R.id.tv_record_count);
            tvRecordCount.setText(totalRecords + "");
        }
        /**
         * Holders are reused for different records, so every call sets both states of the cut flag
         * and both click listeners.
         */
        public void bind(VideoResp record) {
            if(!isContextValid()) {
                return;
            }
            // 日期格式化
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
            String formattedDate = dateFormat.format(record.getCreateDate());
            tvTime.setText(formattedDate);
            // 视频时长
            // A null or empty duration (e.g. still processing) shows as 0.
            String duration = TimeTransformUtil.formatMinute(TextUtils.isEmpty(record.getVideoDuration())
                    ? 0 : (int) (long) Float.parseFloat(record.getVideoDuration()));
            // Type 3 shows the cut flag, and every other type hides it.
            if(record.getType() == 3){
                cutFlag.setVisibility(View.VISIBLE);
            }else {
                cutFlag.setVisibility(View.GONE);
            }
            // The duration is parsed as a float and truncated, so a stored 95.8 reaches
            // formatMinute as 95.
            tvDuration.setText(duration);
            // The rally count is the size of the list, or 0 when the list is null.
            int rallies = record.getGameRallies() != null ? record.getGameRallies().size() : 0;
            tvRounds.setText(String.valueOf(rallies));

            // 使用Glide加载封面图（上下文有效性检查）
            if(isContextValid()) {
                // DiskCacheStrategy.ALL keeps both the downloaded cover and the cropped result on
                // disk.
                Glide.with(itemView.getContext())
                        .load(record.getVideoCover())
                        .placeholder(R.drawable.placeholder_video)
                        .thumbnail(0.1f)
                        .error(R.drawable.placeholder_video)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(tvImage);
            }
            // Both the row and the play button open the video detail screen for this record's id.
            itemView.setOnClickListener( v -> onItemClick(record, v));
            itemView.findViewById(R.id.btn_play_pause).setOnClickListener(v -> onPlayPauseClick(record, v));
            // 上传状态
            Tuple2<String, Integer> uploadStatusMap = convertUploadStatus(record.getVideoUploadStatus());
            uploadStatusText.setText(uploadStatusMap.getT1());
            uploadStatusIc.setImageResource(uploadStatusMap.getT2());
        }

        private boolean isContextValid() {
            return mainActivity != null &&
                    !mainActivity.isFinishing() &&
                    !mainActivity.isDestroyed() &&
                    itemView != null;
        }

         /**
         * item点击，进入视频详情页
        */
        void onItemClick(VideoResp record, View view) {
            if(!isContextValid()) {
                return;
            }
            // The record's id is passed as the videoId extra.
            Intent intent = new Intent(itemView.getContext(), VideoDetailActivity.class);
            intent.putExtra("videoId", record.getVideoId());
            itemView.getContext().startActivity(intent);
        }

        /**
         * 播放按钮点击，进入视频详情页
         */
        void onPlayPauseClick(VideoResp record, View view) {
            if(!isContextValid()) {
                return;
            }
            // Same navigation as onItemClick.
            Intent intent = new Intent(itemView.getContext(), VideoDetailActivity.class);
            intent.putExtra("videoId", record.getVideoId());
            itemView.getContext().startActivity(intent);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class NoMoreViewHolder extends RecyclerView.ViewHolder {
        public NoMoreViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Row for a record whose source is year_summary. It shows the name and the date and time, and
     * opens the AI summary screen instead of the video details.
     */
    public static class YearSummaryViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvTime;
        ImageView tvImage;
        RecordAdapter adapter;
        Activity mainActivity;
        View headerView;
        public YearSummaryViewHolder(RecordAdapter adapter, View itemView, View headerView, Activity mainActivity) {
            super(itemView);
            this.mainActivity = mainActivity;
            this.headerView = headerView;
            this.adapter = adapter;
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvImage = itemView.findViewById(R.id.tv_image);
        }

        private boolean isContextValid() {
            return mainActivity != null &&
                    !mainActivity.isFinishing() &&
                    !mainActivity.isDestroyed() &&
                    itemView != null;
        }

        public void bindTotalRecords(int totalRecords) {
            if(headerView == null) {
                return;
            }
            // Unlike RecordViewHolder, this also tolerates a header that lacks the count view.
            TextView tvRecordCount = (TextView)headerView.findViewById(R.id.tv_record_count);
            if(tvRecordCount != null) {
                tvRecordCount.setText(totalRecords + "");
            }
        }

        public void bind(VideoResp record) {
            if(!isContextValid()) {
                return;
            }
            // Date and time are formatted separately and joined with a space, so a record created
            // at 14:05 shows its date followed by 14:05.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String formattedDate = dateFormat.format(record.getCreateDate());
            String formattedDate2 = dateFormat2.format(record.getCreateDate());
            tvTime.setText(formattedDate + " " + formattedDate2);
            tvTitle.setText(record.getVideoName());
            // 使用Glide加载封面图（上下文有效性检查）
            if(isContextValid()) {
                Glide.with(itemView.getContext())
                        .load(record.getVideoCover())
                        .placeholder(R.drawable.placeholder_video)
                        .thumbnail(0.1f)
                        .error(R.drawable.placeholder_video)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(tvImage);
            }
            itemView.setOnClickListener( v -> onItemClick(record, v));
            // The play button is optional in this layout, so its listener is set only when the
            // button exists.
            View playPauseBtn = itemView.findViewById(R.id.btn_play_pause);
            if(playPauseBtn != null) {
                playPauseBtn.setOnClickListener(v -> onPlayPauseClick(record, v));
            }
        }

        /**
         * item点击，进入AI总结页
         */
        void onItemClick(VideoResp record, View view) {
            if(!isContextValid()) {
                return;
            }
            // Opens the AI summary, passing the record's id as the videoId extra.
            Intent intent = new Intent(itemView.getContext(), AISummaryActivity.class);
            intent.putExtra("videoId", record.getVideoId());
            itemView.getContext().startActivity(intent);

        }

        /**
         * 播放按钮点击，进入AI总结页
         */
        void onPlayPauseClick(VideoResp record, View view) {
            if(!isContextValid()) {
                return;
            }
            // Same destination as onItemClick.
            Intent intent = new Intent(itemView.getContext(), AISummaryActivity.class);
            intent.putExtra("videoId", record.getVideoId());
            itemView.getContext().startActivity(intent);
        }
    }
}
