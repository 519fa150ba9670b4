package com.braletor.android.letstube.features.auth;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.nativecore.NativeApiClient;

import org.json.JSONObject;

public final class LoginScreen implements NativeFeatureScreen {
  private static final String SEND_CODE_LABEL = "获取验证码";
  private static final String LOGIN_LABEL = "登录";

  private final NativeFeatureActivity activity;
  /**
   * The handler is bound to the main looper, so countdown ticks run on the UI thread and can
   * update views directly.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private final TextView[] channelTabs = new TextView[2];
  private final View[] channelIndicators = new View[2];
  private final TextView[] methodTabs = new TextView[2];

  private int channelIndex;
  private int methodIndex;
  private int remaining;

  private EditText target;
  private EditText credential;
  private Button send;
  private TextView targetLabel;
  private TextView fieldTip;
  private TextView credentialLabel;
  private Button forgot;
  private CheckBox agreement;
  private Button login;
  private TextView countryCode;
  private View divider;
  private boolean normalizingPhone;

  public LoginScreen(NativeFeatureActivity activity) {
    this.activity = activity;
    // The layout manager is set once here, and start() attaches the adapter later.
    activity.list().setLayoutManager(new LinearLayoutManager(activity));
  }

  @Override
  public void start() {
    activity.list().setPadding(0, 0, 0, activity.dp(24));
    activity.list().setAdapter(new FormAdapter());
    activity.showList();
  }

  private LinearLayout form() {
    LinearLayout root = new LinearLayout(activity);
    root.setLayoutParams(new RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(activity.dp(22), activity.dp(26), activity.dp(22), activity.dp(32));
    root.setBackgroundColor(activity.featureContext().backgroundColor());
    return root;
  }

  private View brandRow() {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.mipmap.ic_launcher);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    row.addView(logo, new LinearLayout.LayoutParams(activity.dp(54), activity.dp(54)));
    TextView brand = text("一起", 28, Typeface.BOLD, activity.featureContext().primaryTextColor());
    LinearLayout.LayoutParams brandParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    brandParams.setMargins(activity.dp(12), 0, 0, 0);
    row.addView(brand, brandParams);
    row.addView(text("Tube", 28, Typeface.BOLD, activity.featureContext().accentColor()));
    return row;
  }

  private View channelSelector() {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    String[] labels = {"手机号", "邮箱"};
    for (int i = 0; i < labels.length; i++) {
      LinearLayout tab = new LinearLayout(activity);
      tab.setOrientation(LinearLayout.VERTICAL);
      tab.setGravity(Gravity.CENTER);
      channelTabs[i] = text(labels[i], 17, Typeface.BOLD, activity.featureContext().secondaryTextColor());
      channelTabs[i].setGravity(Gravity.CENTER);
      channelIndicators[i] = new View(activity);
      // Height 0 with weight 1 lets the label fill the tab height left over after the 3dp
      // indicator.
      LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
      tab.addView(channelTabs[i], textParams);
      LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(activity.dp(72), activity.dp(3));
      tab.addView(channelIndicators[i], indicatorParams);
      final int index = i;
      tab.setOnClickListener(v -> {
        channelIndex = index;
        updateMode();
      });
      row.addView(tab, new LinearLayout.LayoutParams(0, activity.dp(54), 1));
    }
    return row;
  }

  private View methodSelector() {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
    row.setBackground(round(activity.featureContext().secondaryTextColor(), 12, 0, 0.08f));
    String[] labels = {"验证码登录", "密码登录"};
    for (int i = 0; i < labels.length; i++) {
      methodTabs[i] = text(labels[i], 15, Typeface.BOLD, activity.featureContext().secondaryTextColor());
      methodTabs[i].setGravity(Gravity.CENTER);
      final int index = i;
      methodTabs[i].setOnClickListener(v -> {
        methodIndex = index;
        updateMode();
      });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(46), 1);
      row.addView(methodTabs[i], params);
    }
    return row;
  }

  private View targetField() {
    LinearLayout row = fieldContainer();
    countryCode = text("+86", 17, Typeface.BOLD, activity.featureContext().primaryTextColor());
    countryCode.setGravity(Gravity.CENTER);
    row.addView(countryCode, new LinearLayout.LayoutParams(activity.dp(64), ViewGroup.LayoutParams.MATCH_PARENT));
    divider = new View(activity);
    divider.setBackgroundColor(Color.argb(50, 80, 85, 95));
    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(activity.dp(1), activity.dp(28));
    dividerParams.gravity = Gravity.CENTER_VERTICAL;
    row.addView(divider, dividerParams);
    target = field("请输入手机号", InputType.TYPE_CLASS_PHONE);
    target.setAutofillHints("phone");
    target.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            // The watcher only acts in the phone channel. The flag stops re-entry: s.replace below
            // fires afterTextChanged again, and without the flag that nested call would normalize
            // a second time.
            if (channelIndex != 0 || normalizingPhone) return;
            String normalized = PhoneNumberNormalizer.mainlandLocal(s.toString());
            // Leave the Editable alone when it already matches. Replacing it anyway would fire the
            // watcher again and move the cursor on every keystroke.
            if (normalized.contentEquals(s)) return;
            normalizingPhone = true;
            // Replace the whole content in one edit, then put the cursor at the end, because the
            // normalized text can be shorter or longer than what was typed.
            s.replace(0, s.length(), normalized);
            target.setSelection(normalized.length());
            normalizingPhone = false;
          }
        });
    LinearLayout.LayoutParams targetParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    targetParams.setMargins(activity.dp(12), 0, activity.dp(8), 0);
    row.addView(target, targetParams);
    return row;
  }

  private View credentialField() {
    LinearLayout row = fieldContainer();
    credential = field("请输入 6 位验证码", InputType.TYPE_CLASS_NUMBER);
    LinearLayout.LayoutParams credentialParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    credentialParams.setMargins(activity.dp(12), 0, activity.dp(4), 0);
    row.addView(credential, credentialParams);
    send = textButton(SEND_CODE_LABEL, activity.featureContext().accentColor());
    send.setTextSize(13);
    send.setOnClickListener(v -> sendCode());
    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
        activity.dp(124), ViewGroup.LayoutParams.MATCH_PARENT);
    sendParams.setMargins(0, 0, activity.dp(5), 0);
    row.addView(send, sendParams);
    return row;
  }

  private View agreementRow() {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(activity.dp(44));
    agreement = new CheckBox(activity);
    agreement.setButtonDrawable(R.drawable.login_checkbox_selector);
    // Clearing the tint keeps the selector drawable's own colors; otherwise the theme tint would
    // recolor them.
    agreement.setButtonTintList(null);
    agreement.setPadding(0, 0, 0, 0);
    agreement.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    agreement.setContentDescription("同意隐私政策和用户协议");
    LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(activity.dp(24), activity.dp(44));
    checkboxParams.setMarginEnd(activity.dp(8));
    row.addView(agreement, checkboxParams);
    String agreementText = "我已阅读并同意《隐私政策》和《用户协议》";
    SpannableString spannable = new SpannableString(agreementText);
    addLegalLink(spannable, agreementText, "《隐私政策》", "/privacy-policy");
    addLegalLink(spannable, agreementText, "《用户协议》", "/user-agreement");
    TextView agreementLabel = text("", 13, Typeface.NORMAL, activity.featureContext().secondaryTextColor());
    agreementLabel.setText(spannable);
    // ClickableSpan only receives taps when the TextView has LinkMovementMethod.
    agreementLabel.setMovementMethod(LinkMovementMethod.getInstance());
    // A transparent highlight hides the selection color that LinkMovementMethod paints on a
    // pressed span.
    agreementLabel.setHighlightColor(Color.TRANSPARENT);
    agreementLabel.setIncludeFontPadding(false);
    agreementLabel.setPadding(0, 0, 0, 0);
    agreementLabel.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(agreementLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return row;
  }

  /**
   * Only the first occurrence of clickableText gets a span. If it is not found in source, the text
   * stays plain and nothing is clickable.
   */
  private void addLegalLink(
      SpannableString text, String source, String clickableText, String route) {
    int start = source.indexOf(clickableText);
    if (start < 0) return;
    text.setSpan(
        new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            activity.navigate(route);
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            ds.setColor(activity.featureContext().accentColor());
            ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            ds.setUnderlineText(false);
          }
        },
        start,
        start + clickableText.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  private void updateMode() {
    // Views are created in onCreateViewHolder. Until then target and the other view fields are
    // null, so a call before the form exists does nothing.
    if (target == null) return;
    // Index 0 is phone and 1 is email, matching the label order in channelSelector. For
    // methodIndex, 0 is verification code and 1 is password.
    boolean phone = channelIndex == 0;
    boolean code = methodIndex == 0;
    for (int i = 0; i < channelTabs.length; i++) {
      boolean selected = i == channelIndex;
      channelTabs[i].setTextColor(
          selected
              ? activity.featureContext().accentColor()
              : activity.featureContext().secondaryTextColor());
      channelIndicators[i].setBackgroundColor(
          selected ? activity.featureContext().accentColor() : Color.TRANSPARENT);
    }
    for (int i = 0; i < methodTabs.length; i++) {
      boolean selected = i == methodIndex;
      methodTabs[i].setTextColor(
          selected
              ? activity.featureContext().accentColor()
              : activity.featureContext().secondaryTextColor());
      methodTabs[i].setBackground(
          selected ? round(activity.featureContext().cardColor(), 12, 0, 1f) : null);
    }
    targetLabel.setText(phone ? "手机号" : "邮箱");
    target.setHint(phone ? "请输入手机号" : "请输入邮箱地址");
    // The email variation is OR-ed onto TYPE_CLASS_TEXT because a variation has no effect without
    // its class.
    target.setInputType(
        phone
            ? InputType.TYPE_CLASS_PHONE
            : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
    target.setAutofillHints(phone ? "phone" : "emailAddress");
    countryCode.setVisibility(phone ? View.VISIBLE : View.GONE);
    divider.setVisibility(phone ? View.VISIBLE : View.GONE);
    fieldTip.setText(phone ? "仅支持中国大陆手机号" : "使用已绑定邮箱登录同一个账号");
    credentialLabel.setText(code ? "验证码" : "密码");
    credential.setHint(code ? "请输入 6 位验证码" : "请输入登录密码");
    credential.setInputType(
        code
            ? InputType.TYPE_CLASS_NUMBER
            : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
    // The send-code button and the forgot-password link are mutually exclusive: exactly one is
    // visible for each method.
    send.setVisibility(code ? View.VISIBLE : View.GONE);
    forgot.setVisibility(code ? View.GONE : View.VISIBLE);
  }

  private void sendCode() {
    String account = targetValue();
    if (account.isEmpty()) {
      alert("请输入登录账号");
      return;
    }
    // The button stays disabled while the request is in flight. Only onError restores it; on
    // success the countdown owns its state.
    send.setEnabled(false);
    send.setText("发送中…");
    activity
        .api()
        .postObject(
            "/auth/verification-codes",
            authBody(account, "purpose", "LOGIN"),
            new NativeApiClient.Callback<JSONObject>() {
              @Override
              public void onSuccess(JSONObject result) {
                // optString returns "" when debugCode is absent, so the credential field is
                // prefilled only when the response carries a code.
                String code = result.optString("debugCode");
                if (!code.isEmpty()) credential.setText(code);
                // The countdown starts at 60. Each tick shows the value and then decrements it, so
                // the button reads "60s" down to "1s". About 60 seconds after the first tick it
                // reaches 0 and the button is re-enabled.
                remaining = 60;
                // Remove any pending tick before posting a new one. Otherwise a second success
                // would run two chains, and the count would drop twice per second.
                timer.removeCallbacks(countdown);
                timer.post(countdown);
              }

              @Override
              public void onError(Exception error) {
                send.setEnabled(true);
                send.setText(SEND_CODE_LABEL);
                alert(error.getMessage());
              }
            });
  }

  private void login() {
    // The agreement check comes first, so an unchecked box is reported even when the fields are
    // also empty.
    if (!agreement.isChecked()) {
      alert("请先同意隐私政策和用户协议");
      return;
    }
    String account = targetValue();
    String secret = credential.getText().toString();
    if (account.isEmpty() || secret.isEmpty()) {
      alert("请完整填写登录信息");
      return;
    }
    // The credential key and the endpoint both follow methodIndex, so a code is never posted to
    // the password endpoint or the reverse.
    boolean codeLogin = methodIndex == 0;
    JSONObject body = authBody(account, codeLogin ? "code" : "password", secret);
    login.setEnabled(false);
    login.setText("登录中…");
    activity
        .api()
        .postObject(
            codeLogin ? "/auth/login/code" : "/auth/login/password",
            body,
            new NativeApiClient.Callback<JSONObject>() {
              @Override
              public void onSuccess(JSONObject result) {
                // Hand the token to the API client before navigating, so requests made from the
                // next screen already carry it. optString yields "" if the response has no token.
                String token = result.optString("token");
                activity.api().updateToken(token);
                activity.putResult("token", token);
                activity.putResult("user", result.optJSONObject("user"));
                activity.navigate("/home");
              }

              @Override
              public void onError(Exception error) {
                // The button is restored only on error. On success the screen navigates away with
                // it still disabled.
                login.setEnabled(true);
                login.setText(LOGIN_LABEL);
                alert(error.getMessage());
              }
            });
  }

  private JSONObject authBody(String account, String credentialKey, String credential) {
    // The keys are non-null string literals and the values are strings, so the puts here are not
    // expected to throw. If one did, the body would be returned with the fields put so far.
    JSONObject body = new JSONObject();
    try {
      boolean phone = channelIndex == 0;
      body.put("channel", phone ? "PHONE" : "EMAIL");
      // In the phone channel the target is always sent in mainland-local form with a separate
      // "+86" countryCode, whatever form the caller passed in.
      body.put("target", phone ? PhoneNumberNormalizer.mainlandLocal(account) : account);
      body.put(credentialKey, credential);
      if (phone) body.put("countryCode", "+86");
    } catch (Exception ignored) {
    }
    return body;
  }

  private String targetValue() {
    String value = target.getText().toString().trim();
    // Email input is returned trimmed but otherwise as typed. Only phone input is normalized.
    if (channelIndex != 0) return value;
    String normalized = PhoneNumberNormalizer.mainlandLocal(value);
    // Write back only when normalization changed the text. The resulting watcher call then sees
    // matching content and returns early.
    if (!normalized.equals(value)) target.setText(normalized);
    target.setSelection(target.length());
    return normalized;
  }

  private LinearLayout fieldContainer() {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(round(activity.featureContext().cardColor(), 12, 0, 1f));
    row.setMinimumHeight(activity.dp(58));
    return row;
  }

  private EditText field(String hint, int inputType) {
    EditText input = new EditText(activity);
    input.setHint(hint);
    input.setInputType(inputType);
    input.setSingleLine(true);
    input.setTextSize(17);
    input.setTextColor(activity.featureContext().primaryTextColor());
    // The hint uses the secondary text color at alpha 120 out of 255, about 47 percent.
    input.setHintTextColor(
        Color.argb(
            120,
            Color.red(activity.featureContext().secondaryTextColor()),
            Color.green(activity.featureContext().secondaryTextColor()),
            Color.blue(activity.featureContext().secondaryTextColor())));
    input.setBackgroundColor(Color.TRANSPARENT);
    input.setPadding(0, 0, 0, 0);
    return input;
  }

  private Button gradientButton(String text) {
    Button button = new Button(activity);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(18);
    button.setTypeface(null, Typeface.BOLD);
    button.setTextColor(Color.WHITE);
    GradientDrawable gradient =
        new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {
              activity.featureContext().accentColor(),
              lighten(activity.featureContext().accentColor())
            });
    gradient.setCornerRadius(activity.dp(8));
    button.setBackground(gradient);
    return button;
  }

  private Button textButton(String text, int color) {
    Button button = new Button(activity);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextColor(color);
    button.setTypeface(null, Typeface.BOLD);
    button.setBackgroundColor(Color.TRANSPARENT);
    return button;
  }

  private TextView text(String value, int size, int style, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setTypeface(null, style);
    return view;
  }

  private LinearLayout.LayoutParams margin(int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, activity.dp(top), 0, 0);
    return params;
  }

