package com.braletor.android.letstube.features.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.nativecore.NativeListDiff;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Grid cards for albums, creators and videos: image, title and meta, one column each. A tap hands
 * the card's Model to the listener, which navigates to its destination.
 */
public final class NativeContentAdapter extends RecyclerView.Adapter<NativeContentAdapter.Holder> {
    public enum Kind { ALBUM, CREATOR, VIDEO }

    public interface Listener {
        void open(Model model);
    }

    public static final class Model {
        public final Kind kind;
        public final String id;
        public final String title;
        /** For creators a bare video count; otherwise the text shown under the title. */
        public final String meta;
        /** The raw image URL; callers resolve it before loading. */
        public final String image;
        /** The app path the card opens. */
        public final String destination;

        private Model(Kind kind, String id, String title, String meta, String image, String destination) {
            this.kind = kind;
            this.id = id;
            this.title = title;
            this.meta = meta;
            this.image = image;
            this.destination = destination;
        }

        /** A home item with sourceAlbumId stands for that album. */
        public static Model album(JSONObject value) {
            String id = value.optString("sourceAlbumId", value.optString("id"));
            return new Model(Kind.ALBUM, id, value.optString("title"),
                    value.optInt("itemCount") + " 个视频", value.optString("cover"), "/album/" + id);
        }

        public static Model creator(JSONObject value) {
            String id = value.optString("id");
            return new Model(Kind.CREATOR, id, value.optString("name"),
                    String.valueOf(value.optInt("videoCount")), value.optString("avatar"), "/creator/" + id);
        }

        public static Model video(JSONObject value) {
            String id = value.optString("id");
            int seconds = value.optInt("duration");
            return new Model(Kind.VIDEO, id, value.optString("title"),
                    String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60),
                    value.optString("cover"), "/player/" + id);
        }
    }

    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);

    private final NativeFeatureActivity activity;
    private final Listener listener;
    @Nullable private final Listener longPress;
    private final NativeListDiff diff = new NativeListDiff();
    private List<Model> models = new ArrayList<>();
    private int columns = 2;
    private int outerStart;
    private int outerEnd;
    private int firstTop;
    private int columnGap;
    private int rowGap;

    public NativeContentAdapter(NativeFeatureActivity activity, Listener listener, @Nullable Listener longPress) {
        this.activity = activity;
        this.listener = listener;
        this.longPress = longPress;
    }

    /** In dp: the outer start and end edges, the top of the first row, and the gaps between cards. */
    public void setGridSpacing(int outerStart, int outerEnd, int firstTop, int columnGap, int rowGap) {
        this.outerStart = outerStart;
        this.outerEnd = outerEnd;
        this.firstTop = firstTop;
        this.columnGap = columnGap;
        this.rowGap = rowGap;
    }

    public void setGridColumns(int columns) {
        this.columns = Math.max(1, columns);
    }

    /** The list is copied, so callers may keep changing theirs; append adds to the shown cards. */
    public void setModels(List<Model> values, boolean append) {
        List<Model> next = new ArrayList<>(append ? models : new ArrayList<>());
        next.addAll(values);
        models = next;
        List<String> keys = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        for (Model model : next) {
            keys.add(model.kind + ":" + model.id);
            contents.add(model.title + "\n" + model.meta + "\n" + model.image + "\n" + model.destination);
        }
        diff.submit(this, keys, contents);
    }

    public int size() {
        return models.size();
    }

    @Override public int getItemCount() {
        return models.size();
    }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(activity.cardBackground());
        card.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(10));
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setClipToOutline(true);
        card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(96)));
        TextView title = new TextView(activity);
        title.setTextSize(14);
        title.setMaxLines(2);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(activity.featureContext().primaryTextColor());
        title.setPadding(0, activity.dp(6), 0, 0);
        card.addView(title);
        TextView meta = new TextView(activity);
        meta.setTextSize(12);
        meta.setTextColor(activity.featureContext().secondaryTextColor());
        card.addView(meta);
        return new Holder(card, image, title, meta);
    }

    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        Model model = models.get(position);
        holder.title.setText(model.title);
        holder.meta.setText(model.kind == Kind.CREATOR ? model.meta + " 个视频" : model.meta);
        loadImage(holder.image, activity.api().resolveUrl(model.image), activity.api().authorizationHeader());
        int column = position % columns;
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        params.setMargins(
                activity.dp(column == 0 ? outerStart : columnGap / 2),
                activity.dp(position < columns ? firstTop : rowGap),
                activity.dp(column == columns - 1 ? outerEnd : columnGap / 2),
                0);
        holder.itemView.setOnClickListener(view -> listener.open(model));
        holder.itemView.setOnLongClickListener(longPress == null ? null : view -> {
            longPress.open(model);
            return true;
        });
    }

    /**
     * Loads the image off the main thread, sending the Authorization header when it is not empty.
     * The view remembers the URL it was last asked for, so a recycled view never shows an older
     * image.
     */
    public static void loadImage(ImageView view, String url, String authorizationHeader) {
        view.setTag(url);
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        IMAGES.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (authorizationHeader != null && !authorizationHeader.isEmpty()) {
                    connection.setRequestProperty("Authorization", authorizationHeader);
                }
                if (connection.getResponseCode() == 200) {
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                }
                connection.disconnect();
            } catch (Exception ignored) {
                // A failed image leaves the view empty.
            }
            Bitmap loaded = bitmap;
            if (loaded != null) {
                view.post(() -> {
                    if (url.equals(view.getTag())) view.setImageBitmap(loaded);
                });
            }
        });
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView meta;

        Holder(View itemView, ImageView image, TextView title, TextView meta) {
            super(itemView);
            this.image = image;
            this.title = title;
            this.meta = meta;
        }
    }
}
