/*
 * Formats durations as zero-padded "HH:MM:SS" strings, or as whole minutes.
 */
package com.lanreto.ralvovel.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** 时间转换工具 */
public class TimeTransformUtil {
  public static String formatMs(int time) {
    // Integer division drops leftover milliseconds: 3,723,999 ms becomes 3723 s, or "01:02:03".
    // Hours don't wrap at 24.
    time = time / 1000;
    return String.format(
        Locale.getDefault(),
        "%02d:%02d:%02d",
        TimeUnit.SECONDS.toHours(time),
        TimeUnit.SECONDS.toMinutes(time) % 60,
        time % 60);
  }

  public static String formatSecond(int time) {
    return String.format(
        Locale.getDefault(),
        "%02d:%02d:%02d",
        TimeUnit.SECONDS.toHours(time),
        TimeUnit.SECONDS.toMinutes(time) % 60,
        time % 60);
  }

  /**
   * Truncates to whole minutes, so 119 seconds gives "1分钟".
   */
  public static String formatMinute(int time) {
    return String.format(
        Locale.getDefault(), "%d分钟", TimeUnit.SECONDS.toMinutes(time));
  }
}
