/*
 * Holds one frame's transformed point coordinates and its video frame number.
 */
package tennis.tracking;

import java.util.ArrayList;

/**
 * 帧对象
 */
public final class FramePoints {
    public ArrayList<float[]> points;//单帧点集（浮点坐标对）
    public int frameIndex;
}