  private LinearLayout.LayoutParams sizedMargin(int height, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(height));
    params.setMargins(0, activity.dp(top), 0, 0);
    return params;
  }

  /**
   * Opacity is a 0–1 fraction scaled to alpha, so 0.08 gives round(20.4) = 20 and 1f gives 255.
   * The input color's own alpha is discarded. A strokeColor of 0 means no border.
   */
  private GradientDrawable round(int color, int radius, int strokeColor, float opacity) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(
        Color.argb(
            Math.round(opacity * 255), Color.red(color), Color.green(color), Color.blue(color)));
    drawable.setCornerRadius(activity.dp(radius));
    if (strokeColor != 0) drawable.setStroke(activity.dp(1), strokeColor);
    return drawable;
  }

  /**
   * The result is always opaque and each channel is clamped at 255, for example (200, 100, 50)
   * becomes (250, 140, 60) and (230, 230, 250) becomes (255, 255, 255).
   */
  private int lighten(int color) {
    return Color.rgb(
        Math.min(255, Color.red(color) + 50),
        Math.min(255, Color.green(color) + 40),
        Math.min(255, Color.blue(color) + 10));
  }

  /**
   * Exception messages can be null, so the dialog falls back to a generic failure text.
   */
  private void alert(String message) {
    new AlertDialog.Builder(activity)
        .setTitle("登录提示")
        .setMessage(message == null ? "登录失败" : message)
        .setPositiveButton("知道了", null)
        .show();
  }

  private final Runnable countdown =
      new Runnable() {
        @Override
        public void run() {
          if (remaining <= 0) {
            send.setEnabled(true);
            send.setText(SEND_CODE_LABEL);
            return;
          }
          send.setEnabled(false);
          send.setText(remaining + "s 后重试");
          remaining--;
          timer.postDelayed(this, 1000);
        }
      };

  @Override
  public void destroy() {
    // Dropping every pending message stops countdown ticks from touching the send button after the
    // screen is destroyed.
    timer.removeCallbacksAndMessages(null);
  }

  /**
   * The form is a single RecyclerView item. It is built entirely in onCreateViewHolder, which
   * assigns the screen's view fields, so onBindViewHolder has nothing to do.
   */
  private final class FormAdapter extends RecyclerView.Adapter<FormAdapter.Holder> {
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      LinearLayout root = form();
      root.addView(brandRow());
      root.addView(
          text("欢迎回来", 34, Typeface.BOLD, activity.featureContext().primaryTextColor()),
          margin(18));
      root.addView(
          text("继续你的英语视频学习之旅", 16, Typeface.BOLD, activity.featureContext().secondaryTextColor()),
          margin(8));
      root.addView(channelSelector(), margin(24));
      root.addView(methodSelector(), margin(18));
      targetLabel = text("手机号", 15, Typeface.BOLD, activity.featureContext().primaryTextColor());
      root.addView(targetLabel, margin(20));
      root.addView(targetField(), margin(7));
      fieldTip = text("仅支持中国大陆手机号", 12, Typeface.NORMAL, activity.featureContext().secondaryTextColor());
      root.addView(fieldTip, margin(6));
      credentialLabel =
          text("验证码", 15, Typeface.BOLD, activity.featureContext().primaryTextColor());
      credentialLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
      credentialLabel.setIncludeFontPadding(false);
      forgot = textButton("忘记密码？", activity.featureContext().accentColor());
      forgot.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
      forgot.setTextSize(13);
      forgot.setPadding(0, 0, 0, 0);
      forgot.setIncludeFontPadding(false);
      forgot.setMinHeight(0);
      forgot.setMinimumHeight(0);
      forgot.setOnClickListener(v -> activity.navigate("/forgot-password"));
      LinearLayout credentialHeader = new LinearLayout(activity);
      credentialHeader.setGravity(Gravity.CENTER_VERTICAL);
      credentialHeader.setBaselineAligned(false);
      credentialHeader.addView(credentialLabel, new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
      credentialHeader.addView(forgot, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
      root.addView(credentialHeader, sizedMargin(44, 0));
      root.addView(credentialField(), margin(0));
      root.addView(agreementRow(), margin(14));
      login = gradientButton(LOGIN_LABEL);
      login.setOnClickListener(v -> login());
      root.addView(login, sizedMargin(58, 18));
      // Apply the current channel and method to the newly built views; until this runs they show
      // the defaults passed at creation.
      updateMode();
      return new Holder(root);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {}

    @Override
    public int getItemCount() {
      return 1;
    }

    final class Holder extends RecyclerView.ViewHolder {
      Holder(View itemView) {
        super(itemView);
      }
    }
  }

  static final class SelectionListener implements AdapterView.OnItemSelectedListener {
    private final Runnable action;

    SelectionListener(Runnable action) {
      this.action = action;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      action.run();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
  }
}
