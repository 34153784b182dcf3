/*
 * Lists table filters in a RecyclerView, showing each one as either a text input card or a
 * radio-button card chosen by its type. Both card kinds write the user's choices into one shared
 * map keyed by filter code. Binding prefills each card from that map, and getFilterValues hands
 * back a copy of it.
 */
package com.lanreto.ralvovel.view.table;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanreto.ralvovel.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterCardAdapter extends RecyclerView.Adapter {
   private static final int TYPE_INPUT = 1;
   private static final int TYPE_SINGLE_SELECT = 2;
   /**
    * Kept by reference, not copied, so the item count follows whatever the caller's list holds.
    */
   private List<TableFilters.TableFilter> filters;
   /**
    * Inputs store the typed String under the filter code, and radio cards store the chosen
    * option's value object.
    */
   private Map<String, Object> filterValues;

   public FilterCardAdapter(List<TableFilters.TableFilter> filters, Map<String, Object> values) {
      this.filters = filters;
      Map initialValues = values;
      // A non-null map from the caller is used and changed directly, so edits and
      // clearFilterValues also change the caller's map.
      if (values == null) {
         initialValues = new HashMap();
      }

      this.filterValues = initialValues;
   }

   /**
    * Returns the live map, unlike getFilterValues, which returns a copy.
    */
   public static Map filterValuesOf(FilterCardAdapter adapter) {
      return adapter.filterValues;
   }

   private void bindInputViewHolder(FilterCardAdapter.InputViewHolder holder, TableFilters.TableFilter filter) {
      holder.tvTitle.setText(filter.getTitle());
      holder.etInput.setHint("请输入" + filter.getTitle());
      // Holders are recycled, so the previous watcher is removed before setText. Otherwise the
      // prefill would fire the old watcher and write this text under the previous filter's code.
      if (holder.textWatcher != null) {
         holder.etInput.removeTextChangedListener(holder.textWatcher);
      }
      // Prefills the input with the stored value's toString(), or empties it once cleared.
      Object value = this.filterValues.get(filter.getCode());
      holder.etInput.setText(value == null ? "" : value.toString());

      holder.textWatcher = new TextWatcher() {
         @Override
         public void afterTextChanged(Editable editable) {
            // Every edit stores the text, including an empty one, so clearing the field leaves ""
            // under the code instead of removing it.
            FilterCardAdapter.this.filterValues.put(filter.getCode(), editable.toString());
         }

         @Override
         public void beforeTextChanged(CharSequence text, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence text, int start, int before, int count) {
         }
      };
      holder.etInput.addTextChangedListener(holder.textWatcher);
   }

   private void bindSelectViewHolder(FilterCardAdapter.SelectViewHolder holder, TableFilters.TableFilter filter) {
      holder.tvTitle.setText(filter.getTitle());
      // The buttons are rebuilt on every bind in the options map's iteration order. Each key
      // becomes the label, and each value becomes both the tag and the stored value.
      holder.radioGroup.removeAllViews();
      int checkedIndex = -1;
      int index = 0;
      for(Iterator iterator = filter.getOptions().entrySet().iterator(); iterator.hasNext(); ++index) {
         Map.Entry entry = (Map.Entry)iterator.next();
         RadioButton button = new RadioButton(holder.radioGroup.getContext());
         button.setText((CharSequence)entry.getKey());
         button.setTag(entry.getValue());
         int newCheckedIndex = checkedIndex;
         // The stored value is compared to each option with equals. If several options match, the
         // last match wins. For example, with options A→"x" and B→"y" and "y" stored, index 1 is
         // checked.
         if (this.filterValues.get(filter.getCode()) != null) {
            newCheckedIndex = checkedIndex;
            if (this.filterValues.get(filter.getCode()).equals(entry.getValue())) {
               newCheckedIndex = index;
            }
         }

         // Clears the whole group and then re-applies this button's state. A value is stored only
         // on check, so unchecking never removes the key.
         button.setOnCheckedChangeListener((changedButton, isChecked) -> {
            holder.radioGroup.clearCheck();
            if (isChecked) {
               this.filterValues.put(filter.getCode(), entry.getValue());
            }

            button.setChecked(isChecked);
         });
         holder.radioGroup.addView(button);
         checkedIndex = newCheckedIndex;
      }

      if (checkedIndex >= 0) {
         View child = holder.radioGroup.getChildAt(checkedIndex);
         RadioGroup group = holder.radioGroup;
         int childId = ((RadioButton)child).getId();
         // Checking the matched button fires its listener, which stores the same value again.
         group.check(childId);
      }

   }

   public void clearFilterValues() {
      // Empties the map and rebinds every card, so inputs show "" and no radio button is checked.
      this.filterValues.clear();
      this.notifyDataSetChanged();
   }

   public Map<String, Object> getFilterValues() {
      // A shallow copy: changing it doesn't touch the adapter, but the value objects are shared.
      return new HashMap(this.filterValues);
   }

   @Override
   public int getItemCount() {
      return this.filters.size();
   }

   // Only type "1" uses the single-select card; every other type is a text input.
   @Override
   public int getItemViewType(int position) {
      String type = ((TableFilters.TableFilter)this.filters.get(position)).getType();
      // Matches on hashCode and then equals. For example, "1" has hash 49 and gives match 0, while
      // "2" has hash 50 and gives match 1, which still falls to TYPE_INPUT below. A null type
      // throws NullPointerException.
      int hash = type.hashCode();
      byte match;
      if (hash != 49) {
         if (hash != 50) {
            match = -1;
         } else if (type.equals("2")) {
            match = 1;
         } else {
            match = -1;
         }
      } else if (type.equals("1")) {
         match = 0;
      } else {
         match = -1;
      }

      if (match != 0) {
         return TYPE_INPUT;
      } else {
         return TYPE_SINGLE_SELECT;
      }
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      TableFilters.TableFilter filter = (TableFilters.TableFilter)this.filters.get(position);
      if (holder instanceof FilterCardAdapter.InputViewHolder) {
         this.bindInputViewHolder((FilterCardAdapter.InputViewHolder)holder, filter);
      } else if (holder instanceof FilterCardAdapter.SelectViewHolder) {
         this.bindSelectViewHolder((FilterCardAdapter.SelectViewHolder)holder, filter);
      }

   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Any view type other than TYPE_INPUT gets the select layout.
      if (viewType == TYPE_INPUT) {
         View inputView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_input, parent, false);
         return new FilterCardAdapter.InputViewHolder(inputView);
      } else {
         View selectView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_select, parent, false);
         return new FilterCardAdapter.SelectViewHolder(selectView);
      }
   }

   public static class InputViewHolder extends RecyclerView.ViewHolder {
      EditText etInput;
      TextView tvTitle;
      /**
       * Holds the watcher attached by the last bind, so the next bind can detach it.
       */
      TextWatcher textWatcher;

      public InputViewHolder(View view) {
         super(view);
         this.tvTitle = (TextView)view.findViewById(R.id.tv_title);
         this.etInput = (EditText)view.findViewById(R.id.et_input);
      }
   }

   public static class SelectViewHolder extends RecyclerView.ViewHolder {
      RadioGroup radioGroup;
      TextView tvTitle;

      public SelectViewHolder(View view) {
         super(view);
         this.tvTitle = (TextView)view.findViewById(R.id.tv_title);
         this.radioGroup = (RadioGroup)view.findViewById(R.id.radio_group);
      }
   }
}
