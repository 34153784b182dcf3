/*
 * Gathers dashboard statistics into one tree of nested classes with public fields. The tree covers
 * income by month and payment channel, member counts, user totals by day and platform, and video
 * counts by month with storage per day. It also holds time anchors and a pending feedback count.
 * Every nested class is static, with a no-arg constructor and no logic, so a mapper or caller
 * fills the fields directly. List fields start null.
 */
package com.lanreto.ralvovel.api.resp;

import java.util.List;

public class OpsStatisticsResp {
  /**
   * generatedAt, todayStart and monthStart are plain longs with the timezone kept as a separate
   * string. Nothing here converts between them.
   */
  public long generatedAt;
  public IncomeStats income;
  public MemberStats member;
  public long monthStart;
  public long pendingFeedbackCount;
  public String timezone;
  public long todayStart;
  public UserStats user;
  public VideoStats video;

  public static class ChannelIncome {
    /**
     * amount here and in MonthIncome is a double, whereas OrderCreateResp carries its amount as a
     * BigDecimal.
     */
    public double amount;
    public long orderCount;
    public String payType;
    public String payTypeName;
    public long userCount;

    public ChannelIncome() {
    }
  }

  public static class CloudStorageDay {
    public String day;
    public long dayStart;
    public long videoCount;
    public long videoSize;

    public CloudStorageDay() {
    }
  }

  public static class IncomeStats {
    public MonthIncome currentMonth;
    public List<MonthIncome> months;

    public IncomeStats() {
    }
  }

  public static class MemberStats {
    public long activeFounder;
    public long activeIos;
    public long activeMember;
    public long activeNonIos;
    public long activePro;
    public long expiringWithin30Days;
    public long expiringWithin7Days;

    public MemberStats() {
    }
  }

  /**
   * A month's totals and refundAmount sit beside its per-channel breakdown. Nothing checks that
   * the channel amounts or counts add up to the month's figures.
   */
  public static class MonthIncome {
    public double amount;
    public List<ChannelIncome> channels;
    public String month;
    public long monthStart;
    public long orderCount;
    public double refundAmount;
    public long userCount;

    public MonthIncome() {
    }
  }

  public static class PlatformStats {
    public long currentMonthNew;
    public String platform;
    public String platformName;
    public long todayNew;
    public long total;

    public PlatformStats() {
    }
  }

  public static class StatusCount {
    public long count;
    public String status;
    public String statusName;

    public StatusCount() {
    }
  }

  public static class UserDay {
    public long activeUsers;
    public String day;
    public long totalUsers;
    public long uploadUsers;

    public UserDay() {
    }
  }

  public static class UserStats {
    public long currentMonthNew;
    public List<UserDay> days;
    public List<PlatformStats> platforms;
    public long todayNew;
    public long total;

    public UserStats() {
    }
  }

  /**
   * Completed, failed and cancelled videos each have their own counter, and otherCount comes with
   * an others list of status counts. Nothing requires otherCount to equal the sum of that list.
   */
  public static class VideoMonth {
    public long cancelledCount;
    public long completedCount;
    public long failedCount;
    public String month;
    public long monthStart;
    public long otherCount;
    public List<StatusCount> others;
    public long uploadCount;
    public long uploadUserCount;

    public VideoMonth() {
    }
  }

  public static class VideoStats {
    public List<VideoMonth> months;
    public List<CloudStorageDay> storageDays;

    public VideoStats() {
    }
  }

  public OpsStatisticsResp() {
  }
}
