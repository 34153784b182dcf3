/*
 * Turns the server's recommendation list into rows for a shared paged table screen. refreshData
 * makes one blocking call for the whole list on page 1 and maps each record to a TableItem with
 * toTableItem. Every later page, failed reply or exception gives an empty result, and a 403 reply
 * also posts an action to the UI handler.
 */
package com.lanreto.ralvovel.view;

import android.os.Handler;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.api.resp.UserRecommendDetailResp;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.view.table.TableActivity;
import com.lanreto.ralvovel.view.table.TableFilters;
import com.lanreto.ralvovel.view.table.TableItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit2.Response;

public class RecommendTableActivity extends TableActivity {
    /**
     * The title is the recommended user's nickname. Records whose tags contain the analysis tag
     * get a red 成功分析 subtitle and all others a black 待分析 one. The creation time fills the first
     * column.
     */
    private static TableItem toTableItem(SimpleDateFormat sdf, UserRecommendDetailResp detail) {
        TableItem item = new TableItem();
        item.setItemTitle(detail.getBeRecommendedUserNickname());
        item.setItemSubTitle(detail.getTags().contains("分析视频") ? "成功分析" : "待分析");
        item.setItemSubTitleColor(detail.getTags().contains("分析视频") ? "#FF0000" : "#000000");
        item.setColumn1(sdf.format(detail.getCreateDate()));
        return item;
    }

    @Override
    public TableFilters buildTableFilters() {
        // Returns null, so this table supplies no filters.
        return null;
    }

    @Override
    public PageResult<TableItem> refreshData(int currentPage, int pageSize, Map<String, Object> filters, Handler uiHandler) {
        try {
            // The yearly list comes whole with page 1; later pages are empty.
            if (currentPage > 1) {
                return new PageResult<>(currentPage, pageSize, 0, new ArrayList<>());
            }
            // execute() blocks until the reply arrives, so this method must run off the main
            // thread; UI work goes through uiHandler instead.
            Response<BaseResult<List<UserRecommendDetailResp>>> respResp = RetrofitClient.getClient().create(ServerApi.class).getRecommendList().execute();
            if (!respResp.isSuccessful()) {
                if (respResp.code() == 403) {
                    // 关键：切回 UI 线程执行
                    uiHandler.post(new ActionRunnable(1));
                }
                return new PageResult<>();
            }
            BaseResult<List<UserRecommendDetailResp>> respResult = respResp.body();
            // A null body, a failure flag or null data all count as no records.
            if (respResult == null || !respResult.ifSuccess() || respResult.getData() == null) {
                return new PageResult<>();
            }
            List<UserRecommendDetailResp> record = respResult.getData();

            // SimpleDateFormat is not thread-safe, so a new one is made on each call and is shared
            // only by the sequential stream below.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // The whole list arrives in one response and is not sliced by page. With 25 records
            // and pageSize 10, page 1 holds all 25 items and the total is 25.
            return new PageResult<>(currentPage, pageSize, record == null ? 0 : record.size(), record == null ? new ArrayList<>() : record.stream().map(s -> toTableItem(sdf, s)).collect(Collectors.toList()));
        } catch (Exception e) {
            // Any exception is logged, and the table gets an empty page.
            Logger.e("RecommendTableActivity", "获取数据失败：", e);
            return new PageResult<>();
        }
    }
}
