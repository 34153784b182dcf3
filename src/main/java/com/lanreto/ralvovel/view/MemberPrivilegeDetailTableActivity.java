/*
 * Fills a paged table with the member privilege history fetched from the server, one row per
 * record. refreshData loads a page synchronously, then turns each record into a TableItem, using
 * the type helpers for the label, signed amount and colour and formatDuration for millisecond
 * values. Any failure, whether an HTTP error, an unsuccessful body or an exception, returns an
 * empty PageResult instead of throwing.
 */
package com.lanreto.ralvovel.view;

import android.os.Handler;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.MemberPrivilegeDetailResp;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.view.table.TableActivity;
import com.lanreto.ralvovel.view.table.TableFilters;
import com.lanreto.ralvovel.view.table.TableItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit2.Response;

public class MemberPrivilegeDetailTableActivity extends TableActivity {

    /**
     * Maps a record type code to its display label, and unknown codes get the catch-all label. The
     * type must not be null because equals is called on it.
     */
    private String convertType(String type){
        if(type.equals("CONSUMER")){
            return "消费";
        } else if(type.equals("UPGRADE")){
            return "升级会员";
        } else if(type.equals("RECOMMEND")){
            return "推荐赠送会员";
        } else if(type.equals("BIND_RECOMMEND")){
            return "绑定推荐赠送会员";
        } else if(type.equals("DOWNGRADE")){
            return "会员到期自动降级";
        } else if(type.equals("RESET")){
            return "每月权益自动重置";
        } else if(type.equals("CHARGE")){
            return "充值";
        } else{
            return "其他";
        }
}

    /**
     * Prefixes consumption with a minus and recharge with a plus, while other types show the bare
     * duration. As in convertType, the type must not be null.
     */
    private String convertTypeAndDuration(String type, long duration){
        if(type.equals("CONSUMER")){
            return "-" + formatDuration(duration);
        } else if(type.equals("CHARGE")){
            return "+" + formatDuration(duration);
        }
        return formatDuration(duration);
    }

    /**
     * Returns red for consumption, green for recharge and null for every other type.
     */
    private String convertTypeAndDurationColor(String type) {
        if(type.equals("CONSUMER")){
            return "#FF0000";
        } else if(type.equals("CHARGE")){
            return "#00FF00";
        }
        return null;
    }


    @Override
    public TableFilters buildTableFilters() {
        return null;
    }

    @Override
    public PageResult<TableItem> refreshData(int page, int size, Map<String, Object> filterData, Handler resultHandler) {
        try {
            // execute() runs the request on the calling thread and blocks until a response or an
            // exception arrives.
            Response<BaseResult<PageResult<MemberPrivilegeDetailResp>>> response = RetrofitClient.getClient().create(ServerApi.class).memberPrivilegeList(page, size).execute();
            if(!response.isSuccessful()){
                // A 403 status posts an ActionRunnable with mode 1 through resultHandler so it
                // runs on that handler's thread. Every failed status still returns an empty page.
                if(response.code() == 403){
                    resultHandler.post(new ActionRunnable(1));
                }
                return new PageResult<>();
            }

            BaseResult<PageResult<MemberPrivilegeDetailResp>> baseResult = response.body();
            if(baseResult == null || !baseResult.ifSuccess() || baseResult.getData() == null){
                return new PageResult<>();
            }
            PageResult<MemberPrivilegeDetailResp> pageResult = baseResult.getData();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            List<TableItem> itemList = pageResult.getData().stream().map(resp -> {
                TableItem item = new TableItem();
                item.setItemTitle(resp.getReason());
                // With no privilege change the subtitle is empty, but the colour is still set from
                // the type.
                item.setItemSubTitle(resp.getPrivilegeChange() == null ? "" : convertTypeAndDuration(resp.getType(), resp.getPrivilegeChange().getVodDuration()));
                item.setItemSubTitleColor(convertTypeAndDurationColor(resp.getType()));
                if(resp.getType() != null) {
                    item.setColumn1(convertType(resp.getType()));
                }

                if(resp.getPrivilegeBalance() != null) {
                    item.setColumn2("当前余额: " + formatDuration(resp.getPrivilegeBalance().getVodDuration()));
                }

                item.setColumn3(sdf.format(resp.getCreateDate()));
                return item;
            }).collect(Collectors.toList());
            return new PageResult<>(page, size, (int) pageResult.getTotal(), itemList);
        } catch (Exception e){
            Logger.e("RecommendTableActivity", "获取数据失败：", e);
        }
        return new PageResult<>();
    }

    public String formatDuration(Long duration) {
        // Null, zero and negative durations all render as 0秒.
        if(duration == null || duration <= 0){
            return "0秒";
        }
        // The duration is in milliseconds. For example, 3,725,000 gives 3725 s, so hour is 1,
        // minute is 125/60 = 2 and seconds is 5, rendered 1小时2分钟5秒. Zero parts are skipped, so
        // 60,000 renders 1分钟.
        long seconds = duration / 1000;
        long hour = seconds / (60 * 60);
        long min = seconds % (60 * 60) / 60;
        seconds = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if(hour > 0){
            sb.append(hour).append("小时");
        }
        if(min > 0){
            sb.append(min).append("分钟");
        }
        if(seconds > 0){
            sb.append(seconds).append("秒");
        }
        // Durations under one second, such as 500, leave every part at zero and fall back to 0秒.
        if(sb.length() == 0){
            sb.append("0秒");
        }
        return sb.toString();
    }
}
