/*
 * Supplies the order list on top of TableActivity: it declares three filters and turns each page
 * of orders from the server into table rows. refreshData calls the order list endpoint
 * synchronously, reads filter values under the same codes the filters declare, and maps every
 * order to a TableItem with name, amount, order number, status text, creation time and a status
 * icon. Any failure yields an empty PageResult rather than an exception.
 */
package com.lanreto.ralvovel.view;

import android.os.Handler;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.OrderResp;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.view.table.TableActivity;
import com.lanreto.ralvovel.view.table.TableFilters;
import com.lanreto.ralvovel.view.table.TableItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Response;

public class OrderTableActivity extends TableActivity {

    @Override
    public TableFilters buildTableFilters() {
        TableFilters filters = new TableFilters();
        List<TableFilters.TableFilter> list = new ArrayList<>();

        TableFilters.TableFilter orderNameFilter = new TableFilters.TableFilter();
        orderNameFilter.setTitle("订单关键字");
        // The code is also the key refreshData reads from filterParam.
        orderNameFilter.setCode("orderName");
        orderNameFilter.setType("3");
        list.add(orderNameFilter);

        TableFilters.TableFilter orderIdFilter = new TableFilters.TableFilter();
        orderIdFilter.setTitle("订单号");
        orderIdFilter.setCode("orderId");
        orderIdFilter.setType("3");
        list.add(orderIdFilter);

        TableFilters.TableFilter orderStatusFilter = new TableFilters.TableFilter();
        orderStatusFilter.setTitle("订单状态");
        orderStatusFilter.setCode("status");
        orderStatusFilter.setType("1");
        // Without a user choice, the list starts with paid orders.
        orderStatusFilter.setDefaultValue("PAYED");
        // Labels map to the status values sent to the server; a HashMap gives the three options no
        // defined order.
        Map<String, Object> options = new HashMap<>();
        options.put("待付款", "WAIT_PAY");
        options.put("支付成功", "PAYED");
        options.put("取消订单", "CANCEL");
        orderStatusFilter.setOptions(options);
        list.add(orderStatusFilter);

        filters.setTableFilter(list);
        return filters;
    }

    private String convertStatus(String status) {
        // Maps the server status to a display label; any other value gives an empty string.
        switch (status) {
            case "WAIT_PAY":
                return "待支付";
            case "PAYED":
                return "已支付";
            case "CANCEL":
                return "取消支付";
        }
        return "";
    }

    private Integer convertStatusIcon(String status) {
        // CANCEL and any unrecognised status share the wrong icon.
        switch (status) {
            case "WAIT_PAY":
                return R.drawable.clip_time_clock;
            case "PAYED":
                return R.drawable.right;
        }
        return R.drawable.wrong;
    }


    @Override
    public PageResult<TableItem> refreshData(int page, int size, Map<String, Object> filterParam, Handler handler) {
        try {
            if (filterParam == null) {
                // A null map is replaced so that every lookup below reads null.
                filterParam = new HashMap<>();
            }
            // productId, productType and payType have no filter here, so they stay null unless the
            // caller puts them into filterParam.
            Call<BaseResult<PageResult<OrderResp>>> request = RetrofitClient.getClient().create(ServerApi.class).
                    getOrderList(page, size
                            , (String) filterParam.get("orderId"), (String) filterParam.get("orderName")
                            , (String) filterParam.get("status"), (String) filterParam.get("productId")
                            , (String) filterParam.get("productType"), (String) filterParam.get("payType"));
            Response<BaseResult<PageResult<OrderResp>>> response = request.execute();
            if (!response.isSuccessful()) {
                if (response.code() == 403) {
                    // On HTTP 403 ActionRunnable(1) is posted through the handler before an empty
                    // page is returned; other HTTP errors only return the empty page.
                    handler.post(new ActionRunnable(1));
                }
                return new PageResult<>();
            }
            BaseResult<PageResult<OrderResp>> data = response.body();
            // A failed result flag or missing data also ends in an empty page.
            if (data != null && data.ifSuccess() && data.getData() != null) {
                PageResult<OrderResp> orderResps = data.getData();
                // Created per call and used only inside this sequential stream, with the device
                // locale and time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The total is narrowed to int; page and size echo the request.
                return new PageResult<>(page, size, (int) orderResps.getTotal(), orderResps.getData().stream().map(order -> {
                    TableItem item = new TableItem();
                    item.setItemTitle(order.getOrderName());
                    // toPlainString avoids exponent notation, e.g. an amount held as 1E+2 prints
                    // as 100.
                    item.setItemSubTitle(order.getAmount().toPlainString());
                    item.setItemSubTitleColor("#FF0000");
                    item.setColumn1("订单号: " + order.getOrderId());
                    item.setColumn2("订单状态: " + convertStatus(order.getOrderStatus()));
                    // 时间格式化
                    item.setColumn3(format.format(order.getCreateDate()));
                    item.setStatusLogo(convertStatusIcon(order.getOrderStatus()));
                    return item;
                }).collect(Collectors.toList()));
            }
            return new PageResult<>();
        } catch (Exception e) {
            // Exceptions, network errors included, are logged and swallowed, and the caller gets
            // the empty page below.
            Logger.e("RecommendTableActivity", "获取数据失败：", e);
        }
        return new PageResult<>();
    }
}
