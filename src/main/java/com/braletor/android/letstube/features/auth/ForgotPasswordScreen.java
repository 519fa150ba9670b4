/*
 * Builds the password-reset form and sends the reset requests for either an email or a mainland
 * China phone account. The form is one RecyclerView row, whose adapter creates every input and
 * button and stores them in the screen's fields. `send` and `reset` then read those fields. Both
 * share `body`, which reads the channel spinner, so the row must exist before either button acts.
 * Phone input is rewritten as the user types through `PhoneNumberNormalizer.mainlandLocal`.
 * `normalizingPhone` keeps that rewrite from re-entering itself.
 */
package com.braletor.android.letstube.features.auth;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.nativecore.NativeApiClient;

import org.json.JSONObject;

public final class ForgotPasswordScreen implements NativeFeatureScreen {
  private final NativeFeatureActivity activity;
  private Spinner channel;
  private EditText target;
  private EditText code;
  private EditText password;
  private EditText confirm;
  private Button send;
  private Button save;
  /**
   * Set only while the watcher replaces the text itself, so the `afterTextChanged` call fired by
   * that replacement returns at once.
   */
  private boolean normalizingPhone;

  public ForgotPasswordScreen(NativeFeatureActivity activity) {
    this.activity = activity;
    // The layout manager is set here, once per screen; `start` only attaches the adapter.
    activity.list().setLayoutManager(new LinearLayoutManager(activity));
  }

  @Override
  public void start() {
    activity.list().setAdapter(new FormAdapter());
    activity.showList();
  }

  @Override
  public void destroy() {}

