package com.torviza.shieldmobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Heuristic SMS/chat scam screen.
 *
 * A link whose domain the site check flags, or an .apk download link, makes
 * the message "scam". Language signals alone only ever produce "suspicious".
 * Nothing here performs network I/O itself.
 */
final class MsgCheck {

    /**
     * level stays null unless a link or the language score flags the message. why is emptied
     * whenever level ends up null, so callers only see reasons for a flagged message.
     */
    static final class Result {
        String level;                       // "scam" | "suspicious" | null
        final List<String> why = new ArrayList<>();
        String domain = "";
    }

    interface SiteCheck { String check(String domain); }   // "ok" = known good, null = unknown, else = bad

    /**
     * Group 1 is the host and group 2 the path from its first "/". The scheme is optional, so bare
     * "name.tld" text also matches. A port is matched but not captured.
     */
    private static final Pattern LINK = Pattern.compile(
            "(?i)(?:https?://)?((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,24})(?::\\d+)?(/[^\\s<>\"']*)?");

    private static final Set<String> SHORT = new HashSet<>(Arrays.asList(
            "bit.ly", "tinyurl.com", "t.ly", "s.id", "cutt.ly", "rb.gy", "is.gd", "shorturl.at",
            "ow.ly", "tiny.cc", "goo.su", "rebrand.ly", "shorturl.asia", "v.gd", "t.co",
            "buff.ly", "lnkd.in", "bitly.ws", "short.gy", "u.to", "clck.ru", "qr.ae",
            "surl.li", "tny.im"));

    // File/format words that clear the LINK shape — a link-less mention must
    // NOT be screened as a phishing domain (false red).
    private static final Set<String> NOT_LINK_TLD = new HashSet<>(Arrays.asList(
            "rm", "am", "pm", "eg", "ie", "etc", "jpg", "png", "pdf", "doc", "docx",
            "xls", "xlsx", "zip", "mp4", "txt"));

    // Scored signal groups. Lowercased keywords; short ASCII ones are
    // word-bounded (see hit()).
    private static final String[][] GROUPS = {
        {"m_threat", "akaun anda", "disekat", "dibekukan", "digantung", "ditamatkan", "suspended",
            "frozen", "will be closed", "will be blocked", "has been blocked", "last warning", "final notice",
            "amaran terakhir", "notis terakhir", "segera", "immediately", "within 24 hours", "dalam masa 24 jam",
            "dalam tempoh", "expire today", "tamat hari ini", "冻结", "封锁", "停用", "立即", "最后通知",
            "24小时内", "逾期"},
        {"m_money", "tahniah", "anda menang", "you have won", "you won", "congratulations", "hadiah", "prize",
            "reward", "baucar", "voucher", "cash back", "cashback", "bonus", "refund", "bayaran balik",
            "pulangan cukai", "tax refund", "rebate", "menang", "free gift", "中奖", "奖金", "退款",
            "退税", "红包", "免费领取"},
        {"m_authority", "lhdn", "pdrm", "polis", "police", "mahkamah", "court", "bank negara", "bnm",
            "kastam", "customs", "pos laju", "poslaju", "j&t", "ninja van", "dhl", "parcel", "bungkusan",
            "kurier", "courier", "maybank", "cimb", "public bank", "rhb", "touch 'n go", "tng",
            "shopee", "lazada", "包裹", "警察", "法庭", "海关", "国家银行", "税务局", "快递"},
        {"m_action", "klik", "click", "tap the link", "log in", "login", "log masuk", "verify",
            "sahkan", "pengesahan", "kemas kini", "update your", "kemaskini", "tac", "otp",
            "kod pengesahan", "send the code", "share the code", "hantar kod", "kongsi kod",
            "isi maklumat", "fill in", "pindahkan wang", "transfer the money", "bayar sekarang",
            "pay now", "点击", "验证", "验证码", "登录", "转账", "填写资料"},
        {"m_bait", "kerja sambilan", "part time", "part-time", "gaji harian", "daily salary",
            "daily income", "like and follow", "like & follow", "pinjaman", "loan approved",
            "pinjaman lulus", "tanpa dokumen", "no documents", "pelaburan", "investment",
            "guaranteed return", "untung lumayan", "兼职", "日薪", "贷款", "投资", "高回报", "稳赚"},
    };

    // Legit OTP contexts: "never share your code with anyone" tells must not be
    // treated as the code being solicited.
    private static final String[] OTP_SAFE = {"do not share", "don't share", "never share",
            "jangan kongsi", "jangan dedahkan", "jangan berikan", "jangan beritahu", "请勿分享",
            "切勿", "不要告诉"};

