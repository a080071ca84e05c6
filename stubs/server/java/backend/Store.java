// Part of the stand-in for the app's backend: the replacement server's in-memory data (members,
// relations, messages, tags, files, text table), loaded from stubs/server/data and changed by requests.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class Store {
    public static class Member {
        public String nick, password, msw, code, region, sentence = "", token, updateText = "Updated profile";
        public int age, maxUploadPics;
        public double lat, lon;
        public boolean online, suspended;
        public long updated, lastBoost;
        public final List<String> photos = new ArrayList<>();
        public final Set<Integer> tags = new TreeSet<>();
        /** Extra iphoneLogin fields sent at login and flags (commercial, invisible). */
        public final Map<String, String> opts = new LinkedHashMap<>();
        /** Nicks: my favourites, my friends (kept both ways), members I gave a heart. */
        public final Set<String> favorites = new LinkedHashSet<>(), friends = new LinkedHashSet<>(), hearts = new LinkedHashSet<>();
        /** Visitor nick to visit count, latest visitor last. */
        public final LinkedHashMap<String, Integer> visitors = new LinkedHashMap<>();
        public final List<Integer> saved = new ArrayList<>();
        /** Online search filter (search settings page). */
        public int ageFrom = 18, ageTo = 99;
        public String searchRegion = "";

        public boolean shownOnline() { return online && !"1".equals(opts.get("invisible")); }
        public String toString() { return nick; }
    }

    public static class Message {
        /** type: -1 text, 0 sender's profile photos attached, 1 selfie, 2 photo, 3 audio. */
        public int id, type = -1;
        public String from, to, text = "";
        /** File names (comma list) of the attached images or audio. */
        public String files = "";
        public boolean unread, archived;
        public long time;
        public final Set<String> hiddenFor = new HashSet<>();
        public String toString() { return from + ">" + to + ":" + text; }
    }

    public final Map<String, Member> members = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<Integer, String> tags = new TreeMap<>();
    /** Images and audio by file name: the data files plus uploads. */
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, String> texts = new LinkedHashMap<>();
    /** Nick of the last member who logged in: the session of pages opened without a and b. */
    public String lastLogin;
    int nextId = 1;

    public Member member(String nick) { return members.get(nick); }

    public Member byCode(String code) {
        for (Member m : members.values()) if (m.code.equals(code)) return m;
        return null;
    }

    /** The member with this MSW and membercode, if not suspended. */
    public Member auth(String a, String b) {
        Member m = b == null ? null : byCode(b.trim());
        return m != null && !m.suspended && a != null && m.msw.equals(a.trim()) ? m : null;
    }

    /** Messages between x and y, oldest first. */
    public List<Message> conversation(String x, String y) {
        List<Message> l = new ArrayList<>();
        for (Message m : messages)
            if (m.from.equals(x) && m.to.equals(y) || m.from.equals(y) && m.to.equals(x)) l.add(m);
        return l;
    }

    /** Unread messages to nick that nick has not deleted. */
    public int unread(String nick) {
        int n = 0;
        for (Message m : messages) if (m.to.equals(nick) && m.unread && !m.hiddenFor.contains(nick)) n++;
        return n;
    }

    public Message message(int id) {
        for (Message m : messages) if (m.id == id) return m;
        return null;
    }

    public Message add(String from, String to, int type, String files, String text) {
        Message m = new Message();
        m.id = nextId++;
        m.from = from; m.to = to; m.type = type; m.files = files; m.text = text;
        m.unread = true;
        m.time = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    static final List<String> TYPES = List.of("text", "pics", "selfie", "photo", "audio");

    public static Store load(Path dir) throws IOException {
        Store s = new Store();
        long now = System.currentTimeMillis();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("files"))) {
            for (Path p : ds) s.files.put(p.getFileName().toString(), Files.readAllBytes(p));
        }
        for (String l : Files.readAllLines(dir.resolve("languages.txt"), StandardCharsets.UTF_8))
            if (!l.startsWith("#") && l.contains("="))
                s.texts.put(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=') + 1));
        List<String[]> msgs = new ArrayList<>();
        for (String l : Files.readAllLines(dir.resolve("data.txt"), StandardCharsets.UTF_8)) {
            if (l.startsWith("#") || l.isBlank()) continue;
            String[] f = l.split("\\|", -1);
            switch (f[0]) {
                case "member": {
                    Member m = new Member();
                    m.nick = f[1]; m.password = f[2]; m.msw = f[3]; m.code = f[4]; m.age = Integer.parseInt(f[5]);
                    m.region = f[6]; m.lat = Double.parseDouble(f[7]); m.lon = Double.parseDouble(f[8]);
                    m.online = f[9].equals("1"); m.maxUploadPics = Integer.parseInt(f[10]);
                    for (String p : f[11].split(",")) if (!p.isEmpty()) m.photos.add(p);
                    for (String t : f[12].split(",")) if (!t.isEmpty()) m.tags.add(Integer.parseInt(t));
                    for (String o : f[13].split(";")) if (o.contains("=")) m.opts.put(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
                    m.sentence = f[14];
                    m.suspended = "1".equals(m.opts.remove("suspended"));
                    if (m.opts.containsKey("updateText")) m.updateText = m.opts.remove("updateText");
                    m.updated = now - 3_000_000L * (s.members.size() + 1);
                    s.members.put(m.nick, m);
                    break;
                }
                case "tag": s.tags.put(Integer.parseInt(f[1]), f[2]); break;
                case "fav": s.members.get(f[1]).favorites.add(f[2]); break;
                case "friend": s.members.get(f[1]).friends.add(f[2]); s.members.get(f[2]).friends.add(f[1]); break;
                case "heart": s.members.get(f[1]).hearts.add(f[2]); break;
                case "visit": s.members.get(f[2]).visitors.put(f[1], Integer.parseInt(f[3])); break;
                case "msg": msgs.add(f); break;
                default: throw new IOException("data.txt: " + l);
            }
        }
        for (int i = 0; i < msgs.size(); i++) {
            String[] f = msgs.get(i);
            Message m = s.add(f[1], f[2], TYPES.indexOf(f[4]) - 1, f[5], f[6]);
            m.unread = f[3].contains("unread");
            m.archived = f[3].contains("archived");
            m.time = now - 2_220_000L * (msgs.size() - i);
        }
        return s;
    }
}
