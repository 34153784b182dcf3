/*
 * Base screen for a paged, filterable list: a subclass supplies filters through buildTableFilters
 * and rows through refreshData, and this class drives loading and display. loadPage runs
 * refreshData on a new thread and posts the result to the main handler, where onPageLoaded or
 * onPageLoadFailed runs only if no later load began. The scroll listener, pull-to-refresh and the
 * card's Query and Clear buttons all go through loadPage and share currentPage, isLoading and
 * hasNextPage on the main thread.
 */
package com.lanreto.ralvovel.view.table;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callbacks2.DispatchConsumer;

import com.lanreto.ralvovel.R;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class TableActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    private TableAdapter tableAdapter;


    /**
     * 1-based page last requested; raised before a load-more so the adapter appends, lowered again
     * if that load fails, and reset to 1 by every reload.
     */
    private int currentPage = 1;

    /**
     * Set by loadPage and cleared when a current result is handled; only the scroll listener
     * checks it, so refresh and filter reloads may start during a load and rely on loadGeneration
     * to drop the older result.
     */
    private boolean isLoading = false;

    /**
     * Incremented on the main thread for every load; a result is applied only if no later load
     * has started since it was requested.
     */
    private volatile int loadGeneration = 0;

    /**
     * False after a page returns null data or fewer than pageSize rows; the scroll listener then
     * stops loading until a later page-1 result sets it again.
     */
    private boolean hasNextPage = true;

    private int pageSize = 20;

    private SwipeRefreshLayout swipeRefreshLayout;

    private TableFilters tableFilters;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps filter code to value. It is passed to refreshData on every load, and a copy of it to the
     * filter card adapter when the card is built, so card values take effect only through Query or
     * Clear.
     */
    private Map<String, Object> currentFilterValues = new HashMap<>();

    private View filterCard;

    private boolean isFilterCardVisible = false;

    /**
     * A null result skips the filter button setup and the filter card entirely.
     */
    public abstract TableFilters buildTableFilters();

    /**
     * Called on a background thread to fetch a page of data.
     *
     * <p>Implementations should perform blocking work synchronously
     * and return a PageResult. The activity posts UI updates back to the main thread via
     * the provided mainHandler.
     *
     * @param page 1-based page index to load
     * @param mainHandler Handler bound to the main thread (may be used by implementations if needed)
     * @return PageResult<TableItem> for the requested page
     */
    public abstract PageResult<TableItem> refreshData(int page, int pageSize, Map<String, Object> filterValues, Handler mainHandler);


    /**
     * Order matters here: default filter values are stored before the card is created, so the
     * card's copy starts with them, and before the first loadPage, so page 1 is fetched with them.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_info);
        String title = getIntent().getStringExtra("title");
        ((TextView)findViewById(R.id.tv_title)).setText(title != null && !title.isEmpty() ? title : "查看数据");
        ((ImageView)findViewById(R.id.btn_back)).setOnClickListener(new TableActionClickListener(this, 0));

        tableFilters = buildTableFilters();
        if (tableFilters != null) {
            tableFilters.getTableFilter().stream().filter(new FilterWithDefaultValuePredicate()).forEach(new DispatchConsumer(this, 2)); // if true, store the default value in to currentFilterValues
            View rb = findViewById(R.id.btn_right);
            rb.setBackgroundResource(R.drawable.ic_filter);
            // The filter icon is tinted with the primary color when any filter value is set and
            // black otherwise; applyFilterValues and clearFilterValues follow the same rule.
            if (!currentFilterValues.isEmpty()) {
                rb.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary));
            } else {
                rb.setBackgroundTintList(getResources().getColorStateList(R.color.black));
            }
            rb.setVisibility(View.VISIBLE);
            rb.setOnClickListener(new TableActionClickListener(this, 2));
            // 创建筛选卡片
            createFilterCard();
        }

        //显示TableView数据
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        tableAdapter = new TableAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(tableAdapter);

        // 设置下拉刷新监听
         swipeRefreshLayout.setOnRefreshListener(new TableRefreshInsetsListener(this));
        // Loads the next page once the last item is visible. Example: first visible position 15, 6
        // visible children and 21 items give 21 >= 21, so a load starts; the end marker counts as
        // an item, but hasNextPage is already false then.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int visibleItemCount = layoutManager.getChildCount();

                // 未在加载、已滚动到底部且还有下一页时，加载下一页

                if (!isLoading && firstVisibleItemPosition + visibleItemCount >= totalItemCount
                        && hasNextPage) {
                    // The increment comes before loadPage so onPageLoaded sees a page above 1 and
                    // appends; onPageLoadFailed undoes it.
                    currentPage++;
                    loadPage(currentPage);
                }
            }
        });

        View rootView = findViewById(R.id.root_layout);
        ViewCompat.setOnApplyWindowInsetsListener(rootView,  new TableRefreshInsetsListener(this));

        //触发数据加载
        loadPage(currentPage);
    }
    /**
     * Clears both the activity's values and the adapter's, resets the icon tint and reloads from
     * page 1 without filters, so later pages match the rows shown. It does not hide the card.
     */
    void clearFilterValues(FilterCardAdapter filterAdapter, View v) {
                // 清空筛选条件
                currentFilterValues.clear();
                filterAdapter.clearFilterValues();
                findViewById(R.id.btn_right).setBackgroundTintList(getResources().getColorStateList(R.color.black));
                reloadFirstPage();
            }

    public void putDefaultFilterValue(TableFilters.TableFilter filter) {
        currentFilterValues.put(filter.getCode(), filter.getDefaultValue());
    }

    static boolean hasDefaultValue(TableFilters.TableFilter filter) {
        return !(filter.getDefaultValue() == null);
    }

    void onCancelClick(View v) {
        hideFilterCard();
    }

    void onFilterButtonClick(View v) {
        // 切换筛选卡片的显示状态
        showFilterCard();
    }

    void onOverlayClick(View v) {
        hideFilterCard();
    }

    void onBackClick(View v) {
        this.finish();
    }

    /**
     * The card is inflated with root_layout's layout params and added as its last child; without a
     * root_layout, filterCard stays null and the filter button toggles nothing.
     */
    private void createFilterCard() {
        // 找到根布局并添加筛选卡片
        ViewGroup rootView = findViewById(R.id.root_layout);
        if (rootView != null) {
            // 创建筛选卡片
            LayoutInflater inflater = LayoutInflater.from(this);
            filterCard = inflater.inflate(R.layout.layout_filter_card, rootView, false);
            rootView.addView(filterCard);
            
            // 初始化筛选卡片UI
            initFilterCardUI();
        }
    }

    /**
     * The filter button calls this, so it toggles: a visible card is hidden and a hidden one is
     * shown.
     */
    private void showFilterCard() {
        if (isFilterCardVisible) {
            hideFilterCard();
        } else {
            showFilterCardView();
        }
    }

    private void hideFilterCard() {
        if (filterCard != null) {
            filterCard.setVisibility(View.GONE);
            isFilterCardVisible = false;
        }
    }

    private void showFilterCardView() {
        if (filterCard != null) {
            filterCard.setVisibility(View.VISIBLE);
            isFilterCardVisible = true;
        }
    }

    /**
     * Query and Clear receive this same adapter, so Clear empties the values the card shows and
     * Query reads what was edited; the overlay listener is set only when the layout has
     * filter_overlay.
     */
    private void initFilterCardUI() {
        if (filterCard == null || tableFilters == null) {
            return;
        }
        
        // 获取筛选卡片中的RecyclerView和按钮
        RecyclerView filterRecyclerView = filterCard.findViewById(R.id.filter_recycler_view);
        Button btnQuery = filterCard.findViewById(R.id.btn_query);
        Button btnCancel = filterCard.findViewById(R.id.btn_cancel);
        View btnClear = filterCard.findViewById(R.id.btn_clear);
        
        FilterCardAdapter filterAdapter = new FilterCardAdapter(tableFilters.getTableFilter(), new HashMap<>(currentFilterValues));
        filterRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        filterRecyclerView.setAdapter(filterAdapter);


        View filterOverlay = filterCard.findViewById(R.id.filter_overlay);
        if (filterOverlay != null) {
            filterOverlay.setOnClickListener(new TableActionClickListener(this, 3));
        }


        btnQuery.setOnClickListener( new FilterCardClickListener(1, this, filterAdapter));
        btnClear.setOnClickListener(new FilterCardClickListener(0, this, filterAdapter));
        btnCancel.setOnClickListener(new TableActionClickListener(this, 1));

    }

    /**
     * Used by pull-to-refresh and Clear; it keeps currentFilterValues and lets the new generation
     * supersede any load still running.
     */
    void reloadFirstPage() {
        currentPage = 1;
        loadPage(currentPage);
    }

    /**
     * Takes the card's values as the active filters, sets the icon tint, hides the card and
     * reloads from page 1 so appended pages use the same filters.
     */
    void applyFilterValues(FilterCardAdapter filterAdapter, View v) {
               // 获取筛选条件
        currentFilterValues = filterAdapter.getFilterValues();
        View rb = findViewById(R.id.btn_right);
        if (!currentFilterValues.isEmpty()) {
            rb.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary));
        } else {
            rb.setBackgroundTintList(getResources().getColorStateList(R.color.black));
        }
        
    
                // 隐藏筛选卡片
        hideFilterCard();

        currentPage = 1;
        loadPage(currentPage);
    }


    /**
     * Each call starts a new thread tagged with a fresh generation. Example: a load-more for page
     * 2 gets generation 3, then a pull-to-refresh gets 4; when page 2's result arrives, 3 differs
     * from 4 and it is dropped.
     */
    private void loadPage(int page) {
        isLoading = true;
        final int generation = ++loadGeneration;
        new Thread(() -> loadPageData(page, generation)).start();
    }

    /**
     * Sets the title bar's top margin to the top inset and returns the insets unchanged, so other
     * views still receive them.
     */
    WindowInsetsCompat onApplyInsets(View root, WindowInsetsCompat insets) {
        View titleBar = findViewById(R.id.include_title_bar);
        // 按类型掩码取窗口顶部的系统区域高度，作为标题栏的上边距
        int topPadding = insets.getInsets(519).top;
        if (titleBar != null) {
            ViewGroup.MarginLayoutParams titleBarParams = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            titleBarParams.topMargin = topPadding;
            titleBar.setLayoutParams(titleBarParams);
        }
        return insets;
    }

    /**
     * Runs refreshData on the calling thread with the generation current at the call, so its
     * result is applied unless another load starts before it is posted.
     */
    public void loadPageData(int page) {
        loadPageData(page, loadGeneration);
    }

    /**
     * Any Exception from refreshData takes the failure path. Both branches post to the main
     * thread, where loadGeneration is written, so the check never races with loadPage.
     */
    private void loadPageData(int page, int generation) {
        try {
            PageResult<TableItem> pageResult = refreshData(page, pageSize, currentFilterValues, mainHandler);
            mainHandler.post(() -> {
                if (generation == loadGeneration) {
                    onPageLoaded(pageResult);
                }
            });
        } catch (Exception e) {
            Logger.e("Table", "数据加载失败", e);
            mainHandler.post(() -> {
                if (generation == loadGeneration) {
                    onPageLoadFailed();
                }
            });
        }
    }

    public void onPageLoaded(PageResult<TableItem> pageResult) {
        // Example with pageSize 20: 20 rows give true and scrolling keeps loading; 13 rows or null
        // data give false, and the adapter appends its end marker.
        hasNextPage = !(pageResult.getData() == null || pageResult.getData().size() < pageSize);
        // The adapter decides between replacing and appending from currentPage, the page that was
        // requested: an error result carries page 0.
        tableAdapter.setTableItems(currentPage, pageResult.getData(), hasNextPage);
        isLoading = false;
        swipeRefreshLayout.setRefreshing(false); // 停止刷新动画
    }

    /**
     * Rows already shown stay. Example: a failed load of page 3 sets currentPage back to 2, so the
     * next scroll to the bottom requests page 3 again; a failed page 1 stays at 1.
     */
    public void onPageLoadFailed() {
        isLoading = false;
        if (currentPage > 1) {
            currentPage--;
        }
        swipeRefreshLayout.setRefreshing(false); // 停止刷新动画
        Toast.makeText(this, "数据加载失败", Toast.LENGTH_SHORT).show();
    }

}