    /**
     * Null text returns an empty Result with level null. A null check treats every domain as
     * unknown.
     */
    static Result analyse(String text, SiteCheck check) {
        Result r = new Result();
        if (text == null) return r;
        String low = text.toLowerCase(Locale.ROOT);

        // 1) Links — a flagged domain or an .apk drop is an immediate "scam";
        //    a shortener is noted as a signal.
        Matcher m = LINK.matcher(low);
        boolean hadLink = false, liveLink = false;
        while (m.find()) {
            String dom = m.group(1);
            // The last label, e.g. "photo.jpg" gives "jpg", which NOT_LINK_TLD then skips.
            String tld = dom.substring(dom.lastIndexOf('.') + 1);
            if (NOT_LINK_TLD.contains(tld)) continue;              // file/format word
            boolean validHost = m.group(0).startsWith("http") || m.group(0).startsWith("www.")
                    || m.group(2) != null || dom.split("\\.").length > 2 || tld.length() <= 3;
            if (!validHost) continue;                               // "text.comm"
            String path = m.group(2) == null ? "" : m.group(2);
            String verdict = check == null ? null : check.check(dom);
            // A known-good link sets hadLink but not liveLink, so it can later clear every signal
            // (see step 2).
            if ("ok".equals(verdict)) { hadLink = true; continue; }   // known-good site → benign
            if (verdict != null) {
                r.level = "scam"; r.domain = dom;
                // "lookalike:" is 10 characters, so "lookalike:x" becomes "m_fake:x".
                r.why.add(verdict.startsWith("lookalike:") ? "m_fake:" + verdict.substring(10) : "m_site");
                // The first flagged link ends the scan. Later links and language signals are not
                // read, but why may already hold "m_short" from an earlier link.
                return r;   // site check flagged the domain
            }
            if (path.matches("(?i).*\\.apk(\\?.*)?$")) {
                r.level = "scam"; r.domain = dom; r.why.add("m_apk"); return r;
            }
            if (SHORT.contains(dom) || (dom.startsWith("www.") && SHORT.contains(dom.substring(4)))) {
                // "m_short" is listed once; r.domain keeps the last shortener seen.
                if (!r.why.contains("m_short")) r.why.add("m_short");
                r.domain = dom;
            }
            // Unknown links, shorteners included, count as live.
            hadLink = true;
            liveLink = true;
        }

        // 2) Language signals: one point per matching group; two or more
        //    bait keywords add one more point.
        int score = 0, bait = 0;
        for (String[] g : GROUPS) {
            boolean hit = false;
            for (int i = 1; i < g.length; i++) {
                if (hit(low, g[i])) {
                    if (!hit) { r.why.add(g[0]); score++; hit = true; }
                    // Other groups stop at their first keyword. Bait keeps counting, and
                    // overlapping keywords each count: "pinjaman lulus" also hits "pinjaman", so
                    // bait = 2 and the score gets +1.
                    if (!g[0].equals("m_bait")) break;
                    bait++;   // count every bait keyword
                }
            }
        }
        // Five groups plus this bonus cap the score at 6.
        if (bait >= 2) score++;

        boolean otpSafe = false;
        for (String k : OTP_SAFE) if (low.contains(k)) { otpSafe = true; break; }
        // Known-good links override any language score: the message is never flagged, even with 5
        // groups hit.
        if (hadLink && !liveLink) {          // every link was a known-good site
            r.why.clear();
            return r;
        }
        boolean threatCtx = r.why.contains("m_threat") || r.why.contains("m_money") || r.why.contains("m_bait");
        boolean shortLink = r.why.contains("m_short");
        // The OTP disclaimer only discounts messages with no link at all. The score may go
        // negative.
        if (otpSafe && !hadLink) score -= 2;

        // Three groups suffice alone. With an unknown link, two suffice if one is threat, money or
        // bait; e.g. "click" + "refund" = 2. With a shortener, any two.
        if (score >= 3 || (liveLink && threatCtx && score >= 2) || (shortLink && score >= 2)) {
            r.level = "suspicious";
        }
        if (r.level == null) r.why.clear();
        return r;
    }

    // Short ASCII signals match on word boundaries (len<=4 words like "tac"
    // must not fire inside "contact"); longer/CJK signals match as substrings.
    private static boolean hit(String low, String kw) {
        // Keywords over 4 chars, or with CJK or digits, match as substrings. Short ASCII ones like
        // "tac", "j&t" and "bnm" need word boundaries.
        if (kw.length() > 4 || !kw.matches("[a-z&' ]+")) return low.contains(kw);
        // Every occurrence is tried, so "contact tac" still matches on the second one. Punctuation
        // counts as a boundary; digits do not.
        for (int i = low.indexOf(kw); i >= 0; i = low.indexOf(kw, i + 1)) {
            boolean lb = i == 0 || !Character.isLetterOrDigit(low.charAt(i - 1));
            int e = i + kw.length();
            boolean rb = e >= low.length() || !Character.isLetterOrDigit(low.charAt(e));
            if (lb && rb) return true;
        }
        return false;
    }

    private MsgCheck() {}
}
