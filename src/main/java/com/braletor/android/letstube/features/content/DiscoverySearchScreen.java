/*
 * Searches albums, creators and videos through the "/search" endpoint and shows the results in two
 * forms: a full screen inside the activity's list, and a bottom-sheet dialog run by
 * SheetController. Each form puts a one-row header adapter (text input plus type tabs) above a
 * results adapter through a ConcatAdapter, and both adapters share one model list. Typing is
 * debounced for 300 ms before a request goes out, and a generation counter drops replies that
 * arrive after a newer search, a clear or a teardown. A runtime-policy fetch sets reviewMode,
 * which decides whether the third tab filters videos or creators.
 */
package com.braletor.android.letstube.features.content;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.features.NativeSegmentedControl;
import com.braletor.android.letstube.nativecore.NativeApiClient;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen form of the search: the constructor wires the activity's list, start loads the policy
 * flag, and destroy cancels pending work.
 */
public final class DiscoverySearchScreen implements NativeFeatureScreen {

  private final NativeFeatureActivity activity;
  /**
   * Posts the debounced search runnable on the main looper; removeCallbacks on the same handler
   * cancels it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final HeaderAdapter header;
  private final ResultsAdapter results;
  /**
   * Results read by ResultsAdapter by position; search callbacks clear and refill this list in
   * place, then notify the adapter.
   */
  private final List<NativeContentAdapter.Model> models = new ArrayList<>();
  /**
   * The one debounced search waiting to run; each keystroke cancels it and replaces it.
   */
  private Runnable pendingSearch;
  /**
   * Request counter. Each search and each clear or teardown increments it, and a callback applies
   * its reply only if its captured value still matches. Example: a search for "ab" takes 1 and one
   * for "abc" takes 2; if the "ab" reply lands last, 1 != 2 and it is ignored.
   */
  private int generation;
  /**
   * Taken from the runtime policy's "active" flag; picks the third tab's type ("video" or
   * "creator") and the input hint.
   */
  private boolean reviewMode;
  /**
   * Sent as the type query parameter; the tabs set it to "all", "album", or the third tab's type.
   */
  private String activeType = "all";

  /**
   * Header and results share one RecyclerView, so the header is always adapter position 0 and
   * results follow it.
   */
  public DiscoverySearchScreen(NativeFeatureActivity activity) {
    this.activity = activity;
    header = new HeaderAdapter();
    results = new ResultsAdapter();
    activity.list().setLayoutManager(new LinearLayoutManager(activity));
    activity.list().setAdapter(new ConcatAdapter(header, results));
  }

  /**
   * Opens the sheet form, whose SheetController keeps its own models, counter and tab state apart
   * from any screen instance.
   */
  public static void showSheet(NativeFeatureActivity activity) {
    new SheetController(activity).show();
  }

  @Override
  public void start() {
    // The list is shown whether the policy call succeeds or fails; on failure reviewMode stays
    // false. On success the header row at position 0 is marked changed so it can pick up the flag.
    activity.api().getObject("/app/runtime-policy", new NativeApiClient.Callback<JSONObject>() {
      @Override public void onSuccess(JSONObject value) {
        reviewMode = value.optBoolean("active");
        header.notifyItemChanged(0);
        activity.showList();
      }
      @Override public void onError(Exception exception) { activity.showList(); }
    });
  }

  /**
   * Blank input increments generation, so in-flight replies no longer match, and clears the
   * results at once. The header counts are left as they are. Other input is searched 300 ms after
   * the last change; typing "cat" quickly posts and cancels twice, and only "cat" is sent.
   */
  private void schedule(String value) {
    if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
    if (value.trim().isEmpty()) {
      generation += 1;
      models.clear();
      results.notifyDataSetChanged();
      return;
    }
    // The lambda captures this keystroke's value, so a later keystroke has to cancel it rather
    // than change it.
    pendingSearch = () -> search(value.trim());
    handler.postDelayed(pendingSearch, 300);
  }