  /**
   * A single-row adapter whose only view is the whole form. It builds the form in
   * `onCreateViewHolder` and binds no data, so the outer fields point at whatever row was created
   * last.
   */
  private final class FormAdapter extends RecyclerView.Adapter<FormAdapter.Holder> {
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setPadding(activity.dp(20), activity.dp(24), activity.dp(20), activity.dp(28));
      layout.setBackground(activity.cardBackground());
      TextView hint = new TextView(activity);
      hint.setText("验证码将发送到当前绑定账号。新密码至少 8 位，并包含字母和数字。");
      hint.setTextColor(activity.featureContext().secondaryTextColor());
      hint.setTextSize(15);
      layout.addView(hint);
      channel = new Spinner(activity);
      channel.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
          new String[] { "邮箱", "手机号" }));
      layout.addView(channel, margin(18));
      target = field("邮箱地址",
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      target.setAutofillHints("emailAddress");
      // While the phone channel (position 1) is selected, each edit is normalized in place. For
      // example, "+86 138-0013-8000" becomes "13800138000", and the cursor is moved to the end.
      target.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

        public void onTextChanged(CharSequence value, int start, int before, int count) {}

        public void afterTextChanged(Editable value) {
          // Returns early in email mode and during the watcher's own replacement. Without the
          // flag, `value.replace` would call back into this method.
          if (channel.getSelectedItemPosition() != 1 || normalizingPhone) return;
          String local = PhoneNumberNormalizer.mainlandLocal(value.toString());
          // Skipping unchanged text stops a replace, and the cursor jump it causes, on every
          // keystroke.
          if (local.contentEquals(value)) return;
          normalizingPhone = true;
          value.replace(0, value.length(), local);
          target.setSelection(local.length());
          normalizingPhone = false;
        }
      });
      layout.addView(target, margin(10));
      code = field("6 位验证码", InputType.TYPE_CLASS_NUMBER);
      layout.addView(code, margin(10));
      password = field("新密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      layout.addView(password, margin(10));
      confirm = field("再次输入新密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      layout.addView(confirm, margin(10));
      send = button("获取验证码", false);
      send.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          send();
        }
      });
      layout.addView(send, margin(12));
      save = button("重置密码", true);
      save.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          reset();
        }
      });
      layout.addView(save, margin(10));
      // Switching channel changes the hint, the keyboard type and the autofill hint of the same
      // target field. The field's text is left as it was.
      channel.setOnItemSelectedListener(new LoginScreen.SelectionListener(() -> {
        boolean phone = channel.getSelectedItemPosition() == 1;
        target.setHint(phone ? "中国大陆手机号" : "邮箱地址");
        target.setInputType(phone ? InputType.TYPE_CLASS_PHONE
            : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        target.setAutofillHints(phone ? "phone" : "emailAddress");
      }));
      return new Holder(layout);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {}

    @Override
    public int getItemCount() {
      return 1;
    }

    final class Holder extends RecyclerView.ViewHolder {
      Holder(View view) {
        super(view);
      }
    }
  }

  private void send() {
    // Only checks that the field is not blank. Format is not checked here; `body` normalizes phone
    // numbers before sending.
    if (target.getText().toString().trim().isEmpty()) {
      alert("请输入账号");
      return;
    }
    // Stays disabled until one of the callbacks re-enables it, which blocks duplicate code
    // requests while one is in flight.
    send.setEnabled(false);
    activity.api().postObject("/auth/verification-codes", body("purpose", "PASSWORD_RESET"),
        new NativeApiClient.Callback<JSONObject>() {
          public void onSuccess(JSONObject response) {
            // `optString` returns "" when the key is absent, so the code field is filled in only
            // when the response carries a `debugCode`.
            String debugCode = response.optString("debugCode");
            if (!debugCode.isEmpty()) {
              code.setText(debugCode);
            }
            send.setEnabled(true);
            send.setText("重新发送验证码");
          }

          public void onError(Exception error) {
            send.setEnabled(true);
            alert(error.getMessage());
          }
        });
  }

  private void reset() {
    String newPassword = password.getText().toString();
    // The two entries must match, be at least 8 characters long and contain a Latin letter and a
    // digit. For example, "abc12345" passes and "abcdefgh" fails the digit check. The verification
    // code itself is not checked before sending.
    if (!newPassword.equals(confirm.getText().toString())
        || newPassword.length() < 8
        || !newPassword.matches(".*[A-Za-z].*")
        || !newPassword.matches(".*\\d.*")) {
      alert("请确认两次密码一致，且至少 8 位并包含字母和数字");
      return;
    }
    save.setEnabled(false);
    JSONObject body = body("code", code.getText().toString());
    try {
      body.put("newPassword", newPassword);
    } catch (Exception ignored) {}
    // On success the button stays disabled, and the dialog's only action navigates to "/login". On
    // error it is re-enabled so the user can retry.
    activity.api().postObject("/auth/password-reset", body, new NativeApiClient.Callback<JSONObject>() {
      public void onSuccess(JSONObject response) {
        new AlertDialog.Builder(activity).setTitle("重置成功").setMessage("请使用新密码登录")
            .setPositiveButton("去登录", (dialog, which) -> activity.navigate("/login")).show();
      }

      public void onError(Exception error) {
        save.setEnabled(true);
        alert(error.getMessage());
      }
    });
  }

  /**
   * Shared request builder. `codeKey` lets `send` put "purpose" and `reset` put "code" under the
   * same channel and target fields. A phone target is normalized again and gets "countryCode"
   * "+86"; an email is only trimmed. Any `JSONException` is swallowed and the partly filled object
   * is returned.
   */
  private JSONObject body(String codeKey, String codeValue) {
    JSONObject body = new JSONObject();
    try {
      boolean phone = channel.getSelectedItemPosition() == 1;
      body.put("channel", phone ? "PHONE" : "EMAIL");
      body.put("target", phone
          ? PhoneNumberNormalizer.mainlandLocal(target.getText().toString())
          : target.getText().toString().trim());
      body.put(codeKey, codeValue);
      if (phone) body.put("countryCode", "+86");
    } catch (Exception ignored) {}
    return body;
  }

  private EditText field(String hint, int inputType) {
    EditText field = new EditText(activity);
    field.setHint(hint);
    field.setSingleLine(true);
    field.setInputType(inputType);
    field.setTextColor(activity.featureContext().primaryTextColor());
    field.setHintTextColor(activity.featureContext().secondaryTextColor());
    return field;
  }

  private Button button(String label, boolean primary) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(primary ? Color.WHITE : activity.featureContext().accentColor());
    if (primary) button.setBackgroundColor(activity.featureContext().accentColor());
    return button;
  }

  /**
   * Layout params that are full width and wrap content, with only a top margin converted from dp.
   */
  private LinearLayout.LayoutParams margin(int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, activity.dp(topDp), 0, 0);
    return params;
  }

  private void alert(String message) {
    new AlertDialog.Builder(activity).setTitle("提示")
        .setMessage(message == null ? "操作失败" : message)
        .setPositiveButton("知道了", null).show();
  }
}
