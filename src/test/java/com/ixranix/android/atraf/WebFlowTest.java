/*
 * Follows the login screen's links to sign up and forgot password, each of which starts
 * AtrafWebView. startedWebView builds that activity from the intent the main activity recorded.
 * Robolectric's WebView runs no page, so the test posts the registration form to the server
 * itself, reads the auto-login values from the reply, and calls the page's EVALCOM interface with
 * them. The main activity is paused while the web activity is open and resumed after it, and only
 * then is the main screen awaited.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;

/** Sign up and forgot password from the login screen. */
public class WebFlowTest extends AppTest {

    /** Opens the AtrafWebView the app started and returns its web view. */
    private WebView startedWebView() {
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(AtrafWebView.class.getName(), i.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its web view has loaded
        // its first URL.
        AtrafWebView page = Robolectric.buildActivity(AtrafWebView.class, i).setup().get();
        return page.findViewById(R.id.memberProfileWebViewContent);
    }

    private static String post(String url, String form) throws Exception {
        // setDoOutput turns the request into a POST; the form is sent as UTF-8 and the whole reply
        // is read back as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void signUpStoresNewMemberAndLogsIn() throws Exception {
        start();
        waitFor("login screen", () -> view(R.id.loginButton) != null);
        ViewGroup form = (ViewGroup) view(R.id.userNameEdit).getParent();
        form.getChildAt(4).performClick(); // "Forgot password?"
        WebView forgot = startedWebView();
        assertEquals("http://www.service.example/mainAtraf/forgot.aspx?siteAudience=atraf", shadowOf(forgot).getLastLoadedUrl());
        // The site's own pages load in the view; a link to another site opens in the browser.
        assertFalse(shadowOf(forgot).getWebViewClient().shouldOverrideUrlLoading(forgot, "https://iphone.service.example/mainAtraf/forgot.aspx?siteAudience=atraf"));
        assertTrue(shadowOf(forgot).getWebViewClient().shouldOverrideUrlLoading(forgot, "http://www.portal.example/"));
        // The outside link goes out as a browsable view intent from the web activity.
        Intent browser = shadowOf((AtrafWebView) forgot.getContext()).getNextStartedActivity();
        assertEquals("http://www.portal.example/", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        ((AtrafWebView) forgot.getContext()).onBackPressed();

        form.getChildAt(3).performClick(); // "Sign up"
        // Paused as it would be behind the web activity.
        controller.pause();
        WebView reg = startedWebView();
        String url = shadowOf(reg).getLastLoadedUrl();
        assertEquals("https://iphone.service.example/mainAtraf/registration-languages.aspx?siteReg=iphone&siteAudience=atraf", url);
        String done = post(url, "nick=newbie&password=pw1234&age=30&region=Haifa&save=1");
        // Finishing the page must make the client inject script that calls checkMSWMC.
        shadowOf(reg).getWebViewClient().onPageFinished(reg, url);
        assertTrue(shadowOf(reg).getLastEvaluatedJavascript().contains("window.EVALCOM.checkMSWMC("));
        // The hidden auto-login fields of the registration reply hold the values the app should
        // receive.
        Matcher a = Pattern.compile("id=\"autoLogin_a\" value=\"([^\"]*)\"").matcher(done), b = Pattern.compile("id=\"autoLogin_b\" value=\"([^\"]*)\"").matcher(done);
        assertTrue(a.find() && b.find());
        Object evalcom = shadowOf(reg).getJavascriptInterface("EVALCOM");
        Method check = evalcom.getClass().getMethod("checkMSWMC", String.class);
        // setAccessible, because the interface object's class need not be public.
        check.setAccessible(true);
        // The two values are joined with a comma; the call must close the web activity.
        check.invoke(evalcom, a.group(1) + "," + b.group(1));
        assertTrue(((AtrafWebView) reg.getContext()).isFinishing());

        controller.resume();
        waitFor("main screen", () -> view(R.id.mainLayout) != null);
        assertEquals("newbie", BackendServer.data().lastLogin);
        assertTrue(BackendServer.member("newbie").online);
    }
}