  private void search(String keyword) {
    // Pre-increment, so this request owns the newest generation and every earlier callback becomes
    // stale.
    int request = ++generation;
    // Only the keyword is percent-encoded; activeType is appended as is. Only the first page of up
    // to 50 rows is requested.
    activity.api().getObject(
        "/search?keyword=" + Uri.encode(keyword) + "&type=" + activeType + "&page=1&pageSize=50",
        new NativeApiClient.Callback<JSONObject>() {
          @Override public void onSuccess(JSONObject value) {
            // A reply for an older request is dropped entirely, so it can't overwrite newer
            // results.
            if (request != generation) return;
            models.clear();
            JSONArray rows = value.optJSONArray("list");
            // Rows whose type is unknown, or whose matching nested object is missing, are skipped.
            // The model list can therefore be shorter than "list".
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
              JSONObject row = rows.optJSONObject(i);
              if (row == null) continue;
              String type = row.optString("type");
              if ("album".equals(type) && row.optJSONObject("album") != null) models.add(NativeContentAdapter.Model.album(row.optJSONObject("album")));
              else if ("creator".equals(type) && row.optJSONObject("creator") != null) models.add(NativeContentAdapter.Model.creator(row.optJSONObject("creator")));
              else if ("video".equals(type) && row.optJSONObject("video") != null) models.add(NativeContentAdapter.Model.video(row.optJSONObject("video")));
            }
            // With no "counts", an empty object is passed, optInt gives 0 for every key, and each
            // tab shows zero.
            JSONObject counts = value.optJSONObject("counts");
            header.updateCounts(counts == null ? new JSONObject() : counts);
            results.notifyDataSetChanged();
            activity.showList();
          }
          // Only the current request's failure empties the list; the tab counts keep their
          // previous values.
          @Override public void onError(Exception exception) {
            if (request == generation) {
              models.clear();
              results.notifyDataSetChanged();
              activity.showList();
            }
          }
        });
  }

  /**
   * The third count is read from "videos" in review mode and from "creators" otherwise, and the
   * first tab shows albums plus that count. Example: {albums:3, creators:5} with review off gives
   * "全部 8", "合集 3", "博主 5". Missing keys count as 0.
   */
  private static String[] searchTitles(JSONObject counts, boolean review) {
    int albums = counts.optInt("albums");
    int thirdCount = counts.optInt(review ? "videos" : "creators");
    return new String[] { "全部 " + (albums + thirdCount), "合集 " + albums, (review ? "视频 " : "博主 ") + thirdCount };
  }

  /**
   * Any type other than "all" or "album" maps to segment 2, which covers both "creator" and
   * "video".
   */
  private static int tabIndex(String type) {
    return "all".equals(type) ? 0 : "album".equals(type) ? 1 : 2;
  }

  /**
   * Primary text is bold in the primary text color; secondary text is regular in the secondary
   * color.
   */
  private TextView text(int size, boolean primary) {
    TextView view = new TextView(activity);
    view.setTextSize(size);
    NativeFeatureContext context = activity.featureContext();
    view.setTextColor(primary ? context.primaryTextColor() : context.secondaryTextColor());
    if (primary) view.setTypeface(null, android.graphics.Typeface.BOLD);
    return view;
  }

  /**
   * Full-width, wrap-content params with only a top margin in dp.
   */
  private LinearLayout.LayoutParams top(int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, activity.dp(top), 0, 0);
    return params;
  }

  /**
   * Gives the supplied view all the leftover width (weight 1) and puts a 44 dp close button 8 dp
   * to its right. A click hides the soft keyboard using the button's window token, then runs
   * close. It is static so the sheet form can reuse it.
   */
  private static View closeableRow(
      NativeFeatureActivity activity,
      View searchInput,
      Runnable close) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
    row.addView(searchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    ImageButton button = new ImageButton(activity);
    button.setImageResource(R.drawable.ic_close);
    button.setColorFilter(activity.featureContext().primaryTextColor());
    button.setBackground(activity.ovalBackground(activity.featureContext().cardColor()));
    button.setContentDescription(
        activity.featureContext().localized("关闭搜索", "Close search"));
    button.setOnClickListener(clicked -> {
      InputMethodManager input = (InputMethodManager) activity.getSystemService(
          Context.INPUT_METHOD_SERVICE);
      if (input != null) input.hideSoftInputFromWindow(clicked.getWindowToken(), 0);
      close.run();
    });
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
        activity.dp(44), activity.dp(44));
    closeParams.leftMargin = activity.dp(8);
    row.addView(button, closeParams);
    return row;
  }

  /**
   * Incrementing generation makes every outstanding callback fail its request check and do
   * nothing; the pending debounce is also removed.
   */
  @Override
  public void destroy() {
    generation += 1;
    if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
  }

  /**
   * Sheet form of the same search flow inside a Dialog. It has its own copies of the state fields,
   * and dismissing the dialog invalidates in-flight work.
   */
  private static final class SheetController {
    private final NativeFeatureActivity activity;
    private final Dialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SheetHeaderAdapter header;
    private final SheetResultsAdapter results;
    private final List<NativeContentAdapter.Model> models = new ArrayList<>();
    private Runnable pending;
    private int generation;
    private boolean reviewMode;
    private String activeType = "all";

    SheetController(NativeFeatureActivity activity) {
      this.activity = activity;
      dialog = new Dialog(activity);
      header = new SheetHeaderAdapter();
      results = new SheetResultsAdapter();
    }

    /**
     * The policy is fetched before present builds anything, so the header's hint and tabs see the
     * final reviewMode. A failed fetch still presents, with the flag false.
     */
    void show() {
      activity.api().getObject("/app/runtime-policy", new NativeApiClient.Callback<JSONObject>() {
        @Override public void onSuccess(JSONObject value) {
          reviewMode = value.optBoolean("active");
          present();
        }

        @Override public void onError(Exception exception) {
          present();
        }
      });
    }

    /**
     * Builds the sheet content and shows it. Dismissing cancels the pending debounce and
     * increments generation, so late replies are ignored.
     */
    private void present() {
      RecyclerView list = new RecyclerView(activity);
      list.setLayoutManager(new LinearLayoutManager(activity));
      list.setAdapter(new ConcatAdapter(header, results));
      list.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(24));
      GradientDrawable background = new GradientDrawable();
      background.setColor(activity.featureContext().backgroundColor());
      // Radii come in x/y pairs clockwise from top-left, so only the two top corners get 24 dp and
      // the bottom edge stays square.
      background.setCornerRadii(new float[] { activity.dp(24), activity.dp(24),
          activity.dp(24), activity.dp(24), 0, 0, 0, 0 });
      list.setBackground(background);
      dialog.setContentView(list);
      dialog.setOnDismissListener(ignored -> {
        if (pending != null) handler.removeCallbacks(pending);
        generation += 1;
      });
      // The window is adjusted after show and only when getWindow is non-null. Height is 82% of
      // the display, e.g. 2400 px gives 1968 px, anchored to the bottom. The keyboard is kept
      // visible and the window resizes around it.
      dialog.show();
      if (dialog.getWindow() != null) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setDimAmount(0.45F);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.82F);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        dialog.getWindow().setGravity(android.view.Gravity.BOTTOM);
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      }
    }

    /**
     * Unlike the screen form, clearing also resets the tab counts to zero through an empty JSON
     * object.
     */
    private void schedule(String value) {
      if (pending != null) handler.removeCallbacks(pending);
      String keyword = value.trim();
      if (keyword.isEmpty()) {
        generation += 1;
        models.clear();
        results.notifyDataSetChanged();
        header.updateCounts(new JSONObject());
        return;
      }
      pending = () -> search(keyword);
      handler.postDelayed(pending, 300);
    }

    private void search(String keyword) {
      // The editor action and the tab handler pass trimmed text without checking it, so blank text
      // stops here and sends no request.
      if (keyword.isEmpty()) return;
      int request = ++generation;
      activity.api().getObject(
          "/search?keyword=" + Uri.encode(keyword) + "&type=" + activeType + "&page=1&pageSize=50",
          new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject value) {
              // Also ignored once the dialog is no longer showing, besides the stale-generation
              // check.
              if (request != generation || !dialog.isShowing()) return;
              models.clear();
              JSONArray rows = value.optJSONArray("list");
              if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String type = row.optString("type");
                if ("album".equals(type) && row.optJSONObject("album") != null) {
                  models.add(NativeContentAdapter.Model.album(row.optJSONObject("album")));
                } else if ("creator".equals(type) && row.optJSONObject("creator") != null) {
                  models.add(NativeContentAdapter.Model.creator(row.optJSONObject("creator")));
                } else if ("video".equals(type) && row.optJSONObject("video") != null) {
                  models.add(NativeContentAdapter.Model.video(row.optJSONObject("video")));
                }
              }
              JSONObject counts = value.optJSONObject("counts");
              header.updateCounts(counts == null ? new JSONObject() : counts);
              results.notifyDataSetChanged();
            }

            // A current failure empties the list and zeroes the tab counts.
            @Override public void onError(Exception exception) {
              if (request == generation) {
                models.clear();
                results.notifyDataSetChanged();
                header.updateCounts(new JSONObject());
              }
            }
          });
    }

    private TextView sheetText(String value, int size, boolean strong) {
      TextView view = new TextView(activity);
      view.setText(value);
      view.setTextSize(size);
      NativeFeatureContext context = activity.featureContext();
      view.setTextColor(strong ? context.primaryTextColor() : context.secondaryTextColor());
      if (strong) view.setTypeface(null, android.graphics.Typeface.BOLD);
      return view;
    }

    /**
     * Single-row header of the sheet. It keeps the input and tabs so the tabs can be rebuilt, and
     * keeps the last counts so a rebuild shows them again.
     */
    private final class SheetHeaderAdapter
        extends RecyclerView.Adapter<SheetHeaderAdapter.Holder> {
      private EditText input;
      private NativeSegmentedControl tabs;
      private JSONObject counts = new JSONObject();

      @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(12));

        // A 40×5 dp rounded grip bar centered above the title.
        View grabber = new View(activity);
        GradientDrawable grip = new GradientDrawable();
        grip.setColor(activity.featureContext().secondaryTextColor());
        grip.setCornerRadius(activity.dp(3));
        grabber.setBackground(grip);
        LinearLayout.LayoutParams gripParams = new LinearLayout.LayoutParams(
            activity.dp(40), activity.dp(5));
        gripParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        gripParams.setMargins(0, 0, 0, activity.dp(12));
        root.addView(grabber, gripParams);

        RecyclerView.LayoutParams rootParams = new RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(rootParams);
        // The title takes the weighted slot in the close row, and the button dismisses the dialog,
        // which runs its dismiss listener.
        TextView title = sheetText("搜索", 22, true);
        root.addView(closeableRow(activity, title, dialog::dismiss),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44)));

        input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(reviewMode ? "搜索合集和视频" : "搜索合集和博主");
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setTextColor(activity.featureContext().primaryTextColor());
        input.setHintTextColor(activity.featureContext().secondaryTextColor());
        input.setBackground(activity.cardBackground());
        input.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        // The top margin is set afterwards on the params that addView stored.
        root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(52)));
        ((LinearLayout.LayoutParams) input.getLayoutParams()).topMargin = activity.dp(16);

        tabs = new NativeSegmentedControl(activity, 38);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
            activity.dp(260), ViewGroup.LayoutParams.WRAP_CONTENT);
        tabParams.setMargins(0, activity.dp(10), 0, 0);
        root.addView(tabs, tabParams);
        // Runs after tabs is assigned, so the null guard in buildTabs lets the segments through.
        buildTabs();

        input.addTextChangedListener(new TextWatcher() {
          public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
          public void onTextChanged(CharSequence value, int start, int before, int count) {
            schedule(String.valueOf(value));
          }
          public void afterTextChanged(Editable value) {}
        });
        // The search key skips the debounce: it cancels the pending search and searches now, and
        // returning true consumes the action.
        input.setOnEditorActionListener((view, action, event) -> {
          if (pending != null) handler.removeCallbacks(pending);
          search(input.getText().toString().trim());
          return true;
        });
        // Posted so focus is requested after the view is attached.
        input.post(() -> input.requestFocus());
        return new Holder(root);
      }

      /**
       * types is index-aligned with searchTitles, so segment i selects types[i]. Picking a tab
       * stores the type and re-searches the current text, and blank text stops in search's guard.
       */
      private void buildTabs() {
        if (tabs == null) return;
        String[] types = new String[] { "all", "album", reviewMode ? "video" : "creator" };
        tabs.setSegments(
            DiscoverySearchScreen.searchTitles(counts, reviewMode),
            DiscoverySearchScreen.tabIndex(activeType),
            index -> {
              activeType = types[index];
              if (input != null) search(input.getText().toString().trim());
            });
      }

      @Override public void onBindViewHolder(Holder holder, int position) {}
      @Override public int getItemCount() { return 1; }
      /**
       * Stores the counts before rebuilding, so later buildTabs calls reuse them.
       */
      void updateCounts(JSONObject value) {
        counts = value;
        buildTabs();
      }
      final class Holder extends RecyclerView.ViewHolder {
        Holder(View view) { super(view); }
      }
    }

    /**
     * Result rows for the sheet: a 64 dp image, a title, a badge and meta text, and a chevron, in
     * an 88 dp card.
     */
    private final class SheetResultsAdapter
        extends RecyclerView.Adapter<SheetResultsAdapter.Holder> {
      @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(16), activity.dp(10), activity.dp(12), activity.dp(10));
        row.setBackground(activity.cardBackground());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(88));
        params.setMargins(activity.dp(8), 0, activity.dp(8), activity.dp(7));
        row.setLayoutParams(params);

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setClipToOutline(true);
        row.addView(image, new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(activity.dp(14), 0, 0, 0);
        TextView title = sheetText("", 16, true);
        title.setMaxLines(2);
        TextView badge = sheetText("", 12, true);
        badge.setTextColor(activity.featureContext().accentColor());
        TextView meta = sheetText("", 13, false);
        text.addView(title);
        text.addView(badge);
        text.addView(meta);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView chevron = sheetText("", 28, false);
        NativeSymbols.icon(chevron, R.drawable.ic_chevron_right, 16);
        row.addView(chevron);
        return new Holder(row, image, title, badge, meta);
      }

      /**
       * The badge label and meta suffix depend on the kind; only creators get " 个视频" after meta. A
       * click dismisses the dialog first, which also invalidates pending searches, then navigates.
       */
      @Override public void onBindViewHolder(Holder holder, int position) {
        NativeContentAdapter.Model model = models.get(position);
        holder.title.setText(model.title);
        holder.badge.setText(model.kind == NativeContentAdapter.Kind.CREATOR ? "博主"
            : model.kind == NativeContentAdapter.Kind.VIDEO ? "视频" : "合集");
        holder.meta.setText(model.kind == NativeContentAdapter.Kind.CREATOR
            ? model.meta + " 个视频" : model.meta);
        NativeContentAdapter.loadImage(holder.image,
            activity.api().resolveUrl(model.image), activity.api().authorizationHeader());
        holder.itemView.setOnClickListener(ignored -> {
          dialog.dismiss();
          activity.navigate(model.destination);
        });
      }

      @Override public int getItemCount() { return models.size(); }

      final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView badge;
        final TextView meta;

        Holder(View view, ImageView image, TextView title, TextView badge, TextView meta) {
          super(view);
          this.image = image;
          this.title = title;
          this.badge = badge;
          this.meta = meta;
        }
      }
    }
  }

  /**
   * Header of the screen form. The input takes the weighted slot in the close row, and the button
   * calls activity::closeWithState.
   */
  private final class HeaderAdapter extends RecyclerView.Adapter<HeaderAdapter.Holder> {
    private EditText input;
    private NativeSegmentedControl tabs;

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      LinearLayout root = new LinearLayout(activity);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setPadding(
          activity.dp(12),
          activity.dp(28),
          activity.dp(12),
          activity.dp(12));
      root.setLayoutParams(new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

      input = new EditText(activity);
      input.setSingleLine(true);
      input.setHint(reviewMode ? "搜索合集和视频" : "搜索合集和博主");
      input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      input.setTextColor(activity.featureContext().primaryTextColor());
      input.setHintTextColor(activity.featureContext().secondaryTextColor());
      input.setBackground(activity.cardBackground());
      input.setPadding(activity.dp(16), 0, activity.dp(16), 0);
      root.addView(closeableRow(activity, input, activity::closeWithState),
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(52)));

      tabs = new NativeSegmentedControl(activity, 38);
      LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
          activity.dp(260),
          ViewGroup.LayoutParams.WRAP_CONTENT);
      tabParams.topMargin = activity.dp(10);
      root.addView(tabs, tabParams);
      // The first build uses empty counts, so every tab starts at zero.
      buildTabs(new JSONObject());

      input.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

        public void onTextChanged(CharSequence value, int start, int before, int count) {
          schedule(String.valueOf(value));
        }

        public void afterTextChanged(Editable value) {}
      });
      // Runs the search immediately on the search key, without the blank check that the sheet's
      // search has.
      input.setOnEditorActionListener((view, action, event) -> {
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        search(input.getText().toString().trim());
        return true;
      });
      input.post(() -> input.requestFocus());
      return new Holder(root);
    }

    @Override public void onBindViewHolder(Holder holder, int position) {}
    /**
     * Counts are not stored here; each call rebuilds from the value passed in. A tab change
     * re-searches only when the input has non-blank text.
     */
    private void buildTabs(JSONObject counts) {
      if (tabs == null) return;
      String[] types = new String[] { "all", "album", reviewMode ? "video" : "creator" };
      tabs.setSegments(
          DiscoverySearchScreen.searchTitles(counts, reviewMode),
          DiscoverySearchScreen.tabIndex(activeType),
          index -> {
            activeType = types[index];
            if (input != null && !input.getText().toString().trim().isEmpty()) {
              search(input.getText().toString().trim());
            }
          });
    }

    void updateCounts(JSONObject value) {
      buildTabs(value);
    }
    @Override public int getItemCount() { return 1; }
    final class Holder extends RecyclerView.ViewHolder {
      Holder(View view) { super(view); }
    }
  }

  /**
   * Screen result rows, laid out like the sheet's rows except that badge and meta get a 2 dp top
   * margin.
   */
  private final class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.Holder> {
    @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(android.view.Gravity.CENTER_VERTICAL);
      row.setPadding(activity.dp(16), activity.dp(10), activity.dp(12), activity.dp(10));
      row.setBackground(activity.cardBackground());
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(88));
      params.setMargins(activity.dp(8), 0, activity.dp(8), activity.dp(7));
      row.setLayoutParams(params);
      ImageView image = new ImageView(activity);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setClipToOutline(true);
      row.addView(image, new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)));
      LinearLayout text = new LinearLayout(activity);
      text.setOrientation(LinearLayout.VERTICAL);
      text.setPadding(activity.dp(14), 0, 0, 0);
      TextView title = DiscoverySearchScreen.this.text(16, true);
      title.setMaxLines(2);
      TextView badge = DiscoverySearchScreen.this.text(12, true);
      badge.setTextColor(activity.featureContext().accentColor());
      TextView meta = DiscoverySearchScreen.this.text(13, false);
      text.addView(title);
      text.addView(badge, top(2));
      text.addView(meta, top(2));
      row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      TextView chevron = DiscoverySearchScreen.this.text(28, false);
      NativeSymbols.icon(chevron, R.drawable.ic_chevron_right, 16);
      row.addView(chevron);
      return new Holder(row, image, title, badge, meta);
    }

    /**
     * Same badge and meta rules as the sheet rows, but a click only navigates; the screen stays in
     * place.
     */
    @Override public void onBindViewHolder(Holder holder, int position) {
      NativeContentAdapter.Model model = models.get(position);
      holder.title.setText(model.title);
      holder.badge.setText(model.kind == NativeContentAdapter.Kind.CREATOR ? "博主"
          : model.kind == NativeContentAdapter.Kind.VIDEO ? "视频" : "合集");
      holder.meta.setText(model.kind == NativeContentAdapter.Kind.CREATOR
          ? model.meta + " 个视频" : model.meta);
      NativeContentAdapter.loadImage(holder.image,
          activity.api().resolveUrl(model.image), activity.api().authorizationHeader());
      holder.itemView.setOnClickListener(view -> activity.navigate(model.destination));
    }

    @Override public int getItemCount() { return models.size(); }
    final class Holder extends RecyclerView.ViewHolder {
      final ImageView image; final TextView title; final TextView badge; final TextView meta;
      Holder(View view, ImageView image, TextView title, TextView badge, TextView meta) {
        super(view); this.image = image; this.title = title; this.badge = badge; this.meta = meta;
      }
    }
  }
}
