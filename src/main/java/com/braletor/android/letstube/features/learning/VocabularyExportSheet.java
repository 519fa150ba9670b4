package com.braletor.android.letstube.features.learning;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;

import java.util.function.Consumer;

/**
 * Bottom sheet for exporting the words (mode 0) or sentences (mode 1) of the vocabulary book: it
 * shows the mode and count, lets the user pick the template, and hands the template to onExport.
 * While the export runs the button shows "生成中" and is disabled.
 */
final class VocabularyExportSheet {
    private static final String[] TEMPLATES = {"dictation", "review", "table"};
    private static final String[] LABELS = {"听写版（TXT）", "中英对照版（TXT）", "表格版（CSV）"};

    private final NativeFeatureActivity activity;
    private final Dialog dialog;
    private final Button export;
    private String template;

    VocabularyExportSheet(NativeFeatureActivity activity, int mode, int count, String template,
                          Consumer<String> onTemplateChanged, Consumer<String> onExport) {
        this.activity = activity;
        this.template = template;
        NativeFeatureContext context = activity.featureContext();
        dialog = new Dialog(activity);
        // Must run before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(24), activity.dp(16), activity.dp(24), activity.dp(24));
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.backgroundColor());
        float radius = activity.dp(24);
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        panel.setBackground(background);
        panel.addView(text(mode == 1 ? "导出句子" : "导出单词", 22, true, context.primaryTextColor()));
        panel.addView(text("共 " + count + " 条" + (mode == 1 ? "句子" : "单词"), 14, false, context.secondaryTextColor()));
        panel.addView(text("选择模板", 16, true, context.primaryTextColor()));
        RadioGroup group = new RadioGroup(activity);
        for (int i = 0; i < TEMPLATES.length; i++) {
            String value = TEMPLATES[i];
            RadioButton item = new RadioButton(activity);
            // RadioGroup tracks its checked child by id.
            item.setId(View.generateViewId());
            item.setText(LABELS[i]);
            item.setTextSize(16);
            item.setMinHeight(activity.dp(48));
            item.setTextColor(context.primaryTextColor());
            item.setButtonTintList(ColorStateList.valueOf(context.accentColor()));
            item.setChecked(value.equals(template));
            item.setOnClickListener(v -> {
                this.template = value;
                onTemplateChanged.accept(value);
            });
            group.addView(item);
        }
        panel.addView(group);
        export = new Button(activity);
        export.setAllCaps(false);
        export.setTextSize(16);
        export.setMinHeight(activity.dp(48));
        export.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{context.secondaryTextColor(), Color.WHITE}));
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(context.accentColor());
        buttonBackground.setCornerRadius(activity.dp(12));
        export.setBackground(buttonBackground);
        export.setOnClickListener(v -> onExport.accept(this.template));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = activity.dp(16);
        panel.addView(export, params);
        setExporting(false);
        dialog.setContentView(panel);
    }

    void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window lets the rounded top corners show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    void dismiss() {
        dialog.dismiss();
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    void setExporting(boolean exporting) {
        export.setText(exporting ? "生成中" : "导出");
        export.setEnabled(!exporting);
    }

    private TextView text(String value, int size, boolean strong, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, activity.dp(6), 0, activity.dp(6));
        if (strong) view.setTypeface(null, Typeface.BOLD);
        return view;
    }
}
