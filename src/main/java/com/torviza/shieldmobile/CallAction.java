package com.torviza.shieldmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The buttons on a call verdict. The number and the chosen action arrive as
 * extras. Also handles choosing a suggested category ("cat:...") and asking
 * who an unknown caller was.
 */
public class CallAction extends BroadcastReceiver {
  static final String EXTRA_NUMBER = "number";
  static final String EXTRA_WHAT = "what";
  @Override
  public void onReceive(Context c, Intent i) {
    String what = i.getStringExtra(EXTRA_WHAT);
    final String number = Guard.norm(i.getStringExtra(EXTRA_NUMBER));
    // The number is checked after normalising, so an extra that normalises to "" is ignored.
    if (what == null || number.isEmpty()) return;

    // Ask who it was, only for a number that is neither a contact nor already judged.
    if ("ask".equals(what)) {
      // A contact, or a number that already has a verdict, never gets the question.
      if (Guard.nameOf(c, number) != null || Guard.judgeCall(c, number) != null) return;
      Notify.whoWasThis(c, number);
      return;
    }

    // A suggested category: store it and report it.
    if (what.startsWith("cat:")) {
      String desc = what.substring(4);
      // Only the offered categories are accepted; any other "cat:" value is dropped without a
      // notice.
      if (!Arrays.asList(Guard.ASK_CATS).contains(desc)) return;
      Notify.cancelAsk(c);
      // goAsync() keeps the broadcast alive until label's thread finishes. This path returns, so
      // goAsync() is called at most once per broadcast.
      label(c, number, desc, goAsync());
      Notify.labelThanks(c, number, desc);
      return;
    }

    Notify.cancelCall(c);
    boolean ended = false;
    if ("reject".equals(what) || "block".equals(what))
      ended = Guard.endRingingCall(c);

    if ("block".equals(what)) {
      Guard.blockForever(c, number, true);
    }
    if ("safe".equals(what)) {
      Guard.markNumber(c, number, false);
    }

    try {
      // "k" is "scam" for any action other than block or safe, reject included. "b" is true for a
      // block even when the ring could not be ended.
      Guard.log(c, "call_log", new JSONObject().put("n", number)
          .put("k", "block".equals(what) ? "blocked" : "safe".equals(what) ? "safe" : "scam")
          .put("b", ended || "block".equals(what)).put("u", what));
    } catch (Exception ignore) {}
    // Ask for the call permission when a reject/block could not end the call.
    if (("reject".equals(what) || "block".equals(what)) && !ended
        && !Guard.canEndCalls(c))
      Notify.needCallPermission(c);
    else Notify.callActionDone(c, number, what, ended);

    if ("block".equals(what) || "safe".equals(what)) {
      // Only block and safe reach the portal; the post runs off the main thread while the receiver
      // is held open.
      final PendingResult pr = goAsync();
      final boolean block = "block".equals(what);
      new Thread(() -> {
        try {
          Api.post(c, "/v1/calls/report", new JSONObject()
              .put("number", number).put("kind", block ? "scam" : "safe"));
        } catch (Exception e) {
          // Best-effort: the local block/mark above already stands.
        } finally { pr.finish(); }
      }, "hsm-call-report").start();
    }
  }

  /** Send a category label for a number. Stores the caller's own label
   *  first; the community report is best-effort. */
  static void label(Context c, final String number, final String desc,
                    final PendingResult pr) {
    Guard.setMyCat(c, number, desc);
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject().put("number", number);
        // "scam" is reported as a kind, like a block; every other category is sent as "category".
        if ("scam".equals(desc)) body.put("kind", "scam");
        else body.put("category", desc);
        Api.post(c, "/v1/calls/report", body);
      } catch (Exception e) {
        // The caller's own label is already stored; only the community report failed
      } finally { if (pr != null) pr.finish(); }
    }, "hsm-call-label").start();
  }
}
