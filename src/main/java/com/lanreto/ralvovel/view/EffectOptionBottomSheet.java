/*
 * Bottom sheet for choosing a hit range of near, far or all. A toggle group holds the choice and
 * restyles its three buttons as the choice changes. Confirm sends the checked type to
 * onEffectClicked and dismisses; close only dismisses. onCancel and onDismiss both call
 * onDissmiss, so the listener hears about every close. show is skipped once the manager's state is
 * saved.
 */
package com.lanreto.ralvovel.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.lanreto.ralvovel.R;

public class EffectOptionBottomSheet extends BottomSheetDialogFragment {
    private MaterialButtonToggleGroup toggleGroupHitRange;
    private OnEffectClickListener listener;

    /**
     * onEffectClicked receives "NEAR", "FAR" or "ALL". Because onCancel and onDismiss each call
     * onDissmiss, a cancelled sheet can reach onDissmiss twice.
     */
    public interface OnEffectClickListener {
        void onEffectClicked(String type);

        void onDissmiss();
    }

    public static void confirmEffectClick(EffectOptionBottomSheet effectOptionBottomSheet, View view) {
        effectOptionBottomSheet.confirmEffectFromClick(view);
    }

    public static void cancelEffectClick(EffectOptionBottomSheet effectOptionBottomSheet, View view) {
        effectOptionBottomSheet.cancelEffectFromClick(view);
    }

    /**
     * Only the check event restyles. The uncheck event for the previous button can be ignored,
     * because clearButtonStyles already resets every button except the new one. view is the
     * inflated sheet root, used to find the buttons.
     */
    private void onHitRangeChecked(View view, MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        if (isChecked) {
            clearButtonStyles(view, checkedId);
            setCheckedButtonStyle(view, checkedId);
        }
    }

    private void confirmEffectFromClick(View v) {
        if (listener != null) {
            listener.onEffectClicked(getCheckedType());
        }
        dismiss();
    }

    private void cancelEffectFromClick(View v) {
        dismiss();
    }

    /**
     * Resets every hit-range button except selectedId. For example, checking far resets near and
     * all.
     */
    private void clearButtonStyles(View view, int selectedId) {
        int[] allButtons = {R.id.btn_near_only, R.id.btn_far_only, R.id.btn_all_hits};
        for (int id : allButtons) {
            if (id != selectedId) {
                resetButtonToDefault(view, id);
            }
        }
    }

    /**
     * A button missing from the layout is skipped instead of throwing.
     */
    private void resetButtonToDefault(View view, int buttonId) {
        MaterialButton button = view.findViewById(buttonId);
        if (button != null) {
            button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#212121")));
            button.setStrokeColor(android.content.res.ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        }
    }

    private void setCheckedButtonStyle(View view, int buttonId) {
        MaterialButton button = view.findViewById(buttonId);
        if (button != null) {
            // Passing a null theme reads the color resource without theme attributes. The same
            // list tints both the fill and the stroke, which marks the checked button.
            android.content.res.ColorStateList colorStateList = getResources().getColorStateList(R.color.colorPrimary, null);
            button.setBackgroundTintList(colorStateList);
            button.setStrokeColor(colorStateList);
        }
    }

    /**
     * toggleGroupHitRange is assigned in onCreateView, so this must run after that. If no button
     * is checked, getCheckedButtonId returns View.NO_ID and the result falls back to "NEAR", as it
     * does for any other unknown id.
     */
    public String getCheckedType() {
        int checkedId = toggleGroupHitRange.getCheckedButtonId();
        if (checkedId == R.id.btn_near_only) {
            return "NEAR";
        } else if (checkedId == R.id.btn_far_only) {
            return "FAR";
        } else if (checkedId == R.id.btn_all_hits) {
            System.out.println("当前选中: 全部击球");
            return "ALL";
        }
        return "NEAR";
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.listener != null) {
            this.listener.onDissmiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_effect_options, container, false);

        View btnConfirm = view.findViewById(R.id.btn_confirm);
        ImageView btnClose = view.findViewById(R.id.btn_close);
        toggleGroupHitRange = view.findViewById(R.id.toggle_group_hit_range);

        // The lambda captures the inflated root, so the style helpers can find the buttons without
        // depending on getView.
        toggleGroupHitRange.addOnButtonCheckedListener((group, checkedId, isChecked) ->
                onHitRangeChecked(view, group, checkedId, isChecked)
        );

        btnConfirm.setOnClickListener(new EffectOptionSheetClickListener(this, 0));

        btnClose.setOnClickListener(new EffectOptionSheetClickListener(this, 1));

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Confirm and close both dismiss the sheet, so this also fires after a confirm, right
        // after onEffectClicked.
        super.onDismiss(dialog);
        if (this.listener != null) {
            this.listener.onDissmiss();
        }
    }

    public void setOnEffectClickListener(OnEffectClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager.isStateSaved()) {
            return;
        }
        super.show(manager, tag);
    }
}
