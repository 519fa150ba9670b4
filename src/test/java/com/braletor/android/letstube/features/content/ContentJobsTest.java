/*
 * Checks search and content lists: the full search screen with counted tabs, the search sheet over
 * a topic page, a home section that reveals more items from its footer, and creator lists filtered
 * by tag with paging. Each test signs in a fresh account, opens a NativeFeatureActivity by deep
 * link and waits on its RecyclerView or texts. Typing goes through a local helper that advances
 * the main looper 400 ms so the search's pause passes.
 */
package com.braletor.android.letstube.features.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    @Rule public final AndroidHost host = new AndroidHost();

    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    /**
     * Signs in before launching so the screen loads as an authenticated user.
     */
    private NativeFeatureActivity open(String path) throws Exception {
        TestAccounts.signIn();
        return (NativeFeatureActivity) host.launch(path);
    }

    @Test
    public void searchCountsTabsAndOpensResult() throws Exception {
        NativeFeatureActivity screen = open("/search");
        // The runtime policy's answer rebuilds the header, search field included: type after it.
        AndroidHost.waitFor("the policy", () -> screen.list().getVisibility() == View.VISIBLE);
        // first finds the search field anywhere in the window, shown or not.
        type(TestAccounts.first(screen, EditText.class), "grammar");
        // 全部 2 is the All tab's label with its result count for the query.
        AndroidHost.waitFor("counted tabs", () -> AndroidHost.find(screen.getWindow().getDecorView(), "全部 2") != null);
        AndroidHost.find(screen, "博主 1").performClick();
        // The 博主 tab must show the creator's video count and no longer list the video result
        // Grammar Basics.
        AndroidHost.waitFor("creator results", () -> AndroidHost.texts(screen).contains("1 个视频")
                && !AndroidHost.texts(screen).contains("Grammar Basics"));
        AndroidHost.waitFor("the cover image", () -> TestAccounts.first(screen.list(), ImageView.class).getDrawable() != null);
        // tap climbs to the nearest clickable parent of the result text; the page it opens shows
        // 该页面暂不可用.
        TestAccounts.tap(AndroidHost.find(screen, "Grammar Garden"));
        Activity creator = host.top();
        assertTrue(AndroidHost.texts(creator).contains("该页面暂不可用"));
    }

    @Test
    public void searchSheetFindsAndOpensResult() throws Exception {
        NativeFeatureActivity screen = open("/topics/home-albums");
        // Shows the sheet directly, not through a button on the page.
        DiscoverySearchScreen.showSheet(screen);
        AndroidHost.waitFor("the sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        type(TestAccounts.first(root, EditText.class), "english");
        AndroidHost.waitFor("sheet results", () -> AndroidHost.find(root, "全部 2") != null && AndroidHost.find(root, "Kitchen English") != null);
        TestAccounts.tap(AndroidHost.find(root, "Emma's English"));
        // Tapping a result closes the sheet before the new page opens.
        assertFalse(sheet.isShowing());
        assertTrue(AndroidHost.texts(host.top()).contains("该页面暂不可用"));
    }

    @Test
    public void homeSectionRevealsMoreFromFooter() throws Exception {
        NativeFeatureActivity screen = open("/topics/home-creators");
        RecyclerView list = screen.list();
        // Waits for 21 rows; tapping the footer must raise this to 26, five more, and then show
        // the end text.
        AndroidHost.waitFor("the section", () -> list.getAdapter().getItemCount() == 21);
        assertTrue(AndroidHost.texts(screen).contains("精选博主"));
        footer(list, "上滑加载更多").performClick();
        AndroidHost.idle();
        assertEquals(26, list.getAdapter().getItemCount());
        assertTrue(footer(list, "已经到底了") != null);
    }

    @Test
    public void creatorsByTagSwitchAndPage() throws Exception {
        NativeFeatureActivity screen = open("/creator-categories?tag=grammar");
        RecyclerView list = screen.list();
        AndroidHost.waitFor("grammar creators", () -> AndroidHost.texts(screen).contains("Quiz Night"));
        assertTrue(AndroidHost.find(screen, "语法").isSelected());
        // Counts four grammar creators plus one extra row on each side; the same two rows remain
        // in 1 + 20 + 1 and 1 + 25 + 1.
        assertEquals(1 + 4 + 1, list.getAdapter().getItemCount());
        AndroidHost.find(screen, "全部").performClick();
        AndroidHost.waitFor("all creators", () -> list.getAdapter().getItemCount() == 1 + 20 + 1);
        // Scrolling far past the end loads the next page, taking 20 creators to 25.
        list.scrollBy(0, 20000);
        AndroidHost.waitFor("the next page", () -> list.getAdapter().getItemCount() == 1 + 25 + 1);
    }

    private static View footer(RecyclerView list, String text) {
        // Scrolls to the last row and idles so the footer is bound before the search for its text.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AndroidHost.idle();
        View found = AndroidHost.find(list, text);
        if (found == null) throw new AssertionError("No footer \"" + text + "\" in " + AndroidHost.texts(list));
        return found;
    }

    /** Types the text and lets the search's pause pass. */
    private static void type(EditText input, String text) {
        input.setText(text);
        // idleFor moves the main looper's clock 400 ms ahead, so posted work due within that time
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

}
