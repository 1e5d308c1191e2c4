package com.torviza.shieldmobile;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/** The on-device bad-domain list, stored as sorted 64-bit FNV-1a hashes for a tiny footprint. */
final class DomainList {

    static final String LIST = "list";
    static final String LOOKALIKE = "lookalike";

    // Big domains that must NEVER be blocked, even if a stale list contains them.
    private static final String[] NEVER = {
            "google.com","googleapis.com","gstatic.com","android.com","youtube.com","gmail.com",
            "apple.com","icloud.com","microsoft.com","live.com","outlook.com","office.com",
            "facebook.com","fbcdn.net","instagram.com","whatsapp.com","whatsapp.net","tiktok.com",
            "shopee.com.my","lazada.com.my","grab.com","cloudflare.com","github.com","dropbox.com",
            "maybank2u.com.my","maybank.com","maybank.com.my","maybank2u.com.sg","maybank.com.sg","maybank-ke.com","maybank-ke.com.my","maybankislamic.com.my","maybank2e.com","cimbclicks.com.my","cimb.com.my","cimb.com","publicbank.com.my","pbebank.com",
            "rhbgroup.com","rhbnow.com.my","rhbbank.com.my","hlb.com.my","hongleongconnect.my",
            "hongleong.com.my","ambank.com.my","ambankgroup.com","ambankonline.com.my","amonline.com.my","bankislam.com","bankislam.biz","bankislam.com.my","bsn.com.my",
            "mybsn.com.my","affinbank.com.my","affinalways.com","alliancebank.com.my","bankrakyat.com.my","irakyat.com.my","muamalat.com.my","ocbc.com.my",
            "uob.com.my","hsbc.com.my","standardchartered.com.my","agrobank.com.my","bnm.gov.my",
            "gov.my","paynet.my","duitnow.my","fpx.com.my","mepsfpx.com.my","touchngo.com.my",
            "tngdigital.com.my","boost.com.my","pos.com.my","poslaju.com.my","tnb.com.my",
            "mytnb.com.my","unifi.com.my","tm.com.my","maxis.com.my","celcomdigi.com","digi.com.my",
            "celcom.com.my","u.com.my","yes.my",
            "vendor-one.example","vendor-two.example","vendor-three.example",
            // More Malaysian banks, e-wallets, transit and major platforms
            "maybank2u.com","maybank2e.net","etiqa.com.my","cimbislamic.com","cimbbank.com.my",
            "publicislamicbank.com.my","publicmutual.com.my","hlisb.com.my","hlebroking.com",
            "ambankislamic.com.my","aminvest.com","allianceonline.com.my","alliancebizsmart.com.my",
            "i-muamalat.com.my","agronet.com.my","ocbc.com","uobgroup.com","hsbcamanah.com.my",
            "sc.com","mbsbbank.com","kfh.com.my","alrajhibank.com.my","smebank.com.my",
            "bpmb.com.my","exim.com.my","bankofchina.com.my","gxbank.my","aeonbank.com.my",
            "rytbank.my","jompay.com.my","setel.com","bigpay.me","shopeepay.com.my","billplz.com","ipay88.com","senangpay.my",
            // Transport / utilities / security
            "airselangor.com","maybanksandbox.com",
            "zimperium.com"
    };
    // Shared hosting platforms. The bare platform domain itself is purged from the downloaded list
    // on install and never blocked; sub-domains on them are still checked.
    private static final String[] NEVER_EXACT = {
            "web.app","firebaseapp.com","blogspot.com","wordpress.com","githubusercontent.com",
            "pages.dev","workers.dev","amazonaws.com","azureedge.net","windows.net","akamaized.net",
            "netlify.app","vercel.app","herokuapp.com"
    };

    // Impersonation targets matched in look-alike domains: keyword, display name.
    private static final String[][] BRANDS = {
            {"maybank","Maybank"},{"cimbclick","CIMB"},{"cimbbank","CIMB"},{"publicbank","Public Bank"},
            {"pbebank","Public Bank"},{"rhbnow","RHB"},{"rhbbank","RHB"},{"hongleong","Hong Leong Bank"},
            {"ambank","AmBank"},{"bankislam","Bank Islam"},{"bankrakyat","Bank Rakyat"},{"mybsn","BSN"},
            {"affinbank","Affin Bank"},{"alliancebank","Alliance Bank"},{"lhdn","LHDN"},{"hasilgov","LHDN"},
            {"pdrm","PDRM"},{"poslaju","Pos Laju"},{"touchngo","Touch 'n Go"},{"tngdigital","Touch 'n Go"},
            {"tngewallet","Touch 'n Go"},{"duitnow","DuitNow"},{"kwsp","KWSP"},{"perkeso","PERKESO"},
            {"mytnb","TNB"},{"bnm-","Bank Negara"},{"banknegara","Bank Negara"}
    };

    /**
     * Never null, and always sorted ascending.
     */
    private static volatile long[] hashes = new long[0];
    // Parsed on demand from SharedPreferences and replaced whenever allow() changes it.
    private static volatile java.util.Set<String> allowed = null;

