/*
 * Exercises JsBridge's command dispatch from the SDK's side. Each test starts the SDK on the host
 * application, passes a command name with a JSONArray of string arguments, and checks the reports
 * at the collector through SdkHost's helpers. handleJsCommand returns whether a command was
 * accepted and, when it was, runs the given delegate once its work is done; command() uses that
 * delegate as its completion signal. User state set by earlier commands is expected on reports
 * queued after it, so commands are run one after another.
 */
package com.syrotor.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrotor.appright.AppRight;
import com.syrotor.appright.SdkHost;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The JavaScript bridge's commands, from handleJsCommand and a WebView API object to the
 * collector.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest extends SdkHost {

    /** Runs a command and waits for its delegate. */
    private void command(String method, String... args) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A refused command fails at once, with its name as the message, before any waiting.
        assertTrue(method, JsBridge.handleJsCommand(method, new JSONArray(args), done::countDown));
        // Fails if the delegate has not run within five seconds.
        assertTrue(method, done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void commandsDoTheirJobsThroughTheEngine() throws Exception {
        AppRight.start(app, "account");
        // Accepted with a null delegate; it is expected to write the first log entry under tag
        // "appright".
        assertTrue(JsBridge.handleJsCommand("init", new JSONArray(), null));
        assertTrue(ShadowLog.getLogsForTag("appright").get(0).msg.contains("init"));
        command("setUserClass", "gold");
        command("startZone", "cart");
        command("putUserMetadata", "plan", "pro");
        command("addMarker", "cart shown", "render@app.js:3:1");
        command("addAutoMarker", "click");
        // The stack is split at its newline into frames; the bug check below reads the second
        // frame.
        command("reportBug", "coupon ignored", "apply@app.js:10:2\nsubmit@app.js:20:4");
        command("reportException", "parse@app.js:5:1", "bad total", "checkout");
        command("reportJsError", "f", "12", "3", "f@app.js:12:3");
        // Given a null delegate, so its completion is only checked by the two javascript events
        // awaited after sendNow.
        assertTrue(JsBridge.handleJsCommand("reportAngularError", new JSONArray(new String[] {"main", "at x (app.js:40:7)"}), null));
        command("reportTimer", "load", "1200", "1000", "https?://shop/.*");
        // All four kinds must be queued before sendNow, so that one upload carries them.
        awaitQueued("bug", "exception", "javascript", "timer_elapsed");
        Thread.sleep(200);
        command("sendNow");
        // Two javascript events, one from reportJsError and one from reportAngularError.
        awaitEvents("javascript", 2);

        JSONObject bug = awaitEvent("bug");
        assertEquals("gold", bug.getString("user_class"));
        assertEquals("cart", bug.getString("zone"));
        assertEquals("pro", bug.getJSONObject("user_metadata").getString("plan"));
        // substring(4) drops the frame's first four characters. The rest expects, separated by
        // semicolons, an empty field, "javascript", the frame, -1 and false.
        assertEquals(";javascript;submit@app.js:20:4;-1;false", bug.getJSONArray("stacktrace").getString(1).substring(4));
        JSONArray markers = bug.getJSONArray("markers");
        // Markers come newest first: "click" was added after "cart shown" and sits at index 0.
        assertEquals("click", markers.getJSONObject(0).getString("message"));
        assertEquals("cart shown", markers.getJSONObject(1).getString("message"));
        JSONObject exception = awaitEvent("exception");
        assertEquals("checkout", exception.getString("exception"));
        assertEquals("bad total", exception.getString("message"));
        JSONObject timer = awaitEvent("timer_elapsed");
        assertEquals(1200, timer.getInt("elapsed_ms"));
        assertEquals(1000, timer.getInt("timeout"));
        assertEquals("https?://shop/.*", timer.getString("url"));
        StringBuilder scripts = new StringBuilder();
        // Reports are filtered again by event name, so only javascript messages are joined.
        for (JSONObject report : events("javascript")) {
            if (report.getString("event").equals("javascript")) {
                scripts.append(report.getString("message")).append('|');
            }
        }
        // reportJsError("f", "12", "3", ...) is expected as "f(12:3)". The Angular error is
        // expected as its name, the file and line from "(app.js:40:7)", then the raw stack. The
        // trailing "|" makes each check match a whole message end.
        assertTrue(scripts.toString(), scripts.toString().contains("f(12:3)|"));
        assertTrue(scripts.toString(), scripts.toString().contains("main(app.js:40)\nat x (app.js:40:7)|"));
    }

    @Test
    public void userStateCommandsUndoWhatTheySet() throws Exception {
        AppRight.start(app, "account");
        command("setUserClass", "gold");
        command("startZone", "cart");
        command("putUserMetadata", "plan", "pro");
        command("putUserMetadata", "tier", "2");
        command("removeUserMetadata", "plan");
        command("clearUserClass");
        command("stopZone");
        // An empty stack is accepted here, while an empty message is refused.
        command("reportBug", "after", "");
        awaitQueued("bug");
        command("clearUserMetadata");
        command("sendNow");
        JSONObject bug = awaitEvent("bug");
        assertFalse(bug.has("user_class"));
        assertFalse(bug.has("zone"));
        // The bug is expected to carry empty user_metadata, even though "tier" was still set when
        // the bug was queued.
        assertEquals(0, bug.getJSONObject("user_metadata").length());
    }

    @Test
    public void aRepeatedScriptErrorIsReportedOnce() throws Exception {
        AppRight.start(app, "account");
        // The count of two requires both identical calls to run their delegate, though only one
        // report is expected.
        CountDownLatch done = new CountDownLatch(2);
        JSONArray error = new JSONArray(new String[] {"f", "12", "3", "f@app.js:12:3"});
        JsBridge.handleJsCommand("reportJsError", error, done::countDown);
        JsBridge.handleJsCommand("reportJsError", error, done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        command("sendNow");
        awaitEvent("javascript");
        // Leaves time for a second report to arrive, if one were sent, before counting.
        Thread.sleep(300);
        assertEquals(1, events("javascript").size());
    }

    @Test
    public void receivedErrorAndWebViewApiReachTheCollector() throws Exception {
        AppRight.start(app, "account");
        JsBridge.onJsEvent("onReceivedError", new JSONObject("{\"errorCode\":404,\"description\":\"not found\",\"url\":\"https://shop/\"}"));
        // A fresh JellyBeanWebViewAPI instance's sendNow also uploads the bug queued through
        // another instance.
        new JellyBeanWebViewAPI().reportBug("from the page", "go@page.js:1:1");
        awaitQueued("javascript", "bug");
        new JellyBeanWebViewAPI().sendNow();
        // onJsEvent builds the message from errorCode, description and url.
        assertEquals("error code: 404 - not found (https://shop/)", awaitEvent("javascript").getString("message"));
        assertEquals("from the page", awaitEvent("bug").getString("message"));
    }

    @Test
    public void badArgumentsUnknownCommandsAndCallsBeforeStartAreRefused() throws Exception {
        // Before start, sendNow is refused while init is still accepted.
        assertFalse(JsBridge.handleJsCommand("sendNow", new JSONArray(), null));
        assertTrue(JsBridge.handleJsCommand("init", new JSONArray(), null));
        AppRight.start(app, "account");
        assertFalse(JsBridge.handleJsCommand("reportBug", new JSONArray(new String[] {"only one"}), null));
        assertFalse(JsBridge.handleJsCommand("reportBug", new JSONArray(new String[] {"", "stack"}), null));
        // reportException needs three arguments; two are refused.
        assertFalse(JsBridge.handleJsCommand("reportException", new JSONArray(new String[] {"a", "b"}), null));
        assertFalse(JsBridge.handleJsCommand("putUserMetadata", new JSONArray(new String[] {"key", ""}), null));
        assertFalse(JsBridge.handleJsCommand("setUserClass", new JSONArray(new String[] {"a", "b"}), null));
        assertFalse(JsBridge.handleJsCommand("reportAngularError", new JSONArray(new String[] {"a", "b", "c"}), null));
        assertFalse(JsBridge.handleJsCommand("noSuchCommand", new JSONArray(), null));
        try {
            // A non-numeric span throws NumberFormatException instead of returning false.
            JsBridge.handleJsCommand("reportTimer", new JSONArray(new String[] {"t", "soon", "1"}), null);
            throw new AssertionError("a non-numeric span was taken");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void timerPatternGivenAsNullIsLeftEmpty() throws Exception {
        AppRight.start(app, "account");
        // The literal string "null" as the URL pattern gives an empty url field.
        command("reportTimer", "load", "10", "5", "null");
        awaitQueued("timer_elapsed");
        command("sendNow");
        assertEquals("", awaitEvent("timer_elapsed").getString("url"));
    }
}
