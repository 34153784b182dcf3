/*
 * Holds extra settings for a VIP product: a cycle text, a VIP marker, and minimum and maximum
 * purchase quantities.
 */
package com.lanreto.ralvovel.api.resp;

public class VipProductExt {
    /**
     * 周期
     */
    private String cycle;

    /**
     * 最大购买数量
     */
    private Integer max;

    /**
     * 最小购买数量
     */
    private Integer min;

    /**
     * VIP标识
     */
    private String vip;

    public String getCycle() {
        return cycle;
    }

    /**
     * Nothing enforces that min does not exceed max, and either may be null when unset.
     */
    public Integer getMax() {
        return max;
    }

    public Integer getMin() {
        return min;
    }

    public String getVip() {
        return vip;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }
}
