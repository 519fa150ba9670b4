/*
 * Provides small dialog and input helpers for memory practice. They are a single-line answer field
 * that reports every edit, a cancellable item picker that returns the chosen index, and a two-step
 * feedback flow built on that picker.
 */
package com.braletor.android.letstube.features.learning.memory;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class MemoryInteraction {
    /**
     * The watcher is attached after the initial text is set, so only later edits are reported,
     * each as the whole current string.
     */
    static EditText input(Activity host, String value, int color, Consumer<String> changed) {
        EditText input = new EditText(host); input.setText(value); input.setTextColor(color);
        input.setTextSize(22); input.setHint("想一想，再写下英文单词");
        input.setContentDescription("英文单词答案"); input.setSingleLine(true);
        // Visible-password variation keeps the keyboard from autocorrecting or capitalizing the answer
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Answers are capped at 80 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value,int start,int count,int after){}
            @Override public void onTextChanged(CharSequence value,int start,int before,int count){changed.accept(value.toString());}
            @Override public void afterTextChanged(Editable value){}});
        return input;
    }

    /**
     * A tap sends the index into items; cancelling or dismissing sends nothing.
     */
    static void choose(Activity host, String title, String[] items, Consumer<Integer> onChoose) {
        new AlertDialog.Builder(host).setTitle(title).setItems(items, (dialog, which) -> onChoose.accept(which))
            .setNegativeButton("取消", null).show();
    }

    static void report(Activity host, BiConsumer<String, String> onReport) {
        // Reason keys are paired by index with the labels below, so both arrays must keep the same
        // order. The submitted message may be empty and is capped at 500 characters, and
        // cancelling the second dialog sends nothing.
        String[] reasons = {"meaning","context","options","media","other"};
        choose(host, "题目反馈", new String[]{"释义不准确", "语境不匹配", "选项有歧义", "视频或发音问题", "其他"}, which -> {
            EditText message = new EditText(host); message.setHint("补充说明（选填）");
            message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
            message.setMinLines(2);
            new AlertDialog.Builder(host).setTitle("补充说明")
                .setMessage("反馈不改变判分或导出内容。").setView(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交反馈", (dialog, button) -> onReport.accept(reasons[which], message.getText().toString())).show();
        });
    }
}
