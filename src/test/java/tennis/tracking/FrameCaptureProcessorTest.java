/*
 * Feeds synthetic YUV_420_888 frames through FastYuvConverter and checks the converter's output
 * and the tracking pipeline's point file. frame, image and plane build anonymous Image and
 * Image.Plane objects over direct byte buffers, with fixed format and size. The pipeline test
 * assigns FrameCaptureProcessor's fields by hand, including an interpreter created from a model
 * file the test writes and a TrackPostProcessor writing to a temporary point file. It then feeds
 * 60 frames of a moving bright square and calls onRallyFinished and then onDecodingFinished. Only
 * after those calls does it read the "x y frame" lines and count those near the square's scaled
 * centre.
 */
package tennis.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.Image;

import com.lanreto.ralvovel.utils.FastYuvConverter;

import app.callbacks.ShareResponseRunnable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * J7's live path without a camera: YUV frames of a bright ball moving on a dark court go through
 * FastYuvConverter into FrameCaptureProcessor (set up as Camera2VideoActivity does), whose batch
 * of 60 runs through the interpreter and ends as "x y frame" lines in the point file.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameCaptureProcessorTest {
    /**
     * These are the camera frame size. The chroma planes are half of it in each dimension,
     * 427x240.
     */
    private static final int W = 854, H = 480;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A YUV_420_888 frame: Y plane with a 10x10 white square at (x, y), flat grey chroma. */
    private static Image frame(int x, int y) {
        // 854 * 480 = 409,920 bytes with rows packed tightly, so the row stride equals W.
        byte[] luma = new byte[W * H];
        for (int r = 0; r < H; r++) {
            for (int c = 0; c < W; c++) {
                // The square covers rows y to y+9 and columns x to x+9 at luma 250, against a
                // background of 30.
                boolean ball = r >= y && r < y + 10 && c >= x && c < x + 10;
                luma[r * W + c] = (byte) (ball ? 250 : 30);
            }
        }
        // A chroma value of 128 is neutral, so the frame carries no colour.
        byte[] chroma = new byte[(W / 2) * (H / 2)];
        java.util.Arrays.fill(chroma, (byte) 128);
        // The V plane gets a clone so that U and V do not share one buffer.
        return image(plane(luma, W), plane(chroma, W / 2), plane(chroma.clone(), W / 2));
    }

    private static Image image(Image.Plane... planes) {
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return W; }
            @Override public int getHeight() { return H; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(byte[] data, int stride) {
        // The buffer is direct. rewind sets its position back to 0 so readers start at the first
        // byte; with pixel stride 1 the plane is planar.
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data).rewind();
        return plane(buffer, stride, 1);
    }

    private static Image.Plane plane(ByteBuffer buffer, int stride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return stride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Test
    public void interleavedChromaGivesTheGreenOfItsColour() {
        // Loads OpenCV's native code; the test fails at once if it cannot be loaded.
        assertTrue(OpenCVLoader.initDebug());
        // As most cameras deliver it: U and V view one buffer of U V pairs, pixel stride 2.
        // Y 100, U 80, V 200 has the green 77.
        byte[] luma = new byte[W * H];
        java.util.Arrays.fill(luma, (byte) 100);
        // W*H/2 = 204,960 bytes, filled as 102,480 pairs of U 80 and V 200.
        ByteBuffer uv = ByteBuffer.allocateDirect(W * H / 2);
        while (uv.hasRemaining()) uv.put((byte) 80).put((byte) 200);
        // U starts at byte 0 and V at byte 1, each W*H/2-1 bytes long. With pixel stride 2 they
        // read alternate bytes of one shared buffer. The casts are there because position and
        // limit return Buffer on older Java.
        ByteBuffer u = ((ByteBuffer) uv.position(0).limit(W * H / 2 - 1)).slice();
        ByteBuffer v = ((ByteBuffer) uv.position(1).limit(W * H / 2)).slice();
        Mat green = new FastYuvConverter(W, H).convert(image(plane(luma, W), plane(u, W, 2), plane(v, W, 2)));
        Core.MinMaxLocResult range = Core.minMaxLoc(green);
        // A tolerance of 2 on both the minimum and the maximum means every pixel is within 75-79.
        assertEquals(77, range.minVal, 2);
        assertEquals(77, range.maxVal, 2);
    }

    @Test
    public void movingBallFramesBecomePointLines() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        File model = tmp.newFile("track.tflite");
        // The declared shape 5x12 = 60 matches the 60-frame batch, and 288x512 matches inputSize.
        Files.write(model.toPath(), "input=float32[5,12,288,512]\noutput=float32[5,12,288,512]\n".getBytes(StandardCharsets.UTF_8));
        TfliteModelHolder holder = new TfliteModelHolder();
        holder.interpreter = new Interpreter(model, new Interpreter.Options());
        File pointFile = new File(tmp.getRoot(), "point-test.mp4.txt");

        FrameCaptureProcessor processor = new FrameCaptureProcessor();
        // The order is {width, height}: blankFrame takes inputSize[1] rows and inputSize[0]
        // columns.
        int[] inputSize = {512, 288};
        processor.inputSize = inputSize;
        processor.frameBuffer = new Mat[60];
        processor.preprocessTime = new AtomicLong();
        processor.inferenceTime = new AtomicLong();
        processor.postprocessTime = new AtomicLong();
        processor.futures = new ArrayList<>();
        processor.startTime = System.currentTimeMillis();
        processor.model = holder;
        processor.blankFrame = new Mat(inputSize[1], inputSize[0], CvType.CV_32FC1);
        processor.blankFrame.setTo(new Scalar(0.0, 0.0, 0.0, 0.0));
        // A single worker thread with a queue that holds at most 3 waiting tasks.
        processor.executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(3), new ShareResponseRunnable(1));
        processor.postProcessor = new TrackPostProcessor(pointFile.getAbsolutePath(), inputSize);

        FastYuvConverter converter = new FastYuvConverter(W, H);
        // The square moves 10 px per frame, from x = 110 at frame 1 to x = 700 at frame 60, so its
        // right edge at 709 stays inside 854.
        for (int i = 1; i <= 60; i++) {
            // 30 fps: FRAME_RATE / 30 - 1 = 0 frames skipped
            processor.onFrameAvailable(converter.convert(frame(100 + 10 * i, 200)), 0, W, H, i, i, -1, 0, 30);
        }
        // The point file is read only after both of these calls.
        processor.onRallyFinished(0, 60, 0, 1, 60);
        processor.onDecodingFinished(60, 60, 30);

        List<String> lines = Files.readAllLines(pointFile.toPath());
        int near = 0;
        for (String line : lines) {
            String[] f = line.split(" ");
            // The third field is the frame index, which fixes where the square was in that frame.
            int index = Integer.parseInt(f[2]);
            // the ball's centre, scaled from the 854x480 camera frame to the 1920x1080 recording
            double x = (100 + 10 * index + 5) * 1920.0 / W, y = 205 * 1080.0 / H;
            // Frame 10, for example, gives x = 205 * 1920 / 854 ≈ 460.9 and y = 205 * 1080 / 480 =
            // 461.25.
            if (Math.abs(Double.parseDouble(f[0]) - x) < 30 && Math.abs(Double.parseDouble(f[1]) - y) < 30) near++;
        }
        // At least 30 of the 60 frames must land within 30 px; on failure the message shows every
        // line read.
        assertTrue(lines.toString(), near >= 30);
    }
}
