package com.oblatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the streaming music service, which can't be had here. It serves the app's requests
 * (version check, login, sign-up, library navigation, play and close track, messages, server
 * shuffle and the track streams) from a library file, with the JDK's HTTP server only.
 *
 * Run alone: java stubs/com/oblatro/stubs/MusicService.java [port] [library file]
 */
public class MusicService {

    /** An item of the library: a track or a list (artist, album, genre, playlist, folder). */
    static class Item {
        final String id, title, type;
        final Map<String, String> track = new LinkedHashMap<String, String>();
        final List<Item> children = new ArrayList<Item>();
        boolean unavailable;

        Item(String id, String title, String type) {
            this.id = id;
            this.title = title;
            this.type = type;
        }
    }

    private final HttpServer server;
    private String minimumVersion;
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();
    private final List<String> messages = new ArrayList<String>();
    private final Map<String, Item> items = new LinkedHashMap<String, Item>();
    private final Map<String, List<Item>> topItems = new HashMap<String, List<Item>>();
    private final List<Item> allTracks = new ArrayList<Item>();
    /** session -> user, and user -> the session that holds its player (the newest login). */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> playerHolders = new ConcurrentHashMap<String, String>();
    private final Map<String, String> transactions = new ConcurrentHashMap<String, String>();
    private final Map<String, List<Item>> shuffles = new ConcurrentHashMap<String, List<Item>>();
    private final Random random = new Random();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File library = new File(args.length > 1 ? args[1] : "stubs/library.xml");
        start(port, library);
        System.out.println("Music service stand-in on port " + port + " with " + library);
    }

    public static MusicService start(int port, File library) throws Exception {
        return new MusicService(port, library);
    }

    private MusicService(int port, File library) throws Exception {
        load(library);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every login, as the service does when sessions expire; shuffles stay. */
    public void expireSessions() {
        sessions.clear();
    }

    /** How many played tracks the app has not closed yet. */
    public int openTransactions() {
        return transactions.size();
    }

    private void load(File library) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(library).getDocumentElement();
        minimumVersion = root.getAttribute("MinimumVersion");
        for (Element user : elements(root, "User")) {
            users.put(user.getAttribute("Name"), user.getAttribute("Password"));
        }
        for (Element message : elements(root, "Message")) {
            messages.add(message.getTextContent());
        }
        for (String type : new String[] {"artist", "album", "genre", "playlist", "folder"}) {
            topItems.put(type, new ArrayList<Item>());
        }
        Map<String, Item> lists = new HashMap<String, Item>();
        for (Element t : elements(root, "Track")) {
            Item track = new Item(t.getAttribute("Id"), t.getAttribute("Title"), "track");
            track.unavailable = t.getAttribute("Available").equals("false");
            for (String name : new String[] {"Id", "Title", "Artist", "Album", "Genre", "Duration"}) {
                track.track.put(name, t.getAttribute(name));
            }
            items.put(track.id, track);
            allTracks.add(track);
            String artist = t.getAttribute("Artist"), genre = t.getAttribute("Genre");
            Item artistItem = list(lists, null, "artist", artist);
            Item album = list(lists, artistItem, "album", artist + "/" + t.getAttribute("Album"));
            album.children.add(track);
            Item genreItem = list(lists, null, "genre", genre);
            if (!genreItem.children.contains(album)) {
                genreItem.children.add(album);
            }
            Item folder = null;
            String path = "";
            for (String part : t.getAttribute("Folder").split("/")) {
                path += "/" + part;
                folder = list(lists, folder, "folder", path);
            }
            folder.children.add(track);
        }
        // A folder lists its sub-folders before its tracks.
        for (Item list : lists.values()) {
            list.children.sort(Comparator.comparing(child -> child.type.equals("track")));
        }
        for (Element p : elements(root, "Playlist")) {
            Item playlist = new Item(p.getAttribute("Id"), p.getAttribute("Title"), "playlist");
            for (String trackId : p.getAttribute("Tracks").split(",")) {
                if (!trackId.isEmpty()) {
                    playlist.children.add(items.get(trackId));
                }
            }
            items.put(playlist.id, playlist);
            topItems.get("playlist").add(playlist);
        }
    }

    /** The list of the given kind and key, made on first use under its parent (or at the top). */
    private Item list(Map<String, Item> lists, Item parent, String type, String key) {
        Item item = lists.get(type + ":" + key);
        if (item == null) {
            String id = type.substring(0, 2) + (lists.size() + 1);
            item = new Item(id, key.substring(key.lastIndexOf('/') + 1), type);
            lists.put(type + ":" + key, item);
            items.put(id, item);
            if (parent == null || type.equals("album")) {
                topItems.get(type).add(item);
            }
            if (parent != null) {
                parent.children.add(item);
            }
        }
        return item;
    }

    private static List<Element> elements(Element root, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = root.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/SoftwareVersion")) {
                boolean force = compareVersions(params.get("currentversion"), minimumVersion) < 0;
                reply(exchange, 200, "<SoftwareVersionResponse><Command ForceUpgrade=\"" + force + "\" Status=\"OK\"/>"
                        + "<SoftwareVersion Version=\"" + xml(minimumVersion) + "\"/></SoftwareVersionResponse>");
            } else if (path.equals("/Login")) {
                login(exchange, params.get("loginname"), params.get("password"));
            } else if (path.equals("/QuickRegistration")) {
                register(exchange, params.get("email"), params.get("password"));
            } else if (path.startsWith("/stream/")) {
                stream(exchange, items.get(path.substring("/stream/".length()).replace(".wav", "")));
            } else {
                String session = session(exchange);
                if (session == null) {
                    reply(exchange, 401, "Not logged in");
                } else if (path.equals("/servlet/Metadata")) {
                    metadata(exchange, session, params);
                } else if (path.equals("/Shuffle")) {
                    shuffle(exchange, params);
                } else {
                    reply(exchange, 404, "Unknown request " + path);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private void login(HttpExchange exchange, String user, String password) throws IOException {
        if (user == null || password == null || !password.equals(users.get(user))) {
            reply(exchange, 401, "Incorrect user name or password");
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        playerHolders.put(user, session);
        exchange.getResponseHeaders().add("Set-Cookie", "HST=" + session + "; Path=/");
        reply(exchange, 200, "<Login Status=\"OK\"/>");
    }

    private void register(HttpExchange exchange, String email, String password) throws IOException {
        if (email == null || password == null || users.putIfAbsent(email, password) != null) {
            reply(exchange, 200, "<Registration Status=\"FAILED\" ErrorMessage=\"The email " + xml(email) + " is already registered\"/>");
        } else {
            reply(exchange, 200, "<Registration Status=\"OK\"/>");
        }
    }

    private void metadata(HttpExchange exchange, String session, Map<String, String> params) throws IOException {
        String command = String.valueOf(params.get("command"));
        if (command.equals("webnavigation") || command.equals("navigation")) {
            String id = params.get("id");
            Item parent = items.get(id);
            List<Item> children;
            if ("-1".equals(id) && topItems.containsKey(params.get("type"))) {
                children = topItems.get(params.get("type"));
            } else if (parent == null) {
                reply(exchange, 404, "No item with id " + id);
                return;
            } else if (command.equals("navigation")) {
                children = tracksUnder(parent, new ArrayList<Item>());
            } else {
                children = parent.children;
            }
            int first = Integer.parseInt(params.get("firstindex"));
            int count = Integer.parseInt(params.get("count"));
            int last = count < 0 ? children.size() : Math.min(children.size(), first + count);
            StringBuilder body = new StringBuilder("<MenuItems SubItemCount=\"" + children.size() + "\" SubItemFirst=\"" + first + "\">");
            for (int i = Math.max(first, 0); i < last; i++) {
                body.append(element(children.get(i)));
            }
            reply(exchange, 200, body.append("</MenuItems>").toString());
        } else if (command.equals("playtrack")) {
            Item track = items.get(params.get("mediaid"));
            if (!session.equals(playerHolders.get(sessions.get(session)))) {
                reply(exchange, 409, "The account plays elsewhere");
            } else if (track == null || !track.type.equals("track")) {
                reply(exchange, 200, "<PlayTrack>No track with id " + xml(params.get("mediaid")) + "</PlayTrack>");
            } else if (track.unavailable) {
                reply(exchange, 200, "<PlayTrack>" + xml(track.title) + " is not available</PlayTrack>");
            } else {
                String transaction = UUID.randomUUID().toString().replace("-", "");
                transactions.put(transaction, track.id);
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stream/" + track.id + ".wav";
                reply(exchange, 200, "<PlayTrack TransactionId=\"" + transaction + "\" Url=\"" + xml(url) + "\" Location=\"stream\"/>");
            }
        } else if (command.equals("closetracktransaction")) {
            String transaction = params.get("transactionid");
            boolean open = transaction != null && transactions.remove(transaction) != null;
            reply(exchange, open ? 200 : 404, open ? "<Transaction Status=\"Closed\"/>" : "No open transaction " + transaction);
        } else if (command.equals("messages")) {
            StringBuilder body = new StringBuilder("<MessageList>");
            for (String message : messages) {
                body.append("<Message>").append(xml(message)).append("</Message>");
            }
            reply(exchange, 200, body.append("</MessageList>").toString());
        } else {
            reply(exchange, 404, "Unknown command " + command);
        }
    }

    private void shuffle(HttpExchange exchange, Map<String, String> params) throws IOException {
        String command = String.valueOf(params.get("command"));
        if (command.equals("startshuffle")) {
            List<Item> tracks = new ArrayList<Item>();
            String parents = params.get("parents");
            if (parents == null || parents.isEmpty()) {
                tracks.addAll(allTracks);
            } else {
                for (String id : parents.split(",")) {
                    Item parent = items.get(id);
                    if (parent == null) {
                        reply(exchange, 404, "No item with id " + id + " to shuffle");
                        return;
                    }
                    tracksUnder(parent, tracks);
                }
            }
            Collections.shuffle(tracks, random);
            String shuffleId = UUID.randomUUID().toString().replace("-", "");
            shuffles.put(shuffleId, tracks);
            reply(exchange, 200, shuffleReply(shuffleId, 0));
        } else if (command.equals("getshuffledtrack")) {
            String shuffleId = params.get("shuffleid");
            List<Item> tracks = shuffleId == null ? null : shuffles.get(shuffleId);
            if (tracks == null || tracks.isEmpty()) {
                reply(exchange, 200, "<Shuffle><Error>No shuffle " + xml(shuffleId) + "</Error></Shuffle>");
                return;
            }
            int step = "1".equals(params.get("direction")) ? 1 : -1;
            int index = Math.floorMod(Integer.parseInt(params.get("currentindex")) + step, tracks.size());
            reply(exchange, 200, shuffleReply(shuffleId, index));
        } else {
            reply(exchange, 404, "Unknown command " + command);
        }
    }

    private String shuffleReply(String shuffleId, int index) {
        List<Item> tracks = shuffles.get(shuffleId);
        return "<Shuffle CurrentIndex=\"" + index + "\" ShuffleId=\"" + shuffleId + "\">"
                + (tracks.isEmpty() ? "" : element(tracks.get(index))) + "</Shuffle>";
    }

    /** Silence as long as the track: 8 kHz, 8 bits, one channel. */
    private void stream(HttpExchange exchange, Item track) throws IOException {
        if (track == null || !track.type.equals("track")) {
            reply(exchange, 404, "No such track");
            return;
        }
        int length = 8000 * Integer.parseInt(track.track.get("Duration"));
        byte[] wav = new byte[44 + length];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(length);
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        exchange.getResponseHeaders().add("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav);
        }
    }

    private List<Item> tracksUnder(Item item, List<Item> tracks) {
        if (item.type.equals("track")) {
            tracks.add(item);
        } else {
            for (Item child : item.children) {
                tracksUnder(child, tracks);
            }
        }
        return tracks;
    }

    private static String element(Item item) {
        if (!item.type.equals("track")) {
            return "<MenuItem Id=\"" + item.id + "\" Title=\"" + xml(item.title) + "\" Type=\"" + item.type + "\"/>";
        }
        StringBuilder element = new StringBuilder("<Track");
        for (Map.Entry<String, String> attribute : item.track.entrySet()) {
            element.append(' ').append(attribute.getKey()).append("=\"").append(xml(attribute.getValue())).append('"');
        }
        return element.append("/>").toString();
    }

    private String session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("HST") && sessions.containsKey(pair[1])) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    /** Negative when a is a lower dotted version than b. */
    static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].length() > 0) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return params;
    }

    private static String xml(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
