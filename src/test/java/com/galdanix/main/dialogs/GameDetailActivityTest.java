/*
 * Drives the game detail screen the way a user reaches it: a GameListActivity for the FC list is
 * built, its first row is tapped, and the intent that tap starts is used to build
 * GameDetailActivity. The helpers select a tab and return the view of the holder the page keeps in
 * its private mHolders list, read the data behind a BaseQuickAdapter, and post a comment by
 * filling the box and pressing send. The tests cover the intro, comments and shared saves,
 * favouring through the API, the comment rules on length, links and rate, and reply threads; every
 * test that writes logs in first.
 */
package com.galdanix.main.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.activitys.GameListActivity;
import com.galdanix.main.fragments.game.GameBaseHolder;
import com.galdanix.main.dialogs.holder.gameinfo.DiscussReplylistView;
import com.galdanix.main.entitys.GameDiscussChildItem;
import com.galdanix.main.entitys.GameDiscussItem;
import com.galdanix.main.entitys.StateShareInfo;
import com.galdanix.main.fragments.MainFragmentTest;
import com.galdanix.runtime.api.API;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** B9 game detail, B10 favourite, B12 comment on a game (with its checks), B13 replies. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailActivityTest {

    /**
     * Screen under test; set by openPixelQuest, which every test calls before using it.
     */
    private GameDetailActivity page;

    /** The FC list's first row, 像素冒险, opened as the user taps it. */
    private void openPixelQuest() {
        // The list screen takes a type and a name extra; both are FC, so the FC list is loaded.
        Intent list = new Intent(RuntimeEnvironment.getApplication(), GameListActivity.class)
                .putExtra("type", "FC").putExtra("name", "FC");
        GameListActivity games = Robolectric.buildActivity(GameListActivity.class, list).setup().get();
        // The list loads before this returns; without settling, the recycler has no child at index
        // 0 to tap.
        MainFragmentTest.settle();
        ((RecyclerView) games.findViewById(R.id.mRecyclerView)).getChildAt(0).performClick();
        // Robolectric records the started intent instead of launching it, so the detail screen is
        // built from that intent and gets the row's extras.
        Intent open = shadowOf(games).getNextStartedActivity();
        page = Robolectric.buildActivity(GameDetailActivity.class, open).setup().get();
        MainFragmentTest.settle();
    }

    /**
     * Selects the tab at index, settles, then returns the holder at the same index, so tab and
     * holder order must match: 0 is the intro, 1 the comments, 2 the shared saves.
     */
    private View tab(int index) {
        TabLayout tabs = page.findViewById(R.id.mTabLayout);
        tabs.selectTab(tabs.getTabAt(index));
        MainFragmentTest.settle();
        // mHolders is private, so it is read by reflection.
        List<GameBaseHolder> holders = ReflectionHelpers.getField(page, "mHolders");
        return holders.get(index).getView();
    }

    /**
     * Unchecked cast: the list with listId inside holder must use a BaseQuickAdapter; its data is
     * read at call time, which is why the tests call this again after each post.
     */
    private static <T> List<T> items(View holder, int listId) {
        return ((BaseQuickAdapter<T, ?>) ((RecyclerView) holder.findViewById(listId)).getAdapter()).getData();
    }

    private View comments() {
        return tab(1);
    }

    /**
     * Idling after send lets the post request and any toast finish before the caller reads the
     * list or the toast.
     */
    private void post(View comments, String text) {
        ((EditText) comments.findViewById(R.id.edCommit)).setText(text);
        comments.findViewById(R.id.btnSend).performClick();
        TestSupport.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsIntroCommentsAndSharedSaves() {
        openPixelQuest();
        // Name and type sit on the page itself, not inside a tab, so they are read from the decor
        // view.
        assertEquals("像素冒险", text(page.getWindow().getDecorView(), R.id.tvGameName));
        assertEquals("FC 丨 动作", text(page.getWindow().getDecorView(), R.id.tvType));
        // Only the start of the description is checked because the text goes on past it.
        assertTrue(text(tab(0), R.id.gameInfo_description).startsWith("勇者在像素世界中跳跃闯关"));

        // The game starts with two comments, and index 0 is the one listed first.
        List<GameDiscussItem> discussion = items(comments(), R.id.mRecyclerView);
        assertEquals(2, discussion.size());
        assertEquals("双人合作模式很好玩,推荐和朋友一起。", discussion.get(0).getContent());

        List<StateShareInfo> saves = items(tab(2), R.id.recycler_view);
        assertEquals(1, saves.size());
        assertEquals("第一关Boss前", saves.get(0).getStateName());
    }

    /**
     * Checks the stored state through API.isCollect instead of the star's look; TestSupport.answer
     * hands back the Boolean the callback receives.
     */
    private static boolean isFavourite(String dataId) {
        return TestSupport.answer(Boolean.class, cb -> API.getInstance().isCollect(dataId, cb));
    }

    @Test
    public void favouriteAndUnfavourite() {
        TestSupport.login("收藏家");
        openPixelQuest();
        View star = page.findViewById(R.id.ivFavourite);
        // The same star toggles: the first click adds game 1001 to the favourites and the second
        // removes it again.
        star.performClick();
        MainFragmentTest.settle();
        assertTrue(isFavourite("1001"));
        star.performClick();
        MainFragmentTest.settle();
        assertFalse(isFavourite("1001"));
    }

    @Test
    public void commentIsPostedAndListedFirst() {
        TestSupport.login("评论员");
        openPixelQuest();
        View comments = comments();
        post(comments, "第三关的跳跃手感很好");
        List<GameDiscussItem> discussion = items(comments, R.id.mRecyclerView);
        // Two existing comments plus the new one make three; the new one is first, carries the
        // logged-in user's nickname, and the box is empty after sending.
        assertEquals(3, discussion.size());
        assertEquals("第三关的跳跃手感很好", discussion.get(0).getContent());
        assertEquals("评论员", discussion.get(0).getNickName());
        assertEquals("", text(comments, R.id.edCommit));
    }

    @Test
    public void commentWithALineBreakIsPostedAndListed() {
        TestSupport.login("评论员");
        openPixelQuest();
        View comments = comments();
        post(comments, "好玩的游戏\n推荐大家玩");
        // A newline must not trip the meaningless-content check, and the text is stored with the
        // newline kept.
        assertFalse("请发表一些有意义的评论内容".equals(ShadowToast.getTextOfLatestToast()));
        List<GameDiscussItem> discussion = items(comments, R.id.mRecyclerView);
        assertEquals(3, discussion.size());
        assertEquals("好玩的游戏\n推荐大家玩", discussion.get(0).getContent());
    }

    @Test
    public void commentOutsideThreeToTwoHundredCharactersIsRefused() {
        TestSupport.login("评论员");
        openPixelQuest();
        View comments = comments();
        // Two characters is under the three-character minimum, so a toast refuses it and the list
        // stays at two.
        post(comments, "好玩");
        assertEquals("评论内容不能少于3个字", ShadowToast.getTextOfLatestToast());
        assertEquals(2, items(comments, R.id.mRecyclerView).size());
        // the box takes at most 200 characters, so a longer text never reaches the 200 check
        StringBuilder longText = new StringBuilder();
        // Builds 201 distinct CJK characters starting at U+4E00, 7 code points apart; the last is
        // U+4E00 + 1400 = U+5378, still one char each, so the box's cut to 200 chars shows as a
        // length of 200.
        for (int i = 0; i < 201; i++) {
            longText.appendCodePoint(0x4E00 + i * 7);
        }
        EditText box = comments.findViewById(R.id.edCommit);
        box.setText(longText);
        assertEquals(200, box.getText().length());
    }

    @Test
    public void commentWithALinkIsRefused() {
        TestSupport.login("评论员");
        openPixelQuest();
        View comments = comments();
        post(comments, "更多攻略请看 www.example.com 网站");
        assertEquals("评论中不允许包含网址链接", ShadowToast.getTextOfLatestToast());
        assertEquals(2, items(comments, R.id.mRecyclerView).size());
    }

    @Test
    public void aFourthCommentWithinSixtySecondsIsRefused() {
        TestSupport.login("评论员");
        openPixelQuest();
        View comments = comments();
        post(comments, "第一关很简单");
        post(comments, "第二关的陷阱很多");
        post(comments, "最后的魔王好难打");
        post(comments, "终于通关了开心");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发送太频繁，请 "));
        assertEquals(5, items(comments, R.id.mRecyclerView).size());

        // Moving Robolectric's system clock 61 seconds puts the window behind, so the same text is
        // then accepted and the count reaches six.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        post(comments, "终于通关了开心");
        assertEquals(6, items(comments, R.id.mRecyclerView).size());
    }

    @Test
    public void repliesAreReadAndWrittenToACommentAndToAReply() {
        TestSupport.login("回复者");
        openPixelQuest();
        View comments = comments();
        // the older comment has two replies
        RecyclerView list = comments.findViewById(R.id.mRecyclerView);
        // Scrolling and settling lays out the row at position 1, the older comment; otherwise
        // findViewByPosition can return null.
        list.scrollToPosition(1);
        MainFragmentTest.settle();
        // Tapping the reply count opens the reply list, which is added as a child of the comments
        // holder.
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.tvReplayCount).performClick();
        MainFragmentTest.settle();
        DiscussReplylistView replies = null;
        // Only direct children are searched and the last match is kept; if none is found, replies
        // stays null and the next step fails.
        for (int i = 0; i < ((ViewGroup) comments).getChildCount(); i++) {
            if (((ViewGroup) comments).getChildAt(i) instanceof DiscussReplylistView) {
                replies = (DiscussReplylistView) ((ViewGroup) comments).getChildAt(i);
            }
        }
        List<GameDiscussChildItem> thread = items(replies, R.id.rvReplylist);
        assertEquals(2, thread.size());
        assertEquals("找到了,谢谢分享", thread.get(0).getContent());

        ((EditText) replies.findViewById(R.id.edCommit)).setText("瀑布后面真的有");
        // A reply sent without picking anyone goes to the comment itself: it is added at the end,
        // index 2, with an empty to-nickname.
        replies.findViewById(R.id.btnSend).performClick();
        MainFragmentTest.settle();
        thread = items(replies, R.id.rvReplylist);
        assertEquals(3, thread.size());
        assertEquals("瀑布后面真的有", thread.get(2).getContent());
        assertEquals("", thread.get(2).getToNickName());

        // answer 星河旅人's reply
        RecyclerView rows = replies.findViewById(R.id.rvReplylist);
        // Adapter position 1 is the first reply because the header takes 0; after its reply icon
        // is tapped, the next send is addressed to that reply's author, so the new row at index 3
        // names 星河旅人.
        rows.scrollToPosition(1);
        MainFragmentTest.settle();
        rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.ivReply).performClick(); // 0 is the comment header
        ((EditText) replies.findViewById(R.id.edCommit)).setText("一起去找吧");
        replies.findViewById(R.id.btnSend).performClick();
        MainFragmentTest.settle();
        thread = items(replies, R.id.rvReplylist);
        assertEquals(4, thread.size());
        assertEquals("星河旅人", thread.get(3).getToNickName());
    }
}
