/*
 * Holds the display values for one row bound by TableAdapter; every field is optional and read
 * through the getters when the row is bound. The adapter also keeps one empty instance as its
 * end-of-list marker, compared by identity rather than by value.
 */
package com.lanreto.ralvovel.view.table;

public class TableItem {

    private String itemTitle;
    /**
     * Color strings go to Color.parseColor; null or empty keeps the layout's default color, and an
     * unparseable value throws when the row is bound.
     */
    private String itemTitleColor;
    private String itemSubTitle;
    private String itemSubTitleColor;
    /**
     * A null column hides its view; an empty string keeps it visible.
     */
    private String column1;
    private String column2;
    private String column3;
    private Integer statusLogo; //R.resource

    // Getter and setter methods
    public String getColumn1() {
        return column1;
    }

    public String getColumn2() {
        return column2;
    }

    public String getColumn3() {
        return column3;
    }

    public String getItemSubTitle() {
        return itemSubTitle;
    }

    public String getItemSubTitleColor() {
        return itemSubTitleColor;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getItemTitleColor() {
        return itemTitleColor;
    }

    public void setColumn1(String column1) {
        this.column1 = column1;
    }

    public void setColumn2(String column2) {
        this.column2 = column2;
    }

    public void setColumn3(String column3) {
        this.column3 = column3;
    }

    public void setItemSubTitle(String itemSubTitle) {
        this.itemSubTitle = itemSubTitle;
    }

    public void setItemSubTitleColor(String subTitleColor) {
        this.itemSubTitleColor = subTitleColor;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public void setItemTitleColor(String titleColor) {
        this.itemTitleColor = titleColor;
    }

    public Integer getStatusLogo() {
        return statusLogo;
    }

    public void setStatusLogo(Integer statusLogo) {
        this.statusLogo = statusLogo;
    }

}
