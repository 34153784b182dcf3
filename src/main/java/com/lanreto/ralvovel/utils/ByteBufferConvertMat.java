/*
 * Turns video frames into a single green-channel OpenCV Mat sized for a model input.
 * convertToGreenChannel maps a MediaCodec colour format to a YUV or a packed path. YUV frames go
 * through viewYuv, which wraps the buffer without copying when its layout allows and otherwise
 * strips padding through packYuv and copyPlane. Packed frames are copied row by row by copyPacked.
 * The stride and slice-height helpers guess padding from the buffer length. processYuvImage
 * separately computes green per pixel from a camera Image.
 */
package com.lanreto.ralvovel.utils;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ByteBufferConvertMat {

    /**
     * 将一帧图像 (YUV 或打包的 RGBA/RGB)，转换为 OpenCV 绿色通道并缩放至模型输入大小。
     *
     * @param frameData       一帧图像数据
     * @param width           视频宽
     * @param height          视频高
     * @param colorFormat     MediaCodec 颜色格式
     * @param modelInputSize  模型需要的 [width,height]
     * @return OpenCV Mat (size 与模型输入相同)
     */
    public static Mat convertToGreenChannel(ByteBuffer frameData,
                                            int width,
                                            int height,
                                            int colorFormat,
                                            int[] modelInputSize) {
        if (frameData == null || modelInputSize == null || modelInputSize.length < 2 ||
                modelInputSize[0] < 2 || modelInputSize[1] < 2) {
            throw new IllegalArgumentException("无效的帧或模型尺寸");
        }
        // Clearing the lowest bit rounds each dimension down to even, because 4:2:0 chroma covers
        // 2x2 blocks; 1921x1081 becomes 1920x1080, and the odd last column and row are dropped.
        int safeW = width & ~1;
        int safeH = height & ~1;
        if (safeW < 2 || safeH < 2) {
            throw new IllegalArgumentException("视频尺寸过小: " + width + "x" + height);
        }

        int type;
        boolean isYuv;
        boolean planarYuv;
        // Each case sets the cvtColor code used later, whether the frame is YUV and, for YUV,
        // whether U and V are separate planes; unknown formats get -1 and are read as 3-byte
        // packed pixels with no conversion.
        switch (colorFormat) {
            case 19:
                // YUV420Planar：Y、U、V 三个独立平面
                type = 100;
                isYuv = true;
                planarYuv = true;
                break;
            case 21:
            case 2135033992:
                // YUV420SemiPlanar / YUV420Flexible：UV 交错
                type = 90;
                isYuv = true;
                planarYuv = false;
                break;
            case 2130747392:
            case 2134288520:
                // 每像素 4 字节的打包格式
                type = 1;
                isYuv = false;
                planarYuv = false;
                break;
            default:
                type = -1;
                isYuv = false;
                planarYuv = false;
                break;
        }
        // The model width is forced even and at least 2 for the YUV resize; the packed path uses
        // the requested size as given.
        int safeModelW = modelInputSize[0] & ~1;
        if (safeModelW < 2) {
            safeModelW = 2;
        }

        Mat rawMat = null;
        Mat resized = null;
        Mat converted = null;
        Mat greenMat = null;
        try {
            // 1. 将 ByteBuffer 封装成矩阵并缩放
            if (isYuv) {
                if (!yuvSizeAcceptedByOpenCv(safeW, safeH)) {
                    throw new IllegalArgumentException("YUV 尺寸不满足 OpenCV 对齐要求: " + safeW + "x" + safeH);
                }
                rawMat = viewYuv(frameData, width, height, safeW, safeH, planarYuv);
                // Example: a 1920x1080 frame has 1620 YUV rows, which becomes 216 rows at width
                // 256; 216 / 3 * 2 then gives a 256x144 image that keeps the frame's aspect ratio.
                int outRows = scaledYuvRows(safeW, safeH, safeModelW);
                converted = new Mat();
                // rawMat may share memory with frameData, so the buffer must stay valid until
                // rawMat is released below.
                Imgproc.cvtColor(rawMat, converted, type);
                resized = new Mat();
                Imgproc.resize(converted, resized, new Size(safeModelW, outRows / 3 * 2));
                converted.release();
                converted = null;
            } else {
                if (type == 1) {
                    rawMat = copyPacked(frameData, height, width, safeH, safeW, 4, CvType.CV_8UC4);
                } else {
                    rawMat = copyPacked(frameData, height, width, safeH, safeW, 3, CvType.CV_8UC3);
                }
                resized = new Mat();
                // Packed frames are resized straight to the model size, so their aspect ratio is
                // not kept.
                Imgproc.resize(rawMat, resized, new Size(modelInputSize[0], modelInputSize[1]));
            }
            // Each Mat is set to null right after release() so the catch block never calls
            // release() on it a second time.
            rawMat.release();
            rawMat = null;

            // 2. 颜色转换
            converted = new Mat();
            // Unknown colour formats (type -1) and YUV, already converted above, skip the conversion call.
            if (type >= 0 && !isYuv) {
                Imgproc.cvtColor(resized, converted, type);
            } else {
                resized.copyTo(converted);
            }
            resized.release();
            resized = null;

            // 3. 取绿色通道，并确保尺寸与模型输入一致
            greenMat = new Mat();
            // Channel index 1 of the converted image is taken as green.
            Core.extractChannel(converted, greenMat, 1);
            converted.release();
            converted = null;
            // On the YUV path the height comes from the aspect ratio rather than the model height,
            // so this final resize makes the output match modelInputSize.
            if (greenMat.cols() == modelInputSize[0] && greenMat.rows() == modelInputSize[1]) {
                return greenMat;
            }
            Mat result = new Mat();
            Imgproc.resize(greenMat, result, new Size(modelInputSize[0], modelInputSize[1]));
            greenMat.release();
            return result;
        } catch (Throwable t) {
            // Any Mat still non-null has not been released yet, so a failure anywhere, including
            // copyPlane's IllegalArgumentException, frees its native memory before the exception
            // is rethrown.
            if (rawMat != null) {
                rawMat.release();
            }
            if (resized != null) {
                resized.release();
            }
            if (converted != null) {
                converted.release();
            }
            if (greenMat != null) {
                greenMat.release();
            }
            throw t;
        }
    }


    /**
     * 计算 Android Image (YUV) 的绿色通道并写入单通道 Mat
     *
     * @param image Android Image 对象
     * @param greenChannelMat 预分配好的单通道 Mat
     * @return 转换后的 OpenCV Mat，失败时返回 null
     */
    public static Mat processYuvImage(Image image, Mat greenChannelMat) {
        long start = System.currentTimeMillis();

        byte[] greenBytes = null;

        try {
            // Only uPlane's strides are read, so the V plane is indexed with the same row and
            // pixel strides; greenChannelMat must already be an 8-bit single-channel Mat of height
            // rows by width columns.
            Image.Plane yPlane = image.getPlanes()[0];
            Image.Plane uPlane = image.getPlanes()[1];
            Image.Plane vPlane = image.getPlanes()[2];

            ByteBuffer yBuffer = yPlane.getBuffer();
            ByteBuffer uBuffer = uPlane.getBuffer();
            ByteBuffer vBuffer = vPlane.getBuffer();

            int width = image.getWidth();
            int height = image.getHeight();

            int yRowStride = yPlane.getRowStride();
            int uvRowStride = uPlane.getRowStride();
            int uvPixelStride = uPlane.getPixelStride();

            greenBytes = new byte[width * height];

            // Whole planes are copied into heap arrays once, so the per-pixel loop indexes plain
            // arrays.
            byte[] yData = new byte[yBuffer.remaining()];
            yBuffer.get(yData);
            byte[] uData = new byte[uBuffer.remaining()];
            uBuffer.get(uData);
            byte[] vData = new byte[vBuffer.remaining()];
            vBuffer.get(vData);

            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int yIndex = row * yRowStride + col;
                    int y = yData[yIndex] & 0xFF;
                    // Each 2x2 block of luma shares one chroma sample; uvPixelStride is 2 for
                    // interleaved chroma and 1 for fully planar chroma.
                    int uvRow = row / 2;
                    int uvCol = col / 2;
                    int uvIndex = uvRow * uvRowStride + uvCol * uvPixelStride;
                    int u = (uData[uvIndex] & 0xFF) - 128;
                    int v = (vData[uvIndex] & 0xFF) - 128;
                    // This is the green term of the full-range YUV-to-RGB conversion; for example,
                    // y=100 with u byte 100 and v byte 150 gives u=-28, v=22 and g=93.9, which is
                    // truncated to 93 and then clamped to 0..255.
                    int g = (int) (y - u * 0.34414 - v * 0.71414);
                    g = Math.max(0, Math.min(255, g));
                    greenBytes[row * width + col] = (byte) g;
                }
            }


            greenChannelMat.put(0, 0, greenBytes);


        } catch (Exception e) {
            // Any failure, such as an index past the end of a plane, makes the method return null
            // instead of throwing.
            e.getMessage();
            return null;
        } finally {
            long end = System.currentTimeMillis();
        }

        return greenChannelMat;
    }

    public static int snapToMultipleOf3(double x) {
        // Rounds to the nearest multiple of 3, never below 3, with ties going down: 10.4 gives 9,
        // 11 gives 12 and 1.2 gives 3.
        int v = (int) Math.round(x);
        if (v < 3) v = 3;

        int mod = v % 3;
        if (mod == 0) return v;

        int down = v - mod;
        int up = v + (3 - mod);
        if (down >= 3) {
            return (v - down <= up - v) ? down : up;
        } else {
            return up;
        }
    }

    public static int alignUp(int x, int align) {
        if (align <= 1) return x;
        // The mask rounds up exactly only when align is a power of two, such as the 2, 16 and 32
        // used here; alignUp(1080, 16) is 1088.
        return (x + align - 1) & ~(align - 1);
    }

    /**
     * 按行拷贝打包像素数据，自动推断每行的 stride
     */
    private static Mat copyPacked(ByteBuffer buffer, int height, int width, int outHeight, int outWidth,
                                  int channels, int matType) {
        int rowBytes = width * channels;
        int remaining = buffer.remaining();
        int stride;
        // The stride is taken as remaining / height when the buffer splits evenly into rows at
        // least rowBytes long; otherwise the rows are treated as tightly packed. For example, 720
        // RGBA rows of width 1280 in 3,870,720 bytes give a stride of 5376 instead of 5120.
        if (height <= 0 || remaining < rowBytes * height || remaining % height != 0
                || (stride = remaining / height) < rowBytes) {
            stride = rowBytes;
        }
        byte[] data = new byte[outWidth * outHeight * channels];
        int outRowBytes = outWidth * channels;
        // Only outWidth pixels of the first outHeight rows are copied, which drops any column or
        // row trimmed by the caller.
        copyPlane(buffer.duplicate().order(ByteOrder.nativeOrder()), 0, stride, 0, outRowBytes, outHeight,
                data, 0, outRowBytes);
        Mat mat = new Mat(outHeight, outWidth, matType);
        mat.put(0, 0, data);
        return mat;
    }

    /**
     * 从缓冲区逐行拷贝一个平面，越界时抛出异常
     */
    private static void copyPlane(ByteBuffer buffer, int offset, int srcStride, int colOffset, int rowBytes,
                                  int rows, byte[] dst, int dstOffset, int dstStride) {
        int position = buffer.position();
        int limit = buffer.limit();
        for (int row = 0; row < rows; row++) {
            // offset is counted from the buffer's current position, and each row is bounds-checked
            // before it is read, so a buffer too short for the requested rows throws
            // IllegalArgumentException.
            int srcStart = row * srcStride + (position + offset) + colOffset;
            int dstStart = row * dstStride + dstOffset;
            if (srcStart < position || srcStart + rowBytes > limit) {
                throw new IllegalArgumentException("YUV 缓冲区与宽高不匹配，无法安全转换");
            }
            // A fresh duplicate for each row lets position and limit be set without changing the
            // caller's buffer.
            ByteBuffer rowBuffer = buffer.duplicate();
            ((Buffer) rowBuffer).position(srcStart);
            ((Buffer) rowBuffer).limit(srcStart + rowBytes);
            rowBuffer.get(dst, dstStart, rowBytes);
        }
    }

    /**
     * 根据缓冲区大小推断 YUV420 的 slice height（原高、16 或 32 对齐）
     */
    public static int inferSliceHeight(int totalBytes, int stride, int height) {
        if (stride > 0) {
            int[] candidates = {height, alignUp(height, 16), alignUp(height, 32)};
            for (int i = 0; i < 3; i++) {
                int sliceHeight = candidates[i];
                // A candidate matches when luma plus half-height chroma at this stride fills the
                // buffer exactly; for example, 3,342,336 bytes at stride 2048 and height 1080
                // match 1088 (1632 rows) but not 1080, and with no match the method falls back to
                // height.
                if (sliceHeight > 0 && sliceHeight * 3 / 2 * stride == totalBytes) {
                    return sliceHeight;
                }
            }
        }
        return height;
    }

    /**
     * 根据缓冲区大小推断 YUV420 的行 stride
     */
    public static int inferStride(int totalBytes, int width, int height) {
        int[] candidates = {height, alignUp(height, 16), alignUp(height, 32)};
        for (int i = 0; i < 3; i++) {
            int sliceHeight = candidates[i];
            // For each even candidate, the buffer must split into 1.5 times that many rows of an
            // even length of at least width; for example, 3,342,336 bytes for 1920x1080 fail at
            // 1080 but give 2048 at 1088, and with no match the method returns width rounded up to
            // even.
            if (sliceHeight > 0 && sliceHeight % 2 == 0) {
                int rows = sliceHeight * 3 / 2;
                if (rows > 0 && totalBytes % rows == 0) {
                    int stride = totalBytes / rows;
                    if (stride >= width && stride % 2 == 0) {
                        return stride;
                    }
                }
            }
        }
        return alignUp(Math.max(width, 2), 2);
    }

    /**
     * 去掉 stride 填充，将 YUV420 数据紧凑拷贝到数组中
     */
    private static byte[] packYuv(ByteBuffer buffer, int width, int height, int outWidth, int outHeight,
                                  boolean planar) {
        ByteBuffer source = buffer.duplicate();
        source.order(ByteOrder.nativeOrder());
        int remaining = source.remaining();
        int stride = inferStride(remaining, width, height);
        int sliceHeight = height;
        int frameRows = stride * 3 / 2;
        if (frameRows > 0 && remaining % frameRows == 0) {
            int inferred = remaining / frameRows;
            // The slice height is used only if it equals the plain or 16/32-aligned height;
            // otherwise chroma is assumed to start right after height rows.
            if (inferred == height || inferred == alignUp(height, 16) || inferred == alignUp(height, 32)) {
                sliceHeight = inferred;
            }
        }
        byte[] data = new byte[yuvRows(outHeight) * outWidth];
        // The output is compact: outHeight rows of Y followed by outHeight/2 rows of interleaved
        // UV, each outWidth bytes wide, for yuvRows(outHeight) rows in total.
        if (!planar) {
            copyPlane(source, 0, stride, 0, outWidth, outHeight, data, 0, outWidth);
            copyPlane(source, stride * sliceHeight, stride, 0, outWidth, outHeight / 2, data,
                    outWidth * outHeight, outWidth);
            return data;
        }
        // Planar chroma rows are half the luma stride but never narrower than half the output
        // width; V starts one chroma slice (sliceHeight/2 rows) after U, and in the output U and V
        // each take outHeight/2 rows of outWidth/2 bytes.
        int chromaStride = Math.max(stride / 2, outWidth / 2);
        int chromaWidth = outWidth / 2;
        int chromaSliceRows = sliceHeight / 2;
        int chromaRows = outHeight / 2;
        copyPlane(source, 0, stride, 0, outWidth, outHeight, data, 0, outWidth);
        int uOffset = stride * sliceHeight;
        int dstChromaOffset = outWidth * outHeight;
        copyPlane(source, uOffset, chromaStride, 0, chromaWidth, chromaRows, data, dstChromaOffset, chromaWidth);
        copyPlane(source, chromaSliceRows * chromaStride + uOffset, chromaStride, 0, chromaWidth, chromaRows,
                data, dstChromaOffset + chromaWidth * chromaRows, chromaWidth);
        return data;
    }

    /**
     * 按目标宽度等比缩放后的 YUV 行数（取 3 的倍数）
     */
    public static int scaledYuvRows(int width, int height, int targetWidth) {
        // The row count is scaled by the width ratio and snapped to a multiple of 3, so that two
        // thirds of it is a whole image height.
        return snapToMultipleOf3((double) yuvRows(height) / width * targetWidth);
    }

    /**
     * 将 YUV 缓冲区包装为单通道 Mat；能直接引用缓冲区时不拷贝
     */
    private static Mat viewYuv(ByteBuffer buffer, int width, int height, int outWidth, int outHeight,
                               boolean planar) {
        // slice() places the frame at index 0 of the view, whatever the caller's position is.
        ByteBuffer view = buffer.duplicate().order(ByteOrder.nativeOrder()).slice();
        int rows = yuvRows(outHeight);
        int remaining = view.remaining();
        // Zero-copy wrapping is tried only for semi-planar data in a direct buffer whose size
        // needed no trimming; the returned Mat then shares the buffer's memory.
        if (!planar && outWidth == width && outHeight == height && view.isDirect()) {
            if (remaining == width * rows) {
                return new Mat(rows, outWidth, CvType.CV_8UC1, view);
            }
            int stride = inferStride(remaining, width, height);
            int sliceHeight = inferSliceHeight(remaining, stride, height);
            // A padded buffer is wrapped with a row step only when chroma starts right after
            // height rows; any other layout is copied out through packYuv.
            if (stride >= width && sliceHeight == height && stride * rows <= remaining) {
                return new Mat(rows, outWidth, CvType.CV_8UC1, view, stride);
            }
        }
        byte[] data = packYuv(view, width, height, outWidth, outHeight, planar);
        Mat mat = new Mat(rows, outWidth, CvType.CV_8UC1);
        mat.put(0, 0, data);
        return mat;
    }

    public static int yuvRows(int height) {
        // 4:2:0 chroma takes half as many rows as luma, so a height of 1080 gives 1620 rows.
        return height / 2 + height;
    }

    public static boolean yuvSizeAcceptedByOpenCv(int width, int height) {
        // An even height 2k always gives k + 2k rows, so the multiple-of-3 test can fail only for
        // odd heights.
        return width >= 2 && height >= 2 && width % 2 == 0 && yuvRows(height) % 3 == 0;
    }
}
