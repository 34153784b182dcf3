/*
 * Plain data holders for membership information. The outer class keeps two lists of benefit
 * entries, one for the free tier and one for the pro tier, plus a feature-by-feature comparison
 * table. Both nested classes are static, so they can be built and filled without an outer
 * instance. No field is set up when the object is made, so each getter returns null until its
 * setter has been called.
 */
package com.lanreto.ralvovel.model;

import java.util.List;

/**
 * 会员信息
 */
public class MemberInfo {
    /**
     * The getters hand back this same list reference and setFree stores the caller's list as
     * given, so changes made through either side are seen by the other.
     */
    private List<MemberBenefit> free;
    //会员权益
    private List<MemberBenefit> pro;
    private List<MemberCompare> compare;

    public List<MemberCompare> getCompare() {
        return compare;
    }

    public List<MemberBenefit> getFree() {
        return free;
    }

    public List<MemberBenefit> getPro() {
        return pro;
    }

    public void setCompare(List<MemberCompare> compare) {
        this.compare = compare;
    }

    public void setFree(List<MemberBenefit> free) {
        this.free = free;
    }

    public void setPro(List<MemberBenefit> pro) {
        this.pro = pro;
    }

    public static class MemberBenefit{
        private String icon;
        private String text;
        /**
         * A list of integer lists, stored and returned exactly as set, with no check on the size
         * or values of the inner lists.
         */
        private List<List<Integer>> highlight;

        public List<List<Integer>> getHighlight() {
            return highlight;
        }

        public String getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }

        public void setHighlight(List<List<Integer>> highlight) {
            this.highlight = highlight;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * One row of the comparison table: a feature label with its free-tier and pro-tier values, all
     * held as plain strings.
     */
    public static class MemberCompare{
        private String feature;
        private String free;
        private String pro;

        public String getFeature() {
            return feature;
        }

        public String getFree() {
            return free;
        }

        public String getPro() {
            return pro;
        }

        public void setFeature(String feature) {
            this.feature = feature;
        }

        public void setFree(String free) {
            this.free = free;
        }

        public void setPro(String pro) {
            this.pro = pro;
        }
    }
}
