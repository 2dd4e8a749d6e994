/*
 * Tests the login screen as opened with a callback binder in its extras: a tap without accepting
 * the terms, an auth code made for another logged-in user, a code that is too short, and a link to
 * a legal page. The auth code is generated through the API while "alice" is logged in, the device
 * then logs out, and entering that code logs this device in as her; the test reads the callback's
 * report only after taking the activity through pause, stop and destroy. The first test shows that
 * without the checkbox a login tap only shows a toast, so the other login tests tap the checkbox
 * first.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galdanix.main.ILoginCallbackImpl;
import com.galdanix.main.R;
import com.galdanix.main.entitys.AuthCodeInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.views.AuthCodeInputView;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.concurrent.atomic.AtomicReference;

/** E1 log in with QQ/WeChat (the login itself: UserMainFragmentTest), E2 log in with an auth code, E3 legal pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set by the login callback; read only at the end of the auth code test.
     */
    private final AtomicReference<UserCookie> reported = new AtomicReference<>();

    /** LoginActivity as LoginActivity.start opens it, with the caller's login callback. */
    private ActivityController<LoginActivity> controller;

    private LoginActivity open() {
        Bundle bundle = new Bundle();
        // The callback goes into the bundle as a Binder so it can travel in the Intent's extras
        // under "callback".
        bundle.putBinder("callback", new ILoginCallbackImpl() {
            @Override
            public void onLoginComplete(UserCookie userCookie) {
                reported.set(userCookie);
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtras(bundle);
        // Kept in a field so a test can drive the rest of the lifecycle later.
        controller = Robolectric.buildActivity(LoginActivity.class, intent);
        return controller.setup().get();
    }

    /** A user's taps are seconds apart (some buttons drop a second tap within 500 ms). */
    private static void click(LoginActivity activity, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static void typeCode(LoginActivity activity, String code) {
        AuthCodeInputView input = activity.findViewById(R.id.authCodeInputView);
        EditText text = null;
        // Scans the children for the EditText; if there are several, the last one is used, and the
        // view is expected to hold at least one.
        for (int i = 0; i < input.getChildCount(); i++) {
            if (input.getChildAt(i) instanceof EditText) {
                text = (EditText) input.getChildAt(i);
            }
        }
        text.setText(code);
    }

    @Test
    public void loginWithoutAcceptingTheTermsOnlyAsks() {
        LoginActivity activity = open();
        click(activity, R.id.btnLoginWechat);

        assertEquals("请先阅读用户协议", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // No login happened, so no user cookie is stored.
        assertNull(UserCookie.load());
    }

    @Test
    public void authCodeMadeOnAnotherDeviceLogsInAsThatUser() {
        // The returned cookie is kept to compare user ids after the code login.
        UserCookie other = TestSupport.login("alice");
        AtomicReference<AuthCodeInfo> code = new AtomicReference<>();
        API.getInstance().generateAuthCode(new ResponseCallback<AuthCodeInfo>() {
            @Override
            public void onSuccess(AuthCodeInfo response) {
                code.set(response);
            }

            @Override
            public void onError(String message) {
            }
        });
        // Waits for the code, which is generated for alice while she is still logged in.
        TestSupport.waitUntil(() -> code.get() != null);
        UserCookie.clear(); // this device is logged out

        LoginActivity activity = open();
        // Accepts the terms; without this the login buttons only show a toast.
        click(activity, R.id.mCheckBox);
        // The auth code button is tapped once before typing and once after; the second tap sends
        // the typed code.
        click(activity, R.id.btnLoginAuthCode);
        typeCode(activity, code.get().getAuthCode());
        click(activity, R.id.btnLoginAuthCode);

        assertTrue(activity.isFinishing());
        assertEquals(other.getUser().getId(), UserCookie.load().getUser().getId());
        // The activity goes through destroy before the reported user is read.
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals("alice", reported.get().getUser().getNickName());
    }

    @Test
    public void authCodeShorterThanEightIsNotSent() {
        LoginActivity activity = open();
        click(activity, R.id.mCheckBox);
        click(activity, R.id.btnLoginAuthCode);
        // Four characters, fewer than eight, so the code is refused on the screen with a toast.
        typeCode(activity, "AB12");
        click(activity, R.id.btnLoginAuthCode);

        assertEquals("请输入完整的8位授权码", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(UserCookie.load());
    }

    @Test
    public void termsLinkOpensTheLegalPage() {
        LoginActivity activity = open();
        TextView terms = activity.findViewById(R.id.tvContent);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Three links in the terms text; index 1 opens the user service page.
        assertEquals(3, links.length);
        links[1].onClick(terms);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        // Opens the page from the started intent to check its title and the URL its WebView
        // loaded.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        assertEquals(activity.getString(R.string.str_userservice), ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("http://appsite.example/html/userservice.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.mWebView)).getLastLoadedUrl());
        page.findViewById(R.id.btnBack).performClick();
        assertTrue(page.isFinishing());
    }
}
