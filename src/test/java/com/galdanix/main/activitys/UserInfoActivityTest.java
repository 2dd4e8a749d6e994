/*
 * Covers the profile screen's account bindings and its login-code generator against the local
 * backend. Before each test, openProfile points uploads at a temporary folder, signs in and opens
 * UserInfoActivity. It then advances the main looper 200 ms so the delayed profile load has filled
 * the name field. click advances the system clock by one second before each tap, so the buttons'
 * double-tap guard never drops a tap. The binding test binds tv_qq, unbinds tv_weixin and checks
 * the stored cookie. The code test reads the generated code and signs in with it through the API.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** E5 bind/unbind QQ or WeChat, E6 generate a login code for another device (E4 edit profile: UserMainFragmentTest). */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the cookie returned by the sign-in, which the code test compares against the account
     * the code signs into.
     */
    private UserCookie user;
    private UserInfoActivity activity;

    @Before
    public void openProfile() {
        System.setProperty("cos.local.root", tmp.getRoot().getAbsolutePath());
        user = TestSupport.login("bob"); // signed in with WeChat
        activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Idles past the profile's 100 ms delayed load; without this, the name assertion would see
        // an empty field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the profile loads after 100 ms
        assertEquals("bob", ((EditText) activity.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @After
    public void forgetCosRoot() {
        System.clearProperty("cos.local.root");
    }

    /** A user's taps are seconds apart (the buttons drop a second tap within 500 ms). */
    private void click(int id) {
        // Taps that come within 500 ms of each other are ignored, so each click moves the clock
        // forward a full second first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bindingQqThenUnbindingWechatChangesTheAccountsLogins() {
        assertEquals("已绑定", text(R.id.tv_weixin));
        // An empty label means the account is not bound.
        assertEquals("", text(R.id.tv_qq));

        click(R.id.tv_qq);
        // Binding finishes asynchronously, so the test waits for the label to change before
        // tapping the next row.
        TestSupport.waitUntil(() -> "已绑定".equals(text(R.id.tv_qq)));
        click(R.id.tv_weixin);
        TestSupport.waitUntil(() -> "".equals(text(R.id.tv_weixin)));

        // After binding one account and unbinding the other, the saved user holds exactly one
        // binding, and its type code and account name show it is the new one.
        assertEquals(1, UserCookie.load().getUser().getBindingInfos().size());
        assertEquals(3, UserCookie.load().getUser().getBindingInfos().get(0).getType());
        assertEquals("local-qq-user", UserCookie.load().getUser().getBindingInfos().get(0).getAccountName());
    }

    @Test
    public void generatedLoginCodeIsShownAndSignsInAsThisUser() {
        click(R.id.tv_generate_code);
        TestSupport.waitUntil(() -> text(R.id.tv_generate_code).contains(" - "));
        // The label shows the code in two halves joined by " - "; for example, "ABCD - EFGH"
        // becomes "ABCDEFGH", which has 8 characters.
        String code = text(R.id.tv_generate_code).replace(" - ", "");
        assertEquals(8, code.length());
        // The countdown starts at 30 seconds as soon as the code is shown.
        assertEquals("30s", text(R.id.tv_generate_auth_code_countdown));

        AtomicReference<UserCookie> other = new AtomicReference<>();
        // onError does nothing, so a failed sign-in leaves the reference null and the wait below
        // is never satisfied.
        API.getInstance().signInByAuthCode(code, new ResponseCallback<UserCookie>() {
            @Override
            public void onSuccess(UserCookie response) {
                other.set(response);
            }

            @Override
            public void onError(String message) {
            }
        });
        TestSupport.waitUntil(() -> other.get() != null);
        // The code has to sign in as the same user account that generated it.
        assertEquals(user.getUser().getId(), other.get().getUser().getId());
    }
}
