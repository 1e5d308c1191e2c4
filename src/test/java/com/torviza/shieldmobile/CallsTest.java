/*
 * Drives call screening, the notification buttons and the calls tab through the app's own entry
 * points, and checks the verdicts, logs, notifications and portal reports that result. Each test
 * starts after a check-in has fetched the published number and name lists, with the call-screening
 * role held and the screening service created. ring feeds one incoming call to that service and
 * returns the response it gave. Button presses go as broadcasts to the call action receiver, and
 * because reports can reach the portal after a press returns, reports() polls for them. Guard's
 * static helpers are also called directly to check normalising, verdict order and the limits on
 * asking.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowAlarmManager;

/** Call screening, the call buttons, and the calls tab. */
public class CallsTest extends AppTest {
    private CallGuard guard;

    @Before public void lists() {
        assertNull(Checkin.run(app));    // the published number and name lists
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        guard = Robolectric.setupService(CallGuard.class);
    }

    /**
     * Clears every notification first, so note() afterwards can only see what this call posted;
     * the result is the response the service last gave.
     */
    private CallResponse ring(String number) {
        app.getSystemService(NotificationManager.class).cancelAll();
        guard.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setHandle(Uri.fromParts("tel", number, null)).build());
        return shadowOf(guard).getLastRespondToCallInput().get().getCallResponse();
    }

    /**
     * Index 0 is read as the entry of the call just rung, so the log keeps its newest entry first.
     */
    private JSONObject lastCall() throws Exception { return Guard.logOf(app, "call_log").getJSONObject(0); }

    @Test public void screeningRejectsWarnsTagsNamesAndAsks() throws Exception {
        // 012-345 6789 normalises to +60123456789, a number on the fetched list, so with
        // calls_block on the call is rejected and logged with b true.
        Guard.set(app, "calls_block", true);
        assertTrue(ring("012-345 6789").getRejectCall());
        assertTrue(lastCall().getBoolean("b"));
        Guard.set(app, "calls_block", false);
        // With blocking off, the same listed number rings through, but a warning with three
        // buttons is posted and a scam_call event is recorded.
        assertFalse(ring("+60123456789").getRejectCall());
        assertEquals(3, note(Notify.ID_CALL).actions.length);
        assertTrue(Prefs.events(app).toString().contains("scam_call"));

        // A forever-blocked number is rejected even though calls_block is off, and no warning is
        // posted for it.
        Guard.blockForever(app, "+60111111111", true);
        assertTrue(ring("+60111111111").getRejectCall());
        assertNull("rejected silently", note(Notify.ID_CALL));

        // +44 is outside the home +60 code, so the call is logged with kind overseas and a warning
        // is shown.
        assertFalse(ring("+447700900123").getRejectCall());
        assertEquals("overseas", lastCall().getString("k"));
        assertNotNull(note(Notify.ID_CALL));
        ring("+6581234567");
        assertNull("verified by name", note(Notify.ID_CALL));
        assertTrue(title(note(Notify.ID_NAME)).contains("SG Bank"));

        // An unknown number schedules an alarm instead of asking at once; firing that alarm and
        // running the main looper posts the question.
        ring("+60155555555");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm ask = alarms.peekNextScheduledAlarm();
        assertNotNull(ask);
        alarms.fireAlarm(ask);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(note(Notify.ID_ASK));
    }

    /**
     * Sends the button's broadcast to CallAction and runs the main looper, so the receiver has
     * handled it before the test reads any results.
     */
    private void press(String what, String number) {
        app.sendBroadcast(new Intent(app, CallAction.class).putExtra("what", what).putExtra("number", number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the portal's single device for up to about five seconds (100 × 50 ms) until a report
     * arrives.
     */
    private JSONArray reports() throws Exception {
        for (int i = 0; i < 100 && device().getJSONArray("reports").length() == 0; i++) Thread.sleep(50);
        return device().getJSONArray("reports");
    }

    @Test public void blockButtonBlocksForeverReportsAndConfirms() throws Exception {
        // With the permission to answer calls granted, block confirms with notification 5001; the
        // next test presses reject without it and gets a request for that permission instead.
        shadowOf(app).grantPermissions("android.permission.ANSWER_PHONE_CALLS");
        // The local number is stored in normalised form, +60198765432, which is the form the
        // checks below look up.
        press("block", "0198765432");
        assertEquals("blocked", Guard.judgeCall(app, "+60198765432"));
        assertTrue(Guard.lookup(app, "+60198765432").getBoolean("mine_scam"));
        assertEquals("scam", reports().getJSONObject(0).getString("kind"));
        assertEquals("Scam call stopped", title(note(5001)));
    }

    @Test public void safeRejectAndCategoryButtons() throws Exception {
        // Marking a listed number safe clears its verdict and sends a report of kind safe.
        press("safe", "+60123456789");
        assertNull(Guard.judgeCall(app, "+60123456789"));
        assertEquals("safe", reports().getJSONObject(0).getString("kind"));

        press("reject", "+60123456789");
        assertEquals("Allow helloShield to hang up scam calls", title(note(5001)));

        // A known category is saved, sent as the second report and also posts the ask
        // notification; an unknown category such as pizza is not stored.
        press("cat:delivery", "+60177777777");
        assertEquals("delivery", Guard.myCat(app, "+60177777777"));
        for (int i = 0; i < 100 && device().getJSONArray("reports").length() < 2; i++) Thread.sleep(50);
        assertEquals("delivery", device().getJSONArray("reports").getJSONObject(1).getString("category"));
        assertNotNull(note(Notify.ID_ASK));
        press("cat:pizza", "+60188888888");
        assertNull(Guard.myCat(app, "+60188888888"));
    }

    @Test public void callsTabSwitchesAndLookupStick() throws Exception {
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With overseas checking off, a +44 number gets no verdict.
        page.bridge.guardSet("calls_overseas", false);
        assertNull(Guard.judgeCall(app, "+447700900123"));
        page.bridge.markNumber("0161234567", true);
        assertEquals("scam", Guard.judgeCall(app, "+60161234567"));
        page.bridge.blockForever("0161234567", true);
        JSONObject calls = new JSONObject(page.bridge.guard()).getJSONObject("calls");
        assertEquals("+60161234567", calls.getJSONArray("forever").getString(0));
        assertFalse(calls.getBoolean("overseas"));
        // Setting another own category drops the own scam mark while the forever block stays, as
        // the lookup below shows.
        page.bridge.setMyCat("0161234567", "loan");
        JSONObject l = new JSONObject(page.bridge.lookup("016-123 4567"));
        assertTrue(l.getBoolean("forever"));
        assertFalse("another category takes the own scam mark off", l.getBoolean("mine_scam"));
        assertEquals("loan", l.getString("mine_cat"));
        // A number on the name list comes back verified, and text that cannot be normalised comes
        // back marked bad.
        assertTrue(new JSONObject(page.bridge.lookup("+60312345678")).getBoolean("verified"));
        assertTrue(new JSONObject(page.bridge.lookup("abc")).getBoolean("bad"));
        // An entry is logged first so that clearLog has something to remove.
        Guard.log(app, "call_log", new JSONObject().put("n", "+60161234567"));
        page.bridge.clearLog("call_log");
        assertEquals(0, Guard.logOf(app, "call_log").length());
    }

    @Test public void numbersVerdictOrderAndAskLimits() {
        // norm turns a leading 0 into +60, a leading 00 into + and a bare 60 into +60; too few
        // digits, or + followed by 0, give an empty string.
        assertEquals("+60123456789", Guard.norm("012-345 6789"));
        assertEquals("+44123456789", Guard.norm("0044 123 456 789"));
        assertEquals("+60123456789", Guard.norm("60123456789"));
        assertEquals("", Guard.norm("12345"));
        assertEquals("", Guard.norm("+0123456789"));

        // Verdict order, highest first: forever block, then the own not-scam mark, then the
        // published list.
        Guard.markNumber(app, "+60123456789", false);
        assertNull("own not-scam beats the list", Guard.judgeCall(app, "+60123456789"));
        Guard.blockForever(app, "+60123456789", true);
        assertEquals("forever beats own not-scam", "blocked", Guard.judgeCall(app, "+60123456789"));
        Guard.blockForever(app, "+60123456789", false);
        assertEquals("scam", Guard.judgeCall(app, "+60123456789"));

        // shouldAsk allows one question per number and three per day, so the fourth distinct
        // number on the same day is refused.
        assertTrue(Guard.shouldAsk(app, "+60100000001"));
        assertFalse("once per number", Guard.shouldAsk(app, "+60100000001"));
        assertTrue(Guard.shouldAsk(app, "+60100000002"));
        assertTrue(Guard.shouldAsk(app, "+60100000003"));
        assertFalse("three a day", Guard.shouldAsk(app, "+60100000004"));
        Guard.set(app, "calls_ask", false);
        // The day counter is removed, so the last refusal comes from calls_ask being off and not
        // from the daily limit.
        Prefs.sp(app).edit().remove("ask_day").apply();
        assertFalse(Guard.shouldAsk(app, "+60100000005"));
    }
}
