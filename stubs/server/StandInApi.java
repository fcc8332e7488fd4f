// Stand-in for the app's backend: the handlers of the in-memory server, not the real service.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static server.StandInServer.*;

/**
 * Stand-in for the app's backend: users, relations, statuses, parties, meets, message centre and the "me" paths,
 * each answer computed from the data the StandInServer holds. Keys starting with "_" are kept in memory only.
 */
class StandInApi {

    static final int FORMAT_ERROR = 10008, USER_NOT_CERT = 10012, HAS_BEEN_BLACKLIST = 10025, LOW_BALANCE = 10031,
            LOW_APPOINT_MONEY = 10033, VERIFY_ONGOING = 10049, BALANCE_CANNOT_PAY_X2 = 10055, PARTY_JOIN_FULL = 10056,
            DATA_NOT_EXIST = 10057, PARTY_PERSON_EXCEED = 10061, CANNOT_CANCEL_PARTY_HAS_CONFIRM = 10062,
            PARTY_CONFIRM_TIMEOUT = 10063, PARTY_CANCELED = 10074, PARTY_END = 10075, PARTY_JOIN_EXCEED_3_TIMES = 10076,
            CANNOT_JOIN_SELF_PARTY = 10077, PARTY_JOINED = 10078, PARTY_CANNOT_CANCEL = 10079;
    static final int RATE = 100, RMB_RATE = 100, INCOME_RATE = 1, MIN_APPOINT_MONEY = 10000;
    static final String[] PROFILE_KEYS = {"username", "signature", "sex", "city", "height", "weight", "profession",
            "school", "starsign", "age", "headerurl"};
    static final List<String> INT_KEYS = Arrays.asList("sex", "height", "weight", "starsign", "age");

    private final StandInServer s;
    private long mLastOptime;

    StandInApi(StandInServer server) {
        s = server;
    }

    void register() {
        Map<String, Api> a = s.mApi;
        // B. users, lists, relations
        a.put("Hong/Anchordata/anchordataoverview", this::overview);
        a.put("Hong/Anchordata/advertisedataview", r -> ok().fluentPut("addata", s.ads));
        a.put("User/Anchordata/anchordataview", this::userView);
        a.put("User/Anchordata/userdataview", this::userView);
        a.put("User/Anchordata/concernoperate", this::concern);
        a.put("User/Anchordata/imageoperate", this::imageOperate);
        a.put("User/Anchordata/relationlistview", this::relations);
        a.put("User/Anchordata/redticketsview", r -> tickets(r, 0));
        a.put("User/Anchordata/todayredticketsview", r -> tickets(r, startOfToday()));
        a.put("User/Anchordata/usercollect", this::collect);
        a.put("User/Anchordata/userreport", this::report);
        a.put("User/Blackdata/blackoperate", this::black);
        a.put("User/Sign/signmatching", this::sign);
        // C. statuses
        a.put("Find/Dynamicinfo/targetiddynamic", this::targetStatuses);
        a.put("Find/Dynamicinfo/concerndynamic", this::concernStatuses);
        a.put("Find/Dynamicinfo/nearbydynamic", this::nearbyStatuses);
        a.put("Find/Dynamicinfo/collectdynamic", this::collectStatuses);
        a.put("User/Dynamicdetail/finddynamicdetails", this::statusDetail);
        a.put("User/Dynamicdetail/refreshdynamic", this::statusDetail);
        a.put("User/Dynamicdetail/findpartydynamics", this::statusDetail);
        a.put("User/Dynamicdetail/refreshparty", this::statusDetail);
        a.put("User/Dynamicdetail/findusercomments", this::comments);
        a.put("User/Communicate/praisedynamic", r -> toggle(r, "_likes"));
        a.put("User/Communicate/stampdynamic", r -> toggle(r, "_stamps"));
        a.put("User/Communicate/comment", this::comment);
        a.put("User/Communicate/deletedynamics", this::deleteStatus);
        a.put("User/Communicate/rewardmoney", this::reward);
        a.put("User/Communicate/findrewardusers", this::rewardUsers);
        a.put("Find/Top/settop", this::setTop);
        a.put("Find/Publishdynamic/publishdefaultinfo", this::publish);
        a.put("Find/Publishdynamic/publishpartyinfo", this::publishParty);
        // D. parties
        a.put("Find/Partydynamics/cancelparty", this::cancelParty);
        a.put("Find/Partydynamics/partyappoint", this::partyOrder);
        a.put("Find/Partydynamics/appointpayment", this::partyPay);
        a.put("Find/Partydynamics/checkplaces", this::partyPlaces);
        a.put("Find/Partydynamics/confirmplaces", this::confirmPlaces);
        // E. meets
        a.put("Appointment/meet/startappoint", this::startMeet);
        a.put("Appointment/meet/appointstate", this::meetState);
        a.put("Appointment/meet/appointoperate", this::meetReply);
        a.put("Appointment/meet/appointverify", this::meetVerify);
        a.put("Appointment/meet/appointcomment", this::meetComment);
        // F. message centre
        a.put("User/Chatcenter/finddynamiccount", this::messageCount);
        a.put("User/Chatcenter/updatemessagestate", this::messageRead);
        a.put("User/Chatcenter/findsysrewardlists", r -> messageList(r, 1));
        a.put("User/Chatcenter/findsyscommentlists", r -> messageList(r, 2));
        a.put("User/Chatcenter/findsyspartlists", r -> messageList(r, 3));
        a.put("Message/Chat/sendmessage", this::sendChat);
        a.put("Message/Chat/checkmessage", this::checkChat);
        a.put("Message/Chat/deleteUserChart", this::deleteMessage);
        // G. me
        a.put("User/Approve/approveoperate", this::approve);
        a.put("User/Rechargewithdraw/balance", this::balance);
        a.put("User/Rechargewithdraw/recharge", this::recharge);
        a.put("User/Rechargewithdraw/confirmorder", this::confirmOrder);
        a.put("User/Rechargewithdraw/withdraw", this::withdraw);
        a.put("User/Rechargewithdraw/findrewardrecords", this::records);
        a.put("User/Rechargewithdraw/findrecorddetails", this::recordDetail);
    }

    /*==================== shared ====================*/

    static String id(JSONObject o) {
        return o.getString("userid");
    }

    static JSONObject obj(JSONObject o, String key) {
        JSONObject v = o.getJSONObject(key);
        if (v == null) {
            v = new JSONObject(true);
            o.put(key, v);
        }
        return v;
    }

    /** The fields of a stored record that are sent (those not starting with "_"). */
    static JSONObject open(JSONObject o) {
        JSONObject copy = new JSONObject(true);
        for (Map.Entry<String, Object> e : o.entrySet()) if (!e.getKey().startsWith("_")) copy.put(e.getKey(), e.getValue());
        return copy;
    }

    static <T> List<T> reversed(java.util.Collection<T> items) {
        List<T> list = new ArrayList<>(items);
        Collections.reverse(list);
        return list;
    }

