/*
 * Builds an AlertDialog from a title, an optional styled message and a list of buttons, and routes
 * every button tap to one listener that receives the tapped DialogButton. The static newInstance
 * factories store their arguments directly in fields, and onCreateDialog reads them from those
 * fields. An instance whose buttons field is null is dismissed instead of built. Callers show it
 * through showSafe or show, and both return silently instead of showing when the activity or its
 * FragmentManager can no longer take a new fragment.
 */
package com.lanreto.ralvovel.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanreto.ralvovel.R;

import java.util.List;

/**
 * 安全对话框片段 - FragmentManager 已保存状态时不再显示，避免崩溃
 */
public class SafeDialogFragment extends DialogFragment {

    /**
     * Set only by newInstance; buttons being null is how onCreateDialog detects an instance that
     * was not built by a factory.
     */
    private String title;
    private SpannableStringBuilder content;
    private List<DialogButton> buttons;
    private OnDialogButtonClickListener listener;
    /**
     * Defaults to true, and the four-argument and String factories always pass true, so only the
     * five-argument factory can stop back-press cancelling.
     */
    private boolean cancelable = true;

    public static SafeDialogFragment newInstance(String title, SpannableStringBuilder content, 
                                               List<DialogButton> buttons, OnDialogButtonClickListener listener) {
        return newInstance(title, content, buttons, listener, true);
    }

    public static SafeDialogFragment newInstance(String title, SpannableStringBuilder content, 
                                               List<DialogButton> buttons, OnDialogButtonClickListener listener, boolean cancelable) {
        SafeDialogFragment fragment = new SafeDialogFragment();
        fragment.title = title;
        fragment.content = content;
        fragment.buttons = buttons;
        fragment.listener = listener;
        fragment.cancelable = cancelable;
        return fragment;
    }

    public static SafeDialogFragment newInstance(String title, String content, 
                                               List<DialogButton> buttons, OnDialogButtonClickListener listener) {
        // A null message stays null so onCreateDialog leaves out the content view; otherwise the
        // plain text is wrapped with no spans.
        SpannableStringBuilder spannableContent = content != null ? new SpannableStringBuilder(content) : null;
        return newInstance(title, spannableContent, buttons, listener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // After a recreation the fields set by newInstance are gone: drop the dialog instead.
        if (buttons == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
            // A non-null Dialog must still be returned here even though the fragment is being
            // dismissed.
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        
        if (title != null) {
            builder.setTitle(title);
        }
        
        if (content != null) {
            // The message goes into a custom layout instead of setMessage, and inflating it
            // without a parent is why the lint warning is suppressed; the layout's root must be a
            // FrameLayout containing a TextView with the dialog_content_text id, or the cast or
            // setText fails.
            @SuppressLint("InflateParams") FrameLayout messageLayout = (FrameLayout) LayoutInflater.from(requireContext()).inflate(R.layout.dialog_custom_content, null);
            TextView textView = messageLayout.findViewById(R.id.dialog_content_text);
            textView.setText(content);
            builder.setView(messageLayout);            
        }
        
        // AlertDialog holds one positive and one negative slot, so with several buttons of the
        // same kind the last one's text and handler win; an empty list gives a dialog with no
        // buttons.
        for (DialogButton btn : buttons) {
            if (btn.isPositiveButton) {
                builder.setPositiveButton(btn.text, (dialogInterface, which) -> onPositiveClick(btn, dialogInterface, which)); // 确定按钮
            } else {
                builder.setNegativeButton(btn.text, (dialogInterface, which) -> onNegativeClick(btn, dialogInterface, which)); // 取消按钮
            }
        }

        final AlertDialog dialog = builder.create();
        // Back-press cancelling follows the cancelable flag, but touches outside the dialog never
        // dismiss it, whatever the flag says.
        setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);

        // Colours are set on show because AlertDialog creates its Button views only then; the loop
        // runs in list order, so with duplicate kinds the last button's colour is used, matching
        // the last text and handler set above.
        dialog.setOnShowListener(dialogInterface -> {
            for (DialogButton btn : buttons) {
                if (btn.isPositiveButton) {
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setTextColor(btn.color);
                } else {
                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(btn.color);
                }
            }
        });

        return dialog;
    }

    /**
     * 安全的show方法
     */
    public static void showSafe(FragmentActivity activity, SafeDialogFragment fragment, String tag) {
        // Returns without showing and without any callback when the activity is going away or its
        // state is saved, because committing a fragment transaction after state is saved throws.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        
        fragment.show(fm, tag);
    }

    /**
     * 重写show方法，添加安全检查
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Applies the same state check to direct show calls, so callers that skip showSafe also
        // return silently instead of failing.
        if (manager.isStateSaved()) {
            return;
        }
        
        super.show(manager, tag);
    }

    /**
     * Both click handlers pass the same DialogButton object to the one listener, so the listener
     * tells buttons apart by that object or its isPositiveButton flag; closing the dialog after
     * the click is left to AlertDialog.
     */
    void onPositiveClick(DialogButton button, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onButtonClick(button);
        }
    }

    void onNegativeClick(DialogButton button, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onButtonClick(button);
        }
    }

    /**
     * Describes one dialog button; unless set otherwise it is black and goes in the negative slot.
     */
    public static class DialogButton {
        public String text;
        public int color = Color.BLACK;
        public boolean isPositiveButton = false; // 是否是positive按钮

        public DialogButton(String text) {
            this.text = text;
        }

        public DialogButton(String text, int color, boolean isPositiveButton) {
            this.text = text;
            this.color = color;
            this.isPositiveButton = isPositiveButton;
        }
    }

    public interface OnDialogButtonClickListener {
        void onButtonClick(DialogButton button);
    }
}
