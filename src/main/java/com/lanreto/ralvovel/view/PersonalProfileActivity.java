/*
 * Lets the user view and edit their profile (nickname, birthday, gender, dominant hand, NTRP level
 * and avatar), prefilled from UserCache and saved through ServerApi.updateUserProfile. The pickers
 * and bottom sheets write their choices straight into the on-screen views, and onCompleteClick
 * reads those views back to build the request, so the displayed labels are the form state. Avatar
 * changes are saved separately: a gallery pick or camera capture reaches onActivityResult, then
 * uploadAvatar fetches the profile, doUploadAvatar uploads the bytes, and updateApi stores the
 * returned image URL. Both save paths go through updateApi, which replaces the cached user, so a
 * later Complete click sends the new image. finishOper opens HomeActivity only for new users.
 */
package com.lanreto.ralvovel.view;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.TennisApp;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.UpdateUserProfileReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.Tuple2;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.SafeDialogFragment;

import app.session.UserCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonalProfileActivity extends AppCompatActivity {

    private static final String TAG = "PersonalProfileActivity";
    /**
     * Request codes let onActivityResult tell a gallery pick from a camera capture; the permission
     * code is what requestPermissions is called with.
     */
    private static final int REQUEST_IMAGE_PICK = 1001;
    private static final int REQUEST_IMAGE_CAPTURE = 1002;
    private static final int PERMISSION_REQUEST_CAMERA = 2001;
    
    private EditText etNickname, etBirthday;
    private TextView tvGender, tvDominantHand, tvNtrpDescription;
    private Slider sliderNtrp;
    private Button btnComplete;
    private TextView btnLater;
    private RelativeLayout avatarContainer;
    private ImageView ivAvatar;
    private ServerApi serverApi;
    
    /**
     * The array order matters: a list click position indexes these arrays directly, and the same
     * label texts are compared verbatim in initViews and onCompleteClick.
     */
    private String[] genderOptions = {"不显示", "男", "女"};
    private String[] handOptions = {"左手", "右手"};
    
    /**
     * Hold the last bottom-sheet choice, but the save request reads the TextViews, not these
     * fields.
     */
    private String selectedGender = "";
    private String selectedHand = "";
    
    /**
     * Set just before the camera is launched and read back in onActivityResult, because with
     * EXTRA_OUTPUT the photo is written to this URI rather than returned in the result Intent.
     */
    private Uri photoURI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_profile);

        // 初始化API接口
        serverApi = RetrofitClient.getClient().create(ServerApi.class);

        // initViews must run first, because the setup methods use the views it assigns and
        // setupSlider's first description must reflect the prefilled slider value.
        initViews();
        setupSlider();
        setupButtonListeners();
        setupClickListeners();
    }

    private void initViews() {
        // 基本信息输入框
        etNickname = findViewById(R.id.et_nickname);
        etBirthday = findViewById(R.id.et_birthday);
        
        // 选择项
        tvGender = findViewById(R.id.tv_gender);
        tvDominantHand = findViewById(R.id.tv_dominant_hand);
        
        // NTRP相关
        sliderNtrp = findViewById(R.id.slider_ntrp);
        // Shows the slider label with one decimal, e.g. 3.5 shows as "3.5" and 4 as "4.0".
        sliderNtrp.setLabelFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format("%.1f", value);
            }
        });
        tvNtrpDescription = findViewById(R.id.tv_ntrp_description);
        
        // 按钮
        btnComplete = findViewById(R.id.btn_complete);
        
        // 跳过按钮
        btnLater = findViewById(R.id.btn_later);

        // 添加生日点击监听器 - 显示日期选择器
        etBirthday.setOnClickListener(v -> showDatePicker());
        // Not focusable, so a tap opens the date picker instead of the keyboard and the text can
        // only be set through the picker.
        etBirthday.setFocusable(false);
        etBirthday.setClickable(true);

        // 添加头像点击监听器
        avatarContainer = findViewById(R.id.avatar_container);
        ivAvatar = findViewById(R.id.iv_avatar);
        avatarContainer.setOnClickListener(v -> showAvatarOptions());

        // 初始化显示已有数据
        UserProfileResp profileResp = UserCache.getCachedUser();
        // With no cached user, every field keeps its layout default.
        if (profileResp != null) {
            etNickname.setText(profileResp.getNickname());
            etBirthday.setText(profileResp.getBirthday());
            // Gender is a nullable Boolean mapped to the first, second or third label of
            // genderOptions (null, true, false), and the text must match those labels because
            // onCompleteClick compares it.
            tvGender.setText(profileResp.getGender() == null?"不显示":profileResp.getGender() ? "男" : "女");
            // Any hand type other than "RIGHT", ignoring case, shows the left-hand label, while
            // null shows right-hand; for example "right" shows right-hand and "LEFT" shows
            // left-hand.
            tvDominantHand.setText(profileResp.getHandType() != null && !profileResp.getHandType().equalsIgnoreCase("RIGHT") ? "左手" : "右手");
            // An NTRP of null or "0" puts the slider at 1.0; anything else is parsed, e.g. "3.5"
            // becomes 3.5f, and text that is not a number throws NumberFormatException.
            sliderNtrp.setValue(profileResp.getNtrp() == null || "0".equals(profileResp.getNtrp()) ? (float) 1.0 : Float.parseFloat(profileResp.getNtrp()));
            // 如果有用户头像，加载显示
            int logInd = (profileResp.getGender() == null || profileResp.getGender()) ? R.drawable.men : R.drawable.women;
            if (profileResp.getHeadImg() != null && !profileResp.getHeadImg().isEmpty()) {
                // thumbnail(0.1f) first shows a preview at 10% of the full size while the full
                // image loads.
                Glide.with(this)
                        .load(profileResp.getHeadImg())
                        .thumbnail(0.1f)
                        .error(logInd)
                        .circleCrop()  // 使用圆形裁剪
                        .into(ivAvatar);
            } else {
                ivAvatar.setImageResource(logInd);
            }

        }
    }

    private void setupSlider() {
        // Fires for drags and for programmatic setValue calls alike, since fromUser is ignored.
        sliderNtrp.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                updateNtrpDescription(value);
            }
        });
        
        // 初始化描述
        updateNtrpDescription(sliderNtrp.getValue());
    }


    /**
     * The bounds are checked in ascending order and the first one at or above the value wins: 2.3
     * falls in the 2.5 bucket and 1.0 in the first bucket. Exactly 0 has its own text, and a value
     * above 7 gets an empty description.
     */
    private void updateNtrpDescription(float value) {
        String description = "";
        if (value == 0) {
            description = "未设置";
        } else if (value <= (float) 1) {
            description = "初学者，初次接触网球，正反手连续回球困难，发球多数不过网，站位与步伐毫无概念。";
        } else if (value <= (float) 1.5) {
            description = "练球时间不长，已有基础动作经验，主要把球打回场地，正反手失误次数很多，尚未考虑战术与站位。";
        } else if (value <= (float) 2) {
            description = "正手方向控制欠缺，经常避免反手击球；发球抛球不稳双误不断；了解站位但是经常跑不到正确位置。";
        } else if (value <= (float) 2.5) {
            description = "能够与同水平慢速对拉，正手开始成型；反手准备慢经常用正手代劳；发球动作完整落点飘，上网感觉非常生疏。";
        } else if (value <= (float) 3) {
            description = "面对中速来球保持一定稳定性，可控制方向但深度不足；发球和接发相对稳定但球速不足；正截稳定反截薄弱；双打攻击力不足。";
        } else if (value <= (float) 3.5) {
            description = "中速球方向控制好并加入上旋；发球落点多样速度提升；积极抢网，截击稳定但缺少直接杀伤，整体覆盖范围扩大。";
        } else if (value <= (float) 4) {
            description = "正反手深度稳定，发球结合速度与旋转；挑高、截击、高压能够得分，急躁时会送分；双打配合与战术意识明显增强。";
        } else if (value <= (float) 4.5) {
            description = "力量与旋转结合，脚步快速覆盖；发接发多样，攻守转换及时，过度击球导致失误偶有出现，整体比赛节奏控制提升。";
        } else if (value <= (float) 5) {
            description = "预判精准，制胜球频繁出现；多角度二发深旋配合网前截压形成优势，战术针对对手灵活调整，心理抗压能力进一步增强。";
        } else if (value <= (float) 5.5) {
            description = "在高压环境依旧维持高质量击球，读球能力突出；发球线路丰富，比赛中随时改变策略与节奏，全面压制多数对手。";
        } else if (value <= (float) 6) {
            description = "经过全国级强化训练并拥有排名";
        } else if (value <= (float) 6.5) {
            description = "拥有稳定职业巡回赛经验";
        } else if (value <= (float) 7) {
            description = "世界级巡回职业球员";
        }

        // Uses the float's string form, so 3 shows as "3.0: " followed by the text.
        tvNtrpDescription.setText(value + ": " + description);
    }

    private void setupButtonListeners() {
        // Read once when the listener is installed; the head image is read from the cache at each
        // click, so an avatar uploaded meanwhile is kept.
        final UserProfileResp profileResp = UserCache.getCachedUser();
        btnComplete.setOnClickListener((v) -> onCompleteClick(profileResp, v));
        
        // Leaves without saving anything.
        btnLater.setOnClickListener(v -> finishOper());
    }

    /**
     * Builds a full update request from what the views currently show, not from the selected
     * fields.
     */
    void onCompleteClick(UserProfileResp profileResp, View v) {
        UpdateUserProfileReq profileReq = new UpdateUserProfileReq();
        profileReq.setNickname(etNickname.getText().toString());
        profileReq.setBirthday(etBirthday.getText().toString());

        // The hide label becomes null, the male label becomes true and any other text becomes
        // false, which is the inverse of the mapping in initViews.
        profileReq.setGender(tvGender.getText().equals("不显示")?null:tvGender.getText().equals("男"));
        // Only the left-hand label sends "LEFT"; every other text sends "RIGHT".
        profileReq.setHandType(tvDominantHand.getText().equals("左手")?"LEFT":"RIGHT");
        // Sent as the float's string form, e.g. 4.0f becomes "4.0".
        profileReq.setNtrp(String.valueOf(sliderNtrp.getValue()));

        // A head image is attached only if a cached user existed when the listener was installed.
        // It is read from the cache again at click time, because updateApi has replaced the cache
        // after any avatar upload.
        if (profileResp != null) {
            profileReq.setHeadImg(UserCache.getCachedUser().getHeadImg());
        }

        // The success toast and leaving the screen happen only after updateApi confirms success;
        // on failure the user stays on the form.
        updateApi(profileReq, (res) -> {
            // 显示成功消息
            Toast.makeText(this, "资料保存成功", Toast.LENGTH_SHORT).show();
            finishOper();
        });

    }

    private void setupClickListeners() {
        // 性别选择
        findViewById(R.id.gender_container).setOnClickListener(v -> showGenderOptions());
        
        // 惯用手选择
        findViewById(R.id.hand_container).setOnClickListener(v -> showHandOptions());

    }

    // 更新用户资料 - 使用回调处理异步结果
    private void updateApi(UpdateUserProfileReq profileReq, Consumer<Void> voidConsumer) {
        // enqueue runs the call asynchronously and Retrofit delivers the callbacks on the Android
        // main thread, so touching Toasts and views there is allowed.
        serverApi.updateUserProfile(profileReq).enqueue(new Callback<BaseResult<UserProfileResp>>() {
            @Override
            public void onResponse(Call<BaseResult<UserProfileResp> > call,
                                    Response<BaseResult<UserProfileResp>> response) {
                // The consumer runs only when the HTTP call succeeded, the body is present and
                // ifSuccess() is true; a non-2xx response falls through without any message.
                if (response.isSuccessful() && response.body() != null) {
                    BaseResult<UserProfileResp> result = response.body();
                    if (result.ifSuccess()) {
                        // Sets the home refresh flag and replaces the cached user with the profile
                        // the server returned, stamped with the current time. This is how a new
                        // avatar URL reaches onCompleteClick.
                        TennisApp.refreshHome = true;
                        UserCache.cachedUser = result.getData();
                        UserCache.cachedUserTime = System.currentTimeMillis();
                        voidConsumer.accept(null);
                    } else {
                        Toast.makeText(PersonalProfileActivity.this, "更新失败", Toast.LENGTH_SHORT).show();

                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResult<UserProfileResp> > call, Throwable t) {
                Toast.makeText(PersonalProfileActivity.this, "网络错误:" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void finishOper() {
        // The isNewUser extra, default false, decides whether Home is opened before this screen
        // closes; otherwise the user returns to the previous screen.
        if(this.getIntent().getBooleanExtra("isNewUser", false)) {
            startActivity(new Intent(this, HomeActivity.class));
        }
        this.finish();
    }

    private void showDatePicker() {
        // Defaults to today; an existing "yyyy-MM-dd" value replaces that default.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        // 如果已有生日数据，设置为默认值
        String currentBirthday = etBirthday.getText().toString();
        if (!currentBirthday.isEmpty()) {
            try {
                // "1990-07-15" gives year 1990, month 6 (zero-based) and day 15. Text without
                // exactly three parts keeps today's date. A parse failure keeps whatever parts
                // were already assigned, e.g. "1990-ab-15" keeps year 1990 with today's month and
                // day.
                String[] parts = currentBirthday.split("-");
                if (parts.length == 3) {
                    year = Integer.parseInt(parts[0]);
                    month = Integer.parseInt(parts[1]) - 1; // 月份从0开始
                    day = Integer.parseInt(parts[2]);
                }
            } catch (NumberFormatException e) {
                // 解析错误，使用当前日期
            }
        }
        
        // The callback month is zero-based, so 1 is added and both fields are zero-padded: 2001,
        // 0, 5 gives "2001-01-05", the same form the parser above reads back.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, 
            (view, year1, month1, dayOfMonth) -> {
                // 格式化日期为 YYYY-MM-DD
                String date = year1 + "-" + String.format("%02d", month1 + 1) + "-"
                        + String.format("%02d", dayOfMonth);
                etBirthday.setText(date);
            }, year, month, day);
        
        datePickerDialog.setTitle("选择生日");
        datePickerDialog.show();
    }

    private void showGenderOptions() {

        // A new bottom sheet is inflated on each tap, so no dialog state carries over between
        // openings.
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogStyle);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_sheet, null);
        dialog.setContentView(view);

        ListView listView = view.findViewById(R.id.list_options);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, genderOptions);

        listView.setAdapter(adapter);
        // The click position indexes genderOptions directly, because the adapter was built from
        // that same array.
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                onGenderItemClick(dialog, parent, itemView, position, id));
        // 安全显示底部弹窗
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
        }
    }

    private void onGenderItemClick(BottomSheetDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // Updates the label that onCompleteClick later reads, then closes the sheet.
        selectedGender = genderOptions[position];
        tvGender.setText(selectedGender);
        dialog.dismiss();
    }

    private void showHandOptions() {
        // Same layout and flow as the gender sheet, but backed by handOptions.
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogStyle);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_sheet, null);
        dialog.setContentView(view);

        ListView listView = view.findViewById(R.id.list_options);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, handOptions);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                onHandItemClick(dialog, parent, itemView, position, id));
        // 安全显示底部弹窗
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
        }
    }

    private void onHandItemClick(BottomSheetDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // Stores the choice and shows it in the label that onCompleteClick reads.
        selectedHand = handOptions[position];
        tvDominantHand.setText(selectedHand);
        dialog.dismiss();
    }

    // 头像相关方法
    private void showAvatarOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择头像");
        
        String[] options = {"从相册选择", "拍照"};
        // The position in options is the which value handled by onAvatarOptionClick, so both must
        // keep the same order.
        builder.setItems(options, (dialog, which) -> onAvatarOptionClick(dialog, which));
        
        // 安全显示对话框
        if (!isFinishing() && !isDestroyed()) {
            builder.show();
        }
    }

    void onAvatarOptionClick(DialogInterface dialog, int which) {
        // 0 opens the gallery and 1 the camera; any other value does nothing.
        switch (which) {
            case 0: // 从相册选择
                openGallery();
                break;
            case 1: // 拍照
                openCamera();
                break;
        }
    }

    private void openGallery() {
        // The chosen image's content URI comes back through onActivityResult as the data of the
        // result Intent, under REQUEST_IMAGE_PICK.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_PICK);
    }

    private void openCamera() {
        // 检查相机权限
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            SafeDialogFragment dialog = SafeDialogFragment.newInstance(
                    "权限请求",
                    "为拍摄头像，请授予摄像头拍照权限",
                    Arrays.asList(
                            new SafeDialogFragment.DialogButton("拒绝"),
                            new SafeDialogFragment.DialogButton("去授权", getResources().getColor(android.R.color.holo_red_dark), true)
                    ),
                    button -> onCameraPermissionResult(button)
            );

            SafeDialogFragment.showSafe(this, dialog, "camera_permission");
            return;
        }

        dispatchTakePictureIntent();
    }

    void onCameraPermissionResult(SafeDialogFragment.DialogButton button) {
        // Only the positive button asks the system for CAMERA permission, using
        // PERMISSION_REQUEST_CAMERA.
        if (button.isPositiveButton) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
        // 如果是拒绝按钮（isPositiveButton = false），则不做任何操作
    }
    private File createImageFile() throws IOException {
        // 创建图片文件名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // An app-specific pictures directory is used, so no storage permission is needed to write
        // there.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void dispatchTakePictureIntent() {
        // 检查相机是否可用
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Toast.makeText(this, "设备没有相机", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        // 检查是否有应用可以处理拍照意图
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(
            takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos.isEmpty()) {
            Toast.makeText(this, "没有应用支持拍照功能", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // 创建临时文件
            File photoFile = createImageFile();
            if (photoFile != null) {
                // The authority is the package name plus ".provider". getUriForFile turns the file
                // into a content URI that other apps can be granted access to.
                photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
                
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                
                // 授予URI读写权限给所有接收此Intent的应用
                for (ResolveInfo info : resolveInfos) {
                    grantUriPermission(info.activityInfo.packageName, photoURI, 
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                
                // photoURI stays in the field, so the result handler can load and upload the
                // written file.
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (IOException ex) {
            Logger.e(TAG, "创建图片文件失败: " + ex.getMessage());
            Toast.makeText(this, "创建图片文件失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A gallery result needs a non-null data Intent, but the camera branch ignores data and
        // relies on photoURI. A cancelled result does nothing in either case.
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                // 使用Glide显示圆形图片
                Glide.with(this)
                        .load(imageUri)
                        .thumbnail(0.1f)
                        .circleCrop()  // 使用圆形裁剪
                        .into(ivAvatar);
                uploadAvatar(imageUri);
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            if (photoURI != null) {
                // 使用Glide显示圆形图片
                Glide.with(this)
                        .load(photoURI)
                        .thumbnail(0.1f)
                        .circleCrop()  // 使用圆形裁剪
                        .into(ivAvatar);
                uploadAvatar(photoURI);
            }
        }
    }

    private void uploadAvatar(Uri imageUri) {
        try {
            // 先获取用户资料以获取用户ID
            UserCache.fetchUserProfile((userProfile)->{
                if (userProfile == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                    return;
                }
                doUploadAvatar(imageUri, userProfile);
            },this);

        } catch (Exception e) {
            Toast.makeText(this, "图片处理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            Logger.e(TAG, "uploadAvatar: " + e.getMessage());
        }
    }

    private void doUploadAvatar(Uri imageUri, UserProfileResp userProfile) {
        try {
            // 将URI转换为byte数组
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            if (inputStream != null) {
                byte[] bytes;
                try {
                    bytes = getBytesFromInputStream(inputStream);
                } finally {
                    inputStream.close();
                }

                // 创建图片请求体
                RequestBody requestFile = RequestBody.create(bytes, MediaType.parse("image/jpeg"));
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", userProfile.getUserId() + ".jpg", requestFile);

                // 创建名称请求体
                RequestBody nameBody = RequestBody.create("HEADER", MediaType.parse("text/plain"));

                // 上传头像 - 使用Retrofit回调
                serverApi.uploadImg(nameBody, body).enqueue(new Callback<BaseResult<Tuple2<String, String>>>() {
                    @Override
                    public void onResponse(Call<BaseResult<Tuple2<String, String>>> call,
                                            Response<BaseResult<Tuple2<String,String>>> response) {
                        // Success needs a 2xx status, a body and ifSuccess() together; otherwise
                        // the HTTP status message is shown.
                        if (response.isSuccessful() && response.body() != null && response.body().ifSuccess()) {
                            BaseResult<Tuple2<String,String>> result = response.body();
                            // 处理上传成功
                            Logger.i(TAG, "头像图片上传成功: " + result.getData().getT1());
                            // 更新远程用户头像服务
                            UpdateUserProfileReq updateUserProfileReq = new UpdateUserProfileReq();
                            // The request sets only the head image, and updateApi then refreshes
                            // UserCache with the server's profile, so a later Complete click
                            // carries this image.
                            updateUserProfileReq.setHeadImg(result.getData().getT2());
                            updateApi(updateUserProfileReq, (res)->{
                                onAvatarUploadSuccess(res);
                            });
                            return;
                        }
                        Toast.makeText(PersonalProfileActivity.this,
                                "头像更新失败:" + response.message(),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<BaseResult<Tuple2<String,String>>> call, Throwable t) {
                        Toast.makeText(PersonalProfileActivity.this, "网络错误:" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            Toast.makeText(this, "图片处理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            Logger.e(TAG, "uploadAvatar: " + e.getMessage());
        }
    }

    private void onAvatarUploadSuccess(Void result) {
        // 显示成功消息
        Toast.makeText(PersonalProfileActivity.this, "头像上传成功", Toast.LENGTH_SHORT).show();
    }

    // 将InputStream转换为byte数组的辅助方法
    private byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
        // Copies the stream in chunks of up to 1024 bytes until read returns -1; a 2500-byte
        // stream might arrive as 1024, 1024 and 452 bytes. An empty stream gives an empty array.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        return byteArrayOutputStream.toByteArray();
    }

    private String getRealPathFromURI(Uri contentUri) {
        // 查询媒体数据库获取文件路径
        String[] proj = { MediaStore.Images.Media.DATA };
        // Asks the content resolver for the DATA column, and try-with-resources closes the cursor.
        // A null cursor falls through to the URI's own path.
        try (Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null)) {
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            }
        }
        return contentUri.getPath();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清理资源
        if (ivAvatar != null) {
            // Cancels any pending Glide load into the avatar view. The application context is used
            // because this activity is being destroyed.
            Glide.with(getApplicationContext()).clear(ivAvatar);
        }
    }

}
