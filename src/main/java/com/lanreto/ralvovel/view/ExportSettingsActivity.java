/*
 * Collects export settings for a set of rallies and drives both a live preview and the final
 * export from them. The launching Intent supplies the video id, size, frame rate, cover, source
 * location and a JSON rally list. buildParam turns the current UI state and the filtered HIT
 * events into an ExportParam. Preview builds on a single-thread executor and returns to the main
 * thread through mainHandler. Export runs through SegmentedVideoExportHelper, and on success opens
 * HighlightShareActivity and finishes this page. The two are kept exclusive by exportInProgress
 * and by the previewGeneration counter, which each export, refresh and destroy increments so stale
 * preview results are dropped. Member info and the event list arrive asynchronously and gate the
 * slow-motion range choice.
 */
package com.lanreto.ralvovel.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.CompositionPlayer;
import androidx.media3.transformer.ExportException;
import androidx.media3.ui.PlayerView;

import app.session.UserCache;
import transition.TransitionType;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.bo.ExportParam;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.MediaNotify;
import com.lanreto.ralvovel.utils.SegmentedVideoExportHelper;
import com.lanreto.ralvovel.utils.StoragePermissionHelper;
import com.lanreto.ralvovel.utils.TimeTransformUtil;
import com.lanreto.ralvovel.view.common.ProgressDialogHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 视频导出设置页面。
 * <p>
 * 该页面负责展示视频固定信息、配置导出参数（如片段范围、转场样式、水印等），
 * 组装导出任务参数，并在后台执行视频导出。导出完成后应跳转到分享入口。
 */
public class ExportSettingsActivity extends AppCompatActivity {

	/**
	 * The seek bar's integer progress maps to speed as MIN_SPEED + progress * SPEED_STEP, so
	 * progress 10 gives 1.50x. The display and getSelectedSpeed both use this mapping, so the
	 * exported speed matches the label.
	 */
	private static final float MIN_SPEED = 1.0f;   // 最小速度
	private static final float SPEED_STEP = 0.05f; // 每档步进


	/**
	 * Decoded from the Intent JSON in onCreate. It feeds the rally count, the total duration and
	 * every ExportParam; setupPreviewPlayer does nothing while it is null or empty.
	 */
	private List<GameRallyResp> rallies;

	private TextView cancelButton;
	private TextView startExportButton;
	private TextView refresh_preview;

	//添加视频预览
	private CompositionPlayer compositionPlayer;
	private PlayerView previewPlayerView;

	// 导出辅助类
	SegmentedVideoExportHelper segmentedVideoExportHelper;
	/**
	 * The permission callback on this helper is replaced on every call to
	 * requestStoragePermission, so only the latest request's consumer runs.
	 */
	private StoragePermissionHelper storagePermissionHelper = new StoragePermissionHelper(this);

	private TextView videoRoundsCount;
	private TextView videoDuration;
	private TextView transitionTypeText;
	private ImageView transitionPreview;
	private CheckBox showRoundLabelCheckbox;
	private SeekBar speedSeekBar;
	private TextView speedValueText;

	private String videoId; // 视频ID
	private Uri videoUri; // 视频URI
	/**
	 * Width and height fall back to 1920x1080 when the extras are absent. exportErrorMessage also
	 * reads them to choose its decoder message.
	 */
	private int width;
	private int height;
	private int fps;
	private String videoCover; // 视频封面URI

	private ServerApi serverApi;
	/**
	 * Stays null until getEventList succeeds. The range toggle refuses every choice except
	 * "no_slow" while it is null or empty.
	 */
	private List<GameEventInfoResp> eventList; // 事件列表

	private CheckBox showWatermarkCheckbox;
	private TransitionType transitionType = TransitionType.NONE;
	boolean cloudVideo = false;

	/**
	 * getCheckedType reads the checked button id from this group.
	 */
	private MaterialButtonToggleGroup toggleGroupHitRange;
	private ProgressDialogHelper progressDialogHelper;

	// 会员信息
	MemberResp member = null;

	// 互斥控制：预览和导出同一时间只能有一个进行
	private boolean exportInProgress = false;
	// 用于取消正在进行的导出
	private boolean exportCancelRequested = false;

	// 最小点击时间间隔（5秒）
	private static final long MIN_CLICK_INTERVAL = 5000;
	// 上次点击时间戳
	private long lastPreviewClickTime = 0;

	/**
	 * A single worker thread, so preview compositions build one at a time in submission order.
	 * onDestroy shuts it down.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Carries background preview results and delayed UI tasks to the main thread; onDestroy clears
	 * its queue.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Created lazily on first acquire and then reused for every later export.
	 */
	private PowerManager.WakeLock wakeLock;

