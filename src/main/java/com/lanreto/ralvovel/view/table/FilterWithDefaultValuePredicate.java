/*
 * Accepts a TableFilter whose default value is non-null by delegating to
 * TableActivity.hasDefaultValue; onCreate uses it to pick the defaults to store.
 */
package com.lanreto.ralvovel.view.table;

import java.util.function.Predicate;

public final class FilterWithDefaultValuePredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return TableActivity.hasDefaultValue((TableFilters.TableFilter) obj);
    }

}
