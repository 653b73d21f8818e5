/*
 * Part of the stand-in for the movingdoctor backend (see BackendServer): the server's state, in memory.
 * Gson fills a Store straight from the seed file (the non-transient fields below are the seed's keys);
 * transient fields are run-time state (tokens, SMS codes, uploaded files).
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

final class Store {

    static class User {
        int uid, userType = 1, sex = 1, age, checkStatus, registerStatus = 1, hcoin, banners;
        String mobile, password, realname = "", nickname = "", birthday = "", idcardNo = "",
                province = "", city = "", office = "", headUrl,
                hospital = "", jobTitle = "", ability = "", honor = "";
        String avatar; // seed only: a colour like "#4a90d9", drawn as the head image
        transient String token;
    }

    static class Office { int officeId, pid; String name; }

    static class Article {
        int healthArticleId, authorUid;
        String title = "", contents = "", createTime;
        Set<Integer> ups = new LinkedHashSet<Integer>();
        List<Comment> comments = new ArrayList<Comment>();
    }

    static class Comment { int uid; String contents, createTime; }

    static class Faq { String title, contents; }

    static class Deal { int doctorUid, month, hcoin; }

    /** status: 0 pending, 1 accepted, 2 ignored */
    static class FriendRequest { int requestId, fromUid, toUid, ftype = 1, status; String createTime; }

    static class Record { int recordId, uid, hcoin; String note, statusDesc, dateTime; }

    /** dateTime "yyyy-MM-dd"; a seed may give dayOffset (days from start) instead. */
    static class Schedule { int scheduleId, uid; Integer dayOffset; String dateTime, partTime, remark; }

    static class Notice {
        int noticeId; String title, contents, createTime;
        Set<Integer> readBy = new LinkedHashSet<Integer>();
    }

    /** readStatus: 0 new, 1 seen (listed once), 2 acknowledged */
    static class Message { int msgId, toUid, fromUid, msgType, readStatus; String contents, sendTime; }

    static class Book {
        int patientBookId, uid; String title = "", contents = "", createTime;
        List<Item> items = new ArrayList<Item>();
    }

    static class Item { int itemId; String jiuzhenTime, contents, picUrl; }

    /** status: 0 applied, 1 accepted */
    static class Vip { int uid, doctorUid, month, hcoin, status; String createTime; }

    /** status: 0 waiting for the doctor, 1 confirmed */
    static class Reservation {
        int reservationId, uid, doctorUid, status; String description, createTime;
        List<Map<String, String>> dates;
    }

    static class Feedback { int uid; String contents, createTime; }

    // ---- seeded state (seed file keys) ----
    /** true: the doctor side answers at once (friend requests, VIP applications, reservations). */
    boolean doctorsAutoAccept;
    int bannerPrice = 48;
    List<User> users = new ArrayList<User>();
    List<Office> offices = new ArrayList<Office>();
    List<Article> articles = new ArrayList<Article>();
    List<Faq> faqs = new ArrayList<Faq>();
    Map<String, String> agreements = new HashMap<String, String>();
    Map<String, String> introduce = new HashMap<String, String>();
    List<Deal> vipDeals = new ArrayList<Deal>();          // doctorUid 0 = deals of any doctor without own
    List<int[]> follows = new ArrayList<int[]>();         // [patientUid, doctorUid]
    List<int[]> friends = new ArrayList<int[]>();         // [uid, uid]
    List<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
    List<Record> hcoinRecords = new ArrayList<Record>();
    List<Schedule> schedules = new ArrayList<Schedule>();
    List<Notice> notices = new ArrayList<Notice>();
    List<Message> messages = new ArrayList<Message>();
    List<Book> patientBooks = new ArrayList<Book>();
    List<Vip> vips = new ArrayList<Vip>();
    List<Reservation> reservations = new ArrayList<Reservation>();
    List<Feedback> feedbacks = new ArrayList<Feedback>();

    // ---- run-time state ----
    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    transient int seq;
    transient Map<String, String[]> smsCodes;   // mobile|type -> {code, millis}
    transient Map<String, String> lastCodes;    // mobile -> code
    transient Map<String, byte[]> files;        // "/upload/..." -> bytes
    transient Random random;

    /** Fills ids, derived values and run-time maps after Gson read the seed. */
    Store init() {
        smsCodes = new HashMap<String, String[]>();
        lastCodes = new HashMap<String, String>();
        files = new HashMap<String, byte[]>();
        random = new Random();
        seq = 10000; // generated ids (users, articles, messages, ...) come after every seeded one
        for (User u : users) seq = Math.max(seq, u.uid);
        for (Article a : articles) seq = Math.max(seq, a.healthArticleId);
        for (FriendRequest f : friendRequests) seq = Math.max(seq, f.requestId);
        for (Record r : hcoinRecords) seq = Math.max(seq, r.recordId);
        for (Notice n : notices) seq = Math.max(seq, n.noticeId);
        for (Message m : messages) seq = Math.max(seq, m.msgId);
        for (Schedule x : schedules) seq = Math.max(seq, x.scheduleId);
        for (Book b : patientBooks) {
            seq = Math.max(seq, b.patientBookId);
            for (Item i : b.items) seq = Math.max(seq, i.itemId);
        }
        for (User u : users) {
            if (u.uid == 0) u.uid = next();
            if (u.avatar != null && u.headUrl == null) {
                u.headUrl = "/upload/avatar/" + u.uid + ".png";
                files.put(u.headUrl, png(u.avatar));
            }
        }
        files.put("/upload/mdoctor/icon/patient_icon.png", png("#2bb38a"));
        for (Article a : articles) { if (a.healthArticleId == 0) a.healthArticleId = next(); if (a.createTime == null) a.createTime = now(); }
        for (FriendRequest f : friendRequests) { if (f.requestId == 0) f.requestId = next(); if (f.createTime == null) f.createTime = now(); }
        for (Record r : hcoinRecords) { if (r.recordId == 0) r.recordId = next(); if (r.dateTime == null) r.dateTime = now(); }
        for (Notice n : notices) { if (n.noticeId == 0) n.noticeId = next(); if (n.createTime == null) n.createTime = now(); }
        for (Message m : messages) { if (m.msgId == 0) m.msgId = next(); if (m.sendTime == null) m.sendTime = now(); }
        for (Book b : patientBooks) {
            if (b.patientBookId == 0) b.patientBookId = next();
            if (b.createTime == null) b.createTime = now();
            for (Item i : b.items) if (i.itemId == 0) i.itemId = next();
        }
        for (Schedule s : schedules) {
            if (s.scheduleId == 0) s.scheduleId = next();
            if (s.dateTime == null) s.dateTime = day(s.dayOffset == null ? 0 : s.dayOffset);
        }
        return this;
    }

    int next() { return ++seq; }

    // ---- look-ups ----
    User user(int uid) { for (User u : users) if (u.uid == uid) return u; return null; }
    User byMobile(String m) { for (User u : users) if (u.mobile != null && u.mobile.equals(m)) return u; return null; }
    User byToken(String t) {
        if (t == null || t.isEmpty()) return null;
        for (User u : users) if (t.equals(u.token)) return u;
        return null;
    }
    String login(User u) { u.token = UUID.randomUUID().toString().replace("-", ""); return u.token; }

    boolean follows(int uid, int doctor) { return pairIndex(follows, uid, doctor, false) >= 0; }
    boolean isFriend(int a, int b) { return pairIndex(friends, a, b, true) >= 0; }
    static int pairIndex(List<int[]> l, int a, int b, boolean eitherWay) {
        for (int i = 0; i < l.size(); i++) {
            int[] p = l.get(i);
            if ((p[0] == a && p[1] == b) || (eitherWay && p[0] == b && p[1] == a)) return i;
        }
        return -1;
    }
    FriendRequest pending(int from, int to) {
        for (FriendRequest f : friendRequests) if (f.status == 0 && f.fromUid == from && f.toUid == to) return f;
        return null;
    }
    int fans(int doctor) { int n = 0; for (int[] p : follows) if (p[1] == doctor) n++; return n; }
    int publish(int doctor) { int n = 0; for (Article a : articles) if (a.authorUid == doctor) n++; return n; }

    List<Deal> deals(int doctor) {
        List<Deal> own = new ArrayList<Deal>(), any = new ArrayList<Deal>();
        for (Deal d : vipDeals) { if (d.doctorUid == doctor) own.add(d); else if (d.doctorUid == 0) any.add(d); }
        return own.isEmpty() ? any : own;
    }

    void addRecord(User u, int hcoin, String note, String statusDesc) {
        Record r = new Record();
        r.recordId = next(); r.uid = u.uid; r.hcoin = hcoin; r.note = note; r.statusDesc = statusDesc; r.dateTime = now();
        hcoinRecords.add(r);
        u.hcoin += hcoin;
    }

    void addMessage(int from, int to, int type, String contents) {
        Message m = new Message();
        m.msgId = next(); m.fromUid = from; m.toUid = to; m.msgType = type; m.contents = contents; m.sendTime = now();
        messages.add(m);
    }

    // ---- SMS codes ----
    String newCode(String mobile, int type) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile + "|" + type, new String[]{code, "" + System.currentTimeMillis()});
        lastCodes.put(mobile, code);
        return code;
    }

    /** null when the code is right (and uses it up), else the reason. */
    String useCode(String mobile, int type, String code) {
        String[] c = smsCodes.get(mobile + "|" + type);
        if (c == null) return "请先获取验证码";
        if (System.currentTimeMillis() - Long.parseLong(c[1]) > CODE_TTL_MS) return "验证码已过期，请重新获取";
        if (!c[0].equals(code)) return "验证码错误";
        smsCodes.remove(mobile + "|" + type);
        return null;
    }

    // ---- files and URLs ----
    /** Keeps our own upload URLs as paths (so they follow the Host a request comes in on). */
    static String rel(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        int i = url.indexOf("/upload/");
        int scheme = url.indexOf("://");
        if (i > 0 && scheme > 0 && url.indexOf('/', scheme + 3) == i) return url.substring(i);
        return url;
    }

    static byte[] png(String colour) {
        System.setProperty("java.awt.headless", "true");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 96, 96);
        g.setColor(java.awt.Color.decode(colour));
        g.fillOval(4, 4, 88, 88);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- time ----
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }
}
