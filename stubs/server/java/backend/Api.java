// Part of the stand-in for the app's backend: what the replacement server answers, per path
// (XML for the app's parsers, plain text, web pages for the app's WebViews, images and audio).
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;
import backend.Store.Member;
import backend.Store.Message;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * Each request is handled by route in a fixed order of path groups. It first works out the caller
 * from parameters a and b, falling back to the last member who logged in for pages opened without
 * them. It also looks up the profile member named by membercode. Image files come first, then
 * public pages and XML, then /pages/, which need a caller. Calls after that need a and b and
 * otherwise get a FAILED XML reply; they cover member lists, calls on one message by id (limited
 * to the caller's own messages), and conversation calls, which need a membercode. Handlers change
 * the passed Store directly, and a path that reaches the end of route gets a 404 with an empty
 * body.
 */
final class Api {
    static final String S = "https://iphone.service.example", H = "http://iphone.service.example",
            API = "http://api.service.example", CHAT = "http://iphone.chatservice.example",
            IMG = "http://images.app-site.example/img/", CIMG = "http://images.chatservice.example/img/",
            UPGRADE = "https://www.portal.example/upgradeMembers/upgradeDescPopUp.asp",
            XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns:im=\"http://www.service.example/im\">";
    static final int PAGE = 5;
    static final long BOOST_MS = 180_000;
    /** Member options the server keeps to itself (all others are iphoneLogin fields). */
    static final Set<String> FLAGS = Set.of("commercial", "invisible");

    static Reply route(Store s, Req q) {
        Member v = s.auth(q.p.get("a"), q.p.get("b"));
        Member pv = v != null ? v : s.member(s.lastLogin);   // pages opened without a and b
        if (pv != null && pv.suspended) pv = null;
        Member p = s.byCode(q.get("membercode"));
        String path = q.path;
        long now = System.currentTimeMillis();
        if (path.startsWith("/img/")) {
            byte[] b = s.files.get(path.substring(5));
            return b == null ? new Reply(404, "text/plain", new byte[0]) : new Reply(200, mime(path), b);
        }
        switch (path) {
            case "/languages.xml": return languages(s);
            case "/login/checkLogin.aspx": return login(s, q);
            case "/mainAtraf/registration-languages.aspx": return register(s, q);
            case "/mainAtraf/forgot.aspx": {
                if (q.get("nick").isEmpty())
                    return page("Forgot Password", form(S + "/mainAtraf/forgot.aspx?siteAudience=atraf", "Send",
                            in("nick", "User name", "")));
                // Only the page text differs here: the code sends no e-mail, whether or not the
                // user name exists.
                return page("Forgot Password", s.member(q.get("nick").trim()) == null ? "<p>No member with this user name</p>"
                        : "<p>A password reminder was sent to the e-mail address of " + esc(q.get("nick").trim()) + "</p>");
            }
            case "/members/memberDetails.aspx": return profilePage(s, pv, p, !"True".equals(q.get("disableTrack")));
            case "/members/relation.aspx":
                if (pv != null && p != null && p != pv) {
                    boolean add = q.get("do").equals("add");
                    if (q.get("rel").equals("fav")) set(pv.favorites, p.nick, add);
                    else { set(pv.friends, p.nick, add); set(p.friends, pv.nick, add); }
                }
                return profilePage(s, pv, p, false);
            case "/members/PhotoSwipe.aspx":
                return page(p == null ? "Photo" : p.nick, "<img src=\"" + esc(q.get("pic")) + "\" width=\"100%\">");
            case "/upgradeMembers/upgradeDescPopUp.asp": case "/upgradeVipMembers/upgradeDescPopUp.asp":
                return page("Atraf Extra", "<p>Atraf Extra: see who viewed you, boost your profile and more.</p><a href=\""
                        + UPGRADE + "?buyExtra=True\">Get Atraf Extra</a>");
            case "/travels/locationPopup.aspx": case "/english/travels/locationPopup.aspx":
                return page("Travel", "<p>Travelling? Members near " + esc(pv == null ? "you" : pv.region)
                        + " can see you now.</p><a href=\"http://mobile.datingsite.example/travels/closeuiwebview.aspx\">Close</a>");
            case "/Landing_Page/default.aspx": return page("Terms of Use", "<p>Terms of use of the service.</p>");
            case "/": return page(q.host, "<p>" + esc(q.host) + "</p>");
        }
        if (path.startsWith("/pages/")) return pv == null ? page("Log in", "<p>Please log in</p>") : page(s, pv, q, path.substring(7));
        if (v == null) return xml("<requestStatus>FAILED</requestStatus>");
        String ab = "&a=" + v.msw + "&b=" + v.code;
        switch (path) {
            case "/login/exitSignMember.aspx":
                v.online = false;
                if (v.nick.equals(s.lastLogin)) s.lastLogin = null;
                return text("OK");
            case "/main/cancelProfile.aspx":
                if (!q.get("cancelType").equals("cancel")) return text("ERROR");
                v.suspended = true;
                v.online = false;
                if (v.nick.equals(s.lastLogin)) s.lastLogin = null;
                return text("OK");
            case "/messages/getNewMessagesNumber.aspx": return text("" + s.unread(v.nick));
            case "/aspScripts/rightBoostAjax.aspx": {
                long left = v.lastBoost + BOOST_MS - now;
                if (left > 0)
                    return xml("<entry>" + f("failureMessage", "You can boost your profile again in " + (left / 60000 + 1) + " minutes") + "</entry>");
                v.lastBoost = now;
                return xml("<entry>" + f("successMessage", "Your profile is at the top of the online list for the next 3 minutes") + "</entry>");
            }
            case "/members/profileXML.aspx":
                if ("True".equals(q.get("submitForm"))) {
                    String t = q.get("profileTextLine").trim();
                    v.sentence = t.length() > 50 ? t.substring(0, 50) : t;
                    updated(v, "New profile sentence");
                }
                return xml("<entry><im:profileTextLine>" + cdata(v.sentence) + "</im:profileTextLine>" + f("picName", IMG + mainPic(v))
                        + f("membername", v.nick) + f("regionName", v.region) + f("age", "" + v.age)
                        + f("profileUrl", API + "/members/memberDetails.aspx?membercode=" + v.code + ab)
                        + f("counterPics", "" + v.photos.size()) + f("maxUploadPics", "" + v.maxUploadPics) + "</entry>");
            case "/membersNew/addMemberPhotoIphone.aspx": {
                byte[] b = q.files.get("UploadFile1");
                if (b == null || v.photos.size() >= v.maxUploadPics) return new Reply(403, "text/plain", "ERROR".getBytes());
                v.photos.add(store(s, b, ".jpg"));
                updated(v, "New photo");
                return text("OK");
            }
            case "/members/addTrack.aspx":
                if (p != null) visit(pv, p);
                return text("OK");
            case "/members/hand.aspx":
                if (p == null) return text("ERROR");
                set(v.hearts, p.nick, q.get("do").equals("up"));
                return text(!v.hearts.contains(p.nick) ? "handdown" : p.hearts.contains(v.nick) ? "handjoined" : "handup");
        }
        if (path.startsWith("/lists/")) return list(s, v, q, path.substring(7).replace(".aspx", ""));
        Message m = s.message(num(q.get("id")));
        if (m != null && !m.from.equals(v.nick) && !m.to.equals(v.nick)) m = null;
        switch (path) {
            case "/messages/saveMessage.aspx":
                if (m == null) return text("False");
                if (!v.saved.contains(m.id)) v.saved.add(m.id);
                return text("<successMessage><![CDATA[Message saved]]></successMessage>");
            case "/messages/deleteMessage.aspx":
                if (m == null) return text("False");
                m.hiddenFor.add(v.nick);
                return text("True");
        }
        if (p == null) return xml("<requestStatus>FAILED</requestStatus>");
        List<Message> conv = new ArrayList<>();
        for (Message c : s.conversation(v.nick, p.nick)) if (!c.hiddenFor.contains(v.nick)) conv.add(c);
        switch (path) {
            case "/messages/memberDetailsMessagesXML.aspx": return chat(v, p, conv, q);
            case "/messages/memberDetailsMessages.aspx": {
                StringBuilder b = new StringBuilder();
                for (Message c : conv) b.append("<p><b>").append(esc(c.from)).append("</b> ").append(esc(c.text)).append("</p>");
                return page("Messages with " + p.nick, b.toString());
            }
            case "/messages/sendMessage.aspx": {
                String t = q.get("messageText");
                try { t = BackendServer.dec(t); } catch (IllegalArgumentException ignore) { }
                List<String> pics = new ArrayList<>();
                for (String id : q.get("messagePictures").split(",")) if (v.photos.contains(id)) pics.add(id);
                if (p == v || p.suspended) return text("<requestAlert>This member is not available</requestAlert>");
                if (t.trim().isEmpty() && pics.isEmpty()) return text("<requestAlert>Write a message first</requestAlert>");
                s.add(v.nick, p.nick, pics.isEmpty() ? -1 : 0, String.join(",", pics), t.trim());
                return text("OK");
            }
            case "/membersNew/messageAttachedPhoto.aspx": {
                int type = num(q.get("messageAttachedType"));
                byte[] b = q.files.get("UploadFile1");
                if (b == null || type < 1 || type > 3 || p == v || p.suspended) return text("ERROR");
                s.add(v.nick, p.nick, type, store(s, b, type == 3 ? ".m4a" : ".jpg"), "");
                return text("OK");
            }
            case "/messages/deleteConversation.aspx": case "/messages/deleteArchive.aspx":
                for (Message c : conv) if (c.archived || path.endsWith("Conversation.aspx")) c.hiddenFor.add(v.nick);
                return text("True");
        }
        return new Reply(404, "text/plain", new byte[0]);
    }

    // ---- XML replies ----

    static Reply languages(Store s) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><languages>");
        for (Map.Entry<String, String> e : s.texts.entrySet()) {
            String k = e.getKey();
            b.append("<screen><screenName>").append(k, 0, k.indexOf(':')).append("</screenName><string><stringName>")
                    .append(k.substring(k.indexOf(':') + 1)).append("</stringName><stringValueEN>")
                    .append(cdata(e.getValue().replace("{S}", S).replace("{H}", H))).append("</stringValueEN></string></screen>");
        }
        return new Reply("text/xml; charset=utf-8", b.append("</languages>").toString());
    }

    static Reply login(Store s, Req q) {
        Member m = q.get("username").isEmpty() ? s.auth(q.get("a"), q.get("b")) : s.member(q.get("username").trim());
        if (m == null || m.suspended || !q.get("username").isEmpty() && !m.password.equals(q.get("password").trim()))
            return text("ERROR");
        double lat = dbl(q.get("latitude")), lon = dbl(q.get("longitude"));
        if (lat != 0 || lon != 0) { m.lat = lat; m.lon = lon; }
        m.online = true;
        m.token = q.get("phoneTalken");
        s.lastLogin = m.nick;
        Map<String, String> f = new LinkedHashMap<>();
        f.put("siteAudience", "atraf"); f.put("MSW", m.msw); f.put("membercode", m.code); f.put("language", "EN");
        f.put("showAdvertisements", "0"); f.put("datingType", "0"); f.put("show360Flag", "0");
        f.put("activateGoogleGeoLocApi", "0"); f.put("alertGeoLoc", "0");
        for (Map.Entry<String, String> e : m.opts.entrySet()) if (!FLAGS.contains(e.getKey())) f.put(e.getKey(), e.getValue());
        f.put("updateMembersProfileInfoTags", m.tags.isEmpty() ? "1" : "0");
        if (!q.get("geoLocCity").isEmpty()) { m.region = q.get("geoLocCity"); f.put("activateGoogleGeoLocApi", "0"); }
        StringBuilder b = new StringBuilder("<iphoneLogin>");
        f.forEach((k, val) -> b.append(f(k, val)));
        return xml(b.append("</iphoneLogin>").toString());
    }

    /** Member lists, record "entry" (messages: conversations, PAGE a page). */
    static Reply list(Store s, Member v, Req q, String name) {
        List<Member> l = new ArrayList<>();
        for (Member m : s.members.values()) if (!m.suspended && m != v) l.add(m);
        StringBuilder b = new StringBuilder();
        Map<Member, String> extra = new HashMap<>();
        switch (name) {
            case "nearme": {
                double lat = dbl(q.get("lat")), lon = dbl(q.get("lon"));
                if (lat == 0 && lon == 0) { l.clear(); break; }   // no location: nobody is near (the app shows its label)
                for (Member m : l) {
                    double d = km(lat, lon, m.lat, m.lon);
                    extra.put(m, f("distance", d < 10 ? String.format(Locale.US, "%.1f km", d) : Math.round(d) + " km"));
                }
                l.sort(Comparator.comparingDouble(m -> km(lat, lon, m.lat, m.lon)));
                break;
            }
            case "online":
                l.removeIf(m -> !m.shownOnline() || m.age < v.ageFrom || m.age > v.ageTo
                        || !v.searchRegion.isEmpty() && !m.region.equalsIgnoreCase(v.searchRegion));
                l.sort(Comparator.comparingLong(m -> -m.lastBoost));
                b.append(f("searchTextLine", "Ages " + v.ageFrom + "-" + v.ageTo + "\n" + (v.searchRegion.isEmpty() ? "All regions" : v.searchRegion)));
                break;
            case "tagsearch":
                l.removeIf(m -> !m.tags.contains(num(q.get("tagsearchid"))));
                l.sort(Comparator.comparing(m -> !m.shownOnline()));
                break;
            case "tracks":
                l.clear();
                for (Map.Entry<String, Integer> e : v.visitors.entrySet()) {
                    Member m = s.member(e.getKey());
                    if (m == null || m.suspended) continue;
                    l.add(0, m);
                    extra.put(m, f("sentence2", "Viewed your profile " + (e.getValue() == 1 ? "once" : e.getValue() + " times"))
                            + (e.getValue() > 1 ? f("footPrintDesc", e.getValue() + " views") + f("footPrintImg", IMG + "orange.png") : ""));
                }
                break;
            case "updates":
                l.sort(Comparator.comparingLong(m -> -m.updated));
                for (Member m : l) extra.put(m, f("sentence2", m.updateText));
                break;
            case "favorites": l.removeIf(m -> !v.favorites.contains(m.nick)); break;
            case "friends": l.removeIf(m -> !v.friends.contains(m.nick)); break;
            case "commercial": l.removeIf(m -> !"1".equals(m.opts.get("commercial"))); break;
            case "search": l.removeIf(m -> !m.nick.toLowerCase().contains(q.get("q").trim().toLowerCase())); break;
            case "messages": {
                LinkedHashMap<Member, Message> last = new LinkedHashMap<>();
                for (int i = s.messages.size() - 1; i >= 0; i--) {
                    Message c = s.messages.get(i);
                    Member m = s.member(c.from.equals(v.nick) ? c.to : c.from);
                    if ((c.from.equals(v.nick) || c.to.equals(v.nick)) && !c.hiddenFor.contains(v.nick) && !m.suspended) last.putIfAbsent(m, c);
                }
                l = new ArrayList<>(last.keySet());
                int from = Math.min(l.size(), (Math.max(1, num(q.get("page"))) - 1) * PAGE);
                l = l.subList(from, Math.min(l.size(), from + PAGE));
                int gmt = num(q.get("gmt"));
                for (Member m : l) {
                    Message c = last.get(m);
                    int unread = 0;
                    for (Message x : s.conversation(v.nick, m.nick)) if (x.to.equals(v.nick) && x.unread && !x.hiddenFor.contains(v.nick)) unread++;
                    String a = "?membercode=" + m.code + "&a=" + v.msw + "&b=" + v.code;
                    extra.put(m, f("content", c.type == 3 ? "Audio message" : c.type >= 0 && c.text.isEmpty() ? "Photo" : c.text)
                            + f("messageDate", date(c.time, gmt)) + f("newMessages", "" + unread)
                            + f("picturesAttached", c.type >= 0 && c.type < 3 ? "True" : "False") + f("audioAttached", c.type == 3 ? "True" : "False")
                            + f("outBox", c.from.equals(v.nick) ? "True" : "False")
                            + f("urlXMLmessage", CHAT + "/messages/memberDetailsMessagesXML.aspx" + a + "&gmt=" + gmt)
                            + f("urlDelM", CHAT + "/messages/deleteConversation.aspx" + a));
                }
                break;
            }
            default: return new Reply(404, "text/plain", new byte[0]);
        }
        for (Member m : l) b.append(entry(v, m, extra.getOrDefault(m, "")));
        return xml(b.toString());
    }

    static String entry(Member v, Member m, String extra) {
        String ab = "membercode=" + m.code + "&a=" + v.msw + "&b=" + v.code;
        return "<entry>" + f("name", m.nick) + f("membercode", m.code) + f("image", IMG + mainPic(m)) + f("picture", IMG + mainPic(m))
                + f("age", "" + m.age) + f("regionName", m.region) + f("ageLocation", m.age + ", " + m.region)
                + f("online", m.shownOnline() ? "1" : "0") + f("onlineString", m.shownOnline() ? "online" : "Last seen recently")
                + f("sentence1", m.sentence) + f("url", API + "/members/memberDetails.aspx?" + ab)
                + f("handupdown", !v.hearts.contains(m.nick) ? "handdown" : m.hearts.contains(v.nick) ? "handjoined" : "handup")
                + f("handdownurl", H + "/members/hand.aspx?do=up&" + ab) + f("handupurl", H + "/members/hand.aspx?do=down&" + ab)
                + extra + "</entry>";
    }

    /** Conversation (or its archive, &archive=1): nrData, then "message" records newest first; marks them read. */
    static Reply chat(Member v, Member p, List<Message> conv, Req q) {
        boolean archive = q.get("archive").equals("1");
        int gmt = num(q.get("gmt"));
        String a = "?membercode=" + p.code + "&a=" + v.msw + "&b=" + v.code;
        StringBuilder pics = new StringBuilder(IMG + mainPic(p));
        for (String ph : v.photos) pics.append(',').append(IMG).append(ph);
        StringBuilder b = new StringBuilder(f("membername", p.nick) + f("online", p.shownOnline() ? "1" : "0") + f("picName", pics.toString())
                + f("picId", String.join(",", v.photos)) + f("profileLink", API + "/members/memberDetails.aspx" + a)
                + (p.suspended ? f("sendMessageDisable", "This member is not available") : "")
                + f("sendMessageAction", CHAT + "/messages/sendMessage.aspx" + a));
        if (!archive && conv.stream().anyMatch(c -> c.archived))
            b.append(f("messagesArchiveShowButtonLink", CHAT + "/messages/memberDetailsMessagesXML.aspx" + a + "&archive=1&gmt=" + gmt))
                    .append(f("deleteArchivedMessages", CHAT + "/messages/deleteArchive.aspx" + a));
        String ab = "&a=" + v.msw + "&b=" + v.code;
        for (int i = conv.size() - 1; i >= 0; i--) {
            Message c = conv.get(i);
            if (c.archived != archive) continue;
            b.append("<message>").append(f("newmessage", c.unread && c.to.equals(v.nick) ? "1" : "0"))
                    .append(f("outbox", c.from.equals(v.nick) ? "True" : "False")).append(f("content", c.text))
                    .append(f("messageDate", date(c.time, gmt)))
                    .append(f("savemsg", CHAT + "/messages/saveMessage.aspx?id=" + c.id + ab))
                    .append(f("deletemsg", CHAT + "/messages/deleteMessage.aspx?id=" + c.id + ab));
            if (c.type >= 0) b.append(f("messageAttachedType", "" + c.type));
            StringBuilder u = new StringBuilder();
            for (String n : c.files.split(",")) if (!n.isEmpty()) u.append(c.type == 0 ? IMG : CIMG).append(n);
            if (c.type == 3) b.append(f("messageAudio", u.toString()));
            else if (c.type >= 0) b.append(f("picNameSmall", u.toString())).append(f("picNameLarge", u.toString()));
            b.append("</message>");
        }
        if (!archive) for (Message c : conv) if (c.to.equals(v.nick) && !c.archived) c.unread = false;
        return xml(b.toString());
    }

    // ---- web pages ----

    static Reply profilePage(Store s, Member v, Member m, boolean track) {
        if (m == null || m.suspended) return page("Member not found", "<p>This member is not available</p>");
        if (track) visit(v, m);
        String ab = "membercode=" + m.code + (v == null ? "" : "&a=" + v.msw + "&b=" + v.code);
        StringBuilder b = new StringBuilder("<script>function AddMyTrackAjaxFromApp(){var r=new XMLHttpRequest();r.open('GET','"
                + API + "/members/addTrack.aspx?" + ab + "');r.send();}</script><input type=\"hidden\" id=\"open-pics-app-swap\" value=\"0\">"
                + "<h1>" + esc(m.nick) + "</h1><p>" + m.age + ", " + esc(m.region) + (m.shownOnline() ? " - online" : "") + "</p><p>" + esc(m.sentence) + "</p>");
        for (int i = 0; i < m.photos.size(); i++) {
            String u = IMG + m.photos.get(i);
            b.append("<a href=\"").append(esc(API + "/members/PhotoSwipe.aspx?" + ab + "&pic=" + u)).append("\" data-app-pic=\"").append(u)
                    .append("\" data-app-title=\"").append(esc(m.nick + " " + (i + 1) + "/" + m.photos.size())).append("\"><img src=\"").append(u).append("\" width=\"96\"></a>");
        }
        b.append("<p>Tags:");
        for (int t : m.tags) b.append(' ').append(esc(s.tags.get(t)));
        b.append("</p>");
        if (v != null && v != m) {
            String r = API + "/members/relation.aspx?" + ab;
            boolean fav = v.favorites.contains(m.nick), fr = v.friends.contains(m.nick);
            b.append(link(CHAT + "/messages/memberDetailsMessages.aspx?" + ab, "Send a message"))
                    .append(link(r + "&rel=fav&do=" + (fav ? "remove" : "add"), fav ? "Remove from favorites" : "Add to favorites"))
                    .append(link(r + "&rel=friend&do=" + (fr ? "remove" : "add"), fr ? "Remove from friends" : "Add to friends"));
        }
        return page(m.nick, b.toString());
    }

    /** Pages under /pages/ for the logged-in member v; forms post back with save=1. */
    static Reply page(Store s, Member v, Req q, String name) {
        String url = S + "/pages/" + name + "?a=" + v.msw + "&b=" + v.code;
        boolean save = q.get("save").equals("1");
        StringBuilder b = new StringBuilder();
        switch (name) {
            case "editProfile.aspx":
                if (save) {
                    if (num(q.get("age")) >= 18) v.age = num(q.get("age"));
                    if (!q.get("region").isBlank()) v.region = q.get("region").trim();
                    String t = q.get("sentence").trim();
                    v.sentence = t.length() > 50 ? t.substring(0, 50) : t;
                    updated(v, "Updated profile");
                }
                return page("Profile Details", (save ? "<p>Saved</p>" : "") + form(url, "Save", in("age", "Age", "" + v.age)
                        + in("region", "Region", v.region) + in("sentence", "Profile sentence", v.sentence)));
            case "editAccount.aspx":
                if (save && q.get("password").length() >= 4) v.password = q.get("password");
                return page("Account Settings", "<p>User name: " + esc(v.nick) + "</p>" + (save ? "<p>Saved</p>" : "")
                        + form(url, "Save", in("password", "New password", "")));
            case "searchSettings.aspx":
                if (save) {
                    v.ageFrom = Math.max(18, num(q.get("ageFrom")));
                    v.ageTo = Math.max(v.ageFrom, Math.min(99, num(q.get("ageTo"))));
                    v.searchRegion = q.get("searchRegion").trim();
                    return page("goToOnlineIphoneApp", "<p>Saved</p>");
                }
                return page("Search Settings", form(url, "Search", in("ageFrom", "Age from", "" + v.ageFrom)
                        + in("ageTo", "Age to", "" + v.ageTo) + in("searchRegion", "Region (empty: all)", v.searchRegion)));
            case "onlineSettings.aspx":
                if (save) v.opts.put("invisible", q.p.containsKey("invisible") ? "1" : "0");
                return page("Online Settings", form(url, "Save", box("invisible", "Hide me from the online list", "1".equals(v.opts.get("invisible")))));
            case "editTags.aspx":
                if (save) {
                    v.tags.clear();
                    for (int t : s.tags.keySet()) if (q.p.containsKey("tag" + t)) v.tags.add(t);
                }
                for (Map.Entry<Integer, String> t : s.tags.entrySet()) b.append(box("tag" + t.getKey(), t.getValue(), v.tags.contains(t.getKey())));
                return page("My Tags", (save ? "<p>Saved</p>" : "") + form(url, "Save", b.toString()));
            case "tagSearch.aspx":
                b.append("<a id=\"tagsearchopen\" href=\"").append(esc(url + "&tagsearchopen=1")).append("\">Search by tag</a>");
                for (Map.Entry<Integer, String> t : s.tags.entrySet())
                    b.append(' ').append(a(S + "/lists/tagsearch.aspx?a=" + v.msw + "&b=" + v.code + "&tagsearchid=" + t.getKey()
                            + "&tagsearchname=" + t.getValue(), t.getValue()));
                return page("Tags", b.toString());
            case "editPictures.aspx":
                if (v.photos.remove(q.get("delete_picture"))) updated(v, "Updated photos");
                for (String ph : v.photos)
                    b.append("<p><img src=\"").append(IMG).append(ph).append("\" width=\"96\"> ").append(a(url + "&delete_picture=" + ph, "Delete")).append("</p>");
                return page("My Photos", "<p>" + v.photos.size() + " of " + v.maxUploadPics + " photos</p>" + b
                        + link(url + "&addNewPicture=1", "Add a photo"));
            case "addPicture.aspx":
                return page("Add a Photo", "<form method=\"post\" enctype=\"multipart/form-data\" action=\"https://images.app-site.example/membersNew/addMemberPhotoIphone.aspx\">"
                        + "<input type=\"file\" name=\"UploadFile1\"><input type=\"hidden\" name=\"a\" value=\"" + v.msw + "\"><input type=\"hidden\" name=\"b\" value=\""
                        + v.code + "\"><input type=\"submit\" value=\"Upload\"></form>");
            case "savedMessages.aspx":
                for (int id : v.saved) {
                    Message m = s.message(id);
                    if (m != null) b.append("<p><b>").append(esc(m.from)).append(" to ").append(esc(m.to)).append("</b> ")
                            .append(date(m.time, 0)).append(": ").append(esc(m.text.isEmpty() ? "(attachment)" : m.text)).append("</p>");
                }
                return page("Saved Messages", b.length() == 0 ? "<p>No saved messages</p>" : b.toString());
            case "chatRoom.aspx":
                for (Member m : s.members.values())
                    if (m.shownOnline() && !m.suspended && m != v)
                        b.append(link(API + "/members/memberDetails.aspx?membercode=" + m.code + "&a=" + v.msw + "&b=" + v.code, m.nick));
                return page("Chat Room", "<p>Online now:</p>" + b);
            case "adBanner.aspx":
                return page("Atraf", link("http://www.portal.example/?opensafari=1", "Visit the Atraf site") + link(UPGRADE + "?buyextra=true", "Get Atraf Extra"));
        }
        return new Reply(404, "text/plain", new byte[0]);
    }

    static Reply register(Store s, Req q) {
        String url = S + "/mainAtraf/registration-languages.aspx?siteReg=iphone&siteAudience=atraf", err = "";
        String nick = q.get("nick").trim(), pw = q.get("password");
        int age = num(q.get("age"));
        if (q.get("save").equals("1")) {
            if (!nick.matches("[A-Za-z0-9_]{3,}")) err = "Choose a user name of at least 3 letters or digits";
            else if (s.member(nick) != null) err = "This user name is taken";
            else if (pw.length() < 4) err = "Choose a password of at least 4 characters";
            else if (age < 18 || age > 99) err = "Members must be 18 or older";
            else {
                Member m = new Member();
                int code = 0;
                for (Member x : s.members.values()) code = Math.max(code, Integer.parseInt(x.code));
                m.nick = nick; m.password = pw; m.age = age; m.code = "" + (code + 1);
                m.msw = Integer.toHexString((nick + m.code).hashCode()) + "MSW";
                m.region = q.get("region").isBlank() ? "Tel Aviv" : q.get("region").trim();
                m.maxUploadPics = 6;
                updated(m, "Joined");
                s.members.put(nick, m);
                return page("Welcome", "<p>Welcome, " + esc(nick) + "!</p><input type=\"hidden\" id=\"autoLogin_a\" value=\"" + m.msw
                        + "\"><input type=\"hidden\" id=\"autoLogin_b\" value=\"" + m.code + "\">");
            }
        }
        return page("Atraf Registration", (err.isEmpty() ? "" : "<p>" + err + "</p>") + form(url, "Join", in("nick", "User name", nick)
                + in("password", "Password", "") + in("age", "Age", age == 0 ? "" : "" + age) + in("region", "Region", q.get("region"))));
    }

    // ---- helpers ----

    static void visit(Member v, Member m) {
        if (v == null || v == m) return;
        Integer n = m.visitors.remove(v.nick);
        m.visitors.put(v.nick, n == null ? 1 : n + 1);
    }

    static void updated(Member m, String what) { m.updated = System.currentTimeMillis(); m.updateText = what; }

    static void set(Set<String> set, String nick, boolean add) { if (add) set.add(nick); else set.remove(nick); }

    static String store(Store s, byte[] b, String ext) {
        String n = "u" + (s.files.size() + 1) + ext;
        s.files.put(n, b);
        return n;
    }

    static String mainPic(Member m) { return m.photos.isEmpty() ? "grey.png" : m.photos.get(0); }

    static double km(double la1, double lo1, double la2, double lo2) {
        double r = Math.PI / 180, h = Math.pow(Math.sin((la2 - la1) * r / 2), 2) + Math.cos(la1 * r) * Math.cos(la2 * r) * Math.pow(Math.sin((lo2 - lo1) * r / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** Date in the app's zone: gmt = minutes west of UTC, as the app sends it. */
    static String date(long t, int gmt) {
        return DateTimeFormatter.ofPattern("dd/MM HH:mm").format(Instant.ofEpochMilli(t).atOffset(ZoneOffset.ofTotalSeconds(Math.max(-64800, Math.min(64800, -gmt * 60)))));
    }

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    static double dbl(String s) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; } }

    static String mime(String p) {
        return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") ? "image/jpeg" : p.endsWith(".wav") ? "audio/wav" : p.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream";
    }

    static String cdata(String v) { return "<![CDATA[" + v.replace("]]>", "]]]]><![CDATA[>") + "]]>"; }

    /** An element with CDATA text; none when the value is empty (the app reads that as missing). */
    static String f(String k, String v) { return v == null || v.isEmpty() ? "" : "<" + k + ">" + cdata(v) + "</" + k + ">"; }

    static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String a(String href, String text) { return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>"; }

    static String link(String href, String text) { return "<p>" + a(href, text) + "</p>"; }

    static String in(String name, String label, String value) {
        return "<p><label>" + label + " <input name=\"" + name + "\" value=\"" + esc(value) + "\"></label></p>";
    }

    static String box(String name, String label, boolean on) {
        return "<p><label><input type=\"checkbox\" name=\"" + name + "\" value=\"1\"" + (on ? " checked" : "") + "> " + esc(label) + "</label></p>";
    }

    static String form(String action, String submit, String fields) {
        return "<form method=\"post\" action=\"" + esc(action) + "\">" + fields + "<input type=\"hidden\" name=\"save\" value=\"1\"><input type=\"submit\" value=\"" + submit + "\"></form>";
    }

    static Reply page(String title, String body) {
        return new Reply("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body>" + body + "</body></html>");
    }

    static Reply xml(String body) { return new Reply("text/xml; charset=utf-8", XML + body + "</root>"); }

    static Reply text(String body) { return new Reply("text/plain; charset=utf-8", body); }
}
