/*
 * Draws a round avatar and a nickname onto a bundled image, saves the result as a PNG in the cache
 * and returns it. The avatar is loaded from a URL, or from the built-in default when that fails,
 * then cropped to a centered square and scaled to the avatar diameter before being masked to a
 * circle. The nickname is cut to a fixed budget of CJK and other characters and drawn to the right
 * of the avatar. Avatar loading blocks on a Glide future, so the entry method must run off the
 * main thread.
 */
package com.lanreto.ralvovel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.lanreto.ralvovel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

/**
 * 图像合成工具类
 * 用于在静态图片上叠加用户头像和昵称
 */
public class ImageCompositionHelper {
    
    // 头像默认直径（像素）
    private static final int DEFAULT_AVATAR_SIZE = 60;
    
    // 默认文字大小（像素）
    private static final int DEFAULT_TEXT_SIZE = 36;
    
    // 头像和文字之间的间距
    private static final int AVATAR_MARGIN_LEFT = 10;
    /**
     * Horizontal gap in pixels between the avatar's right edge and the start of the nickname.
     */
    private static final int TEXT_MARGIN_LEFT = 15;
    
    // 垂直居中对齐的偏移调整值
    private static final int VERTICAL_CENTER_OFFSET = 6;
    
    /**
     * 在基础图片上叠加头像和昵称
     *
     * @param context 应用上下文
     * @param filename 文件名
     * @param baseDrawableResId 基础图片资源ID
     * @param avatarUrl 头像URL
     * @param avatarSize 头像直径，小于等于0时使用默认值
     * @param avatarX 头像X坐标位置
     * @param avatarY 头像Y坐标位置
     * @param nickname 用户昵称
     * @param textSize 昵称文字大小，小于等于0时使用默认值
     * @return 合成后的Bitmap，失败返回null
     */
    public static Bitmap composeImageWithAvatarAndNickname(Context context, String filename, 
                                                           int baseDrawableResId,
                                                           String avatarUrl,
                                                           int avatarSize,
                                                           int avatarX, int avatarY,
                                                           String nickname, int textSize) {
        try {
            // 1. 加载基础图片
            Bitmap baseBitmap = null;
            // openRawResource plus decodeStream applies no density scaling, so avatarX, avatarY
            // and the sizes are in the image file's own pixels.
            try (InputStream inputStream = context.getResources().openRawResource(baseDrawableResId)) {
                baseBitmap = BitmapFactory.decodeStream(inputStream);
            }
            if (baseBitmap == null) {
                Logger.e("ImageCompositionHelper", "Failed to load base drawable");
                return null;
            }
            
            // 2. 加载头像（头像缺失/加载失败则使用默认头像）
            if (avatarSize <= 0) {
                avatarSize = DEFAULT_AVATAR_SIZE;
            }
            Bitmap avatarBitmap = loadAvatarBitmap(context, avatarUrl, avatarSize);
            if (avatarBitmap == null) {
                Logger.w("ImageCompositionHelper", "Avatar missing or load failed, use default avatar");
                avatarBitmap = loadDefaultAvatarBitmap(context, avatarSize);
            }
            // The result is null only if both the URL and the bundled default fail, and then the
            // whole composition returns null.
            if (avatarBitmap == null) {
                Logger.e("ImageCompositionHelper", "Failed to load avatar image (default also failed)");
                return null;
            }
            
            // 3. 创建合成后的图片
            Bitmap composedBitmap = Bitmap.createBitmap(
                baseBitmap.getWidth(),
                baseBitmap.getHeight(),
                baseBitmap.getConfig()
            );
            // The canvas draws into a fresh bitmap of the base image's size and config, so the
            // base image itself is never changed.
            Canvas canvas = new Canvas(composedBitmap);
            
            // 4. 绘制基础图片
            canvas.drawBitmap(baseBitmap, 0, 0, null);
            
            // 5. 绘制圆形头像
            drawCircularAvatar(canvas, avatarBitmap, avatarX, avatarY, avatarSize);
            
            // 6. 绘制昵称文字
            String displayNickname = truncateNickname(nickname);
            // Example: avatarX 20 with the default size of 60 puts the text at x = 20 + 60 + 15 =
            // 95.
            int textX = avatarX + avatarSize + TEXT_MARGIN_LEFT;
            if (textSize <= 0) {
                textSize = DEFAULT_TEXT_SIZE;
            }
            // Sets the baseline 0.35 × textSize below the avatar's vertical center, so the text
            // sits roughly centered on it; for textSize 36, avatarSize 60 and avatarY 100 this is
            // (int)(12.6 + 130) = 142.
            int textY = (int) (textSize * 0.35f + (avatarSize / 2f + avatarY));
            drawNicknameText(canvas, displayNickname, textX, textY, textSize);
            
            // 7. 保存合成后的图片
            saveBitmapToFile(context, composedBitmap, filename);
            
            // 清理位图
            baseBitmap.recycle();
            avatarBitmap.recycle();
            // composedBitmap 作为返回值，不回收
            
            return composedBitmap;
            
        } catch (Exception e) {
            // Any exception, including an unchecked one thrown from loadAvatarBitmap, ends here
            // with null.
            Logger.e("ImageCompositionHelper", "Error composing image", e);
            return null;
        }
    }
    
