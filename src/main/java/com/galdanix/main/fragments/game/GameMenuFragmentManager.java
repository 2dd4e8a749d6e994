/*
 * Keeps a stack of menu fragments in step with one container, so only the top entry is shown and
 * going back reveals the one below. show pushes a fragment and adds or reveals it while hiding the
 * current one. pop removes the top and shows the new top. replace and removeAll empty the stack,
 * and replace then starts it with one fragment. Fragments are added with their simple class name
 * as tag, which the tag checks rely on, and each operation commits synchronously with fade
 * animations.
 */
package com.galdanix.main.fragments.game;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdanix.main.R;

import java.util.Stack;

/**
 * 游戏菜单界面fragment管理类
 */
public class GameMenuFragmentManager {

    /**
     * The top is the menu that should be visible. Showing an instance that is already lower in the
     * stack pushes it again, so one instance can appear more than once.
     */
    private final Stack<BaseGameMenuFragment> mainFragments = new Stack<>();

    private final FragmentManager fragmentManager;

    private final int contentId;

    public GameMenuFragmentManager(FragmentManager manager, int contentId) {
        this.fragmentManager = manager;
        this.contentId = contentId;
    }

    /**
     * 获取一个默认自带动画效果的FragmentTransaction
     *
     * @return FragmentTransaction
     */
    private FragmentTransaction getFragmentTransaction() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // AndroidX order is enter, exit, pop enter, pop exit. The same fade is used for all four.
        fragmentTransaction.setCustomAnimations(
                R.anim.gameactivity_fade_in,
                R.anim.gameactivity_fade_out,
                R.anim.gameactivity_fade_in,
                R.anim.gameactivity_fade_out);
        return fragmentTransaction;
    }

    public void show(BaseGameMenuFragment fragment) {
        // The fragment is pushed unless it is already the visible one, even when the branch below
        // shows an existing fragment instead of adding it.
        FragmentTransaction ft = getFragmentTransaction();
        // Hidden fragments stay added, so the fragment found here can be one that is currently
        // hidden.
        Fragment currentMainFragment = fragmentManager.findFragmentById(contentId);
        if (currentMainFragment != fragment) {
            mainFragments.push(fragment);
        }
        if (currentMainFragment != null) {
            // Because tags are class names, a matching tag means the container already holds a
            // fragment of the same class. That fragment is shown, and a new instance that is not
            // yet added is not added.
            if (currentMainFragment == fragment
                    || (currentMainFragment.getTag().equals(fragment.getTag()) && !fragment.isAdded())) {
                ft.show(currentMainFragment);
            } else {
                ft.hide(currentMainFragment);
                if (!fragment.isAdded()) {
                    ft.add(contentId, fragment, fragment.getClass().getSimpleName());
                } else {
                    ft.show(fragment);
                }
            }
        } else {
            if (!fragment.isAdded()) {
                ft.add(contentId, fragment, fragment.getClass().getSimpleName());
            } else {
                ft.show(fragment);
            }
        }
        // commitNow applies the change before returning, so later findFragmentById and isAdded
        // calls see it. It throws IllegalStateException if used after the host's state has been
        // saved.
        ft.commitNow();
    }

    /**
     * 展示上一层菜单，当前的将被移除
     */
    public void pop() {
        // Does nothing on an empty stack.
        if (mainFragments.size() > 0) {
            Fragment lastFragment = mainFragments.peek();
            FragmentTransaction lastFragmentTransition = getFragmentTransaction();
            // The removal is committed on its own first, so the lookup below no longer finds the
            // removed fragment.
            lastFragmentTransition.remove(lastFragment).commitNow();
            mainFragments.pop();
            if (mainFragments.size() > 0) {
                //判断是hide剩下的还是add过的旧的主界面Fragment
                FragmentTransaction ft = getFragmentTransaction();
                Fragment newFragment = mainFragments.peek();
                Fragment oldFragment = fragmentManager.findFragmentById(contentId);
                if (oldFragment != null) {
                    // Tags here are always class names, so equal tags mean the new top is of the
                    // class already in the container. A fragment in the container without a tag
                    // would make getTag().equals throw.
                    if (oldFragment.getTag().equals(newFragment.getTag())) {
                        ft.show(newFragment);
                    } else {
                        ft.hide(oldFragment);
                        if (!newFragment.isAdded()) {
                            ft.add(contentId, newFragment, newFragment.getClass().getSimpleName());
                        } else {
                            ft.show(newFragment);
                        }
                    }
                } else {
                    if (!newFragment.isAdded()) {
                        ft.add(contentId, newFragment, newFragment.getClass().getSimpleName());
                    } else {
                        ft.show(newFragment);
                    }
                }
                ft.commitNow();
            }
        }
    }

    public int getStackSize() {
        return mainFragments.size();
    }

    /**
     * 把stack里的所有Fragment都删除，然后加入新的Fragment
     *
     * @param fragment 需要加进去的fragment
     */
    public void replace(BaseGameMenuFragment fragment) {
        // All removals and the replace go into one transaction. replace also removes any fragment
        // in the container that the stack did not track.
        FragmentTransaction fragmentTransaction = getFragmentTransaction();
        while (!mainFragments.empty()) {
            fragmentTransaction.remove(mainFragments.peek());
            mainFragments.pop();
        }
        mainFragments.push(fragment);
        fragmentTransaction.replace(contentId, fragment, fragment.getClass().getSimpleName());
        fragmentTransaction.commitNow();
    }

    /**
     * After this the stack is empty, so getStackSize returns 0 and the container holds none of the
     * menu fragments.
     */
    public void removeAll() {
        FragmentTransaction fragmentTransaction = getFragmentTransaction();
        while (!mainFragments.empty()) {
            fragmentTransaction.remove(mainFragments.peek());
            mainFragments.pop();
        }
        fragmentTransaction.commitNow();
    }
}