    /** The user's own "always allow" list. A domain here (or a parent of it) is never blocked. */
    static java.util.Set<String> allowed(Context ctx) {
        java.util.Set<String> a = allowed;
        // The set is copied out of SharedPreferences and is replaced rather than mutated
        // afterwards.
        if (a == null) { a = new java.util.HashSet<>(Prefs.sp(ctx).getStringSet("allowed", new java.util.HashSet<>())); allowed = a; }
        return a;
    }

    /** Allow (or stop allowing) a domain, and replace the in-memory copy. */
    static synchronized void allow(Context ctx, String domain, boolean allow) {
        // Copy-on-write: readers holding the old set never see it change. The lock keeps two
        // concurrent calls from losing an update.
        java.util.Set<String> a = new java.util.HashSet<>(allowed(ctx));
        if (allow) a.add(domain.toLowerCase(java.util.Locale.ROOT));
        else a.remove(domain.toLowerCase(java.util.Locale.ROOT));
        Prefs.sp(ctx).edit().putStringSet("allowed", a).apply();
        allowed = a;
    }

    /** Load the compact hash table from internal storage. */
    static void load(Context ctx) {
        File f = new File(ctx.getFilesDir(), "list.bin");
        // A missing file still sets loaded, so check() does not retry the load on every call.
        if (!f.exists()) { hashes = new long[0]; loaded = true; return; }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f), 65536))) {
            // The format is an int count followed by that many longs, the same layout install()
            // writes.
            int n = in.readInt();
            long[] arr = new long[n];
            for (int i = 0; i < n; i++) arr[i] = in.readLong();
            // hashes is assigned only after every entry is read, so a read error never publishes a
            // partial table.
            hashes = arr;
        } catch (IOException e) { hashes = new long[0]; }
        loaded = true;
    }

    static int size() { return hashes.length; }

    /** Parse a gzip of one domain per line and store it as a sorted hash table.
     *  If expectedSha256 is given, the download is verified before it is trusted. */
    static int install(Context ctx, byte[] gz, String expectedSha256) throws IOException {
        // A null or empty expected hash skips verification.
        if (expectedSha256 != null && !expectedSha256.isEmpty() && !expectedSha256.equalsIgnoreCase(sha256(gz)))
            throw new IOException("list damaged in download");
        // The first size is a guess from the compressed size, at least 1024 entries, and it
        // doubles when full.
        long[] buf = new long[Math.max(1024, gz.length / 3)];
        int n = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(gz)), StandardCharsets.UTF_8), 65536)) {
            String line;
            while ((line = r.readLine()) != null) {
                String d = line.trim().toLowerCase(java.util.Locale.ROOT);
                if (d.isEmpty() || d.startsWith("#")) continue;
                // Dropping never() entries here purges bare hosting platforms from the stored
                // table. check() applies never() again for lists saved earlier.
                if (never(d)) continue; // never block big domains
                if (n == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                buf[n++] = hash(d);
            }
        }
        long[] table = Arrays.copyOf(buf, n);
        // The table must stay sorted because check() uses binarySearch on it.
        Arrays.sort(table);
        File f = new File(ctx.getFilesDir(), "list.bin");
        File tmp = new File(ctx.getFilesDir(), "list.bin.tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 65536))) {
            out.writeInt(n);
            for (long h : table) out.writeLong(h);
        }
        // Writing to the temp file and renaming means a failed write leaves the previous list.bin
        // untouched. The in-memory table is swapped only after the save succeeds.
        if (!tmp.renameTo(f)) throw new IOException("could not save the list");
        hashes = table; loaded = true;
        return n;
    }

    private static volatile boolean loaded = false;

    /** LIST if the domain (or a parent domain of it) is on the list, "lookalike:<brand>" if it
     *  impersonates a brand, null if not blocked. */
    static String check(Context ctx, String domain) {
        // Several threads may load at once. Each one assigns a complete array.
        if (!loaded) load(ctx);
        String d = domain.toLowerCase(java.util.Locale.ROOT);
        // A trailing dot, as in "example.com.", is removed so the name matches list entries.
        if (d.endsWith(".")) d = d.substring(0, d.length() - 1);
        // Single-label names are never blocked.
        if (d.isEmpty() || d.indexOf('.') < 0 || never(d)) return null;
        // The user's own allow-list and the feature allow-list always win.
        java.util.Set<String> userAllowed = allowed(ctx), portalAllowed = Features.allowed(ctx);
        String x = d;
        if (!userAllowed.isEmpty() || !portalAllowed.isEmpty()) {
            while (true) {
                // Unlike the list walk below, this goes down to the last label, so allowing "my"
                // would allow every .my domain.
                if (userAllowed.contains(x) || portalAllowed.contains(x)) return null;
                int dot = x.indexOf('.'); if (dot < 0) break; x = x.substring(dot + 1);
            }
        }
        long[] arr = hashes;
        if (arr.length > 0) {
            // exact, then each parent domain
            String h = d;
            while (true) {
                if (Arrays.binarySearch(arr, hash(h)) >= 0) return LIST;
                int dot = h.indexOf('.');
                // The parent walk stops while two labels remain, so a bare suffix like "com" is
                // never looked up. For a.b.example.com it tries a.b.example.com, b.example.com and
                // example.com.
                if (dot < 0 || h.indexOf('.', dot + 1) < 0) break;
                h = h.substring(dot + 1);
            }
        }
        // Not on the known-bad list — on-device pattern check for look-alike/impersonation domains.
        // Fully offline: it costs no data and sends nothing. Skipped if the user has switched it off.
        if (Features.on(ctx, LOOKALIKE)) {
            String brand = lookalike(d);
            if (brand != null) return "lookalike:" + brand;
        }
        return null;
    }

    /** On-device look-alike check: does this domain impersonate a known brand?
     *  A brand word in the registrable domain always hits. A brand word only in the sub-domain hits
     *  when the owner is a shared hosting platform, a label mimics the brand, or the owner name is a
     *  scam word. */
    static String lookalike(String d) {
        String reg = registrable(d);
        // The sub-domain is everything before reg, minus the joining dot. For
        // login.maybank.secure-pay.com, reg is secure-pay.com and sub is login.maybank.
        String sub = d.length() > reg.length() ? d.substring(0, d.length() - reg.length() - 1) : "";
        boolean unrelated = false;
        for (String n : NEVER_EXACT) if (reg.equals(n)) { unrelated = true; break; }
        for (String[] b : BRANDS) {
            String kw = b[0];
            // Real brand domains contain their keyword too, but check() has already returned null
            // for them through never().
            if (reg.contains(kw)) return b[1];                   // brand word in the registrable domain
            if (sub.isEmpty() || !sub.contains(kw)) continue;
            // unrelated means the owner is one of the shared hosting platforms in NEVER_EXACT.
            if (unrelated || mimics(sub, kw) || scammyOwner(reg)) return b[1];
        }
        return null;
    }

    /** Does the domain owner look like a scam page? True when the owner name, or one of its
     *  hyphen-separated parts, is a scam word (secure, verify, login…). */
    private static boolean scammyOwner(String reg) {
        // Needs a dot in reg. check() only gets here for domains with a dot, but a direct call
        // with a dotless name throws.
        String host = reg.substring(0, reg.indexOf('.'));
        if (DOMAIN_WORDS.contains(host)) return true;            // the owner IS a scam word, e.g. "login.com"
        // Owner "secure-pay" hits because its "secure" part is a scam word.
        for (String seg : host.split("-")) if (DOMAIN_WORDS.contains(seg)) return true;
        return false;
    }

    // Words that turn a real bank's sub-label into someone else's scam domain.
    private static final java.util.Set<String> DOMAIN_WORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "com","my","net","org","gov","www","login","secure","verify","update","online","web","auth",
            "account","track","parcel","refund","pay","bayar","semak","bank","claim","reward","bonus","help","support"));

    /** True only when a label on the host mimics the brand: a known scam word, or the brand plus a hyphen. */
    private static boolean mimics(String sub, String kw) {
        for (String label : sub.split("\\.")) {
            // DOMAIN_WORDS includes "com" and "my", so maybank.com.example.net (sub "maybank.com")
            // counts as mimicking.
            if (DOMAIN_WORDS.contains(label)) return true;
            // A brand plus a hyphen in one label, e.g. "maybank-login", counts as mimicking.
            if (label.contains(kw) && label.indexOf('-') >= 0) return true;
        }
        return false;
    }

    /** The registrable domain (host + public suffix) of a host, e.g. m.cimb.com->cimb.com, a.b.com.my->b.com.my. */
    static String registrable(String d) {
        String[] p = d.split("\\.");
        if (p.length <= 2) return d;
        String sld = p[p.length - 2];
        // A two-letter last label after a generic second-level word keeps three labels, so
        // a.b.com.my gives b.com.my and m.cimb.com gives cimb.com.
        boolean twoLevel = p[p.length - 1].length() == 2 &&
                java.util.Arrays.asList("com","net","org","gov","edu","co","ac","biz","mil","name").contains(sld);
        int keep = twoLevel ? 3 : 2;
        // For x.com.my, keep equals the label count, so the whole name is returned.
        if (keep >= p.length) return d;
        StringBuilder sb = new StringBuilder();
        for (int i = p.length - keep; i < p.length; i++) { if (sb.length() > 0) sb.append('.'); sb.append(p[i]); }
        return sb.toString();
    }

    static boolean never(String d) {
        for (String n : NEVER_EXACT) if (d.equals(n)) return true;
        // The leading dot stops notgoogle.com from matching google.com.
        for (String n : NEVER) if (d.equals(n) || d.endsWith("." + n)) return true;
        return false;
    }

    // --- 64-bit FNV-1a ---
    static long hash(String s) {
        long h = 0xcbf29ce484222325L;
        // Masking with 0xff treats each UTF-8 byte as unsigned. list.bin stores only these hashes,
        // so any change here makes saved lists match nothing until reinstalled.
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) { h ^= (b & 0xff); h *= 0x100000001b3L; }
        return h;
    }

    static String sha256(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    private DomainList() {}
}
