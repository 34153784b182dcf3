/*
 * Tests the order list opened from Settings and its filter card. The card is a RecyclerView of
 * three filter views, with a keyword input first and a status radio group third. Orders are
 * created directly through the API before the list is opened by clicking the Settings order item.
 * The list first loads with status PAYED, so unpaid orders appear only after the status is changed
 * or cleared. The tests cover choosing the unpaid status and querying, what clear resets and
 * reloads, and that a cancelled keyword is not used for the next page.
 */
package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.req.CreateOrderReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J7: the order list from Settings, with its status filter (default PAYED) and the clear button. */
@RunWith(RobolectricTestRunner.class)
public class OrderTableActivityTest {

    @Test
    public void unpaidOrderShowsOnlyUnderWaitPayAndClearEmptiesTheInputs() throws Exception {
        MemberBackend.signIn("13700000201");
        // One unpaid yearly order is created, and its id is kept to match the order-number cell
        // later.
        String orderId = MemberBackend.api().createOrder(new CreateOrderReq("PRO_YEAR", "ALIPAY")).execute().body().getData().getOrderId();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        OrderTableActivity table = MemberBackend.openByClick(settings, R.id.order_list_item, OrderTableActivity.class);
        // Page 1 is fetched with the default status PAYED: the order is not paid, so only the end marker shows.
        MemberBackend.until(() -> TableRows.titles(table).equals(Arrays.asList("没有更多了")));

        // The right button opens the filter card. The wait below holds until its three filter
        // views are laid out, because the status group is read from the third child.
        table.findViewById(R.id.btn_right).performClick();
        RecyclerView filters = table.findViewById(R.id.filter_recycler_view);
        MemberBackend.until(() -> filters.getChildCount() == 3);
        RadioGroup status = filters.getChildAt(2).findViewById(R.id.radio_group);
        for (int i = 0; i < status.getChildCount(); i++) {
            RadioButton option = (RadioButton) status.getChildAt(i);
            // Options are found by their text, so the test does not depend on where each status
            // sits in the group.
            if (option.getText().toString().equals("待付款")) option.performClick();
        }
        // Query reloads the list with the chosen status, which now matches the unpaid order.
        table.findViewById(R.id.btn_query).performClick();
        MemberBackend.until(() -> TableRows.titles(table).contains("Pro会员（年度）"));
        assertEquals("订单号: " + orderId, TableRows.cell(table, "Pro会员（年度）", R.id.column1));
        assertEquals("订单状态: 待支付", TableRows.cell(table, "Pro会员（年度）", R.id.column2));

        // Clear empties a typed keyword on screen as well as the chosen status.
        table.findViewById(R.id.btn_right).performClick();
        EditText keyword = filters.getChildAt(0).findViewById(R.id.et_input);
        keyword.setText("不存在的订单");
        table.findViewById(R.id.btn_clear).performClick();
        // Clear empties the keyword box on screen and leaves no status option checked.
        MemberBackend.until(() -> keyword.getText().length() == 0);
        RadioGroup cleared = filters.getChildAt(2).findViewById(R.id.radio_group);
        for (int i = 0; i < cleared.getChildCount(); i++) {
            assertFalse(((RadioButton) cleared.getChildAt(i)).isChecked());
        }
    }

    @Test
    public void clearReloadsTheListWithoutFiltersAndBlackensTheFilterIcon() throws Exception {
        MemberBackend.signIn("13700000202");
        MemberBackend.api().createOrder(new CreateOrderReq("PRO_YEAR", "ALIPAY")).execute();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        OrderTableActivity table = MemberBackend.openByClick(settings, R.id.order_list_item, OrderTableActivity.class);
        MemberBackend.until(() -> TableRows.titles(table).equals(Arrays.asList("没有更多了")));

        // Clearing the default status PAYED, without Query, shows the unpaid order that later pages continue from.
        table.findViewById(R.id.btn_right).performClick();
        table.findViewById(R.id.btn_clear).performClick();
        // Clear turns the filter button's tint black at once, which is read back as the default
        // color of its tint list.
        assertEquals(table.getColor(R.color.black), table.findViewById(R.id.btn_right).getBackgroundTintList().getDefaultColor());
        // After clear the list reloads by itself with no filter, so the unpaid order appears
        // without pressing Query.
        MemberBackend.until(() -> TableRows.titles(table).contains("Pro会员（年度）"));
    }

    @Test
    public void aKeywordTypedInTheCardAndCancelledIsNotUsedForTheNextPage() throws Exception {
        MemberBackend.signIn("13700000203");
        // Twenty-one orders fill one page of 20 and leave one order for page 2.
        for (int i = 0; i < 21; i++) MemberBackend.api().createOrder(new CreateOrderReq("PRO_YEAR", "ALIPAY")).execute();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        OrderTableActivity table = MemberBackend.openByClick(settings, R.id.order_list_item, OrderTableActivity.class);
        MemberBackend.until(() -> TableRows.titles(table).equals(Arrays.asList("没有更多了")));
        RecyclerView list = table.findViewById(R.id.recyclerView);
        table.findViewById(R.id.btn_right).performClick();
        table.findViewById(R.id.btn_clear).performClick();
        // After clear, page 1 holds exactly 20 rows, with no end marker yet because more orders
        // may follow.
        MemberBackend.until(() -> list.getAdapter().getItemCount() == 20);

        // The keyword is typed and then cancelled, so page 2 still holds the 21st order and the end marker.
        RecyclerView filters = table.findViewById(R.id.filter_recycler_view);
        MemberBackend.until(() -> filters.getChildCount() == 3);
        ((EditText) filters.getChildAt(0).findViewById(R.id.et_input)).setText("不存在的订单");
        // Cancel closes the card without applying the keyword typed into it.
        table.findViewById(R.id.btn_cancel).performClick();
        // Scrolling to row 19 and then measuring and laying the list out at 480 by 800 gives the
        // RecyclerView real bounds, so reaching its last row can start the page 2 load.
        list.scrollToPosition(19);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        MemberBackend.until(() -> list.getAdapter().getItemCount() > 20);
        // The 20 rows of page 1, plus the 21st order and the end marker, make 22.
        assertEquals(22, list.getAdapter().getItemCount());
    }
}
