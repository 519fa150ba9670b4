/*
 * Shows a bottom-sheet dialog with two modes. Given a word id, it lists video subtitle snippets
 * for that word, each with a button that opens the player at the snippet. Without one, it shows
 * per-ability accuracy insights plus account-wide study preferences. Showing the dialog triggers
 * load, which fetches through the Transport and stores results in the preferences and insights
 * fields. render then rebuilds the scroll body from those fields, the busy flag and the failure
 * and notice messages. Saving preferences and starting a focused practice session use the same
 * callback wrapper, which drops responses once the dialog or its activity is gone.
 */
package com.braletor.android.letstube.features.learning.memory;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeApiClient;
import com.braletor.android.letstube.nativecore.NativeAppRouter;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MemoryGrowthPanel extends Dialog {
    private final Activity host; private final NativeFeatureContext context; private final Transport api;
    private final String wordId; private final Consumer<JSONObject> saved;
    private final Consumer<JSONObject> sessionStarted; private final LinearLayout body;
    /**
     * preferences and insights stay null until their fetches succeed, and render draws each
     * section only when its object is present, so a failed preferences fetch simply leaves that
     * section out.
     */
    private JSONObject preferences; private JSONObject insights; private boolean busy;
    /**
     * failure holds the last request error, which is shown with a reload button, and is cleared
     * when load, save or practice starts; notice holds the save confirmation and is cleared only
     * by save.
     */
    private String failure = ""; private String notice = "";

    /**
     * Request seam with the three verbs the panel uses; the second constructor accepts any
     * implementation, and the first adapts a NativeApiClient to it.
     */
    interface Transport { void get(String path, NativeApiClient.Callback<JSONObject> callback);
        void put(String path, JSONObject body, NativeApiClient.Callback<JSONObject> callback);
        void post(String path, JSONObject body, NativeApiClient.Callback<JSONObject> callback); }
    MemoryGrowthPanel(Activity activity, NativeFeatureContext context, NativeApiClient api,
                      String wordId, Consumer<JSONObject> saved, Consumer<JSONObject> sessionStarted) {
        this(activity, context, new Transport() {
            @Override public void get(String path, NativeApiClient.Callback<JSONObject> callback) { api.getObject(path, callback); }
            @Override public void put(String path, JSONObject body, NativeApiClient.Callback<JSONObject> callback) { api.putObject(path, body, callback); }
            @Override public void post(String path, JSONObject body, NativeApiClient.Callback<JSONObject> callback) { api.postObject(path, body, callback); }
        }, wordId, saved, sessionStarted);
    }
    MemoryGrowthPanel(Activity activity, NativeFeatureContext context, Transport api,
                      String wordId, Consumer<JSONObject> saved, Consumer<JSONObject> sessionStarted) {
        // The layout is built once here: a header with the mode-dependent title and a 44dp close
        // target, then a weighted ScrollView whose body column render refills on every state
        // change.
        super(activity); requestWindowFeature(Window.FEATURE_NO_TITLE); host=activity; this.context=context;
        this.api=api; this.wordId=wordId; this.saved=saved; this.sessionStarted=sessionStarted;
        LinearLayout root=column(); root.setPadding(dp(20),dp(16),dp(20),dp(16));
        root.setBackground(shape(context.backgroundColor(),24));
        LinearLayout head=new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(wordId==null?"能力与偏好":"更多视频语境",22,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView close=new TextView(activity); close.setText(NativeSymbols.text(activity,R.drawable.ic_close,"",24,false));
        close.setTextSize(24); close.setTextColor(context.secondaryTextColor()); close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭"); close.setClickable(true); close.setFocusable(true);
        close.setBackgroundColor(Color.TRANSPARENT); close.setOnClickListener(v->dismiss());
        head.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44))); root.addView(head);
        ScrollView scroll=new ScrollView(activity); body=column(); scroll.addView(body);
        root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root);
        // Adds the bottom system-bar inset to the 16dp bottom padding so the last card is not
        // hidden behind the navigation bar; the other sides keep their fixed padding.
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,insets)->{int bottom=insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(dp(20),dp(16),dp(20),dp(16)+bottom); return insets;});
        // Window setup runs on show: the transparent background lets the rounded root show
        // through, and the sheet is pinned to the bottom at 92% of display height, so a 2400px
        // display gives 2208px. load starts only here, so nothing is fetched until the dialog
        // appears.
        setOnShowListener(d->{Window w=getWindow(); if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM); w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,Math.round(activity.getResources().getDisplayMetrics().heightPixels*.92f));}
            ViewCompat.requestApplyInsets(root); load();});
    }
    /**
     * Responses are acted on only while the dialog is showing and its activity is neither
     * finishing nor destroyed, so late callbacks never touch detached views.
     */
    private boolean alive(){return isShowing()&&!host.isFinishing()&&!host.isDestroyed();}
    /**
     * Wraps a success handler with the alive check. On error it clears busy and shows the
     * exception message, or a generic one when there is none; on success the wrapped handler must
     * reset busy itself.
     */
    private NativeApiClient.Callback<JSONObject> callback(Consumer<JSONObject> success){
        return new NativeApiClient.Callback<JSONObject>(){
            @Override public void onSuccess(JSONObject value){if(alive())success.accept(value);}
            @Override public void onError(Exception error){if(alive()){busy=false;failure=error.getMessage()==null?"请求失败":error.getMessage();render();}}};}
    /**
     * Ignored while a request is in flight. Word mode makes a single contexts request. Otherwise
     * preferences and insights are fetched one after the other, and insights is still fetched when
     * preferences fails, so the error and reload button appear alongside the insights; busy is
     * cleared only by the insights result.
     */
    private void load(){if(busy)return;busy=true;failure="";render();
        if(wordId!=null){api.get("/vocabulary-learning/words/"+wordId+"/contexts",callback(this::renderContexts));return;}
        api.get("/vocabulary-learning/preferences",new NativeApiClient.Callback<JSONObject>(){
            @Override public void onSuccess(JSONObject value){if(alive()){preferences=value;loadInsights();}}
            @Override public void onError(Exception error){if(alive()){failure=error.getMessage()==null?"请求失败":error.getMessage();loadInsights();}}});}
    private void loadInsights(){api.get("/vocabulary-learning/insights",callback(value->{insights=value;busy=false;render();}));}
    /**
     * Rebuilds the whole body from state each time, so every widget reads busy afresh and is
     * disabled during a request. The order is the busy line, the error with reload, insights, then
     * preferences, which never show in word mode.
     */
    private void render(){body.removeAllViews(); if(busy)add(text("正在处理…",14,false));
        if(!failure.isEmpty()){add(text(failure,15,false));add(button("重新加载",false,this::load));}
        if(insights!=null) renderInsights(); if(preferences!=null&&wordId==null) renderPreferences();}
    /**
     * The recommendation card starts a session focused on its ability value; the fallback text
     * appears only when no recommendation object is present.
     */
    private void renderInsights(){add(text("找到下一步练习重点",22,true));
        add(text(insights.optString("explanation"),13,false));
        JSONObject rec=insights.optJSONObject("recommendation");
        if(rec!=null){LinearLayout card=card(); card.addView(text("为你推荐",18,true));
            card.addView(text(rec.optString("reason"),15,false)); card.addView(button("开始推荐专项",true,
                () -> practice(rec.optString("ability")))); add(card);}
        else add(text("暂不推荐特定能力。继续常规学习积累样本，或选择已有薄弱词的专项。",15,false));
        // One card per ability entry, skipping non-object entries. A null accuracy shows a dash
        // rather than 0%, while accuracy 73 shows 73%. The practice button counts weakWordIds and
        // stays disabled when there are none or a request is running.
        JSONArray abilities=insights.optJSONArray("abilities"); if(abilities!=null)
            for(int i=0;i<abilities.length();i++){JSONObject item=abilities.optJSONObject(i); if(item==null)continue;
                JSONArray weak=item.optJSONArray("weakWordIds"); int weakCount=weak==null?0:weak.length();
                LinearLayout card=card(); card.addView(text(item.optString("label"),18,true));
                card.addView(text(item.isNull("accuracy")?"—":item.optInt("accuracy")+"%",32,true));
                card.addView(text("独立答对 · "+item.optInt("samples")+" 个样本\n"+(item.optBoolean("sufficient")?"已达到最低样本量":"样本不足，暂不判断能力"),14,false));
                Button practice=button("补练 "+weakCount+" 个薄弱词",false,()->practice(item.optString("key")));
                practice.setEnabled(!busy&&weakCount>0); card.addView(practice); add(card);}
        // The 50-round figure is fixed in the text and shown only when the response marks the
        // analysis truncated.
        if(insights.optBoolean("truncated")) add(text("记录较多，本次仅分析最近 50 轮。",13,false));
        add(text("专项不改变正式复习排期。若有未完成的一轮，将先继续该轮。",13,false));}
    private void renderPreferences(){add(text("跨设备学习偏好",22,true)); add(text("保存到账号，Web / H5 / iOS / Android 共用。下轮生效。",13,false));
        // Choices write straight into the preferences object without re-rendering or saving; only
        // the save button sends them. The minutes radio is matched as a string against the stored
        // value, defaulting to 10, so a stored value other than 5, 10 or 15 leaves none checked,
        // as does an absent trainingMode.
        LinearLayout card=card(); card.addView(choices(new String[]{"5","10","15"},new String[]{"5 分钟","10 分钟","15 分钟"},String.valueOf(preferences.optInt("minutes",10)),v->put(preferences,"minutes",Integer.parseInt(v))));
        card.addView(choices(new String[]{"recognition","spelling","dictation"},new String[]{"语境听辨","拼写回忆","听写回忆"},preferences.optString("trainingMode"),v->put(preferences,"trainingMode",v)));
        // The switch is on when contextVariation is absent, matching the default that save sends;
        // its thumb takes the accent color when checked and the secondary text color otherwise.
        SwitchCompat variation=new SwitchCompat(host); variation.setText("延迟复测尝试其他视频语境\n仅有真实有效字幕时切换"); variation.setTextColor(context.primaryTextColor());
        variation.setChecked(preferences.optBoolean("contextVariation",true)); variation.setEnabled(!busy);
        variation.setMinHeight(dp(64)); variation.setOnCheckedChangeListener((view,checked)->put(preferences,"contextVariation",checked));
        variation.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},{}},new int[]{context.accentColor(),context.secondaryTextColor()}));
        card.addView(variation); card.addView(button("保存并同步偏好",true,this::save)); add(card);
        if(!notice.isEmpty())add(text(notice,14,false));}
    private void save(){if(busy||preferences==null)return;busy=true;failure="";notice="";
        // The request carries exactly these four fields; revision is sent back as last received.
        // Absent minutes and context variation are sent as the defaults the controls show.
        JSONObject body=json("minutes",preferences.optInt("minutes",10),"trainingMode",preferences.optString("trainingMode"),"contextVariation",preferences.optBoolean("contextVariation",true),"revision",preferences.optInt("revision"));
        // The server response replaces preferences entirely, so the next save sends its new
        // revision. The saved consumer receives that object, then the body re-renders with the
        // confirmation notice.
        render();api.put("/vocabulary-learning/preferences",body,callback(value->{preferences=value;busy=false;notice="已同步到账号，下轮学习生效。";saved.accept(value);render();}));}
    /**
     * Posts a session with limit 10, the preferred minutes (10 if preferences never loaded),
     * recognition mode regardless of the saved training mode, interaction version 3 and the given
     * ability as focus. On success busy is reset and the dialog is dismissed before sessionStarted
     * runs.
     */
    private void practice(String ability){if(busy)return;busy=true;failure="";render();api.post("/vocabulary-learning/sessions",json("limit",10,"minutes",preferences==null?10:preferences.optInt("minutes",10),"trainingMode","recognition","interactionVersion",3,"focusAbility",ability),callback(value->{busy=false;dismiss();sessionStarted.accept(value);}));}
    /**
     * Word-mode result handler: it clears busy itself and replaces the body directly instead of
     * going through render.
     */
    private void renderContexts(JSONObject response){busy=false;body.removeAllViews();add(text(response.optString("word"),30,true));add(text(response.optString("explanation"),13,false));
        // A missing or empty items array shows a placeholder, and items lacking a source object
        // are skipped. Play dismisses the dialog and routes to the URL-encoded videoId with the
        // start time as a double. For videoId "a b" and startTime 12 that gives
        // /player/a%20b?time=12.0, while the card text and description show whole seconds.
        JSONArray items=response.optJSONArray("items"); if(items==null||items.length()==0)add(text("暂无可用的视频字幕片段。",16,false)); if(items!=null)for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;JSONObject source=item.optJSONObject("source");if(source==null)continue;LinearLayout card=card();card.addView(text(item.optString("title"),18,true));card.addView(text(item.optString("sentence"),20,false));card.addView(text(item.optString("translation"),15,false));card.addView(text("语境片段 "+source.optInt("startTime")+"–"+source.optInt("endTime")+" 秒",13,false));Button play=button("播放原片 · 从语境开始",false,()->{dismiss();NativeAppRouter.open(host,"/player/"+Uri.encode(source.optString("videoId"))+"?time="+source.optDouble("startTime"));});play.setText(MemoryVideoControls.label(host,"播放原片 · 从语境开始"));play.setContentDescription("播放来源视频，从 "+source.optInt("startTime")+" 秒开始");card.addView(play);add(card);}}
    /**
     * Builds a vertical radio list in which each item gets a generated id so the RadioGroup keeps
     * a single selection. Clicking reports that item's value, not its label; labels are paired
     * with values by index and must be at least as long.
     */
    private RadioGroup choices(String[] values,String[] labels,String selected,Consumer<String> picked){RadioGroup group=new RadioGroup(host);group.setOrientation(RadioGroup.VERTICAL);for(int i=0;i<values.length;i++){String value=values[i];RadioButton item=new RadioButton(host);item.setText(labels[i]);item.setTextSize(16);item.setMinHeight(dp(48));item.setTextColor(context.primaryTextColor());item.setButtonTintList(ColorStateList.valueOf(context.accentColor()));item.setId(View.generateViewId());item.setChecked(value.equals(selected));item.setEnabled(!busy);item.setOnClickListener(v->picked.accept(value));group.addView(item);}return group;}
    /**
     * Rethrows JSONException, for example from a NaN or infinite number, as an unchecked
     * IllegalArgumentException so callers and lambdas need no try block.
     */
    static void put(JSONObject object,String key,Object value){try{object.put(key,value);}catch(JSONException error){throw new IllegalArgumentException(error);}}
    /**
     * Takes alternating keys and values, so json("limit",10) gives {"limit":10}; keys must be
     * Strings and the argument count even.
     */
    static JSONObject json(Object... values){JSONObject object=new JSONObject();for(int i=0;i<values.length;i+=2)put(object,(String)values[i],values[i+1]);return object;}
    /**
     * Converts dp to pixels with rounding, so 16dp at density 2.75 gives 44px.
     */
    private int dp(int value){return Math.round(value*host.getResources().getDisplayMetrics().density);}
    private LinearLayout column(){LinearLayout view=new LinearLayout(host);view.setOrientation(LinearLayout.VERTICAL);return view;}
    private LinearLayout card(){LinearLayout view=column();view.setPadding(dp(20),dp(20),dp(20),dp(20));view.setBackground(shape(context.cardColor(),18));return view;}
    private GradientDrawable shape(int color,int radius){GradientDrawable result=new GradientDrawable();result.setColor(color);result.setCornerRadius(dp(radius));return result;}
    private TextView text(String value,int size,boolean strong){TextView result=new TextView(host);result.setText(value);result.setTextSize(size);result.setTextColor(context.primaryTextColor());result.setPadding(0,dp(6),0,dp(6));if(strong)result.setTypeface(null,Typeface.BOLD);return result;}
    /**
     * Disabled buttons take the secondary text color. When enabled, primary buttons show white on
     * accent and others show accent text, lightened 40% toward white in dark theme. The enabled
     * state is fixed from busy at creation, which is why each request re-renders.
     */
    private Button button(String label,boolean primary,Runnable action){Button button=new Button(host);button.setText(label);button.setTextSize(16);button.setAllCaps(false);button.setMinHeight(dp(48));int interactive=context.darkTheme()?ColorUtils.blendARGB(context.accentColor(),Color.WHITE,.4f):context.accentColor();button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},new int[]{context.secondaryTextColor(),primary?Color.WHITE:interactive}));button.setBackground(shape(primary?context.accentColor():context.cardColor(),12));button.setEnabled(!busy);button.setOnClickListener(v->action.run());return button;}
    /**
     * Every body child spans the full width with a 16dp gap above it.
     */
    private void add(View view){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.topMargin=dp(16);body.addView(view,params);}
}
