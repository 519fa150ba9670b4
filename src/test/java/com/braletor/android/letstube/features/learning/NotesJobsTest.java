/*
 * Tests the notes screen against the seeded notes: paging, the two display modes, editing, blank
 * edits, deleting, and opening a note in the player. open signs in a fresh account, launches
 * /notes and takes the second adapter of the list's ConcatAdapter as the timeline. The timeline's
 * rows are notes and section rows, and notes() counts only the notes. The first page holds 20
 * notes, and scrolling far down loads the other 2.
 */
package com.braletor.android.letstube.features.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ConcatAdapter;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.player.NativePlayerActivity;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each new account starts with the 22 notes (on 18 subtitles) of stubs/seed/notes.json. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {
    @Rule public final AndroidHost host = new AndroidHost();
    private NativeFeatureActivity screen;
    private NotesTimelineAdapter timeline;

    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    private void open() throws Exception {
        TestAccounts.signIn();
        screen = (NativeFeatureActivity) host.launch("/notes");
        // The cast expects index 1 of the ConcatAdapter to be NotesTimelineAdapter; another
        // adapter order fails here with a ClassCastException.
        timeline = (NotesTimelineAdapter) ((ConcatAdapter) screen.list().getAdapter()).getAdapters().get(1);
        AndroidHost.waitFor("the first page", () -> notes() == 20);
    }

    private int notes() {
        int count = 0;
        for (int i = 0; i < timeline.getItemCount(); i++) if (!timeline.isSection(i)) count++;
        return count;
    }

    private void nextPage() {
        // Scrolls far enough to reach the end and load the rest.
        screen.list().scrollBy(0, 50000);
        AndroidHost.waitFor("the second page", () -> notes() == 22);
    }

    @Test
    public void browseBothModesAcrossPages() throws Exception {
        open();
        assertTrue(AndroidHost.texts(screen).contains("22 条笔记 · 18 条字幕"));
        nextPage();
        // The 22 notes plus 18 section rows, one per subtitle, in the default mode.
        assertEquals(22 + 18, timeline.getItemCount());
        screen.list().scrollToPosition(0);
        AndroidHost.idle();
        // Scrolls back to the top first, so the 按时间 toggle is laid out and can be found.
        AndroidHost.find(screen, "按时间").performClick();
        // Switching mode loads from the first page again, so the count returns to 20.
        AndroidHost.waitFor("the time mode", () -> notes() == 20);
        assertTrue(timeline.isSection(0));
        nextPage();
        screen.list().scrollToPosition(screen.list().getAdapter().getItemCount() - 1);
        AndroidHost.idle();
        assertTrue(AndroidHost.texts(screen.list()).contains("已经到底了"));
    }

    /** Types the text into the first note's edit dialog and taps save. */
    private AlertDialog edit(String text) {
        // Clicks the first 编辑 found in the list.
        AndroidHost.find(screen, "编辑").performClick();
        AndroidHost.idle();
        AlertDialog dialog = AndroidHost.dialog();
        TestAccounts.first(dialog, EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void editNote() throws Exception {
        open();
        AlertDialog dialog = edit("Say it politely");
        AndroidHost.waitFor("the saved note", () -> !dialog.isShowing() && AndroidHost.find(screen.list(), "Say it politely") != null);
        // The result intent's changed list names notes after a save.
        assertTrue(shadowOf(screen).getResultIntent().getStringArrayListExtra("changed").contains("notes"));
    }

    @Test
    public void blankEditIsNotSaved() throws Exception {
        open();
        AlertDialog dialog = edit("   ");
        AndroidHost.idle();
        // A blank text leaves the dialog showing, with its save button still enabled.
        assertTrue(dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void deleteNote() throws Exception {
        open();
        AndroidHost.find(screen, "删除").performClick();
        AndroidHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the first note also drops its subtitle from the count, 18 to 17, so that
        // subtitle held no other note.
        AndroidHost.waitFor("one note fewer", () -> AndroidHost.texts(screen).contains("21 条笔记 · 17 条字幕"));
    }

    @Test
    public void openNoteStartsPlayerAtItsSubtitle() throws Exception {
        open();
        TestAccounts.tap(screen, "Polite way to greet a customer");
        // The tap does not launch the player; the started intent is read from the application's
        // shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NativePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("v1", started.getStringExtra("videoId"));
        // The first seeded note points at subtitle v1-s1, index 0 of video v1.
        assertEquals("v1-s1", started.getStringExtra("targetSubtitleId"));
        assertEquals(0, started.getIntExtra("targetSubtitleIndex", -1));
    }

}