	// 预览生成代计数：每次导出/刷新自增。后台构建结束回主线程后比对，
	// 不一致说明期间已被新操作顶替，丢弃本次结果以避免旧 future 竞态。
	private int previewGeneration = 0;


	/**
	 * 获取屏幕常亮（WakeLock）。
	 * <p>
	 * 用于在导出等长时间操作期间避免屏幕自动关闭。
	 * 如果之前已获取且仍被持有，则不会重复获取。
	 */
	private void acquireWakeLock() {
		try {
			// 获取 PowerManager 实例，如果还没有获取过则新建 WakeLock
			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK, // 保持屏幕常亮
						"HomeActivity:VideoAnalysis"
				);
			}
			// A wake lock is reference counted by default, so acquiring it twice would need two
			// releases. The isHeld check keeps the count at one, letting a single releaseWakeLock
			// undo it. The timeout is 30 * 60 * 1000 = 1,800,000 ms, so the lock also lapses on
			// its own after 30 minutes.
			if (!wakeLock.isHeld()) {
				wakeLock.acquire(30 * 60 * 1000L);
				Logger.i("VideoDetailActivity", "WakeLock acquired");
			}
		} catch (SecurityException e) {
			// 处理权限异常
			Logger.e("VideoDetailActivity", "Failed to acquire wake lock", e);
			// The export still goes ahead without the lock; the user only sees a notice.
			Toast.makeText(this, "无法保持屏幕常亮，请检查权限设置", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 释放屏幕常亮（WakeLock）。
	 * <p>
	 * 导出完成或 Activity 销毁时调用。
	 */
	private void releaseWakeLock() {
		try {
			// This method is reached from completion, error, cancel, failed start and destroy, so
			// the isHeld guard turns repeat calls into no-ops.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				Logger.i("VideoDetailActivity", "WakeLock released");
			}
		} catch (Exception e) {
			Logger.e("VideoDetailActivity", "Failed to release wake lock", e);
		}
	}

	@UnstableApi
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_settings);
		// The API client must exist before getEventList runs a few lines below.
		serverApi = RetrofitClient.getClient().create(ServerApi.class);
		segmentedVideoExportHelper = new SegmentedVideoExportHelper(this, R.drawable.watermark);
		((TextView) findViewById(R.id.tv_title)).setText("视频导出");
		ImageView backBtn = findViewById(R.id.btn_back);
		backBtn.setOnClickListener(v -> finish());
		Intent intent = getIntent();
		// 获取传递过来的标识符
		videoId = intent.getStringExtra("videoId");
		// Missing extras use these defaults: 1920x1080 at 30 fps.
		width = intent.getIntExtra("width", 1920);
		height = intent.getIntExtra("height", 1080);
		fps = intent.getIntExtra("fps", 30);
		videoCover = intent.getStringExtra("videoCover");
		String uri = intent.getStringExtra("videoUri");
		if (uri.startsWith("http")) {
			cloudVideo = true;
		}

		// The rallies arrive as a JSON string and are decoded after the URI is resolved.
		String s = intent.getStringExtra("rallies");

		// 安全处理 URI Scheme
		if (uri.startsWith("content://") || uri.startsWith("http")) {
			// 云端视频或已有 Content URI，直接解析
			videoUri = Uri.parse(uri);
		} else {
			// 本地文件路径，使用 fromFile
			videoUri = Uri.fromFile(new File(uri));
		}

		// The type built by TypeToken.getParameterized keeps the GameRallyResp element type. With
		// a raw List, Gson would produce generic maps instead of GameRallyResp objects.
		Gson gson = new Gson();
		Type type = TypeToken.getParameterized(List.class, GameRallyResp.class).getType();
		rallies = gson.fromJson(s, type);

		// Created before the listeners below, because the export path and setupPreviewPlayer both
		// use it.
		progressDialogHelper = new ProgressDialogHelper(this);

		// 初始化
		toggleGroupHitRange = findViewById(R.id.toggle_group_hit_range);
		previewPlayerView = findViewById(R.id.video_preview_player);
		videoRoundsCount = findViewById(R.id.video_rounds_count);
		videoDuration = findViewById(R.id.video_duration);
		transitionTypeText = findViewById(R.id.transition_type_text);
		transitionPreview = findViewById(R.id.transition_preview);
		showRoundLabelCheckbox = findViewById(R.id.show_round_label_checkbox);
		showWatermarkCheckbox = findViewById(R.id.show_watermark_checkbox);
		cancelButton = findViewById(R.id.cancel_button);
		startExportButton = findViewById(R.id.export_button);
		speedSeekBar = findViewById(R.id.speed_seekbar);
		speedValueText = findViewById(R.id.speed_value_text);
		refresh_preview = findViewById(R.id.refresh_preview);


		// The callback is a no-op. The result matters only through the eventList field, which the
		// range toggle and buildParam read later.
		getEventList(videoId, unused -> {
			// 不做任何操作
		});
		// Sets progress to 0, so the label starts at 1.00x.
		setupSpeedSeekBar();


		// applyMemberState also schedules the first preview, so no preview is built until this
		// member callback fires.
		UserCache.fetchMemberInfo(info -> {
			applyMemberState(info);
		});

		// Uncheck events are ignored. Each rejection calls group.check(R.id.no_slow), which fires
		// this listener again with no_slow and takes the first branch, so the styling follows the
		// revert. The checks run in order: member loaded, then not FREE, then HIT data present.
		toggleGroupHitRange.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
			if (!isChecked) return;

			if (checkedId == R.id.no_slow) {
				clearButtonStyles(checkedId);
				setCheckedButtonStyle(checkedId);
				return;
			}

			// 选择非"慢放"时，需要已加载会员信息
			if (member == null) {
				// 恢复到"慢放"按钮
				group.check(R.id.no_slow);
				Toast.makeText(this, "信息加载中，请稍等...", Toast.LENGTH_SHORT).show();
				return;
			}
			// The comparison ignores case, so "free" and "FREE" are both blocked.
			if (member.getVip().equalsIgnoreCase("FREE")) {
				// 恢复到"慢放"按钮
				group.check(R.id.no_slow);
				Toast.makeText(this, "请升级会员后使用特效-应用击球慢放", Toast.LENGTH_SHORT).show();
				return;
			}

			// 非慢放需要已有击球信息
			if (eventList == null || eventList.isEmpty()) {
				// 恢复到"慢放"按钮
				group.check(R.id.no_slow);
				Toast.makeText(this, "暂无击球信息，可在播放页点击特效按钮进行击球检测", Toast.LENGTH_LONG).show();
				return;
			}

			clearButtonStyles(checkedId);
			setCheckedButtonStyle(checkedId);
		});

		videoRoundsCount.setText("回合数：" + rallies.size());

		// Sums end minus start per rally in milliseconds. For example, rallies spanning 0–5000 and
		// 12000–20000 give 5000 + 8000 = 13000 ms, which is then formatted.
		long totalDuration = rallies.stream()
				.mapToLong(r -> r.getEndMs() - r.getStartMs())
				.sum();
		videoDuration.setText("导出总时长：" + TimeTransformUtil.formatMs((int) totalDuration));
		View root = findViewById(R.id.root_layout);
		// onApplyWindowInsets moves the bottom buttons and the root clear of the system bars.
		ViewCompat.setOnApplyWindowInsetsListener(root, this::onApplyWindowInsets);

		transitionTypeText.setOnClickListener(v -> showTransitionTypeDialog());
		transitionPreview.setOnClickListener(v -> showTransitionTypeDialog());

		// 取消按钮 - 直接退出，不二次确认
		cancelButton.setOnClickListener(v -> finish());

		// 导出按钮：先申请存储权限，再导出
		startExportButton.setOnClickListener(v -> requestStoragePermission(granted -> exportVideo()));

		// Refresh goes through every guard in setupPreviewPlayer, including the 5-second cooldown
		// and the export lock.
		refresh_preview.setOnClickListener(v -> setupPreviewPlayer());

	}


	/**
	 * Assumes the view's layout params are MarginLayoutParams; a null view is ignored.
	 */
	private void applyTopMargin(View view, int size) {
		if (view == null) {
			return;
		}
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		marginParams.topMargin = size;
		view.setLayoutParams(marginParams);
	}

	/**
	 * 根据会员状态和选中的按钮返回击球慢放范围。
	 */
	public String getCheckedType() {
		// Member gating comes before the button check, so a FREE, missing or vip-less member
		// always gets "NONE" even if a range button is checked. Callers compare the result with
		// "none" ignoring case.
		if (member == null || member.getVip() == null
				|| member.getVip().equalsIgnoreCase("FREE")) {
			return "NONE";
		}
		int checkedId = toggleGroupHitRange.getCheckedButtonId();
		if (checkedId == R.id.btn_near_only) {
			return "NEAR";
		}
		if (checkedId == R.id.btn_far_only) {
			return "FAR";
		}
		if (checkedId == R.id.btn_all_hits) {
			System.out.println("当前选中: 全部击球");
			return "ALL";
		}
		return "NONE"; // no_slow 或默认
	}


	/******************导出核心逻辑 *******************/
	private void exportVideo() {
		// ========== 互斥控制：导出进行中时不重复导出 ==========
		if (isFinishing() || isDestroyed()) return;
		// The steps run in this order for a reason. The generation bump comes before the release,
		// so a preview build still in flight cannot create a new player after this release.
		if (exportInProgress) return;
		// ========================================
		// 切断所有未完成的预览构建：自增代数，后台 future 回主线程后比对不再触发 UI
		previewGeneration++;
		// 停止预览播放器，释放资源，避免同一页面两套播放器同时存在
		releasePreviewPlayer();
		// The dropped preview build will never hide its own spinner, so it is hidden here.
		View loadingIndicator = findViewById(R.id.video_preview_loading);
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.GONE);
		}
		// Resetting the cooldown timestamp to 0 lets the first refresh after the export run at
		// once.
		refresh_preview.setText("刷新预览效果");
		// 退出预览上下文，让后续刷新预览不被 5 秒冷却压制
		lastPreviewClickTime = 0;
		// ========== 设置导出进行标志 ==========
		exportInProgress = true;
		// Clears any earlier cancel so it cannot swallow this export's completion or error.
		exportCancelRequested = false;
		// ========================================
		buildParamAndExport();
	}

	/**
	 * 获取指定视频的事件列表。
	 *
	 * @param videoId  视频 ID。
	 * @param callback 事件列表刷新回调。
	 */
	private void getEventList(String videoId, Consumer<Void> callback) {
		// Retrofit on Android delivers these callbacks on the main thread, so the toasts and the
		// field write happen there.
		Call<BaseResult<List<GameEventInfoResp>>> call = serverApi.videoEventList(videoId, true);
		call.enqueue(new Callback<BaseResult<List<GameEventInfoResp>>>() {
			@Override
			public void onResponse(@NonNull Call<BaseResult<List<GameEventInfoResp>>> call, @NonNull Response<BaseResult<List<GameEventInfoResp>>> response) {
				if (!response.isSuccessful()) {
					Toast.makeText(ExportSettingsActivity.this, "请求失败：" + response.message(), Toast.LENGTH_SHORT).show();
					return;
				}
				BaseResult<List<GameEventInfoResp>> body = response.body();
				// An HTTP success can still carry an application-level failure flag, which is
				// checked separately.
				if (!body.ifSuccess()) {
					Toast.makeText(ExportSettingsActivity.this, "特效信息获取失败：" + body.getMsg(), Toast.LENGTH_SHORT).show();
					return;
				}
				// The callback runs only on success. Any failure leaves eventList as it was, which
				// is null on first load.
				eventList = body.getData();

				callback.accept(null);
			}

			@Override
			public void onFailure(@NonNull Call<BaseResult<List<GameEventInfoResp>>> call, @NonNull Throwable t) {
				Logger.w("ExportSettingsActivity", "请求失败", t);
				Toast.makeText(ExportSettingsActivity.this, "请求失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}


	/**
	 * 启动导出任务。
	 * <p>
	 * 组装导出参数，然后调用 SegmentedVideoExportHelper 进行导出，
	 * 并通过进度和完成回调更新 UI。
	 * 注意：onCompleted 和 onError 需要处理 Activity 是否存活以及导出是否已被取消。
	 */
	private void buildParamAndExport() {
		// ========== 获取WakeLock，保持屏幕常亮 ==========
		acquireWakeLock();
		// ========================================
		String checkedType = getCheckedType();

		// With NONE, null events are passed. Otherwise only HIT events are kept: those whose court
		// side equals the range ignoring case, or every HIT event when the range is ALL. For
		// example, NEAR keeps HIT events marked "near" or "NEAR".
		ExportParam param = buildParam("none".equalsIgnoreCase(checkedType) ? null :
				eventList.stream()
						.filter(i -> i.getEventType().equalsIgnoreCase("HIT"))
						.filter(i -> i.getCourtSide().equalsIgnoreCase(checkedType) || "ALL".equalsIgnoreCase(checkedType))
						.collect(Collectors.toList()));
		// The returned Runnable is the cancel action for this export; null means the export did
		// not start.
		Runnable runnable = segmentedVideoExportHelper.exportVideo(param,
				new SegmentedVideoExportHelper.ExportProgressListener() {
					@Override
					public void onCompleted(BaseResult<Object> baseResult, String newFilePath) {
						Logger.i("ExportProgress", "导出" + videoId + "成功. path=" + newFilePath);
						// ========== 确保在主线程执行UI操作 ==========
						runOnUiThread(() -> {
							// 重置标志
							exportInProgress = false;
							// 释放WakeLock
							releaseWakeLock();
							// ========================================
							if (exportCancelRequested) {
								// The flag reset and wake lock release above run before this
								// check, so a cancelled or destroyed page still clears its state.
								// Only the UI work after it is skipped.
								return;
							}
							if (isFinishing() || isDestroyed()) {
								return;
							}

							progressDialogHelper.dismiss();
							// Notifies the media scanner about the new file, then hands the file
							// path, cover and id to the share page. Null cover or id are sent as
							// empty strings.
							MediaNotify.notifyMediaScanner(newFilePath, ExportSettingsActivity.this);
							// 跳转到导出成功页面
							Intent intent = new Intent(ExportSettingsActivity.this, HighlightShareActivity.class);
							intent.putExtra("filePath", newFilePath);
							intent.putExtra("coverPath", videoCover != null ? videoCover : ""); // 封面路径参数
							intent.putExtra("videoId", videoId != null ? videoId : ""); // 视频ID参数
							startActivity(intent);
							finish(); // 关闭当前页面
							// ================================================================
						});
					}

					@Override
					public void onError(Throwable e) {
						Logger.e("ExportSettingActivity", "导出失败：", e);
						// ========== 确保在主线程执行UI操作 ==========
						runOnUiThread(() -> {
							// 重置标志
							exportInProgress = false;
							// 释放WakeLock
							releaseWakeLock();
							// ========================================
							if (exportCancelRequested) {
								// After a cancel, the error raised by cancelling is not shown to
								// the user.
								return;
							}
							progressDialogHelper.showError("导出失败：" + exportErrorMessage(e));
						});
					}

					@Override
					public void onProgress(float progress) {
						Logger.i("ExportProgress", "整体进度：progress: " + progress);
						// Progress is shown on a 0–100 scale and truncated. For example, 49.9
						// shows "49%" with the retry hint, and 50.0 shows "50%" with the wait
						// message.
						progressDialogHelper.updateProgress((int) progress,
								progress < 50
										? "导出如遇异常，可重试解决"
										: "正在导出，请耐心等待",
								((int) progress) + "%");
					}
				});

		// The mutex and wake lock were taken before the helper call, so they must be undone here,
		// or later exports and previews would stay blocked.
		if (runnable == null) {
			// 导出未成功启动，立即释放互斥与 WakeLock。
			exportInProgress = false;
			releaseWakeLock();
			return;
		}

		// Cancel sets the flag before running the helper's cancel action, so the callbacks it
		// triggers return early and do not open the share page or show an error.
		progressDialogHelper.showProgress("视频导出中", "特效越多耗时越长", () -> {
			exportCancelRequested = true;
			runnable.run();
			releaseWakeLock();
		});
	}

	/**
	 * Walks the cause chain and reacts to the first ExportException with a decoder-init or
	 * unsupported-format code. Other codes let the walk continue. If nothing matches, it falls
	 * back to the top-level message, or to "未知错误" when there is none.
	 */
	private String exportErrorMessage(Throwable error) {
		Throwable cursor = error;
		while (cursor != null) {
			if (cursor instanceof ExportException) {
				int errorCode = ((ExportException) cursor).errorCode;
				if (errorCode == ExportException.ERROR_CODE_DECODER_INIT_FAILED
						|| errorCode == ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
					// The high-resolution message applies when the long side exceeds 4096 or the
					// short side exceeds 2160. A 3840x2160 source gets the generic message. A
					// 5120x2880 source, or a 4096x2304 one whose short side is 2304, gets the
					// high-resolution message.
					if (Math.max(width, height) > 4096 || Math.min(width, height) > 2160) {
						return "当前设备无法解码这段超高分辨率原视频。请保留原片，另存一份 4K 或 1080p 的 H.264 视频后重新导入（错误码："
								+ errorCode + "）。";
					}
					return "当前设备无法启动这段视频的解码器。请重试，或将原视频另存为 H.264 视频后重新导入（错误码："
							+ errorCode + "）。";
				}
			}
			cursor = cursor.getCause();
		}
		return error != null && error.getMessage() != null
				? error.getMessage()
				: "未知错误";
	}

	/**
	 * The consumer receives true only from the granted callback. The export button's handler
	 * ignores that value and calls exportVideo.
	 */
	private void requestStoragePermission(Consumer consumer) {
		storagePermissionHelper.setPermissionCallback(
				() -> {
					Logger.i("ExportSettingActivity", "已获取存储权限");
					consumer.accept(true);

				}
		);
		storagePermissionHelper.checkAndRequestStoragePermissions();
	}
	/******************* 核心逻辑 *******************/

	/******************* 辅助工具 *******************/

	/**
	 * 组装导出参数对象。
	 * <p>
	 * 从页面 UI 状态（回合、转场配置、速度、水印标记等）中提取参数，
	 * 构造成用于导出任务的 model。
	 */
	private ExportParam buildParam(List<GameEventInfoResp> eventList) {
		// Preview and export share this builder, so the preview reflects the same rallies, speed,
		// label, watermark and events as the export. A null eventList means no slow-motion events.
		float currentSpeed = getSelectedSpeed();
		ExportParam param = new ExportParam();

		param.setVideoId(videoId);
		param.setVideoUri(videoUri);
		param.setWidth(width);
		param.setHeight(height);
		param.setRallies(rallies);
		param.setTransition(transitionType);
		param.setShowRoundLabel(showRoundLabelCheckbox.isChecked());
		param.setShowWatermark(showWatermarkCheckbox.isChecked());
		param.setSpeed(currentSpeed);
		param.setGameEvents(eventList);
		param.setTargetFps(fps);
		param.setTotalRallies(rallies.size());
		return param;
	}

	/**
	 * 获取视频指定时间点的缩略图。
	 *
	 * @param timeUs 时间点（微秒）。
	 * @return 缩略图，失败时返回 null。
	 */
	private Bitmap getThumbnailAtTime(long timeUs) {
		// Try-with-resources closes the retriever on every path. OPTION_CLOSEST picks the frame
		// nearest timeUs, not just the nearest sync frame, scaled to fit within 192x108. Any
		// failure returns null.
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(this, videoUri);
			return retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST, 192, 108);
		} catch (Exception e) {
			Logger.e("Video Thumbnail", "Error getting thumbnail", e);
			return null;
		}
	}

	/**
	 * Same contract as applyTopMargin, but for the bottom margin.
	 */
	private void applyBottomMargin(View view, int size) {
		if (view == null) {
			return;
		}
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		marginParams.bottomMargin = size;
		view.setLayoutParams(marginParams);
	}

	/******************* UI 配置 *******************/

	private void setupSpeedSeekBar() {
		// 监听拖动
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 将进度换算为速度
				float speed = MIN_SPEED + progress * SPEED_STEP;
				// Two decimals, so progress 3 shows "1.15x".
				speedValueText.setText(String.format("%.2fx", speed));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// 初始化为 1.0x
		speedSeekBar.setProgress(0);
	}

	/**
	 * Reads the bar at call time, so the preview and the export each use whatever value is set
	 * when they start.
	 */
	private float getSelectedSpeed() {
		return MIN_SPEED + speedSeekBar.getProgress() * SPEED_STEP;
	}

	private void showTransitionTypeDialog() {

		Toast.makeText(this, "暂不支持转场，敬请期待", Toast.LENGTH_SHORT).show();

	}

	/**
	 * 刷新全局试看播放器预览。
	 * <p>
	 * 在后台线程调用 SegmentedVideoExportHelper 构建预览合成，
	 * 然后在主线程进行视图设置和播放。此方法需保证线程安全和严格的生命周期校验。
	 */
	private void setupPreviewPlayer() {
		// ========== 校验 Activity 状态，防止重复执行及页面销毁后的崩溃操作 ==========
		if (isFinishing() || isDestroyed()) return;
		// Blocked while an export runs or its dialog is visible, so a preview never competes with
		// an export.
		if (exportInProgress) return;
		if (progressDialogHelper.isShowing()) return;
		// ===========================================================================
		if (rallies == null || rallies.isEmpty() || segmentedVideoExportHelper == null) return;

		// ============================限制刷新频率===================================
		long currentTime = System.currentTimeMillis();
		// A rejected click does not update the timestamp, so the 5000 ms window counts from the
		// last accepted click. With the last accepted click at 7000 ms, a click at 10000 ms is
		// rejected (3000 < 5000) and one at 12000 ms is accepted.
		if (currentTime - lastPreviewClickTime < MIN_CLICK_INTERVAL) {
			Toast.makeText(this, "请勿频繁刷新预览，稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		lastPreviewClickTime = currentTime;
		// =========================================================================

		final View loadingIndicator = findViewById(R.id.video_preview_loading);
		// 自增代数并捕获，标识本次预览构建；后台完成回主线程后若代数已变说明被新操作顶替，丢弃。
		final int generation = ++previewGeneration;

		// 重新预览前先停掉并释放旧播放器
		releasePreviewPlayer();

		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.VISIBLE);
		}
		refresh_preview.setText("预览加载中...");

		// 放到后台线程池构建
		executor.execute(() -> buildPreviewInBackground(generation, loadingIndicator));
	}

	/**
	 * 后台线程：构建预览合成。结果/异常统一切回主线程处理。
	 */
	void buildPreviewInBackground(int generation, View loadingIndicator) {
		// Runs on the executor thread. Any exception from building the parameters or the
		// composition is routed to onPreviewFailed on the main thread.
		try {
			String checkedType = getCheckedType();
			ExportParam param = buildParam("none".equalsIgnoreCase(checkedType) ? null :
					eventList.stream()
							.filter(i -> i.getEventType().equalsIgnoreCase("HIT"))
							.filter(i -> i.getCourtSide().equalsIgnoreCase(checkedType) || "ALL".equalsIgnoreCase(checkedType))
							.collect(Collectors.toList()));
			Composition composition = segmentedVideoExportHelper.buildExportPreviewComposition(param, true);
			// The captured generation travels with the result so the main thread can tell whether
			// this build is still current.
			mainHandler.post(() -> onPreviewComposed(generation, loadingIndicator, composition));
		} catch (Exception e) {
			Logger.e("ExportSettingsActivity", "buildExportPreviewComposition failed", e);
			mainHandler.post(() -> onPreviewFailed(generation, loadingIndicator, e));
		}
	}

	/**
	 * 主线程：用构建好的预览 Composition 初始化播放器。
	 */
	@OptIn(markerClass = UnstableApi.class)
	void onPreviewComposed(int generation, View loadingIndicator, Composition composition) {
		// 页面已销毁或被新操作顶替（导出/新的预览），直接放弃
		if (isFinishing() || isDestroyed()) return;
		// For example, a refresh takes generation 3 and an export then bumps it to 4. When build 3
		// arrives, 3 != 4, so it is dropped and no player appears during the export.
		if (generation != previewGeneration) return;

		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.GONE);
		}

		// A null composition is handled like a failed build: a notice is shown and the label is
		// restored.
		if (composition == null) {
			Toast.makeText(this, "预览加载失败", Toast.LENGTH_SHORT).show();
			refresh_preview.setText("刷新预览效果");
			return;
		}

		// Buffers at least 10 s and at most 30 s ahead, starts after 1 s buffered, or 2 s after a
		// rebuffer. It keeps 5 s of back buffer retained from a keyframe.
		DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
				.setBufferDurationsMs(10 * 1000, 30 * 1000, 1000, 2000)
				.setBackBuffer(5000, true)
				.build();

		// 创建新的 Player（旧 Player 已在点击刷新时释放）
		compositionPlayer = new CompositionPlayer.Builder(this)
				.setLoadControl(loadControl)
				.build();

		// 添加监听器
		compositionPlayer.addListener(new Player.Listener() {
			@Override
			public void onIsPlayingChanged(boolean isPlaying) {
				// The label resets once playback actually starts. The controller hides 200 ms
				// later through mainHandler, so onDestroy's queue clear cancels it.
				if (isPlaying && previewPlayerView != null) {
					refresh_preview.setText("刷新预览效果");
					// 200ms 后自动隐藏控制条
					mainHandler.postDelayed(() -> {
						if (previewPlayerView != null) {
							previewPlayerView.hideController();
						}
					}, 200);
				}
			}

			@Override
			public void onPlaybackStateChanged(int state) {
				// At the end, playback seeks back to the start and pauses, so the preview rests on
				// its first frame ready for replay.
				if (state == Player.STATE_ENDED && compositionPlayer != null && compositionPlayer.getMediaItemCount() > 0) {
					// Seek 到开头但不自动播放
					compositionPlayer.seekTo(0, 0L);
					compositionPlayer.pause();
				}
			}

			@Override
			public void onPlayerError(@NonNull PlaybackException error) {
				Toast.makeText(ExportSettingsActivity.this, "预览播放错误: " + error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});

		// The view is attached before setComposition; the failure path below detaches it again via
		// releasePreviewPlayer.
		previewPlayerView.setPlayer(compositionPlayer);

		try {
			// setComposition and prepare may throw RuntimeException. Releasing the player on
			// failure keeps a half-built player from staying attached.
			compositionPlayer.setComposition(composition);
			compositionPlayer.prepare();
			compositionPlayer.setPlayWhenReady(true);
		} catch (RuntimeException e) {
			Logger.e("ExportSettingsActivity", "setComposition failed", e);
			Toast.makeText(this, "预览加载失败", Toast.LENGTH_SHORT).show();
			releasePreviewPlayer();
			refresh_preview.setText("刷新预览效果");
			return;
		}

		View previewContainer = findViewById(R.id.video_preview_container);
		if (previewContainer != null) {
			// Set again after each successful build, replacing the previous listener. It reads the
			// compositionPlayer field at click time, so it does nothing after a release.
			previewContainer.setOnClickListener(v -> {
				if (compositionPlayer == null) return;
				if (compositionPlayer.isPlaying()) {
					compositionPlayer.pause();
				} else {
					compositionPlayer.setPlayWhenReady(true);
				}
			});
		}
	}

	/**
	 * 主线程：预览构建失败，复原 UI 并提示。
	 */
	void onPreviewFailed(int generation, View loadingIndicator, Exception e) {
		// Uses the same liveness and generation guards as onPreviewComposed, so a superseded
		// failure changes no UI.
		if (isFinishing() || isDestroyed()) return;
		if (generation != previewGeneration) return;

		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.GONE);
		}
		refresh_preview.setText("刷新预览效果");
		Toast.makeText(this, "预览加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 释放预览播放器及视图引用，供刷新重建 / 导出 / 销毁时统一调用。
	 */
	private void releasePreviewPlayer() {
		// Detaches the view before releasing the player, and nulls the field so later checks see
		// no player; calling it twice is harmless.
		if (previewPlayerView != null) {
			previewPlayerView.setPlayer(null);
		}
		if (compositionPlayer != null) {
			compositionPlayer.release();
			compositionPlayer = null;
		}
	}

	private void setCheckedButtonStyle(int checkedId) {
		MaterialButton button = findViewById(checkedId);
		if (button != null) {
			ColorStateList primaryColor = getResources().getColorStateList(R.color.colorPrimary, null);

			// 设置背景色
			button.setBackgroundTintList(primaryColor);
			// 设置边框颜色
			button.setStrokeColor(primaryColor);
		}
	}

	// 恢复默认样式
	private void resetButtonToDefault(int buttonId) {
		MaterialButton button = findViewById(buttonId);
		if (button != null) {
			// 设置为默认背景色和边框色
			button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#212121"))); // 默认背景色
			button.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#FFFFFF"))); // 默认边框色
		}
	}

	/**
	 * Resets all four range buttons except the checked one. Paired with setCheckedButtonStyle,
	 * this leaves exactly one highlighted.
	 */
	private void clearButtonStyles(int checkedId) {
		// 清空其他选项的样式
		int[] buttonIds = {R.id.no_slow, R.id.btn_near_only, R.id.btn_far_only, R.id.btn_all_hits};
		for (int id : buttonIds) {
			if (id != checkedId) {
				resetButtonToDefault(id);
			}
		}
	}

	/**
	 * 根据会员等级设置相关 UI 权限。
	 */
	private void applyMemberState(MemberResp info) {
		// The field is stored even when info is null. A null member leaves both controls' enabled
		// state unchanged, while a FREE member has speed and watermark disabled.
		this.member = info;
		if (member != null) {
			if (!member.getVip().equalsIgnoreCase("FREE")) {
				speedSeekBar.setEnabled(true);
				showWatermarkCheckbox.setEnabled(true);
			} else {
				speedSeekBar.setEnabled(false);
				showWatermarkCheckbox.setEnabled(false);
			}
		}
		// The member callback's thread is not fixed here, so the preview start is posted to the UI
		// thread.
		runOnUiThread(this::setupPreviewIfAlive);
	}

	/** 仅在 Activity 仍存活时再触发预览构建。 */
	private void setupPreviewIfAlive() {
		// setupPreviewPlayer runs its own finishing, export and cooldown checks after this one.
		if (isDestroyed()) return;
		setupPreviewPlayer();
	}


	@Override
	public void onDestroy() {
		// The order matters. The generation bump and player release come first, so no pending
		// build can recreate a player. A running export is then cancelled, the wake lock released,
		// queued main-thread tasks removed, and the worker interrupted.
		if (progressDialogHelper != null) {
			progressDialogHelper.dismiss();
		}
		// 自增代数：使所有正在后台构建的预览 future 回主线程后被丢弃（不再触发 onPreviewComposed）。
		previewGeneration++;
		releasePreviewPlayer();
		// 如果导出线程仍在运行，标记取消并调用 helper.cancelExport() 释放导出资源
		if (exportInProgress) {
			exportCancelRequested = true;
			segmentedVideoExportHelper.cancelExport();
		}
		releaseWakeLock();
		// 移除主线程待执行回调，避免销毁后 Runnable/回调再操作 UI。
		mainHandler.removeCallbacksAndMessages(null);
		// 停止线程池，防止 Activity 销毁后后台线程继续运行占用内存
		if (executor != null && !executor.isShutdown()) {
			executor.shutdownNow();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the preview player is paused; an export in progress is unaffected.
		if (compositionPlayer != null && compositionPlayer.isPlaying()) {
			compositionPlayer.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The bottom inset becomes the bottom margin of the button bar and the top inset the root's
	 * top margin; the insets are returned unchanged.
	 */
	WindowInsetsCompat onApplyWindowInsets(View root, WindowInsetsCompat insets) {

		int mask = 519; // inset 类型掩码
		Insets bars = insets.getInsets(mask);

		int bottomPadding = bars.bottom;
		View bottomButtons = findViewById(R.id.bottom_buttons);
		applyBottomMargin(bottomButtons, bottomPadding);
		applyTopMargin(root, bars.top);

		return insets;
	}
}
