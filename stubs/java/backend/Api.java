/*
 * Part of the stand-in for the movingdoctor backend (see BackendServer): its endpoints, path -> handler.
 * A handler returns the "data" of the answer (a row map, a list of rows or null) or throws Req.Fail.
 * JSON names follow the app's entity getters (User, UserInfo, Profile, RecommendDoctor, Request, ...).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Store.Article;
import backend.Store.Book;
import backend.Store.FriendRequest;
import backend.Store.Item;
import backend.Store.Message;
import backend.Store.Notice;
import backend.Store.User;

import static backend.Req.fail;

final class Api {

    private Api() {
    }

    static void register(Map<String, BackendServer.Handler> routes, Store s) {
        // ---- account ----
        routes.put("/api/user/getValidateCode", r -> {
            String mobile = mobile(r);
            int type = r.integer("type", 1);
            if (type == 1 && s.byMobile(mobile) != null) throw fail("该手机号已注册");
            if (type == 2 && s.byMobile(mobile) == null) throw fail("该手机号未注册");
            if (type != 1 && type != 2) throw fail("验证码类型错误");
            // The verification code is printed to standard output here rather than sent to the
            // phone by SMS, as a real backend would do; register and resetPwd then accept it
            // through Store.useCode.
            System.out.println("SMS to " + mobile + ": " + s.newCode(mobile, type));
            return null;
        });
        routes.put("/api/user/login", r -> {
            String mobile = r.need("mobile", "请输入手机号"), password = r.need("password", "请输入密码");
            User u = s.byMobile(mobile);
            if (u == null || !password.equals(u.password) || u.userType != r.integer("type", u.userType))
                throw fail("账号或密码错误");
            s.login(u);
            return user(r, u);
        });
        routes.put("/api/user/register", r -> {
            String mobile = mobile(r), password = password(r, "password");
            int userType = r.integer("userType", 1);
            if (userType != 1 && userType != 2) throw fail("用户类型错误");
            if (s.byMobile(mobile) != null) throw fail("该手机号已注册");
            checkCode(r, s, mobile, 1);
            User u = new User();
            u.uid = s.next();
            u.userType = userType;
            u.mobile = mobile;
            u.password = password;
            s.users.add(u);
            s.login(u);
            return user(r, u);
        });
        routes.put("/api/user/resetPwd", r -> {
            String mobile = mobile(r), password = password(r, "password");
            User u = s.byMobile(mobile);
            if (u == null) throw fail("该手机号未注册");
            checkCode(r, s, mobile, 2);
            u.password = password;
            return null;
        });
        routes.put("/api/user/alterPwd", r -> {
            User u = r.user();
            String old = r.need("oldPassword", "请输入原密码"), password = password(r, "password");
            if (!old.equals(u.password)) throw fail("原密码错误");
            u.password = password;
            return null;
        });
        routes.put("/api/user/completePatientInfo", r -> {
            User u = r.user();
            int age = r.str("age") == null ? u.age : r.integer("age", 0); // "" = not given
            if (r.str("realname") != null) u.realname = r.str("realname");
            if (r.str("sex") != null) u.sex = "1".equals(r.str("sex")) ? 1 : 0;
            if (r.str("birthday") != null) u.birthday = r.str("birthday");
            if (r.str("idcardNo") != null) u.idcardNo = r.str("idcardNo");
            if (r.str("province") != null) u.province = r.str("province");
            if (r.str("city") != null) u.city = r.str("city");
            u.age = age;
            if (r.str("office") != null) u.office = r.str("office");
            if (r.str("headUrl") != null) u.headUrl = Store.rel(r.str("headUrl"));
            return user(r, u);
        });
        routes.put("/api/user/profile", r -> {
            User u = r.user();
            return obj("uid", u.uid, "headUrl", head(r, u), "realname", u.realname, "nickname", u.nickname,
                    "sex", u.sex, "birthday", u.birthday, "mobile", u.mobile, "province", u.province, "city", u.city,
                    "idcardNo", u.idcardNo, "age", u.age, "office", u.office);
        });
        routes.put("/api/user/info", r -> {
            User me = r.user(), u = other(r, s, "uid");
            boolean attention = s.follows(me.uid, u.uid);
            return obj("uid", u.uid, "token", "", "mobile", u.mobile, "nickname", u.nickname, "sex", u.sex,
                    "userType", u.userType, "realname", u.realname, "headUrl", head(r, u),
                    "fans", s.fans(u.uid), "publish", s.publish(u.uid), "banners", u.banners,
                    "hospital", u.hospital, "hospitalName", u.hospital, "jobTitle", u.jobTitle, "office", u.office,
                    "ability", u.ability, "honor", u.honor, "checkStatus", u.checkStatus,
                    "registerStatus", u.registerStatus, "isAttention", attention, "attention", attention,
                    "isFriend", s.isFriend(me.uid, u.uid));
        });
        routes.put("/api/user/getDoctorList", r -> {
            User me = r.user();
            List<Object> rows = new ArrayList<Object>();
            for (User d : s.users) if (d.userType == 2) rows.add(doctor(r, s, me, d));
            return r.page(rows);
        });

        // ---- VIP service ----
        routes.put("/api/user/vip/getDealList", r -> {
            r.user();
            List<Object> rows = new ArrayList<Object>();
            for (Store.Deal d : s.deals(doctor(r, s, "doctorUid").uid)) rows.add(obj("month", d.month, "hcoin", d.hcoin));
            return rows;
        });
        routes.put("/api/user/vip/isVipRelation", r -> {
            User me = r.user(), d = doctor(r, s, "doctorUid");
            for (Store.Vip v : s.vips)
                if (v.uid == me.uid && v.doctorUid == d.uid) throw new Req.Fail(10301, "您已购买过该医生的会员服务");
            return null;
        });
        routes.put("/api/user/vip/applyVipService", r -> {
            User me = r.user(), d = doctor(r, s, "doctorUid");
            int month = r.integer("month", 0);
            Store.Deal deal = null;
            for (Store.Deal x : s.deals(d.uid)) if (x.month == month) deal = x;
            if (deal == null) throw fail("没有该会员套餐");
            if (me.hcoin < deal.hcoin) throw fail("医币余额不足，请先充值");
            s.addRecord(me, -deal.hcoin, "购买" + d.realname + "医生" + month + "个月会员服务", "支付成功");
            Store.Vip v = new Store.Vip();
            v.uid = me.uid;
            v.doctorUid = d.uid;
            v.month = month;
            v.hcoin = deal.hcoin;
            v.createTime = Store.now();
            s.vips.add(v);
            if (s.doctorsAutoAccept) {
                v.status = 1;
                s.addMessage(d.uid, me.uid, 10, d.realname + "医生同意了您的会员申请（" + month + "个月）");
            }
            return null;
        });

        // ---- files ----
        routes.put("/api/image/uploadImage", r -> {
            r.user();
            if (r.uploads.isEmpty()) throw fail("请选择图片");
            String first = null;
            for (Req.Upload up : r.uploads) {
                String path = "/upload/img/" + s.next() + "." + ext(up);
                s.files.put(path, up.bytes);
                if (first == null) first = path;
            }
            return obj("picUrl", r.abs(first));
        });

        // ---- reference data and texts ----
        routes.put("/api/data/getOfficeList", r -> {
            int pid = Math.max(0, r.integer("pid", 0));
            List<Object> rows = new ArrayList<Object>();
            for (Store.Office o : s.offices) if (o.pid == pid) rows.add(obj("officeId", o.officeId, "name", o.name, "pid", o.pid));
            return rows;
        });
        routes.put("/api/param/getAgreement", r -> text(s.agreements, r.integer("type", 0), "没有该协议"));
        routes.put("/api/param/getIntroduce", r -> text(s.introduce, r.integer("type", 1), "没有该介绍"));
        routes.put("/api/feedback/faqList", r -> {
            r.user();
            List<Object> rows = new ArrayList<Object>();
            for (Store.Faq f : s.faqs) rows.add(obj("title", f.title, "contents", f.contents));
            return rows;
        });
        routes.put("/api/feedback/addfeedback", r -> {
            Store.Feedback f = new Store.Feedback();
            f.uid = r.user().uid;
            f.contents = r.need("contents", "请输入反馈内容");
            f.createTime = Store.now();
            s.feedbacks.add(f);
            return null;
        });

        // ---- health circle ----
        routes.put("/api/health/getArticleList", r -> {
            User me = r.user();
            List<Article> all = new ArrayList<Article>(s.articles);
            Collections.sort(all, Comparator.comparing((Article a) -> a.createTime).thenComparingInt(a -> a.healthArticleId).reversed());
            List<Object> rows = new ArrayList<Object>();
            for (Article a : r.page(all)) rows.add(article(r, s, me, a, false));
            return rows;
        });
        routes.put("/api/health/getArticleDetail", r -> article(r, s, r.user(), article(r, s), true));
        routes.put("/api/health/upArticle", r -> {
            User me = r.user();
            Article a = article(r, s);
            if (!a.ups.add(me.uid)) throw fail("您已点赞过，不可重复点赞");
            return article(r, s, me, a, true);
        });
        routes.put("/api/healthComment/commentArticle", r -> {
            User me = r.user();
            Article a = article(r, s);
            Store.Comment c = new Store.Comment();
            c.uid = me.uid;
            c.contents = r.need("contents", "请输入评论内容");
            c.createTime = Store.now();
            a.comments.add(c);
            return article(r, s, me, a, true);
        });

        // ---- doctor messages and system notices ----
        routes.put("/api/message/list", r -> {
            User me = r.user();
            List<Message> mine = new ArrayList<Message>();
            for (Message m : s.messages) if (m.toUid == me.uid) mine.add(m);
            Collections.sort(mine, Comparator.comparing((Message m) -> m.sendTime).thenComparingInt(m -> m.msgId).reversed());
            List<Object> rows = new ArrayList<Object>();
            for (Message m : r.page(mine)) {
                User from = s.user(m.fromUid);
                rows.add(obj("msgId", m.msgId, "msgType", m.msgType, "readStatus", m.readStatus, "sendTime", m.sendTime,
                        "contents", m.contents, "fromUid", m.fromUid, "realname", from == null ? "" : from.realname,
                        "headUrl", head(r, from)));
                if (m.readStatus == 0) m.readStatus = 1; // listed: no longer new
            }
            return rows;
        });
        routes.put("/api/message/updateReadStatus", r -> {
            User me = r.user();
            int id = r.integer("msgId", 0);
            for (Message m : s.messages) if (m.msgId == id && m.toUid == me.uid) { m.readStatus = 2; return null; }
            throw fail("消息不存在");
        });
        routes.put("/api/message/getNewMessageCount", r -> {
            User me = r.user();
            int n = 0;
            for (Message m : s.messages) if (m.toUid == me.uid && m.readStatus == 0) n++;
            return obj("msgCount", n);
        });
        routes.put("/api/notice/list", r -> {
            User me = r.user();
            List<Notice> all = new ArrayList<Notice>(s.notices);
            Collections.sort(all, Comparator.comparing((Notice n) -> n.createTime).thenComparingInt(n -> n.noticeId).reversed());
            List<Object> rows = new ArrayList<Object>();
            for (Notice n : r.page(all))
                rows.add(obj("noticeId", n.noticeId, "title", n.title, "contents", n.contents, "createTime", n.createTime,
                        "readStatus", n.readBy.contains(me.uid) ? 1 : 0));
            return rows;
        });
        routes.put("/api/notice/updateReadStatus", r -> {
            User me = r.user();
            int id = r.integer("noticeId", 0);
            for (Notice n : s.notices) if (n.noticeId == id) { n.readBy.add(me.uid); return null; }
            throw fail("公告不存在");
        });
        routes.put("/api/notice/newCount", r -> {
            User me = r.user();
            int n = 0;
            for (Notice x : s.notices) if (!x.readBy.contains(me.uid)) n++;
            return obj("newCount", n);
        });

        // ---- case histories ----
        routes.put("/api/patientbook/list", r -> {
            User me = r.user();
            String kw = r.str("keywords");
            List<Book> mine = new ArrayList<Book>();
            for (Book b : s.patientBooks)
                if (b.uid == me.uid && (kw == null || kw.isEmpty() || b.title.contains(kw) || b.contents.contains(kw))) mine.add(b);
            Collections.sort(mine, Comparator.comparing((Book b) -> b.createTime).thenComparingInt(b -> b.patientBookId).reversed());
            List<Object> rows = new ArrayList<Object>();
            for (Book b : r.page(mine))
                rows.add(obj("patientBookId", b.patientBookId, "title", b.title, "content", b.contents, "createTime", b.createTime));
            return rows;
        });
        routes.put("/api/patientbook/getPatientBookDetails", r -> book(r, book(r, s, r.user())));
        routes.put("/api/patientbook/savePatientBook", r -> {
            User me = r.user();
            String id = r.str("patientBookId"), title = r.need("title", "请输入疾病诊断");
            Book b;
            if (id == null || id.isEmpty() || id.equals("-1")) {
                b = new Book();
                b.patientBookId = s.next();
                b.uid = me.uid;
                b.createTime = Store.now();
                s.patientBooks.add(b);
            } else {
                b = book(r, s, me);
            }
            b.title = title;
            b.contents = r.str("contents") == null ? "" : r.str("contents");
            return book(r, b);
        });
        routes.put("/api/patientbook/savePatientBookItem", r -> {
            Book b = book(r, s, r.user());
            String contents = r.str("contents"), pic = Store.rel(r.str("picUrl")), itemId = r.str("itemId");
            if ((contents == null || contents.isEmpty()) && pic == null) throw fail("请输入内容或上传图片");
            Item it = null;
            if (itemId == null || itemId.isEmpty()) {
                it = new Item();
                it.itemId = s.next();
                b.items.add(it);
            } else {
                for (Item x : b.items) if (("" + x.itemId).equals(itemId)) it = x;
                if (it == null) throw fail("记录不存在");
            }
            it.contents = contents == null ? "" : contents;
            it.picUrl = pic;
            it.jiuzhenTime = r.str("jiuzhenTime") == null || r.str("jiuzhenTime").isEmpty() ? Store.day(0) : r.str("jiuzhenTime");
            return item(r, it);
        });
        routes.put("/api/patientbook/removePatientBookItem", r -> {
            User me = r.user();
            int id = r.integer("itemId", 0);
            for (Book b : s.patientBooks)
                if (b.uid == me.uid)
                    for (Iterator<Item> i = b.items.iterator(); i.hasNext(); )
                        if (i.next().itemId == id) { i.remove(); return book(r, b); }
            throw fail("记录不存在");
        });

        // ---- purse: medical coins and pennants ----
        routes.put("/api/purse/getMyHcoinLeft", r -> obj("hcoin", "" + r.user().hcoin));
        routes.put("/api/purse/hcoinRecordList", r -> {
            User me = r.user();
            List<Store.Record> mine = new ArrayList<Store.Record>();
            for (Store.Record x : s.hcoinRecords) if (x.uid == me.uid) mine.add(x);
            Collections.sort(mine, Comparator.comparing((Store.Record x) -> x.dateTime).thenComparingInt(x -> x.recordId).reversed());
            List<Object> rows = new ArrayList<Object>();
            for (Store.Record x : r.page(mine))
                rows.add(obj("recordId", x.recordId, "hcoin", x.hcoin, "note", x.note, "statusDesc", x.statusDesc, "dateTime", x.dateTime));
            return rows;
        });
        routes.put("/api/purse/giveBannerToDoctor", r -> {
            User me = r.user(), d = doctor(r, s, "doctorUid");
            int amount = r.integer("amount", 0);
            if (amount < 1) throw fail("请选择锦旗数量");
            int cost = amount * s.bannerPrice;
            if (me.hcoin < cost) throw fail("医币余额不足，请先充值");
            s.addRecord(me, -cost, "赠送" + d.realname + "医生锦旗" + amount + "面", "支付成功");
            d.banners += amount;
            return null;
        });

        // ---- relationships ----
        routes.put("/api/relationship/getFriends", r -> {
            User me = r.user();
            int type = r.integer("userType", 0);
            List<Object> rows = new ArrayList<Object>();
            for (int[] p : s.friends) {
                User f = p[0] == me.uid ? s.user(p[1]) : p[1] == me.uid ? s.user(p[0]) : null;
                if (f != null && (type == 0 || f.userType == type)) rows.add(request(r, f));
            }
            return r.page(rows);
        });
        routes.put("/api/relationship/getWaitToConfirmList", r -> {
            User me = r.user();
            int type = r.integer("userType", 0);
            List<Object> rows = new ArrayList<Object>();
            for (int i = s.friendRequests.size() - 1; i >= 0; i--) {
                FriendRequest f = s.friendRequests.get(i);
                User from = s.user(f.fromUid);
                if (f.status != 0 || f.toUid != me.uid || from == null || (type != 0 && from.userType != type)) continue;
                Map<String, Object> row = request(r, from);
                row.put("requestId", f.requestId);
                row.put("ftype", f.ftype);
                row.put("createTime", f.createTime);
                rows.add(row);
            }
            return r.page(rows);
        });
        routes.put("/api/relationship/checkFriend", r -> {
            User me = r.user();
            int from = r.integer("uid", 0), status = r.integer("status", 0);
            if (status != 1 && status != 2) throw fail("参数status错误");
            FriendRequest f = s.pending(from, me.uid);
            if (f == null) throw fail("好友请求不存在");
            f.status = status;
            if (status == 1) befriend(s, me.uid, from);
            return null;
        });
        routes.put("/api/relationship/applyFriend", r -> {
            User me = r.user(), to = other(r, s, "friendUid");
            if (to.uid == me.uid) throw fail("不能添加自己为好友");
            if (s.isFriend(me.uid, to.uid)) throw fail("你们已经是好友了");
            if (to.userType == 2 && to.registerStatus == 0) throw fail("该医生暂不接受好友申请");
            if (s.pending(me.uid, to.uid) != null) throw fail("已发送过好友申请，请等待对方回复");
            FriendRequest f = new FriendRequest();
            f.requestId = s.next();
            f.fromUid = me.uid;
            f.toUid = to.uid;
            f.ftype = r.integer("ftype", 1);
            f.createTime = Store.now();
            s.friendRequests.add(f);
            FriendRequest back = s.pending(to.uid, me.uid);
            if (back != null || (s.doctorsAutoAccept && to.userType == 2)) { // asked both ways, or the doctor says yes at once
                f.status = 1;
                if (back != null) back.status = 1;
                befriend(s, me.uid, to.uid);
            }
            return null;
        });
        routes.put("/api/relationship/addAttention", r -> {
            User me = r.user(), d = doctor(r, s, "uid");
            if (s.follows(me.uid, d.uid)) throw fail("您已关注过该医生");
            s.follows.add(new int[]{me.uid, d.uid});
            return null;
        });
        routes.put("/api/relationship/removeAttention", r -> {
            User me = r.user();
            int i = Store.pairIndex(s.follows, me.uid, r.integer("uid", 0), false);
            if (i < 0) throw fail("您还没有关注该医生");
            s.follows.remove(i);
            return null;
        });
        routes.put("/api/relationship/remove", r -> {
            User me = r.user();
            int i = Store.pairIndex(s.friends, me.uid, r.integer("uid", 0), true);
            if (i < 0) throw fail("对方不是您的好友");
            s.friends.remove(i);
            return null;
        });
        routes.put("/api/relationship/getAttentionList", r -> {
            User me = r.user();
            List<Object> rows = new ArrayList<Object>();
            for (int[] p : s.follows)
                if (p[0] == me.uid && s.user(p[1]) != null) rows.add(doctor(r, s, me, s.user(p[1])));
            return r.page(rows);
        });

        // ---- reservations and schedule ----
        routes.put("/api/reservation/add", r -> {
            User me = r.user(), d = doctor(r, s, "doctorUid");
            if (!s.isFriend(me.uid, d.uid)) throw fail("只能预约您的好友医生");
            String description = r.need("description", "请填写预约目的");
            List<Map<String, String>> dates = dates(r.need("dates", "请选择预约时间"));
            Store.Reservation res = new Store.Reservation();
            res.reservationId = s.next();
            res.uid = me.uid;
            res.doctorUid = d.uid;
            res.description = description;
            res.dates = dates;
            res.createTime = Store.now();
            s.reservations.add(res);
            if (s.doctorsAutoAccept) { // the doctor takes the first time offered
                res.status = 1;
                Map<String, String> t = dates.get(0);
                Store.Schedule sc = new Store.Schedule();
                sc.scheduleId = s.next();
                sc.uid = me.uid;
                sc.dateTime = t.get("dateTime");
                sc.partTime = "下午".equals(t.get("sectionTime")) ? "14:00" : "09:00";
                sc.remark = "预约" + d.realname + "医生：" + description;
                s.schedules.add(sc);
                s.addMessage(d.uid, me.uid, 3, d.realname + "医生确认了您的预约：" + t.get("dateTime") + " " + t.get("sectionTime"));
            }
            return null;
        });
        routes.put("/api/schedule/mylist", r -> {
            User me = r.user();
            List<Store.Schedule> mine = new ArrayList<Store.Schedule>();
            for (Store.Schedule x : s.schedules) if (x.uid == me.uid) mine.add(x);
            Collections.sort(mine, Comparator.comparing((Store.Schedule x) -> x.dateTime + " " + x.partTime));
            List<Object> rows = new ArrayList<Object>();
            for (Store.Schedule x : r.page(mine))
                rows.add(obj("scheduleId", x.scheduleId, "dateTime", x.dateTime, "partTime", x.partTime, "remark", x.remark));
            return rows;
        });
    }

    // ---- rows (JSON names = the app's getters) ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** User (login, register, completePatientInfo): the caller itself, with its token. */
    private static Map<String, Object> user(Req r, User u) {
        return obj("uid", u.uid, "token", u.token, "mobile", u.mobile, "realname", u.realname, "sex", u.sex,
                "userType", u.userType, "headUrl", head(r, u));
    }

    /** RecommendDoctor (getDoctorList, getAttentionList). */
    private static Map<String, Object> doctor(Req r, Store s, User me, User d) {
        return obj("uid", d.uid, "headUrl", head(r, d), "realname", d.realname, "office", d.office,
                "ability", d.ability, "hospitalName", d.hospital, "jobTitle", d.jobTitle,
                "registerStatus", d.registerStatus, "isAttention", s.follows(me.uid, d.uid) ? 1 : 0,
                "isApply", s.pending(me.uid, d.uid) != null ? 1 : 0, "isFriend", s.isFriend(me.uid, d.uid) ? 1 : 0);
    }

    /** Request (friends and friend requests); another user's token is never given out. */
    private static Map<String, Object> request(Req r, User u) {
        return obj("uid", u.uid, "token", "", "mobile", u.mobile, "nickname", u.nickname, "sex", u.sex,
                "userType", u.userType, "realname", u.realname, "headUrl", head(r, u), "office", u.office,
                "hospitalName", u.hospital, "jobTitle", u.jobTitle);
    }

    /** HealthList / HealthDetail. */
    private static Map<String, Object> article(Req r, Store s, User me, Article a, boolean detail) {
        User author = s.user(a.authorUid);
        Map<String, Object> m = obj("healthArticleId", a.healthArticleId, "uid", a.authorUid, "headUrl", head(r, author),
                "realname", author == null ? "" : author.realname, "title", a.title, "contents", a.contents,
                "createTime", a.createTime, "upCount", a.ups.size(), "isUp", a.ups.contains(me.uid) ? 1 : 0,
                "commentCount", a.comments.size());
        if (detail) {
            List<Object> comments = new ArrayList<Object>();
            for (Store.Comment c : a.comments) {
                User u = s.user(c.uid);
                comments.add(obj("uid", c.uid, "realname", u == null ? "" : u.realname, "headUrl", head(r, u),
                        "contents", c.contents, "createTime", c.createTime));
            }
            m.put("comments", comments);
        }
        return m;
    }

    /** PatientBook with its itemList (PatientBookDetail rows). */
    private static Map<String, Object> book(Req r, Book b) {
        List<Object> items = new ArrayList<Object>();
        for (Item i : b.items) items.add(item(r, i));
        return obj("patientBookId", b.patientBookId, "title", b.title, "contents", b.contents,
                "createTime", b.createTime, "itemList", items);
    }

    private static Map<String, Object> item(Req r, Item i) {
        return obj("itemId", i.itemId, "picUrl", r.abs(i.picUrl), "jiuzhenTime", i.jiuzhenTime, "contents", i.contents);
    }

    private static String head(Req r, User u) {
        String url = u == null ? null : r.abs(u.headUrl);
        return url == null ? "" : url;
    }

    // ---- parameter checks ----

    private static String mobile(Req r) {
        String m = r.need("mobile", "请输入手机号");
        if (!m.matches("1\\d{10}")) throw fail("手机号格式不正确");
        return m;
    }

    private static String password(Req r, String key) {
        String p = r.need(key, "请输入密码");
        if (p.length() < 6 || p.length() > 20) throw fail("密码长度为6-20位");
        return p;
    }

    private static void checkCode(Req r, Store s, String mobile, int type) {
        String why = s.useCode(mobile, type, r.need("code", "请输入验证码"));
        if (why != null) throw fail(why);
    }

    private static User other(Req r, Store s, String key) {
        User u = s.user(r.integer(key, 0));
        if (u == null) throw fail("用户不存在");
        return u;
    }

    private static User doctor(Req r, Store s, String key) {
        User u = s.user(r.integer(key, 0));
        if (u == null || u.userType != 2) throw fail("医生不存在");
        return u;
    }

    private static Article article(Req r, Store s) {
        int id = r.integer("healthArticleId", 0);
        for (Article a : s.articles) if (a.healthArticleId == id) return a;
        throw fail("文章不存在");
    }

    private static Book book(Req r, Store s, User me) {
        int id = r.integer("patientBookId", 0);
        for (Book b : s.patientBooks) if (b.patientBookId == id && b.uid == me.uid) return b;
        throw fail("病历不存在");
    }

    private static Map<String, Object> text(Map<String, String> texts, int type, String missing) {
        String t = texts.get("" + type);
        if (t == null) throw fail(missing);
        return obj("contents", t);
    }

    private static void befriend(Store s, int a, int b) {
        if (!s.isFriend(a, b)) s.friends.add(new int[]{a, b});
    }

    private static String ext(Req.Upload up) {
        String n = up.fileName == null ? "" : up.fileName.toLowerCase();
        String t = up.type == null ? "" : up.type.toLowerCase();
        if (n.endsWith(".png") || t.contains("png")) return "png";
        if (n.endsWith(".gif") || t.contains("gif")) return "gif";
        return "jpg";
    }

    /** The reservation's "dates": a JSON array of 1-3 {dateTime "yyyy-MM-dd", sectionTime, week}, none in the past. */
    private static List<Map<String, String>> dates(String json) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        JsonArray a;
        try {
            a = BackendServer.GSON.fromJson(json, JsonArray.class);
        } catch (RuntimeException e) {
            throw fail("预约时间格式错误");
        }
        if (a == null || a.size() < 1 || a.size() > 3) throw fail("请选择1-3个预约时间");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        for (JsonElement e : a) {
            if (!e.isJsonObject()) throw fail("预约时间格式错误");
            JsonObject o = e.getAsJsonObject();
            Map<String, String> t = new LinkedHashMap<String, String>();
            for (String k : new String[]{"dateTime", "sectionTime", "week"})
                t.put(k, o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "");
            try {
                t.put("dateTime", f.format(f.parse(t.get("dateTime"))));
            } catch (ParseException ex) {
                throw fail("预约日期格式错误");
            }
            if (t.get("dateTime").compareTo(Store.day(0)) < 0) throw fail("预约日期不能早于今天");
            out.add(t);
        }
        return out;
    }
}
