package com.lanreto.ralvovel.view.table;

import java.util.List;
import java.util.Map;

/**
 * The filter definitions of a table screen, shown as cards in the filter panel.
 */
public class TableFilters {

    private List<TableFilter> tableFilter;

    public List<TableFilter> getTableFilter() {
        return tableFilter;
    }

    public void setTableFilter(List<TableFilter> tableFilter) {
        this.tableFilter = tableFilter;
    }

    /**
     * One filter. code is the key of its value in the filter map; type "1" is a single choice
     * among options (label to value sent), any other type a text input.
     */
    public static class TableFilter {
        private String title;
        private String code;
        private String type;
        private Object defaultValue;
        private Map<String, Object> options;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Map<String, Object> getOptions() {
            return options;
        }

        public void setOptions(Map<String, Object> options) {
            this.options = options;
        }
    }
}
