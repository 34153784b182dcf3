/*
 * Maps one response row to a table item for a TableActivity subclass, sharing one SimpleDateFormat
 * captured at construction. Id 0 builds member privilege detail items; any other id builds order
 * items.
 */
package com.lanreto.ralvovel.view;

import com.lanreto.ralvovel.api.resp.MemberPrivilegeDetailResp;
import com.lanreto.ralvovel.api.resp.OrderResp;
import com.lanreto.ralvovel.view.table.TableActivity;

import java.text.SimpleDateFormat;
import java.util.function.Function;

public final class TableRowFunction implements Function {
    // Selects which table maps the row.
    public final int id;
    public final TableActivity activity;
    /**
     * Shared across every apply call. SimpleDateFormat keeps internal state and is not
     * thread-safe, so this instance must not map rows on several threads at once.
     */
    public final SimpleDateFormat dateFormat;

    public TableRowFunction(TableActivity activity, SimpleDateFormat dateFormat, int id) {
        this.id = id;
        this.activity = activity;
        this.dateFormat = dateFormat;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.id) {
            case 0:
                // The activity cast follows the id: MemberPrivilegeDetailTableActivity here,
                // OrderTableActivity in the default branch.
                SimpleDateFormat simpleDateFormat = this.dateFormat;
                MemberPrivilegeDetailResp memberPrivilegeDetailResp = (MemberPrivilegeDetailResp) obj;
                return MemberPrivilegeDetailTableActivity.buildItem((MemberPrivilegeDetailTableActivity) this.activity, simpleDateFormat, memberPrivilegeDetailResp);
            default:
                SimpleDateFormat simpleDateFormat2 = this.dateFormat;
                OrderResp orderResp = (OrderResp) obj;
                return OrderTableActivity.mapOrderToItem((OrderTableActivity) this.activity, simpleDateFormat2, orderResp);
        }
    }
}
