package com.lanreto.ralvovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.view.table.TableItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Paging: the yearly referral list comes whole with page 1, so page 2 is empty and scrolling stops. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTableActivityTest {

    @Test
    public void pagesAfterTheFirstAreEmpty() {
        PageResult<TableItem> page2 = new RecommendTableActivity().refreshData(2, 20, new HashMap<>(), null);
        assertEquals(2, page2.getCurrentPage());
        assertTrue(page2.getData().isEmpty());
    }
}