    static JSONArray split(String joined) {
        JSONArray list = new JSONArray();
        if (joined == null) return list;
        if (joined.startsWith("[") && joined.endsWith("]")) joined = joined.substring(1, joined.length() - 1).replace(", ", "|");
        for (String one : joined.split("\\|")) if (!one.trim().isEmpty()) list.add(one.trim());
        return list;
    }

    static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    static Long parseTime(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text).getTime() / 1000;
        } catch (Exception e) {
            return null;
        }
    }

    static double num(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /** Distance in km between two points, NaN when one is unknown. */
    static double km(Object lng1, Object lat1, Object lng2, Object lat2) {
        double x1 = Math.toRadians(num(lng1)), y1 = Math.toRadians(num(lat1)), x2 = Math.toRadians(num(lng2)), y2 = Math.toRadians(num(lat2));
        double h = Math.pow(Math.sin((y2 - y1) / 2), 2) + Math.cos(y1) * Math.cos(y2) * Math.pow(Math.sin((x2 - x1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    void locate(Req r) {
        if (r.s("longitude") != null && r.s("latitude") != null) {
            r.me.put("lng", r.s("longitude"));
            r.me.put("lat", r.s("latitude"));
        }
    }

    static int balanceOf(JSONObject u) {
        return u.getIntValue("awardamount");
    }

    static void credit(JSONObject u, int amount) {
        u.put("awardamount", balanceOf(u) + amount);
    }

    void log(JSONObject u, int optype, float money, int archnum) {
        mLastOptime = Math.max(System.currentTimeMillis(), mLastOptime + 1);
        JSONObject row = new JSONObject(true);
        row.put("recordid", String.valueOf(s.nextId()));
        row.put("optype", optype);
        row.put("money", money);
        row.put("archnum", archnum);
        row.put("optime", mLastOptime);
        row.put("_owner", id(u));
        s.logs.add(row);
    }

    /** A message-centre row (category 1 reward, 2 comment, 3 meet/party) for the owner; the actor's own copy is read. */
    JSONObject message(JSONObject owner, int category, JSONObject op, JSONObject opTo, String dynamicid, String content) {
        JSONObject m = new JSONObject(true);
        m.put("messageid", String.valueOf(s.nextId()));
        m.put("publishtime", now());
        m.put("isread", owner == op ? 1 : 0);
        m.put("messagenum", 0);
        m.put("nextaction", 0);
        m.put("opuserid", id(op));
        m.put("opusername", op.getString("username"));
        m.put("opuserheaderurl", op.getString("headerurl"));
        m.put("optouserid", id(opTo));
        m.put("optousername", opTo.getString("username"));
        m.put("optuserheaderurl", opTo.getString("headerurl"));
        m.put("dynamicid", dynamicid == null ? "" : dynamicid);
        m.put("content", content == null ? "" : content);
        m.put("_owner", id(owner));
        m.put("_category", category);
        s.messages.add(m);
        return m;
    }

    /** A meet (type 1) or party (type 2) row of the third list. */
    JSONObject meetMessage(JSONObject owner, JSONObject op, JSONObject opTo, int type, String id, long time, String address, String content) {
        return message(owner, 3, op, opTo, id, content).fluentPut("type", type).fluentPut("appointmenttype", type)
                .fluentPut("appointmenttime", time).fluentPut("appointmentaddress", address == null ? "" : address);
    }

    /*==================== user JSON ====================*/

    boolean follows(JSONObject from, JSONObject to) {
        return from != null && to != null && s.follows.contains(id(from) + ">" + id(to));
    }

    boolean blacks(JSONObject from, JSONObject to) {
        return from != null && to != null && s.blacks.contains(id(from) + ">" + id(to));
    }

    /** GoddessItem: a user as a list row seen by the viewer. */
    JSONObject brief(JSONObject u, JSONObject viewer) {
        JSONObject o = new JSONObject(true);
        for (String key : new String[]{"userid", "username", "headerurl", "sex", "city"}) o.put(key, u.get(key));
        o.put("isauth", isauth(u));
        o.put("label", arr(u, "label"));
        double km = viewer == null || viewer == u ? Double.NaN : km(viewer.get("lng"), viewer.get("lat"), u.get("lng"), u.get("lat"));
        o.put("distant", Double.isNaN(km) ? "" : String.format("%.1fkm", km));
        o.put("isfocus", follows(viewer, u) ? 1 : 2);
        return o;
    }

    /** Who gave the user 红券 since the given time, with the sums, most first. */
    List<Map.Entry<String, Integer>> contributors(JSONObject u, long since) {
        Map<String, Integer> sums = new LinkedHashMap<>();
        for (JSONObject c : s.contributions) {
            if (id(u).equals(c.getString("to")) && c.getLongValue("time") >= since) {
                sums.merge(c.getString("from"), c.getIntValue("amount"), Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> list = new ArrayList<>(sums.entrySet());
        list.sort((x, y) -> y.getValue() - x.getValue());
        return list;
    }

    /** GoddessDetail: a user's profile seen by the viewer. */
    JSONObject detail(JSONObject u, JSONObject viewer) {
        JSONObject o = brief(u, viewer);
        String id = id(u);
        o.put("targetuserid", id);
        for (String key : new String[]{"age", "starsign", "hometown", "signature", "profession", "backimage",
                "taobaoicon", "weiboicon", "roomicon", "redtickets"}) {
            o.put(key, u.get(key));
        }
        o.put("authinfo", arr(u, "authinfo"));
        o.put("album", arr(u, "album"));
        o.put("isblack", blacks(viewer, u) ? 1 : 2);
        int focus = 0, fans = 0, articles = 0, today = 0;
        for (String edge : s.follows) {
            if (edge.startsWith(id + ">")) focus++;
            if (edge.endsWith(">" + id)) fans++;
        }
        for (JSONObject st : s.statuses.values()) if (id.equals(id(st))) articles++;
        for (Map.Entry<String, Integer> e : contributors(u, startOfToday())) today += e.getValue();
        JSONArray top = new JSONArray();
        for (Map.Entry<String, Integer> e : contributors(u, 0)) {
            String header = s.user(e.getKey()).getString("headerurl");
            if (top.size() < 5 && header != null && !header.isEmpty()) top.add(header);
        }
        o.put("focusnum", focus);
        o.put("fannum", fans);
        o.put("articlenum", articles);
        o.put("todaytickets", String.valueOf(today));
        o.put("topuserurl", top);
        return o;
    }

    /*==================== B. users, lists, relations ====================*/

    private JSONObject overview(Req r) {
        int type = r.i("type"), sex = r.i("sex");
        String condition = r.s("condition");
        locate(r);
        List<JSONObject> rows = new ArrayList<>();
        if (type == 2) {
            for (String edge : reversed(s.follows)) if (edge.startsWith(id(r.me) + ">")) rows.add(s.user(edge.split(">")[1]));
        } else {
            for (JSONObject u : s.users.values()) {
                if (u != r.me && (type != 4 || condition == null || u.getString("username").contains(condition)
                        || arr(u, "label").contains(condition))) {
                    rows.add(u);
                }
            }
            if (type == 1) rows.sort((x, y) -> y.getIntValue("redtickets") - x.getIntValue("redtickets"));
            if (type == 3) rows.sort((x, y) -> Long.compare(y.getLongValue("_created"), x.getLongValue("_created")));
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject u : rows) if (sex != 2 && sex != 3 || u.getIntValue("sex") == sex) items.add(brief(u, r.me));
        return ok().fluentPut("data", page(items, "userid", r.s("targetuserid")));
    }

    private JSONObject userView(Req r) {
        JSONObject target = r.s("targetuserid") == null && r.i("viewtype") == 2 ? r.me : s.user(r.s("targetuserid"));
        if (target == null) return code(USER_NOT_EXIST);
        JSONObject answer = ok();
        answer.putAll(detail(target, r.me));
        return answer;
    }

    private JSONObject concern(Req r) {
        JSONObject target = s.user(r.s("targetuserid"));
        if (target == null) return code(USER_NOT_EXIST);
        if (target == r.me) return code(PARAMETER_ERROR);
        if (blacks(target, r.me)) return code(HAS_BEEN_BLACKLIST);
        String edge = id(r.me) + ">" + id(target);
        if (r.i("operatetype") == 1) s.follows.add(edge);
        else s.follows.remove(edge);
        return ok();
    }

    private JSONObject imageOperate(Req r) {
        String url = r.s("imageurl");
        if (url == null) return code(PARAMETER_EMPTY);
        switch (r.i("operatetype")) {
            case 1:
                arr(r.me, "album").add(0, url);
                break;
            case 2:
                if (!arr(r.me, "album").remove(url)) return code(DATA_NOT_EXIST);
                break;
            case 3:
                r.me.put("backimage", url);
                break;
            default:
                return code(PARAMETER_ERROR);
        }
        return ok();
    }

    private JSONObject relations(Req r) {
        JSONObject target = r.s("targetuserid") == null ? r.me : s.user(r.s("targetuserid"));
        if (target == null) return code(USER_NOT_EXIST);
        int type = r.i("checktype");
        String id = id(target);
        List<JSONObject> rows = new ArrayList<>();
        for (String edge : reversed(type == 3 ? s.blacks : s.follows)) {
            String[] ends = edge.split(">");
            if (type == 2 ? ends[1].equals(id) : ends[0].equals(id)) rows.add(brief(s.user(ends[type == 2 ? 0 : 1]), r.me));
        }
        return ok().fluentPut("listdata", page(rows, "userid", r.s("lastuserid")));
    }

    private JSONObject tickets(Req r, long since) {
        JSONObject target = s.user(r.s("targetuserid"));
        if (target == null) return code(USER_NOT_EXIST);
        JSONArray top = new JSONArray();
        int sum = 0;
        for (Map.Entry<String, Integer> e : contributors(target, since)) {
            JSONObject u = s.user(e.getKey());
            top.add(new JSONObject(true).fluentPut("userid", id(u)).fluentPut("username", u.get("username"))
                    .fluentPut("headerurl", u.get("headerurl")).fluentPut("sex", u.get("sex"))
                    .fluentPut("isauth", isauth(u)).fluentPut("topusertickets", e.getValue()));
            sum += e.getValue();
        }
        int total = since == 0 ? target.getIntValue("redtickets") : sum;
        return ok().fluentPut("redtickets", String.valueOf(total)).fluentPut("topdata", top);
    }

    private JSONObject collect(Req r) {
        String dynamicid = r.s("dynamicid");
        JSONArray list = arr(r.me, "_collect");
        list.remove(dynamicid);
        if (r.i("optype") == 1) {
            if (!s.statuses.containsKey(dynamicid)) return code(DATA_NOT_EXIST);
            list.add(dynamicid);
        }
        return ok();
    }

    private JSONObject report(Req r) {
        JSONObject row = new JSONObject(true);
        row.putAll(r.f);
        row.remove("access-token");
        row.put("reporter", id(r.me));
        s.reports.add(row);
        return ok();
    }

    private JSONObject black(Req r) {
        JSONObject target = s.user(r.s("targetuserid"));
        if (target == null) return code(USER_NOT_EXIST);
        if (target == r.me) return code(PARAMETER_ERROR);
        String edge = id(r.me) + ">" + id(target);
        if (r.i("operatetype") == 1) s.blacks.add(edge);
        else if (!s.blacks.remove(edge)) return code(DATA_NOT_EXIST);
        return ok();
    }

    private JSONObject sign(Req r) {
        JSONArray rows = new JSONArray();
        for (Object name : r.i("type") == 2 ? s.hotWords : s.hotLabels) rows.add(new JSONObject().fluentPut("name", name));
        return ok().fluentPut("signdata", rows);
    }

    /*==================== C. statuses ====================*/

    /** A new status of the owner from the given fields (contentimg as an array). */
    JSONObject addStatus(JSONObject owner, JSONObject fields) {
        JSONObject st = new JSONObject(true);
        st.put("dynamicid", String.valueOf(s.nextId()));
        st.put("publishtime", now());
        st.put("publishtype", 1);
        st.put("istop", 2);
        st.put("content", "");
        st.put("city", "");
        st.put("contentimg", new JSONArray());
        st.put("allowview", 0);
        st.putAll(fields);
        st.put("userid", id(owner));
        s.statuses.put(st.getString("dynamicid"), st);
        return st;
    }

    static int partyState(JSONObject st) {
        int state = st.getIntValue("partystatus");
        return state <= 2 && st.getLongValue("partytime") < now() ? 4 : state;
    }

    /** GoddessStatusItem: a status as a list row seen by the viewer. */
    JSONObject item(JSONObject st, JSONObject me) {
        JSONObject o = open(st), owner = s.user(id(st));
        String myId = id(me);
        o.put("username", owner.get("username"));
        o.put("headerurl", owner.get("headerurl"));
        o.put("sex", owner.get("sex"));
        o.put("isauth", isauth(owner));
        o.put("isblack", blacks(me, owner) ? 1 : 2);
        o.put("likecount", arr(st, "_likes").size());
        o.put("isliked", arr(st, "_likes").contains(myId) ? 1 : 0);
        o.put("dislikecount", arr(st, "_stamps").size());
        o.put("isdisliked", arr(st, "_stamps").contains(myId) ? 1 : 0);
        o.put("commentcount", arr(st, "_comments").size());
        JSONObject awards = obj(st, "_awards");
        int sum = 0;
        for (Object v : awards.values()) sum += (Integer) v;
        o.put("awardusercount", awards.size());
        o.put("awardamount", sum);
        o.put("isaward", awards.containsKey(myId) ? 1 : 0);
        o.put("iscollect", arr(me, "_collect").contains(st.getString("dynamicid")) ? 1 : 0);
        if (st.getIntValue("publishtype") == 4) {
            JSONArray joins = arr(st, "_joins");
            o.put("partyhavepay", joins.size());
            o.put("partyoverplus", Math.max(0, st.getIntValue("partynum") - joins.size()));
            o.put("partystatus", partyState(st));
            o.put("isjoin", join(st, myId) != null ? 1 : 0);
        }
        return o;
    }

    static JSONObject join(JSONObject st, String userid) {
        for (Object one : arr(st, "_joins")) if (userid.equals(((JSONObject) one).getString("userid"))) return (JSONObject) one;
        return null;
    }

    JSONObject commentItem(JSONObject c) {
        JSONObject o = open(c), u = s.user(c.getString("commentuserid")), to = s.user(c.getString("replytouserid"));
        o.put("commentusername", u.get("username"));
        o.put("commentheaderurl", u.get("headerurl"));
        o.put("commentusersex", u.get("sex"));
        if (to != null) {
            o.put("replytousername", to.get("username"));
            o.put("replytoheaderurl", to.get("headerurl"));
        }
        return o;
    }

    List<JSONObject> commentRows(JSONObject st) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object c : reversed(arr(st, "_comments"))) rows.add(commentItem((JSONObject) c));
        return rows;
    }

    /** GoddessStatusDetail: the row plus photos, joiners, first comments and likers. */
    JSONObject full(JSONObject st, JSONObject me) {
        JSONObject o = item(st, me);
        o.put("partimageurl", st.get("contentimg"));
        JSONArray joins = new JSONArray(), likes = new JSONArray();
        JSONObject owner = s.user(id(st));
        for (Object one : arr(st, "_joins")) {
            JSONObject j = (JSONObject) one, u = s.user(id(j));
            int given = 0;
            for (JSONObject c : s.contributions) if (id(u).equals(c.getString("from")) && id(owner).equals(c.getString("to"))) given += c.getIntValue("amount");
            joins.add(open(j).fluentPut("username", u.get("username")).fluentPut("sex", u.get("sex"))
                    .fluentPut("headerurl", u.get("headerurl")).fluentPut("redtickets", given));
        }
        for (Object one : reversed(arr(st, "_likes"))) {
            JSONObject u = s.user((String) one);
            likes.add(new JSONObject(true).fluentPut("userid", id(u)).fluentPut("username", u.get("username"))
                    .fluentPut("headerurl", u.get("headerurl")).fluentPut("isauth", isauth(u)));
        }
        o.put("partorderusers", joins);
        o.put("likedata", likes);
        o.put("commentdata", page(commentRows(st), "commentid", null));
        return o;
    }

    private JSONObject statusList(Req r, Predicate<JSONObject> filter, boolean pinnedFirst) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject st : reversed(s.statuses.values())) if (filter.test(st)) rows.add(item(st, r.me));
        if (pinnedFirst) rows.sort((x, y) -> (x.getIntValue("istop") == 1 ? 0 : 1) - (y.getIntValue("istop") == 1 ? 0 : 1));
        return ok().fluentPut("dynamicdata", page(rows, "dynamicid", r.s("dynamicid")));
    }

    private JSONObject targetStatuses(Req r) {
        JSONObject target = s.user(r.s("targetuserid"));
        if (target == null) return code(USER_NOT_EXIST);
        return statusList(r, st -> id(target).equals(id(st)), true);
    }

    /** Statuses of the users the caller follows and the caller's own; all statuses while the caller follows nobody. */
    private JSONObject concernStatuses(Req r) {
        boolean any = false;
        for (String edge : s.follows) any |= edge.startsWith(id(r.me) + ">");
        boolean all = !any;
        return statusList(r, st -> all || id(st).equals(id(r.me)) || follows(r.me, s.user(id(st))), false);
    }

    /** Statuses in the caller's city or within 50 km of the caller; all when neither is sent. */
    private JSONObject nearbyStatuses(Req r) {
        locate(r);
        String city = r.s("city");
        String lng = r.s("longitude"), lat = r.s("latitude");
        return statusList(r, st -> city == null && lng == null
                || city != null && (city.equals(st.getString("city")) || city.equals(st.getString("partycity")))
                || km(lng, lat, st.get("releaselng"), st.get("releaselat")) <= 50, false);
    }

    private JSONObject collectStatuses(Req r) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object dynamicid : reversed(arr(r.me, "_collect"))) {
            JSONObject st = s.statuses.get(dynamicid);
            if (st == null) continue;
            JSONObject o = item(st, r.me);
            JSONArray images = st.getJSONArray("contentimg");
            o.put("contentimg", images == null || images.isEmpty() ? "" : images.getString(0));
            rows.add(o);
        }
        return ok().fluentPut("dynamicdata", page(rows, "dynamicid", r.s("dynamicid")));
    }

    private JSONObject statusDetail(Req r) {
        JSONObject st = s.statuses.get(r.s("dynamicid"));
        if (st == null) return code(DATA_NOT_EXIST);
        JSONObject answer = ok();
        answer.putAll(full(st, r.me));
        return answer;
    }

    private JSONObject comments(Req r) {
        JSONObject st = s.statuses.get(r.s("dynamicid"));
        if (st == null) return code(DATA_NOT_EXIST);
        return ok().fluentPut("data", page(commentRows(st), "commentid", r.s("commentid")));
    }

    /** Like or stamp: optype 1 adds the caller to the status's set, 2 takes it out. */
    private JSONObject toggle(Req r, String key) {
        JSONObject st = s.statuses.get(r.s("dynamicid"));
        if (st == null) return code(DATA_NOT_EXIST);
        JSONArray set = arr(st, key);
        set.remove(id(r.me));
        if (r.i("optype") == 1) set.add(id(r.me));
        return ok();
    }

    private JSONObject comment(Req r) {
        int optype = r.i("optype");
        String commentid = r.s("commentid");
        if (optype == 3) {
            for (JSONObject st : s.statuses.values()) {
                for (Object one : arr(st, "_comments")) {
                    JSONObject c = (JSONObject) one;
                    if (!c.getString("commentid").equals(commentid)) continue;
                    if (!id(r.me).equals(c.getString("commentuserid")) && !id(r.me).equals(id(st))) return code(PARAMETER_ERROR);
                    arr(st, "_comments").remove(c);
                    return ok();
                }
            }
            return code(DATA_NOT_EXIST);
        }
        JSONObject st = s.statuses.get(r.s("dynamicid"));
        if (st == null) return code(DATA_NOT_EXIST);
        String content = r.s("content");
        if (content == null) return code(PARAMETER_EMPTY);
        JSONObject replied = null;
        if (optype == 2) {
            for (Object one : arr(st, "_comments")) if (((JSONObject) one).getString("commentid").equals(commentid)) replied = (JSONObject) one;
            if (replied == null) return code(DATA_NOT_EXIST);
        }
        JSONObject owner = s.user(id(st)), to = replied == null ? null : s.user(replied.getString("commentuserid"));
        JSONObject c = new JSONObject(true);
        c.put("dynamicid", st.getString("dynamicid"));
        c.put("commentid", String.valueOf(s.nextId()));
        c.put("commenttype", replied == null ? 1 : 2);
        c.put("content", content);
        c.put("publishtime", now());
        c.put("commentuserid", id(r.me));
        c.put("replytouserid", to == null ? "" : id(to));
        arr(st, "_comments").add(c);
        List<JSONObject> notes = new ArrayList<>();
        if (owner != r.me && owner != to) notes.add(message(owner, 2, r.me, owner, c.getString("dynamicid"), content).fluentPut("datatype", 1));
        if (to != null && to != r.me) notes.add(message(to, 2, r.me, to, c.getString("dynamicid"), content).fluentPut("datatype", 2));
        notes.add(message(r.me, 2, r.me, to == null ? owner : to, c.getString("dynamicid"), content).fluentPut("datatype", 3));
        for (JSONObject m : notes) m.put("publishtype", st.getIntValue("publishtype"));
        return ok();
    }

    private JSONObject deleteStatus(Req r) {
        JSONObject st = s.statuses.get(r.s("dynamicid"));
        if (st == null) return code(DATA_NOT_EXIST);
        if (!id(st).equals(id(r.me))) return code(PARAMETER_ERROR);
        s.statuses.remove(st.getString("dynamicid"));
        return ok();
    }

    /** optype 1 tips a profile, 2 unlocks a red-packet photo status (once per user). */
    private JSONObject reward(Req r) {
        int optype = r.i("optype"), n = r.i("rewardnum");
        JSONObject st = optype == 2 ? s.statuses.get(r.s("dynamicid")) : null;
        if (optype == 2 && st == null) return code(DATA_NOT_EXIST);
        JSONObject target = st != null ? s.user(id(st)) : s.user(r.s("targetuserid"));
        if (target == null) return code(USER_NOT_EXIST);
        if (target == r.me || n <= 0) return code(PARAMETER_ERROR);
        if (st != null && obj(st, "_awards").containsKey(id(r.me))) return ok();
        if (balanceOf(r.me) < n) return code(LOW_BALANCE);
        credit(r.me, -n);
        credit(target, n);
        target.put("redtickets", target.getIntValue("redtickets") + n);
        s.contributions.add(new JSONObject().fluentPut("from", id(r.me)).fluentPut("to", id(target))
                .fluentPut("amount", n).fluentPut("time", now()));
        if (st != null) obj(st, "_awards").put(id(r.me), n);
        log(r.me, 4, 0, n);
        log(target, 3, 0, n);
        String dynamicid = st == null ? "" : st.getString("dynamicid"), content = st == null ? "" : st.getString("content");
        for (JSONObject owner : new JSONObject[]{target, r.me}) {
            message(owner, 1, r.me, target, dynamicid, content).fluentPut("rewardtype", owner == target ? 1 : 2)
                    .fluentPut("type", optype == 2 ? 2 : 1).fluentPut("rewardnum", n);
        }
        return ok();
    }

    private JSONObject rewardUsers(Req r) {
        JSONObject st = s.statuses.get(r.s("dynamicid"));
        if (st == null) return code(DATA_NOT_EXIST);
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Object> e : reversed(obj(st, "_awards").entrySet())) {
            JSONObject u = s.user(e.getKey());
            rows.add(new JSONObject(true).fluentPut("userid", id(u)).fluentPut("headerurl", u.get("headerurl"))
                    .fluentPut("isauth", isauth(u)).fluentPut("username", u.get("username")).fluentPut("sex", u.get("sex"))
                    .fluentPut("rewardnum", e.getValue()).fluentPut("isfocus", follows(r.me, u) ? 1 : 2));
        }
        return ok().fluentPut("rewarddata", page(rows, "userid", r.s("rewarduserid")));
    }

    private JSONObject setTop(Req r) {
        JSONObject st = s.statuses.get(r.s("dynamicid"));
        if (st == null) return code(DATA_NOT_EXIST);
        if (!id(st).equals(id(r.me))) return code(PARAMETER_ERROR);
        st.put("istop", r.i("type") == 1 ? 1 : 2);
        return ok();
    }

    private JSONObject statusFields(Req r) {
        JSONObject fields = new JSONObject(true);
        fields.put("content", r.s("content") == null ? "" : r.s("content"));
        fields.put("istop", r.i("istop") == 1 ? 1 : 2);
        fields.put("contentimg", split(r.s("contentimg")));
        for (String key : new String[]{"videourl", "videoimgurl", "city", "releaselng", "releaselat"}) {
            if (r.s(key) != null) fields.put(key, r.s(key));
        }
        return fields;
    }

    private JSONObject publish(Req r) {
        int type = r.i("publishtype");
        if (type < 1 || type > 3) return code(PARAMETER_ERROR);
        addStatus(r.me, statusFields(r).fluentPut("publishtype", type).fluentPut("allowview", r.i("allowview")));
        return ok();
    }

    private JSONObject publishParty(Req r) {
        Long time = r.s("partytime") == null ? null : parseTime(r.s("partytime"), "yyyy/MM/dd HH:mm");
        if (time == null) return code(FORMAT_ERROR);
        if (r.i("partynum") <= 0) return code(PARAMETER_ERROR);
        JSONObject fields = statusFields(r).fluentPut("publishtype", 4).fluentPut("partytime", time)
                .fluentPut("partype", r.i("partytype") == 2 ? 2 : 1).fluentPut("partynum", r.i("partynum"))
                .fluentPut("partymoney", r.i("partymoney")).fluentPut("partystatus", 1);
        for (String key : new String[]{"partycity", "partylng", "partylat"}) fields.put(key, r.s(key) == null ? "" : r.s(key));
        addStatus(r.me, fields);
        return ok();
    }

    /*==================== D. parties ====================*/

    private JSONObject party(Req r) {
        JSONObject st = s.statuses.get(r.s("dynamicid"));
        return st != null && st.getIntValue("publishtype") == 4 ? st : null;
    }

    /** Why the caller cannot book the party, or 0. */
    private int cannotJoin(JSONObject st, JSONObject me) {
        if (st == null) return DATA_NOT_EXIST;
        JSONObject owner = s.user(id(st));
        if (owner == me) return CANNOT_JOIN_SELF_PARTY;
        if (blacks(owner, me)) return HAS_BEEN_BLACKLIST;
        int state = partyState(st);
        if (state == 3) return PARTY_CANCELED;
        if (state == 4) return PARTY_END;
        if (state == 2) return PARTY_CONFIRM_TIMEOUT;
        if (join(st, id(me)) != null) return PARTY_JOINED;
        if (Collections.frequency(arr(st, "_booked"), id(me)) >= 3) return PARTY_JOIN_EXCEED_3_TIMES;
        return 0;
    }

    static boolean full(JSONObject st) {
        return arr(st, "_joins").size() >= st.getIntValue("partynum");
    }

    /** The oldest seat the owner has not confirmed: with no free seat left, a booking grabs it for twice the fee. */
    static JSONObject pendingSeat(JSONObject st) {
        for (Object one : arr(st, "_joins")) if (((JSONObject) one).getIntValue("isconfirm") != 1) return (JSONObject) one;
        return null;
    }

    /** The order quotes a free seat, or a grab at twice the fee when only pending seats are left; the payment keeps to it. */
    private JSONObject partyOrder(Req r) {
        JSONObject st = party(r);
        int why = cannotJoin(st, r.me);
        if (why == 0 && full(st) && pendingSeat(st) == null) why = PARTY_PERSON_EXCEED;
        if (why != 0) return code(why);
        obj(st, "_grabs").put(id(r.me), full(st));
        return ok().fluentPut("bookingfee", st.getIntValue("partymoney") * (full(st) ? 2 : 1));
    }

    private JSONObject partyPay(Req r) {
        JSONObject st = party(r);
        int why = cannotJoin(st, r.me);
        if (why != 0) return code(why);
        boolean grab = obj(st, "_grabs").getBooleanValue(id(r.me));
        JSONObject seat = grab ? pendingSeat(st) : null;
        if (grab ? seat == null : full(st)) return code(grab ? PARTY_JOIN_FULL : PARTY_PERSON_EXCEED);
        int fee = st.getIntValue("partymoney") * (grab ? 2 : 1);
        if (balanceOf(r.me) < fee) return code(grab ? BALANCE_CANNOT_PAY_X2 : LOW_BALANCE);
        credit(r.me, -fee);
        obj(st, "_grabs").remove(id(r.me));
        JSONObject owner = s.user(id(st));
        String id = st.getString("dynamicid"), city = st.getString("partycity");
        long time = st.getLongValue("partytime");
        if (seat != null) {
            JSONObject u = s.user(id(seat));
            arr(st, "_joins").remove(seat);
            credit(u, seat.getIntValue("partymoney"));
            meetMessage(u, r.me, u, 2, id, time, city, "你的聚会席位被抢，预约金已退回");
        }
        arr(st, "_joins").add(new JSONObject(true).fluentPut("userid", id(r.me)).fluentPut("partymoney", fee).fluentPut("isconfirm", 0));
        arr(st, "_booked").add(id(r.me));
        log(r.me, 8, 0, fee);
        meetMessage(owner, r.me, owner, 2, id, time, city, r.me.getString("username") + "预约了你的聚会");
        meetMessage(r.me, r.me, owner, 2, id, time, city, "你预约了" + owner.getString("username") + "的聚会");
        return ok();
    }

    private JSONObject cancelParty(Req r) {
        JSONObject st = party(r);
        if (st == null) return code(DATA_NOT_EXIST);
        if (!id(st).equals(id(r.me))) return code(PARAMETER_ERROR);
        int state = partyState(st);
        if (state == 3) return code(PARTY_CANCELED);
        if (state == 4) return code(PARTY_END);
        if (st.getLongValue("partytime") - now() < 5 * 3600) return code(PARTY_CANNOT_CANCEL);
        for (Object one : arr(st, "_joins")) if (((JSONObject) one).getIntValue("isconfirm") == 1) return code(CANNOT_CANCEL_PARTY_HAS_CONFIRM);
        st.put("partystatus", 3);
        for (Object one : arr(st, "_joins")) {
            JSONObject u = s.user(id((JSONObject) one));
            credit(u, ((JSONObject) one).getIntValue("partymoney"));
            meetMessage(u, r.me, u, 2, st.getString("dynamicid"), st.getLongValue("partytime"), st.getString("partycity"),
                    "聚会已取消，预约金已退回");
        }
        return ok();
    }

    private JSONObject partyPlaces(Req r) {
        JSONObject st = party(r);
        if (st == null) return code(DATA_NOT_EXIST);
        JSONArray rows = full(st, r.me).getJSONArray("partorderusers");
        List<JSONObject> list = new ArrayList<>();
        for (Object one : rows) list.add((JSONObject) one);
        return ok().fluentPut("orderdata", page(list, "userid", r.s("targetuserid")));
    }

    private JSONObject confirmPlaces(Req r) {
        JSONObject st = party(r);
        if (st == null) return code(DATA_NOT_EXIST);
        if (!id(st).equals(id(r.me))) return code(PARAMETER_ERROR);
        for (Object picked : split(r.s("pickuserids"))) {
            JSONObject j = join(st, (String) picked);
            if (j == null || j.getIntValue("isconfirm") == 1) continue;
            j.put("isconfirm", 1);
            credit(r.me, j.getIntValue("partymoney"));
            log(r.me, 7, 0, j.getIntValue("partymoney"));
            JSONObject u = s.user(id(j));
            meetMessage(u, r.me, u, 2, st.getString("dynamicid"), st.getLongValue("partytime"), st.getString("partycity"),
                    "你已被确认参加" + r.me.getString("username") + "的聚会");
        }
        // every seat taken and confirmed: the party takes no more bookings
        if (full(st) && pendingSeat(st) == null) st.put("partystatus", 2);
        return ok();
    }

    /*==================== E. meets ====================*/

    static final String[] MEET_TIPS = {"", "等待对方回复", "对方已同意，等待见面", "对方已拒绝约见，预约金已退回", "见面已确认，去评论吧",
            "约见已取消，预约金已退回", "已评论"};

    private JSONObject startMeet(Req r) {
        JSONObject target = s.user(r.s("targetuserid"));
        if (target == null) return code(USER_NOT_EXIST);
        if (target == r.me) return code(PARAMETER_ERROR);
        if (blacks(target, r.me)) return code(HAS_BEEN_BLACKLIST);
        int money = r.i("appointmoney");
        if (money < MIN_APPOINT_MONEY) return code(LOW_APPOINT_MONEY);
        if (balanceOf(r.me) < money) return code(LOW_BALANCE);
        Long date = r.s("appointdate") == null ? null : parseTime(r.s("appointdate"), "yyyyMMddHHmm");
        if (date == null) return code(FORMAT_ERROR);
        credit(r.me, -money);
        JSONObject meet = new JSONObject(true).fluentPut("meetid", String.valueOf(s.nextId())).fluentPut("meetuserid", id(r.me))
                .fluentPut("targetuserid", id(target)).fluentPut("appointtype", r.i("appointtype")).fluentPut("appointdate", date)
                .fluentPut("address", r.s("address") == null ? "" : r.s("address")).fluentPut("appointmoney", money)
                .fluentPut("tripplan", r.s("tripplan") == null ? "" : r.s("tripplan")).fluentPut("status", 1)
                .fluentPut("comment", "").fluentPut("target_comment", "");
        s.meets.put(meet.getString("meetid"), meet);
        meetNotice(meet, r.me, r.me.getString("username") + "邀请你约见");
        meetMessage(r.me, r.me, target, 1, meet.getString("meetid"), date, meet.getString("address"), "你邀请" + target.getString("username") + "约见");
        return ok();
    }

    /** Tells the other side of the meet what the caller did. */
    private void meetNotice(JSONObject meet, JSONObject me, String content) {
        JSONObject other = s.user(id(me).equals(meet.getString("meetuserid")) ? meet.getString("targetuserid") : meet.getString("meetuserid"));
        meetMessage(other, me, other, 1, meet.getString("meetid"), meet.getLongValue("appointdate"), meet.getString("address"), content);
    }

    private JSONObject meet(Req r) {
        JSONObject meet = s.meets.get(r.s("dynamicid"));
        return meet != null && (id(r.me).equals(meet.getString("meetuserid")) || id(r.me).equals(meet.getString("targetuserid"))) ? meet : null;
    }

    private JSONObject meetState(Req r) {
        JSONObject meet = meet(r);
        if (meet == null) return code(DATA_NOT_EXIST);
        JSONObject from = s.user(meet.getString("meetuserid")), to = s.user(meet.getString("targetuserid"));
        boolean inviter = from == r.me;
        int status = meet.getIntValue("status");
        JSONObject answer = ok();
        answer.putAll(open(meet));
        answer.put("meetnickname", from.get("username"));
        answer.put("meeturl", from.get("headerurl"));
        answer.put("targetnickname", to.get("username"));
        answer.put("targeturl", to.get("headerurl"));
        answer.put("userattribute", inviter ? 1 : 2);
        answer.put("appointcontent", status == 1 && !inviter ? "对方邀请你约见，请尽快回复" : MEET_TIPS[status]);
        return answer;
    }

    private JSONObject meetReply(Req r) {
        JSONObject meet = meet(r);
        if (meet == null) return code(DATA_NOT_EXIST);
        if (!id(r.me).equals(meet.getString("targetuserid")) || meet.getIntValue("status") != 1) return code(PARAMETER_ERROR);
        boolean agree = r.i("operatetype") == 1;
        meet.put("status", agree ? 2 : 3);
        if (!agree) credit(s.user(meet.getString("meetuserid")), meet.getIntValue("appointmoney"));
        meetNotice(meet, r.me, r.me.getString("username") + (agree ? "同意了你的约见" : "拒绝了你的约见"));
        return ok();
    }

    private JSONObject meetVerify(Req r) {
        JSONObject meet = meet(r);
        if (meet == null) return code(DATA_NOT_EXIST);
        if (meet.getIntValue("status") != 2) return code(PARAMETER_ERROR);
        JSONObject from = s.user(meet.getString("meetuserid")), to = s.user(meet.getString("targetuserid"));
        int money = meet.getIntValue("appointmoney");
        if (r.i("operatetype") == 1) {
            meet.put("status", 4);
            credit(to, money);
            log(from, 6, 0, money);
            log(to, 5, 0, money);
            meetNotice(meet, r.me, r.me.getString("username") + "确认了见面");
        } else {
            meet.put("status", 5);
            credit(from, money);
            meetNotice(meet, r.me, r.me.getString("username") + "取消了见面");
        }
        return ok();
    }

    private JSONObject meetComment(Req r) {
        JSONObject meet = meet(r);
        if (meet == null) return code(DATA_NOT_EXIST);
        int status = meet.getIntValue("status");
        if (status != 4 && status != 6) return code(PARAMETER_ERROR);
        if (r.s("comment") == null) return code(PARAMETER_EMPTY);
        meet.put(id(r.me).equals(meet.getString("meetuserid")) ? "comment" : "target_comment", r.s("comment"));
        meet.put("status", 6);
        meetNotice(meet, r.me, r.me.getString("username") + "评论了这次约见");
        return ok();
    }

    /*==================== F. message centre ====================*/

    private List<JSONObject> myMessages(JSONObject me, int category) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : reversed(s.messages)) if (id(me).equals(m.getString("_owner")) && m.getIntValue("_category") == category) rows.add(m);
        return rows;
    }

    /** Chat rows to the caller that the caller has not deleted, oldest first. */
    private List<JSONObject> chatsTo(JSONObject me, String from) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : s.chats) {
            if (id(me).equals(m.getString("_to")) && (from == null || from.equals(m.getString("_from")))
                    && !arr(m, "_deleted").contains(id(me))) {
                rows.add(m);
            }
        }
        return rows;
    }

    JSONObject chatItem(JSONObject m) {
        JSONObject o = open(m), u = s.user(m.getString("_from"));
        return o.fluentPut("fromuserid", id(u)).fluentPut("fromusername", u.get("username")).fluentPut("fromheadurl", u.get("headerurl"))
                .fluentPut("fromisauth", isauth(u)).fluentPut("fromusersex", u.get("sex"));
    }

    private JSONObject messageCount(Req r) {
        JSONArray rows = new JSONArray();
        for (int category = 1; category <= 3; category++) {
            int unread = 0;
            for (JSONObject m : myMessages(r.me, category)) if (m.getIntValue("isread") != 1) unread++;
            rows.add(new JSONObject(true).fluentPut("messagetype", category).fluentPut("count", unread));
        }
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        Map<String, Integer> unread = new LinkedHashMap<>();
        for (JSONObject m : chatsTo(r.me, null)) {
            latest.put(m.getString("_from"), m);
            unread.merge(m.getString("_from"), m.getBooleanValue("_read") ? 0 : 1, Integer::sum);
        }
        if (!latest.isEmpty()) {
            JSONArray chats = new JSONArray();
            for (Map.Entry<String, JSONObject> e : latest.entrySet()) {
                chats.add(new JSONObject(true).fluentPut("chatdata", chatItem(e.getValue())).fluentPut("count", unread.get(e.getKey())));
            }
            rows.add(new JSONObject(true).fluentPut("messagetype", 4).fluentPut("count", unread.values().stream().mapToInt(i -> i).sum())
                    .fluentPut("messagedata", JSON.toJSONString(chats)));
        }
        return ok().fluentPut("messagecountdata", rows);
    }

    private JSONObject messageRead(Req r) {
        int type = r.i("messagetype");
        String messageid = r.s("messageid");
        if (type == 4) {
            for (JSONObject m : chatsTo(r.me, null)) {
                if (m.getString("messageid").equals(messageid)) {
                    for (JSONObject one : chatsTo(r.me, m.getString("_from"))) one.put("_read", true);
                    return ok();
                }
            }
            return code(DATA_NOT_EXIST);
        }
        for (JSONObject m : myMessages(r.me, type)) {
            if (m.getString("messageid").equals(messageid)) {
                m.put("isread", 1);
                m.put("messagenum", 0);
                return ok();
            }
        }
        return code(DATA_NOT_EXIST);
    }

    private JSONObject messageList(Req r, int category) {
        JSONArray rows = new JSONArray();
        for (JSONObject m : myMessages(r.me, category)) rows.add(open(m));
        return ok().fluentPut("messagedata", rows);
    }

    private JSONObject sendChat(Req r) {
        JSONObject to = s.user(r.s("touserid"));
        if (to == null) return code(USER_NOT_EXIST);
        if (r.s("message") == null) return code(PARAMETER_EMPTY);
        if (blacks(to, r.me)) return code(HAS_BEEN_BLACKLIST);
        s.chats.add(new JSONObject(true).fluentPut("messageid", String.valueOf(s.nextId())).fluentPut("message", r.s("message"))
                .fluentPut("messagetime", now()).fluentPut("_from", id(r.me)).fluentPut("_to", id(to)).fluentPut("_read", false));
        return ok();
    }

    /** The target's messages to the caller; they count as read from now on. */
    private JSONObject checkChat(Req r) {
        JSONObject target = s.user(r.s("targetuserid"));
        if (target == null) return code(USER_NOT_EXIST);
        JSONArray rows = new JSONArray();
        for (JSONObject m : chatsTo(r.me, id(target))) {
            m.put("_read", true);
            rows.add(chatItem(m));
        }
        return ok().fluentPut("messagedata", rows);
    }

    private JSONObject deleteMessage(Req r) {
        int type = r.i("messagetype");
        boolean found = false;
        if (type == 1) {
            String target = r.s("targetuserid");
            for (JSONObject m : s.chats) {
                boolean between = id(r.me).equals(m.getString("_from")) && m.getString("_to").equals(target)
                        || id(r.me).equals(m.getString("_to")) && m.getString("_from").equals(target);
                if (between && !arr(m, "_deleted").contains(id(r.me))) {
                    arr(m, "_deleted").add(id(r.me));
                    found = true;
                }
            }
        } else {
            for (JSONObject m : myMessages(r.me, type - 1)) if (m.getString("messageid").equals(r.s("messageid"))) found = s.messages.remove(m);
        }
        return found ? ok() : code(DATA_NOT_EXIST);
    }

    /*==================== G. me ====================*/

    private JSONObject approve(Req r) {
        int t = r.i("optyle");
        JSONObject me = r.me;
        if (t >= 5 && t <= 15) {
            String key = PROFILE_KEYS[t - 5];
            if (INT_KEYS.contains(key) ? r.s(key) == null : !r.f.containsKey(key)) return code(PARAMETER_EMPTY);
            me.put(key, INT_KEYS.contains(key) ? (Object) r.i(key) : r.f.get(key));
        } else if (t == 1) {
            if (isauth(me) == 2) return code(VERIFY_ONGOING);
            for (String key : PROFILE_KEYS) if (r.s(key) != null) me.put(key, INT_KEYS.contains(key) ? (Object) r.i(key) : r.s(key));
            for (String key : new String[]{"roomicon", "weiboicon", "taobaoicon"}) if (r.s(key) != null) me.put(key, r.s(key));
            if (r.s("label") != null) me.put("label", split(r.s("label")));
            JSONArray photos = split(r.s("photourl"));
            me.put("_verifyphotos", photos);
            for (Object photo : reversed(photos)) if (!arr(me, "album").contains(photo)) arr(me, "album").add(0, photo);
            me.put("isauth", 2);
            me.put("_verifytime", now());
            me.put("authinfo", new JSONArray(Collections.<Object>singletonList("实名认证")));
        } else if (t == 2) {
            for (String key : new String[]{"roomicon", "weiboicon", "taobaoicon"}) if (r.f.containsKey(key)) me.put(key, r.f.get(key));
        } else if (t == 3) {
            me.put("label", split(r.f.get("label")));
        } else if (t == 4) {
            if (r.s("content") == null) return code(PARAMETER_EMPTY);
            s.feedbacks.add(new JSONObject(true).fluentPut("userid", id(me)).fluentPut("content", r.s("content")).fluentPut("time", now()));
        } else {
            return code(PARAMETER_ERROR);
        }
        return ok();
    }

    private JSONObject balance(Req r) {
        JSONObject me = r.me;
        int max = balanceOf(me) * INCOME_RATE / RMB_RATE;
        return ok().fluentPut("awardamount", balanceOf(me)).fluentPut("rate", RATE).fluentPut("amount", isauth(me) == 1 ? max : 0)
                .fluentPut("rmbrate", RMB_RATE).fluentPut("incomerate", INCOME_RATE).fluentPut("alipayaccout", str(me, "alipayaccout"))
                .fluentPut("wechataccout", str(me, "wechataccout")).fluentPut("realname", str(me, "realname"));
    }

    private JSONObject recharge(Req r) {
        int num = r.i("chargenum"), type = r.i("chargetype");
        if (num <= 0 || type != 1 && type != 2) return code(PARAMETER_ERROR);
        String orderno = "HC" + s.nextId();
        s.orders.put(orderno, new JSONObject().fluentPut("userid", id(r.me)).fluentPut("chargenum", num).fluentPut("chargetype", type)
                .fluentPut("paid", false));
        // Unlike a backend that gets a prepay order from WeChat Pay or Alipay's order service,
        // this reaches neither service. The prepay id is made from the local order number, and the
        // sign is a new token rather than a signature over the fields. So the string only has the
        // shape of a pay request, and confirmOrder, not a payment service, decides when the order
        // counts as paid.
        String send = type == 1
                ? "appid=wxstandin&noncestr=" + s.newToken().substring(0, 16) + "&partnerid=1000000&prepayid=wx" + orderno
                + "&sign=" + s.newToken() + "&timestamp=" + now()
                : "partner=\"standin\"&out_trade_no=\"" + orderno + "\"&subject=\"红券\"&total_fee=\"" + num + "\"&sign=\"" + s.newToken() + "\"";
        return ok().fluentPut("orderno", orderno).fluentPut("send", send);
    }

    /** No payment service is asked: the pay SDK's result the app sends must say paid (WeChat errCode 0, Alipay 9000); credited once. */
    private JSONObject confirmOrder(Req r) {
        JSONObject order = s.orders.get(r.s("orderno"));
        if (order == null || !id(r.me).equals(id(order))) return code(DATA_NOT_EXIST);
        String result = r.s("result");
        if (result == null || !result.startsWith(order.getIntValue("chargetype") == 1 ? "errCode=0;" : "resultStatus={9000}")) {
            return code(VERIFY_FAILED);
        }
        if (!order.getBooleanValue("paid")) {
            int num = order.getIntValue("chargenum");
            order.put("paid", true);
            credit(r.me, num * RATE);
            log(r.me, 1, num, num * RATE);
        }
        return ok();
    }

    private JSONObject withdraw(Req r) {
        int num = r.i("withdrawnum"), cost = num * RMB_RATE / INCOME_RATE;
        if (num <= 0 || r.i("type") < 1 || r.i("type") > 3) return code(PARAMETER_ERROR); // 1 WeChat, 2 Alipay, 3 bank card
        if (isauth(r.me) != 1) return code(USER_NOT_CERT);
        if (balanceOf(r.me) < cost) return code(LOW_BALANCE);
        credit(r.me, -cost);
        if (r.s("realname") != null) r.me.put("realname", r.s("realname"));
        if (r.i("type") == 1) r.me.put("wechataccout", r.s("account"));
        if (r.i("type") == 2) r.me.put("alipayaccout", r.s("account"));
        log(r.me, 2, num, cost);
        return ok();
    }

    private JSONObject records(Req r) {
        long before = (long) num(r.f.get("optime"));
        int type = r.i("recordtype"); // 1 all, 2..9 optype 1..8
        JSONArray rows = new JSONArray();
        for (JSONObject row : reversed(s.logs)) {
            if (rows.size() < PAGE && id(r.me).equals(row.getString("_owner")) && (before <= 0 || row.getLongValue("optime") < before)
                    && (type <= 1 || row.getIntValue("optype") == type - 1)) {
                rows.add(open(row));
            }
        }
        return ok().fluentPut("recorddata", rows);
    }

    private JSONObject recordDetail(Req r) {
        for (JSONObject row : s.logs) {
            if (row.getString("recordid").equals(r.s("recordid")) && id(r.me).equals(row.getString("_owner"))) {
                JSONObject answer = ok();
                answer.putAll(open(row));
                return answer;
            }
        }
        return code(DATA_NOT_EXIST);
    }
}
