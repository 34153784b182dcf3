/*
 * Wraps one page of results with its paging numbers. The four-argument constructor derives
 * totalPage from total and pageSize, while the no-arg constructor leaves every number at zero for
 * setters to fill.
 */
package com.lanreto.ralvovel.api.resp;

import java.util.List;

public class PageResult<T> {
  protected long currentPage;
  protected List<T> data;
  protected long pageSize;
  protected long total;
  protected long totalPage;

  public PageResult() {
  }

  public PageResult(int currentPage, int pageSize, int total, List<T> data) {
    this.pageSize = pageSize;
    this.currentPage = currentPage;
    this.total = total;
    // This must run after pageSize and total are assigned, because getTotalPage reads those
    // fields.
    this.totalPage = getTotalPage();
    this.data = data;
  }

  public long getCurrentPage() {
    return this.currentPage;
  }

  public List<T> getData() {
    return this.data;
  }

  public long getPageSize() {
    return this.pageSize;
  }

  public long getTotal() {
    return this.total;
  }

  /**
   * Computes the page count by ceiling division instead of returning the stored field. For
   * example, total 25 with pageSize 10 gives 2 full pages plus 1, so 3; total 20 gives 2; pageSize
   * 0 returns 0 and avoids division by zero. A value passed to setTotalPage is not consulted here.
   */
  public long getTotalPage() {
    long pageSize = this.pageSize;
    if (pageSize == 0) {
      return 0;
    }
    long total = this.total;
    long fullPages = total / pageSize;
    long extraPage = 1;
    if (total % pageSize == 0) {
      extraPage = 0;
    }
    return fullPages + extraPage;
  }

  public void setCurrentPage(long currentPage) {
    this.currentPage = currentPage;
  }

  public void setData(List<T> data) {
    this.data = data;
  }

  public void setPageSize(long pageSize) {
    this.pageSize = pageSize;
  }

  public void setTotal(long total) {
    this.total = total;
  }

  public void setTotalPage(long totalPage) {
    this.totalPage = totalPage;
  }
}