    /**
     * 绘制圆形头像
     */
    private static void drawCircularAvatar(Canvas canvas, Bitmap avatarBitmap, 
                                          int x, int y, int diameter) {
        // 创建圆形遮罩
        Bitmap circularBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        // The avatar must already be diameter × diameter, because it is drawn at (0, 0) without
        // scaling; both loaders scale it to that size.
        Canvas circularCanvas = new Canvas(circularBitmap);
        
        // 透明背景
        circularCanvas.drawColor(Color.TRANSPARENT);
        
        // 绘制白色圆形背景
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.WHITE);
        // A circle centered at (radius, radius) with that radius fills the square edge to edge.
        float radius = diameter / 2f;
        circularCanvas.drawCircle(radius, radius, radius, backgroundPaint);
        
        // 使用SRC_IN模式只显示头像的圆形部分
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN, avatar pixels are kept only where the white circle was drawn, and the
        // corners stay transparent.
        circularCanvas.drawBitmap(avatarBitmap, 0, 0, backgroundPaint);
        
        // 绘制到主canvas
        canvas.drawBitmap(circularBitmap, x, y, null);
        
        // Safe to recycle right away, because drawing onto the bitmap-backed canvas has already
        // copied the pixels.
        circularBitmap.recycle();
    }
    
    /**
     * 绘制昵称文字
     */
    private static void drawNicknameText(Canvas canvas, String nickname, 
                                        int x, int y, int textSize) {
        // Anti-aliased white text in the default typeface; x and y are the start point and
        // baseline.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT);
        
        canvas.drawText(nickname, x, y, textPaint);
    }
    
    /**
     * 加载头像为Bitmap
     */
    private static Bitmap loadAvatarBitmap(Context context, String avatarUrl, int requiredSize) {
        // Kept outside the try so the finally block can release the Glide request on every path.
        FutureTarget<Bitmap> target = null;
        try {
            // A null or empty URL returns null at once, which makes the caller use the default
            // avatar.
            if (avatarUrl == null || avatarUrl.isEmpty()) {
                return null;
            }
            
            // 加载方形图片（不加载为圆形）
            target = Glide.with(context)
                .asBitmap()
                .load(avatarUrl)
                .override(1024, 1024)
                .submit();
            // Blocks until Glide has fetched and decoded the image, at most 1024 × 1024 because of
            // the override.
            Bitmap bitmap = target.get();
            
            if (bitmap == null) {
                return null;
            }
            
            // 获取原始宽高
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int minDimension = Math.min(width, height);
            
            // 裁剪为正方形
            int x = (width - minDimension) / 2;
            // Center crop: an 800×600 image gives a 600 side with x = 100 and y = 0.
            int y = (height - minDimension) / 2;
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, minDimension, minDimension);
            
            // 缩放到所需尺寸
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, requiredSize, requiredSize, true);
            // When no crop or scale was needed, createScaledBitmap can hand back Glide's own
            // bitmap, which clear() in the finally block gives back to Glide, so a private copy is
            // returned instead.
            if (scaledBitmap == bitmap) {
                scaledBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            // The cropped bitmap is recycled only when it is a separate intermediate, not the
            // returned bitmap and not Glide's.
            if (croppedBitmap != scaledBitmap && croppedBitmap != bitmap) {
                croppedBitmap.recycle();
            }
            
            return scaledBitmap;
            
        } catch (InterruptedException | ExecutionException e) {
            Logger.e("ImageCompositionHelper", "Failed to load avatar", e);
            return null;
        } finally {
            // Releases the request and its resources after the pixels have been used or copied.
            if (target != null) {
                Glide.with(context).clear(target);
            }
        }
    }
    
    /**
     * 加载默认头像
     */
    private static Bitmap loadDefaultAvatarBitmap(Context context, int requiredSize) {
        try {
            // 从资源加载默认头像 men
            Bitmap defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.men);
            
            // decodeResource may scale by screen density, which is harmless here because the image
            // is cropped and scaled to requiredSize anyway.
            if (defaultAvatar == null) {
                return null;
            }
            
            // 获取原始宽高
            int width = defaultAvatar.getWidth();
            int height = defaultAvatar.getHeight();
            // Same center-crop and scale steps as the URL avatar, so both sources produce a
            // requiredSize square.
            int minDimension = Math.min(width, height);
            
            // 裁剪为正方形
            int x = (width - minDimension) / 2;
            int y = (height - minDimension) / 2;
            Bitmap croppedAvatar = Bitmap.createBitmap(defaultAvatar, x, y, minDimension, minDimension);
            
            // 缩放到所需尺寸
            Bitmap scaledAvatar = Bitmap.createScaledBitmap(croppedAvatar, requiredSize, requiredSize, true);
            
            if (croppedAvatar != scaledAvatar) {
                croppedAvatar.recycle();
            }
            defaultAvatar.recycle();
            
            return scaledAvatar;
            
        } catch (Exception e) {
            Logger.e("ImageCompositionHelper", "Failed to load default avatar", e);
            return null;
        }
    }
    
    /**
     * 生成输出目录路径
     */
    private static String generateOutputDir(Context context) {
        // Files are written under the app's cache directory in a "highlight" subfolder.
        return context.getCacheDir() + "/highlight/";
    }
    
    /**
     * 将Bitmap保存到文件
     *
     * @param context       应用上下文
     * @param bitmap        待保存的Bitmap
     * @param filename      文件名（不含扩展名）
     * @return 保存成功返回文件路径，失败返回null
     */
    private static String saveBitmapToFile(Context context, Bitmap bitmap, String filename) {
        // 生成输出目录
        String directoryPath = generateOutputDir(context);

        File directory = new File(directoryPath);
        
        // 确保目录存在
        if (!directory.exists()) {
            // The result of mkdirs is not checked; if the folder is still missing, opening the
            // stream throws and the method returns null.
            directory.mkdirs();
        }
        // The name given is used as is with ".png" added, so a second save with the same name
        // overwrites the earlier file.
        String filenameExtension = filename + ".png";
        File file = new File(directory, filenameExtension);
        
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // 压缩并保存为PNG格式
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            
            Logger.d("ImageCompositionHelper", "Image saved to: " + file.getAbsolutePath());
            // The path is returned only after compress and flush have run without an exception.
            return file.getAbsolutePath();
            
        } catch (Exception e) {
            Logger.e("ImageCompositionHelper", "Failed to save image", e);
            return null;
        }
    }
    
    /**
     * 判断字符是否为汉字
     * 基于Unicode码点判断，涵盖CJK统一汉字及相关扩展区
     *
     * @param ch 待检测的字符
     * @return true表示该字符为汉字，false表示不是
     */
    private static boolean isChineseCharacter(int ch) {
        // Takes a code point, not a char, so the ranges above U+FFFF can match when the caller
        // passes codePointAt values.
        return (ch >= 0x4E00 && ch <= 0x9FFF)   // CJK统一汉字
            || (ch >= 0x3400 && ch <= 0x4DBF)   // CJK扩展A
            || (ch >= 0x20000 && ch <= 0x2A6DF) // CJK扩展B
            || (ch >= 0x2A700 && ch <= 0x2B73F) // CJK扩展C
            || (ch >= 0x2B740 && ch <= 0x2B81F) // CJK扩展D
            || (ch >= 0x2B820 && ch <= 0x2CEAF) // CJK扩展E
            || (ch >= 0xF900 && ch <= 0xFAFF)   // CJK兼容汉字
            || (ch >= 0x2F800 && ch <= 0x2FA1F);// CJK兼容扩展
    }
    
    /**
     * 将昵称裁剪为最多6个汉字或12个字母的长度
     *
     * @param nickname 原始昵称字符串
     * @return 裁剪后的昵称，超出部分以...替代
     */
    private static String truncateNickname(String nickname) {
        // Null and empty both become an empty string, which then draws nothing.
        if (nickname == null || nickname.isEmpty()) {
            return "";
        }

        int chineseCount = 0;
        int latinCount = 0;
        StringBuilder result = new StringBuilder();

        // Steps by code point, so a character outside the BMP counts once and is never split.
        for (int i = 0; i < nickname.length(); i += Character.charCount(nickname.codePointAt(i))) {
            int ch = nickname.codePointAt(i);

            boolean isChinese = isChineseCharacter(ch);
            if (isChinese) {
                chineseCount++;
                // The CJK limit is checked before appending, so the 7th CJK character is never
                // added.
                if (chineseCount > 6) break;
            } else {
                latinCount++;
                if (latinCount > 12) break;
            }

            result.appendCodePoint(ch);
            // The combined cap is 12, so 3 CJK plus 9 other characters already stops the loop.
            if (chineseCount + latinCount >= 12) break;
        }

        // Compares UTF-16 lengths, which is enough because result is always a prefix of nickname:
        // exactly 12 Latin letters stay whole, while 16 become the first 11 plus "...".
        if (result.length() < nickname.length()) {
            if (result.length() > 0) {
                // The last kept code point is dropped to make room for the ellipsis.
                result.delete(result.offsetByCodePoints(result.length(), -1), result.length());
            }
            result.append("...");
        }
        return result.toString();
    }
}
