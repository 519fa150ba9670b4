/*
 * Shows a modal dialog that records the user's voice for one subtitle segment and uploads it. The
 * record button toggles: the first tap creates a MediaRecorder that writes AAC audio into a new
 * cache file. The second tap stops it and passes the file and segment to uploadRecording. Its
 * callback either tells the Listener and closes the dialog, or shows the error and enables the
 * button again. The recorder field is the state flag: non-null means recording. Every path that
 * ends a recording, including dismissal, releases it and sets it back to null.
 */
package com.braletor.android.letstube.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

final class NativeRecordingDialog {
    interface Listener {
        void onSaved();
        void onError(String message);
    }

    private final Context context;
    private final Dialog dialog;
    private final PlayerModels.Subtitle segment;
    private final PlayerApiClient api;
    private final Listener listener;
    /**
     * Null whenever no recording is in progress; toggle relies on this.
     */
    private MediaRecorder recorder;
    /**
     * Replaced on each start, so it always points at the latest recording.
     */
    private File file;
    private TextView status;
    private Button recordButton;

    NativeRecordingDialog(Context context, PlayerModels.Subtitle segment, PlayerApiClient api, Listener listener) {
        this.context = context;
        this.segment = segment;
        this.api = api;
        this.listener = listener;
        // Built in the constructor so status and recordButton exist before any click can reach
        // them.
        dialog = createDialog();
    }

    void show() {
        dialog.show();
        // The layout is set after show, when the window exists, making the dialog full width.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private Dialog createDialog() {
        Dialog result = new Dialog(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(28), dp(24), dp(24));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = text("跟读录音", 22);
        title.setTypeface(null, Typeface.BOLD);
        TextView segmentText = text(segment.textEn, 18);
        segmentText.setPadding(0, dp(18), 0, dp(18));
        status = text("准备好后开始录音", 15);
        status.setTextColor(Color.GRAY);
        recordButton = new Button(context);
        recordButton.setText("开始录音");
        recordButton.setOnClickListener(view -> toggle());
        Button close = new Button(context);
        close.setText("关闭");
        close.setOnClickListener(view -> dismiss());
        root.addView(title);
        root.addView(segmentText);
        root.addView(status);
        root.addView(recordButton, match(dp(56)));
        root.addView(close, match(dp(52)));
        result.setContentView(root);
        // Closing mid-recording still frees the microphone; the cache file is left in place.
        result.setOnDismissListener(ignored -> releaseRecorder());
        return result;
    }

    private void toggle() {
        if (recorder != null) stopAndUpload();
        else startRecording();
    }

    private void startRecording() {
        try {
            // The millisecond timestamp gives each attempt a separate file name.
            file = new File(context.getCacheDir(), "letstube-" + System.currentTimeMillis() + ".m4a");
            // API 31 and later take the context constructor; older versions use the no-argument
            // one.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
            // MediaRecorder requires this order: source, then format, then encoder and its
            // settings, then the output file, prepare and start. Mono audio at 16 kHz is recorded.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            status.setText("正在录音…");
            recordButton.setText("结束并提交");
        } catch (Exception exception) {
            // A failure anywhere, such as a denied microphone, leaves recorder null, so the next
            // tap tries to start again.
            releaseRecorder();
            status.setText(message(exception));
        }
    }

    private void stopAndUpload() {
        // A failing stop() leaves a file with no audio: the recorder is released and nothing is
        // uploaded, so the next tap starts again.
        try { recorder.stop(); } catch (Exception exception) {
            releaseRecorder();
            status.setText(message(exception));
            recordButton.setText("开始录音");
            return;
        }
        releaseRecorder();
        // Disabled while uploading so a tap cannot start a new recording before the result
        // arrives.
        recordButton.setEnabled(false);
        status.setText("正在上传并生成评测…");
        api.uploadRecording(file, segment, new PlayerApiClient.Callback<PlayerModels.Recording>() {
            @Override public void onSuccess(PlayerModels.Recording value) {
                listener.onSaved();
                dismiss();
            }

            @Override public void onError(Exception exception) {
                // recorder is already null here, so the next tap starts a fresh recording.
                recordButton.setEnabled(true);
                status.setText(message(exception));
                listener.onError(message(exception));
            }
        });
    }

    private void dismiss() {
        // The check keeps the callbacks and the close button from dismissing twice.
        if (dialog.isShowing()) dialog.dismiss();
    }

    private void releaseRecorder() {
        if (recorder == null) return;
        // Release errors are ignored, and the field is cleared either way.
        try { recorder.release(); } catch (Exception ignored) {}
        recorder = null;
    }

    private TextView text(String value, int sp) {
        TextView result = new TextView(context);
        result.setText(value);
        result.setTextSize(sp);
        result.setGravity(Gravity.CENTER);
        return result;
    }

    private LinearLayout.LayoutParams match(int height) {
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        result.topMargin = dp(14);
        return result;
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.75, 24 dp becomes 66 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private String message(Exception exception) {
        // A fixed message is used when the exception carries none.
        return exception.getMessage() == null ? "录音失败，请稍后重试" : exception.getMessage();
    }
}
