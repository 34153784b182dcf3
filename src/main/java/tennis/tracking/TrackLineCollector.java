/*
 * Consumer that formats each point of a FramePoints as an "x y frame" line and appends it to a
 * shared list; both modes produce the same lines.
 */
package tennis.tracking;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

public final class TrackLineCollector implements Consumer {
   public final int mode;
   public final ArrayList output;

   public TrackLineCollector(int mode, ArrayList output) {
      this.mode = mode;
      this.output = output;
   }

   @Override
   public final void accept(Object self) {
      FramePoints point = (FramePoints)self;

      switch (this.mode) {
         case 0:
            for (float[] p : point.points
            ) {
               // Coordinates are scaled by 3.75 and printed to one decimal with Locale.US so the
               // decimal mark is a dot, e.g. point (100, 40) in frame 7 gives "375.0 150.0 7".
               String sb = String.format(Locale.US, "%.1f %.1f %d", p[0]*3.75, p[1]*3.75, point.frameIndex);

               output.add(sb);
            }
            return;
         default:
            for (float[] p : point.points
            ) {
               String sb = String.format(Locale.US, "%.1f %.1f %d", p[0]*3.75, p[1]*3.75, point.frameIndex);

               output.add(sb);
            }
            return;
      }

   }
}
