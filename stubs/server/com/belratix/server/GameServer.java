// Stand-in for the game's server: one player's state in memory, read from data/*.json at start.
package com.belratix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Answers the calls of com.belratix.dolphin.StormApi. Each call is a form POST to /callName and
 * gets a JSON object with "success"; data for the client's GameContext sits under "gameData".
 * The system data (data/system.json) and the player (data/player.json) are read at start. The
 * change events sent to applyChanges are applied to the player in memory, priced from the
 * server's own items; a batch holding an event that does not fit the state is undone and answered
 * success:false. Besides the device's player there are other profiles (data/profiles.json: each
 * the player's data with its own userInfo fields and account); logging in to a profile id makes
 * that profile the device's player. Binds 127.0.0.1 only.
 */
public class GameServer {
    /** System data the client keeps offline: sent only to a client holding another version. */
    private static final List<String> CACHED = Arrays.asList("items", "categorySlots", "quests");
    /** userInfo fields that a "user" change event may not set. */
    private static final List<String> PROTECTED = Arrays.asList("cash", "favorAmount", "experience", "groupSize");
    /** Fields of a cell, in the order of the board's serializedCells entries. */
    private static final int X = 0, Z = 1, ITEM = 2, START = 3, FLAGS = 4, SECONDARY = 5, STATE = 6;
    private static final int WALL_DECORATION = 3, GROUND = 6, STOVE = 7, COUNTER = 8;
    /** The userInfo totals counted by the achievement types that the client raises itself. */
    private static final Map<Integer, String> TOTALS = new HashMap<Integer, String>();

    static {
        TOTALS.put(10, "totalHarvestings");
        TOTALS.put(50, "totalWaterings");
        TOTALS.put(60, "totalSpentFavorPoints");
        TOTALS.put(70, "totalSpentCash");
    }

    private final HttpServer http;
    private final File dataDir;
    /** Every call and image path asked for, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final JSONObject system;
    private final Map<Integer, JSONObject> items = new HashMap<Integer, JSONObject>();
    private JSONObject player;
    /** The profiles other than the device's player, by profile id. */
    private final Map<String, JSONObject> others = new HashMap<String, JSONObject>();
    /** The player as this client last left it: a change made by no call of it came from another device. */
    private String synced;

    // the batch of change events being applied
    private List<int[]> cells;
    private int[][][] walls;
    private String[] f;
    private int time;
    private JSONObject checkpoint;

    private GameServer(int port, File dataDir) throws IOException, JSONException {
        system = read(new File(dataDir, "system.json"));
        player = read(new File(dataDir, "player.json"));
        JSONObject itemData = system.getJSONObject("items");
        for (Iterator<String> it = itemData.keys(); it.hasNext(); ) {
            String key = it.next();
            items.put(Integer.valueOf(key), itemData.getJSONObject(key));
        }
        JSONArray profiles = read(new File(dataDir, "profiles.json")).getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = new JSONObject(player.toString()), own = profiles.getJSONObject(i);
            for (Iterator<String> it = own.getJSONObject("userInfo").keys(); it.hasNext(); ) {
                String key = it.next();
                profile.getJSONObject("userInfo").put(key, own.getJSONObject("userInfo").get(key));
            }
            others.put(own.getJSONObject("account").getString("profileId"), profile.put("account", own.getJSONObject("account")));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        this.dataDir = dataDir;
        // image paths starting with "/" are served here (data/images)
        JSONObject constants = system.getJSONObject("appConstants");
        for (Iterator<String> it = constants.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.endsWith("ImagePath") && constants.getString(key).startsWith("/")) {
                constants.put(key, "http://127.0.0.1:" + port() + constants.getString(key));
            }
        }
    }

    /** Starts on port (0: any free port) with the data of stubs/server/data, or of -Dserver.data. */
    public static GameServer start(int port) throws IOException {
        try {
            GameServer server = new GameServer(port, new File(System.getProperty("server.data", "stubs/server/data")));
            server.http.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("bad server data: " + e.getMessage(), e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The player's state, in the form that login sends it. */
    public synchronized JSONObject player() {
        return player;
    }

    public synchronized JSONObject system() {
        return system;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("game server stand-in on http://127.0.0.1:" + server.port());
    }

    private static JSONObject read(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1);
        calls.add(call);
        File image = new File(dataDir, call);
        if (call.matches("images/[\\w.-]+") && image.isFile()) {
            exchange.sendResponseHeaders(200, image.length());
            exchange.getResponseBody().write(Files.readAllBytes(image.toPath()));
            exchange.close();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        String reply;
        try {
            JSONObject answer;
            synchronized (this) {
                answer = answer(call, params);
                if (!call.equals("pollForUpdates")) {
                    synced = player.toString();
                }
            }
            if (answer == null) {
                status = 404;
                answer = failure("unknown call " + call);
            }
            reply = answer.toString();
        } catch (Exception e) {
            status = 500;
            reply = "{\"success\":false}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject failure(String error) throws JSONException {
        return new JSONObject().put("success", false).put("error", error);
    }

    private static JSONObject message(boolean success, String title, String text) throws JSONException {
        return new JSONObject().put("success", success).put("title", title).put("message", text);
    }

    private JSONObject user() throws JSONException {
        return player.getJSONObject("userInfo");
    }

    private JSONObject account() throws JSONException {
        return player.getJSONObject("account");
    }

    /** The other players this one knows, by profile id: their data and boards. */
    private JSONObject neighbors() throws JSONException {
        return player.getJSONObject("neighbors");
    }

    /** The neighbours and pending invitations, with the time they were sent. */
    private JSONObject group() throws JSONException {
        return new JSONObject().put("groupMembers", player.get("groupMembers"))
                .put("groupInvites", player.get("groupInvites")).put("groupMarker", now());
    }

    /** The index of the entry whose key has this value as text, or -1. */
    private static int find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The profile (the player's or another) whose userInfo or account field has this value, ignoring case. */
    private JSONObject profileWith(String field, String value) throws JSONException {
        List<JSONObject> all = new ArrayList<JSONObject>(others.values());
        all.add(player);
        for (JSONObject profile : all) {
            String own = profile.getJSONObject(field.equals("email") ? "account" : "userInfo").optString(field);
            if (!own.isEmpty() && own.equalsIgnoreCase(value)) {
                return profile;
            }
        }
        return null;
    }

    /** A profile's account as the account dialogs show it: its name and its games. */
    private static JSONObject accountInfo(JSONObject profile) throws JSONException {
        JSONObject account = profile.getJSONObject("account");
        JSONArray games = new JSONArray().put(new JSONObject().put("name", account.optString("gameName")).put("profileId", account.optString("profileId")));
        return new JSONObject().put("profileId", account.optString("profileId"))
                .put("accountName", profile.getJSONObject("userInfo").optString("accountName")).put("gamesPlayed", games);
    }

    private int groupSize() throws JSONException {
        return player.getJSONArray("groupMembers").length() + 1;
    }

    private JSONObject answer(String call, Map<String, String> p) throws JSONException {
        JSONObject user = user();
        switch (call) {
            case "login":
                return login(p.get("systemDataVersion"), p.get("profileId"));
            case "applyChanges":
                return applyChanges(p.containsKey("changes") ? p.get("changes") : "");
            case "setDeviceToken":
                account().put("deviceToken", p.get("deviceToken"));
                return ok();
            case "getInstalledBinaryList":
                return ok().put("ids", account().getJSONArray("installedBinaries"));
            case "getNewsFeed":
                return ok().put("gameData", new JSONObject().put("news", player.get("news")));
            case "deleteComment": {
                JSONArray stories = player.getJSONObject("news").getJSONArray("content");
                stories.remove(find(stories, "storyId", p.get("storyId")));
                return ok().put("gameData", new JSONObject().put("news", player.get("news")));
            }
            case "getGroupData":
                return ok().put("gameData", group());
            case "getAds":
                return ok().put("gameData", new JSONObject().put("ads", player.get("ads")));
            case "removeNeighbor": {
                JSONArray members = player.getJSONArray("groupMembers");
                members.remove(find(members, "accountId", p.get("accountId")));
                return ok().put("gameData", group());
            }
            case "inviteFriend": {
                JSONObject friend = null;
                for (Iterator<String> it = neighbors().keys(); it.hasNext(); ) {
                    JSONObject other = neighbors().getJSONObject(it.next());
                    friend = other.optString("accountName").equalsIgnoreCase(p.get("friendId")) ? other : friend;
                }
                String id = friend == null ? "" : friend.optString("accountId");
                if (friend == null || find(player.getJSONArray("groupMembers"), "accountId", id) >= 0
                        || find(player.getJSONArray("groupInvites"), "accountId", id) >= 0) {
                    return message(false, "Not Invited", "No player to invite has the account name " + p.get("friendId") + ".");
                }
                player.getJSONArray("groupInvites").put(new JSONObject().put("accountId", friend.getInt("accountId"))
                        .put("profileId", friend.getString("profileId")).put("name", friend.optString("name")).put("avatar", friend.optString("avatar")));
                return message(true, "Invitation Sent", friend.optString("name") + " has been invited.").put("gameData", group());
            }
            case "sendGift": {
                JSONArray members = player.getJSONArray("groupMembers");
                int at = find(members, "accountId", p.get("accountId"));
                if (at < 0 || !members.getJSONObject(at).optBoolean("canSendGift") || !items.containsKey(Integer.valueOf(p.get("itemId")))) {
                    return message(false, "Gift Not Sent", "This neighbor cannot take a gift now.");
                }
                JSONObject member = members.getJSONObject(at).put("canSendGift", false);
                neighbors().getJSONObject(member.getString("profileId")).getJSONArray("receivedGifts")
                        .put(new JSONObject().put("itemId", Integer.parseInt(p.get("itemId"))).put("senderAccountId", account().optInt("accountId")));
                user.put("totalSentGifts", user.optInt("totalSentGifts") + 1);
                return message(true, "Gift Sent", "Your gift is on its way to " + member.optString("name") + ".").put("gameData", group());
            }
            case "requestItem": { // a part asked of every neighbour, kept in their partRequests
                JSONArray members = player.getJSONArray("groupMembers");
                if (members.length() == 0 || !items.containsKey(Integer.valueOf(p.get("itemId")))) {
                    return message(false, "Request Not Sent", "No neighbor can be asked for this.");
                }
                for (int i = 0; i < members.length(); i++) {
                    JSONObject other = neighbors().getJSONObject(members.getJSONObject(i).getString("profileId"));
                    other.put("partRequests", other.has("partRequests") ? other.get("partRequests") : new JSONArray());
                    other.getJSONArray("partRequests").put(new JSONObject().put("itemId", Integer.parseInt(p.get("itemId")))
                            .put("senderAccountId", account().optInt("accountId")).put("senderName", user.optString("name")));
                }
                return message(true, "Request Sent", "Your neighbors have been asked for " + items.get(Integer.valueOf(p.get("itemId"))).optString("name") + ".");
            }
            case "buyProduct": { // a store product paid for: its pack, granted quantity times and sent as a checkpoint
                JSONObject pack = null;
                for (JSONObject item : items.values()) {
                    pack = item.optJSONObject("info") != null && item.getJSONObject("info").optString("product_id").equals(p.get("productId")) ? item : pack;
                }
                if (pack == null) {
                    return failure("no pack sells " + p.get("productId"));
                }
                int quantity = Integer.parseInt(p.get("quantity"));
                JSONObject contents = pack.getJSONObject("info").getJSONObject("pack"), userItem = new JSONObject();
                for (int i = 0; contents.optJSONArray("itemIds") != null && i < contents.getJSONArray("itemIds").length(); i++) {
                    String id = String.valueOf(contents.getJSONArray("itemIds").getInt(i));
                    if ((item(Integer.parseInt(id)).optInt("flags") & 8) != 0) {
                        userItem.put(id, userItem.optInt(id) + quantity);
                    }
                }
                time = now();
                changeUserState(new JSONObject().put("cash", contents.optInt("cash") * quantity)
                        .put("favorPoint", contents.optInt("favorAmount") * quantity).put("userItem", userItem), new JSONArray());
                JSONObject dialog = new JSONObject().put("dialogType", "MessageDialogView").put("headerImage", "header_success.png")
                        .put("title", "Thank You").put("description", pack.optString("name") + " is yours.");
                JSONObject reply = ok().put("userStateCheckpoint", checkpoint).put("dialogMessageDictionary", dialog);
                checkpoint = null;
                return reply;
            }
            case "getBoard": {
                JSONObject other = neighbors().optJSONObject(p.get("profileId"));
                if (other == null) {
                    return failure("no board for " + p.get("profileId"));
                }
                // the first visit of the day brings a bonus
                JSONObject bonus = new JSONObject().put("rewardCash", 0).put("rewardExperience", 0);
                if (other.optInt("lastVisitDay") != now() / 86400) {
                    other.put("lastVisitDay", now() / 86400);
                    bonus.put("rewardCash", constant("neighborVisitBonusCash")).put("rewardExperience", constant("neighborVisitBonusExperience"));
                    add("cash", constant("neighborVisitBonusCash"));
                    add("experience", constant("neighborVisitBonusExperience"));
                }
                JSONObject profile = new JSONObject().put("type", "ProfileInfo").put("profileId", p.get("profileId")).put("name", other.optString("name"))
                        .put("avatar", other.optString("avatar")).put("rating", other.optInt("rating")).put("water", other.optInt("water"));
                return ok().put("neighborVisitBonus", bonus)
                        .put("gameData", new JSONObject().put("board", other.get("board")).put("foreignProfileInfo", profile));
            }
            case "pollForUpdates": // the player changed by another device: this one logs in to it again
                return ok().put("hasUpdate", !player.toString().equals(synced)).put("accountProfileId", account().optString("profileId"));
            case "askForPasswordReset": {
                JSONObject profile = profileWith("email", p.get("email"));
                return profile == null ? message(false, "Unknown Email", "No account uses this email.")
                        : message(true, "Password Reset", "Instructions were sent to " + p.get("email") + ".");
            }
            case "setAccountNameEmailPassword": {
                // null arguments are not sent, and passwords always arrive as null (the client cannot
                // encrypt them): a call without name and email sets the password
                String newName = p.get("accountName");
                String email = p.get("email");
                JSONObject owner = newName == null ? null : profileWith("accountName", newName.trim());
                if (newName != null && newName.trim().isEmpty()) {
                    return message(false, "Not Saved", "Please choose an account name.");
                }
                if (owner != null && owner != player) {
                    return message(false, "Name Taken", "The name " + newName.trim() + " is taken. Please choose another.");
                }
                if (newName != null) {
                    user.put("accountName", newName.trim());
                }
                if (email != null && !email.isEmpty()) {
                    account().put("email", email);
                }
                if (newName == null && email == null) {
                    user.put("hasPassword", true);
                }
                return message(true, "Account Saved", "Your account has been saved.").put("gameData", new JSONObject().put("userInfo", user));
            }
            case "authenticateWithUsernamePassword": {
                // passwords reach the server as null (the client cannot encrypt them): accounts go by name
                JSONObject profile = profileWith("accountName", p.get("accountName"));
                if (profile == null) {
                    return new JSONObject().put("success", false).put("errorMessage", "Unknown account name.");
                }
                return ok().put("authType", "credentials").put("linkedAccounts", new JSONArray().put(accountInfo(profile)))
                        .put("originalAccount", accountInfo(player));
            }
            default:
                return null;
        }
    }

    /**
     * The player's whole state, and the system data unless the client holds this version. A
     * profile id other than the player's makes that profile the player.
     */
    private JSONObject login(String clientVersion, String profileId) throws JSONException {
        if (profileId != null && !profileId.equals(account().optString("profileId"))) {
            if (!others.containsKey(profileId)) {
                return failure("no profile " + profileId);
            }
            others.put(account().optString("profileId"), player);
            player = others.remove(profileId);
        }
        JSONObject gameData = new JSONObject();
        boolean cached = system.getString("systemDataVersion").equals(clientVersion);
        for (Iterator<String> it = system.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!cached || !CACHED.contains(key)) {
                gameData.put(key, system.get(key));
            }
        }
        user().put("groupSize", groupSize());
        for (Iterator<String> it = player.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("account") && !key.equals("neighbors")) {
                gameData.put(key, player.get(key));
            }
        }
        // today's gift suggestion: the neighbours who can take a gift, and the gift items
        JSONArray accountIds = new JSONArray();
        JSONArray members = player.getJSONArray("groupMembers");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).optBoolean("canSendGift")) {
                accountIds.put(members.getJSONObject(i).getInt("accountId"));
            }
        }
        JSONArray itemIds = new JSONArray();
        for (Iterator<String> it = system.getJSONObject("giftItems").keys(); it.hasNext(); ) {
            itemIds.put(Integer.valueOf(it.next()));
        }
        JSONObject suggestion = new JSONObject().put("dailyGiftSuggestionAccountIds", accountIds).put("dailyGiftSuggestionItemIds", itemIds);
        player.getJSONObject("loginInfo").put("dailyGiftSuggestion", accountIds.length() > 0 ? suggestion : null);
        // the daily bonus: announced and paid at the first login of a day only
        JSONObject loginInfo = new JSONObject(player.getJSONObject("loginInfo").toString());
        if (account().optInt("lastLoginTime") / 86400 == now() / 86400) {
            loginInfo.put("bonusCash", 0).put("baseBonusCash", 0);
        }
        add("cash", loginInfo.optInt("bonusCash"));
        gameData.put("loginInfo", loginInfo);
        // the store's price of each pack sold for money
        JSONArray products = new JSONArray();
        for (JSONObject item : items.values()) {
            JSONObject info = item.optJSONObject("info");
            if (info != null && info.has("product_id")) {
                products.put(new JSONObject().put("type", "ProductInfo").put("id", info.getString("product_id")).put("regularPrice", info.getString("price")));
            }
        }
        gameData.put("androidMarketProductInfos", products);
        account().put("lastLoginTime", now());
        return ok().put("c2dmSenderId", "").put("useADM", false).put("gameData", gameData);
    }

    // ---------------------------------------------------------------------------------------
    // Change events: "version,time,tag,fields..." one a line (ChangeEvent.csv()).

    /** A change event that does not fit the player's state. */
    private static class OutOfSync extends RuntimeException {
        OutOfSync(String message) {
            super(message);
        }
    }

    /**
     * A change made on the server's side (a grant or a charge): applied to the player now and
     * sent, with its messages, as the userStateCheckpoint of the next applyChanges reply.
     */
    public synchronized void changeUserState(JSONObject userStateChanges, JSONArray messages) throws JSONException {
        JSONObject user = user();
        user.put("cash", user.getLong("cash") + userStateChanges.optInt("cash"));
        user.put("favorAmount", user.getInt("favorAmount") + userStateChanges.optInt("favorPoint"));
        user.put("experience", user.getInt("experience") + userStateChanges.optInt("exp"));
        JSONObject items = userStateChanges.optJSONObject("userItem");
        for (Iterator<String> it = items == null ? new ArrayList<String>().iterator() : items.keys(); it.hasNext(); ) {
            String id = it.next();
            store(Integer.parseInt(id), items.getInt(id));
        }
        checkpoint = new JSONObject().put("userStateChanges", userStateChanges).put("messages", messages);
    }

    private JSONObject applyChanges(String changes) throws JSONException {
        String before = player.toString();
        JSONObject board = player.getJSONObject("board");
        cells = new ArrayList<int[]>();
        for (String entry : board.optString("serializedCells").split(";")) {
            String[] parts = entry.split(",");
            if (parts.length >= 4) {
                int[] cell = new int[7];
                for (int i = 0; i < Math.min(7, parts.length); i++) {
                    cell[i] = Integer.parseInt(parts[i].trim());
                }
                cells.add(cell);
            }
        }
        walls = new int[][][] {readWall(board.optString("serializedWallx")), readWall(board.optString("serializedWallz"))};
        time = now();
        String line = "";
        try {
            for (String text : changes.split("\n")) {
                line = text.trim();
                if (!line.isEmpty()) {
                    f = line.split(",", -1);
                    time = Integer.parseInt(f[1]);
                    apply(f[2]);
                }
            }
            line = "achievements";
            raiseAchievements();
        } catch (RuntimeException e) {
            player = new JSONObject(before);
            return failure(line + ": " + e.getMessage());
        }
        StringBuilder serialized = new StringBuilder();
        StringBuilder waterMask = new StringBuilder();
        for (int[] c : cells) {
            serialized.append(serialized.length() > 0 ? ";" : "").append(c[X]).append(',').append(c[Z]).append(',').append(c[ITEM])
                    .append(',').append(c[START]).append(',').append(c[FLAGS]).append(',').append(c[SECONDARY]).append(',').append(c[STATE]);
            if ((c[FLAGS] & 1) != 0) {
                waterMask.append(waterMask.length() > 0 ? ";" : "").append(c[X]).append(',').append(c[Z]);
            }
        }
        board.put("serializedCells", serialized.toString());
        board.put("serializedWallx", writeWall(walls[0]));
        board.put("serializedWallz", writeWall(walls[1]));
        JSONObject user = user();
        JSONObject reply = ok().put("cash", user.getLong("cash")).put("favorAmount", user.getInt("favorAmount")).put("groupSize", groupSize())
                .put("experience", user.getInt("experience")).put("waterMask", waterMask.toString());
        if (checkpoint != null) {
            reply.put("userStateCheckpoint", checkpoint);
            checkpoint = null;
        }
        return reply;
    }

    /** A wall "tile,decoration;..." (ids less the app's offsets) as {tile, decoration} pairs. */
    private static int[][] readWall(String s) {
        String[] entries = s.isEmpty() ? new String[0] : s.split(";");
        int[][] wall = new int[entries.length][2];
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split(",");
            wall[i][0] = Integer.parseInt(parts[0].trim());
            wall[i][1] = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        }
        return wall;
    }

    private static String writeWall(int[][] wall) {
        StringBuilder s = new StringBuilder();
        for (int[] tile : wall) {
            s.append(s.length() > 0 ? ";" : "").append(tile[0]).append(tile[1] != 0 ? "," + tile[1] : "");
        }
        return s.toString();
    }

    /** Field i after the tag, as a number. */
    private int n(int i) {
        return Integer.parseInt(f[3 + i].trim());
    }

    private JSONObject item(int id) {
        JSONObject item = items.get(id);
        if (item == null) {
            throw new OutOfSync("no item " + id);
        }
        return item;
    }

    private int constant(String name) throws JSONException {
        return system.getJSONObject("appConstants").optInt(name);
    }

    /** The cell at x,z holding itemId: fields 0, 1, 2 after the tag. */
    private int[] cell() {
        for (int[] c : cells) {
            if (c[X] == n(0) && c[Z] == n(1) && c[ITEM] == n(2)) {
                return c;
            }
        }
        throw new OutOfSync("no cell " + n(2) + " at " + n(0) + "," + n(1));
    }

    /** The counter at x,z, empty or holding the dish already. */
    private int[] counter(int x, int z, int dishId) {
        for (int[] c : cells) {
            if (c[X] == x && c[Z] == z && item(c[ITEM]).optInt("category") == COUNTER && (c[STATE] <= 0 || c[SECONDARY] == dishId)) {
                return c;
            }
        }
        throw new OutOfSync("no free counter at " + x + "," + z);
    }

    private void add(String field, long amount) throws JSONException {
        user().put(field, user().optLong(field) + amount);
    }

    /** Takes cash and favor points, refusing more than the player has. */
    private void spend(long cash, int favor) throws JSONException {
        if (user().getLong("cash") < cash || user().getInt("favorAmount") < favor) {
            throw new OutOfSync("cannot afford " + cash + " cash and " + favor + " favor points");
        }
        add("cash", -cash);
        add("favorAmount", -favor);
        add("totalSpentCash", cash);
        add("totalSpentFavorPoints", favor);
    }

    private void buy(JSONObject item, int quantity) throws JSONException {
        spend(item.optLong("cost") * quantity, item.optInt("favorCost") * quantity);
    }

    /** Changes the stored count of an item, kept under its unrotated id; none left removes it. */
    private void store(int itemId, int delta) throws JSONException {
        JSONObject item = item(itemId);
        int unrotated = item.optInt("subgroup") > 0 ? item.optInt("subgroup") : item.optInt("group") > 0 ? item.optInt("group") : itemId;
        String key = String.valueOf(unrotated);
        JSONObject stored = player.getJSONObject("storedItems");
        JSONObject entry = stored.optJSONObject(key);
        int count = (entry == null ? 0 : entry.optInt("count")) + delta;
        if (count < 0) {
            throw new OutOfSync("no item " + key + " in storage");
        } else if (count == 0) {
            stored.remove(key);
        } else {
            if (entry == null) {
                entry = new JSONObject().put("type", "UserItem").put("itemId", unrotated);
                stored.put(key, entry);
            }
            entry.put("count", count);
            if (delta > 0) {
                entry.put("lastStoredTime", time);
            }
        }
    }

    /** Uses a stored one of the item, else buys one. */
    private void unstoreOrBuy(int itemId) throws JSONException {
        try {
            store(itemId, -1);
        } catch (OutOfSync none) {
            buy(item(itemId), 1);
        }
    }

    /** How many of an item are stored (under its unrotated id). */
    private int stored(int itemId) throws JSONException {
        JSONObject item = item(itemId);
        int unrotated = item.optInt("subgroup") > 0 ? item.optInt("subgroup") : item.optInt("group") > 0 ? item.optInt("group") : itemId;
        JSONObject entry = player.getJSONObject("storedItems").optJSONObject(String.valueOf(unrotated));
        return entry == null ? 0 : entry.optInt("count");
    }

    /** Stores one of each item of the list that can be stored. */
    private void storeEach(JSONArray itemIds) throws JSONException {
        for (int i = 0; itemIds != null && i < itemIds.length(); i++) {
            if ((item(itemIds.getInt(i)).optInt("flags") & 8) != 0) {
                store(itemIds.getInt(i), 1);
            }
        }
    }

    /** The parts of a constructable: part id to {quantity}. */
    private JSONObject parts(JSONObject item) {
        if (!constructable(item)) {
            throw new OutOfSync(item.optInt("id") + " has no parts");
        }
        return item.optJSONObject("parts");
    }

    /** Preparation stages of an item; only those before the timer when preprocessing. */
    private static int stages(JSONObject item, boolean preprocessing) {
        JSONArray stages = item.optJSONArray("preparationStages");
        int count = 0;
        for (int i = 0; stages != null && i < stages.length(); i++) {
            JSONObject stage = stages.optJSONObject(i);
            count += preprocessing && stage != null && stage.optBoolean("postPreparation") ? 0 : 1;
        }
        return count;
    }

    private static boolean constructable(JSONObject item) {
        return item.optJSONObject("parts") != null && item.optJSONObject("parts").length() > 0;
    }

    private static void clear(int[] c) {
        c[SECONDARY] = c[STATE] = c[START] = c[FLAGS] = 0;
    }

    private int[] wallTile(String wall, int index) {
        int[][] tiles = walls[wall.equals("x") || wall.equals("1") ? 0 : 1];
        if (index < 0 || index >= tiles.length) {
            throw new OutOfSync("no wall tile " + index);
        }
        return tiles[index];
    }

    private JSONObject expansion() throws JSONException {
        JSONObject expansion = system.getJSONObject("expansions").optJSONObject(f[3]);
        if (expansion == null) {
            throw new OutOfSync("no expansion " + f[3]);
        }
        return expansion;
    }

    private void apply(String tag) throws JSONException {
        JSONObject user = user();
        switch (tag) {
            case "a": { // buy and place; a bought expansion (reward type 1) is the board's new size
                JSONObject item = item(n(2));
                buy(item, 1);
                if (item.optInt("rewardType") == 1) {
                    expand(item.optInt("rewardValue"), item.optInt("rewardValue2"));
                    break;
                }
                int[] c = {n(0), n(1), n(2), time, 8, 0, 0};
                if (constructable(item)) {
                    c[FLAGS] |= 0x100;
                    c[START] = 0;
                } else {
                    c[START] += item.optInt("buildMaturity") > 0 ? item.optInt("buildMaturity") : 0;
                    add("experience", item.optInt("experience"));
                }
                cells.add(c);
                break;
            }
            case "u": { // change the item in place, at the new item's price; into the item that requires the old one, an upgrade
                int[] c = cell();
                JSONObject item = item(n(3));
                buy(item, 1);
                if (item.optInt("requirementItemId") == n(2)) {
                    upgraded(item);
                }
                c[ITEM] = n(3);
                c[START] = item.optInt("maturity") == 0 ? 0 : time;
                c[FLAGS] = constructable(item) ? 0x100 : 0;
                add("experience", item.optInt("experience"));
                break;
            }
            case "m": { // move, and turn when a new id is given
                int[] c = cell();
                c[X] = n(3);
                c[Z] = n(4);
                if (n(5) > 0) {
                    c[ITEM] = item(n(5)).getInt("id");
                }
                break;
            }
            case "s": // sell
            case "st": { // store
                int[] c = cell();
                cells.remove(c);
                if (tag.equals("s")) {
                    add("cash", item(c[ITEM]).optLong("sellingPrice"));
                } else {
                    store(c[ITEM], 1);
                }
                break;
            }
            case "ust": // place from storage
                store(n(2), -1);
                cells.add(new int[] {n(0), n(1), n(2), item(n(2)).optInt("maturity") > 0 ? time : 0, 0, 0, 0});
                break;
            case "rw": { // a wall tile or a wall decoration onto a wall: x|z,index,itemId; a stored one is used, else bought
                JSONObject item = item(n(2));
                unstoreOrBuy(n(2));
                int[] tile = wallTile(f[3], n(1));
                if (item.optInt("category") == WALL_DECORATION) {
                    tile[1] = n(2) - constant("wallDecorationItemIdOffset");
                } else {
                    tile[0] = n(2) - constant("wallItemIdOffset");
                }
                break;
            }
            case "rg": { // a floor tile in place of the one under what stands on the tile: x,z,itemId; a stored one is used, else bought
                unstoreOrBuy(n(2));
                int[] ground = null;
                for (int[] c : cells) {
                    ground = c[X] == n(0) && c[Z] == n(1) && item(c[ITEM]).optInt("category") == GROUND ? c : ground;
                }
                if (ground == null) {
                    cells.add(new int[] {n(0), n(1), n(2), 0, 0, 0, 0});
                } else {
                    ground[ITEM] = n(2);
                }
                break;
            }
            case "swd": // sell a wall decoration: index,wallType
            case "stw": { // store a wall decoration
                int[] tile = wallTile(f[4], n(0));
                if (tile[1] == 0) {
                    throw new OutOfSync("no wall decoration at " + n(0));
                }
                int decoration = tile[1] + constant("wallDecorationItemIdOffset");
                tile[1] = 0;
                if (tag.equals("swd")) {
                    add("cash", item(decoration).optLong("sellingPrice"));
                } else {
                    store(decoration, 1);
                }
                break;
            }
            case "sfc": { // start cooking a dish on a stove
                int[] c = cell();
                JSONObject dish = item(n(3));
                if (c[SECONDARY] != 0) {
                    throw new OutOfSync("the stove is busy");
                }
                buy(dish, 1);
                c[SECONDARY] = n(3);
                c[STATE] = c[START] = 0;
                int stages = stages(dish, false);
                if ((item(c[ITEM]).optInt("flags") & 512) != 0 && stages > 0) { // an easy stove skips preparation
                    c[STATE] = stages;
                    c[START] = time;
                    add("experience", dish.optInt("experience"));
                    mastery(n(3), constant("masteryPointsForPlantingItem"));
                } else {
                    c[START] = stages(dish, true) == 0 ? time : 0;
                    add("experience", stages == 0 ? dish.optInt("experience") : 0);
                    mastery(n(3), stages == 0 ? constant("masteryPointsForPlantingItem") : 0);
                }
                break;
            }
            case "pfc": { // a preparation step of a dish; the last starts the timer
                int[] c = cell();
                JSONObject dish = item(c[SECONDARY]);
                if (c[STATE] >= stages(dish, false)) {
                    throw new OutOfSync("nothing to prepare");
                }
                if (++c[STATE] == stages(dish, true)) {
                    c[START] = time;
                }
                add("experience", dish.optInt("experience") / stages(dish, false));
                mastery(c[SECONDARY], constant("masteryPointsForPlantingItem"));
                break;
            }
            case "hcfc": { // a cooked dish from the stove onto a counter: ...,counterX,counterZ
                int[] stove = cell();
                JSONObject dish = item(stove[SECONDARY]);
                int[] counter = counter(n(3), n(4), stove[SECONDARY]);
                counter[SECONDARY] = stove[SECONDARY];
                counter[STATE] += dish.optInt("quantity");
                add("experience", dish.optInt("harvestExperience"));
                add("totalHarvestings", 1);
                mastery(stove[SECONDARY], constant("masteryPointsForHarvestingItem"));
                clear(stove);
                break;
            }
            case "msc": { // servings taken from a counter: the customers paid for them
                int[] c = cell();
                int delta = Math.max(n(3), -c[STATE]);
                if (delta < 0 && c[SECONDARY] != 0) {
                    JSONObject dish = item(c[SECONDARY]);
                    add("cash", -delta * (dish.optLong("income") / Math.max(1, dish.optInt("quantity"))));
                }
                c[STATE] += delta;
                break;
            }
            case "ccc": // throw away what is left on a counter
            case "clearfc": // throw away a spoiled dish
                clear(cell());
                break;
            case "cfc": { // stop cooking, part of the price back
                int[] c = cell();
                if (c[SECONDARY] != 0) {
                    add("cash", item(c[SECONDARY]).optLong("cost") * constant("cancelFactoryContractRefundPercentage") / 100);
                }
                clear(c);
                break;
            }
            case "hfc": // collect a finished contract
            case "h": { // harvest
                int[] c = cell();
                JSONObject product = item(tag.equals("hfc") ? c[SECONDARY] : c[ITEM]);
                if ((c[FLAGS] & 1) != 0) {
                    add("cash", constant("waterHarvestCashBonus"));
                    add("experience", constant("waterHarvestExperienceBonus"));
                    add("karmaAmount", constant("waterHarvestKarmaBonus"));
                }
                add("cash", product.optLong("income"));
                add("experience", product.optInt("harvestExperience"));
                if (tag.equals("hfc")) {
                    add("totalHarvestings", 1);
                    mastery(c[SECONDARY], constant("masteryPointsForHarvestingItem"));
                    clear(c);
                } else {
                    c[ITEM] = product.optInt("harvestedItemId") > 0 ? product.optInt("harvestedItemId") : c[ITEM];
                    c[FLAGS] &= 0x400;
                    c[START] = product.optInt("maturity") > 0 ? time : 0;
                }
                break;
            }
            case "w": { // watered a neighbour's table, out of the day's water: x,z,itemId,profileId
                JSONObject other = neighbors().optJSONObject(f[6]);
                if (other == null || other.optInt("water") <= 0) {
                    throw new OutOfSync("no water left for " + f[6]);
                }
                other.put("water", other.optInt("water") - 1);
                String[] entries = other.getJSONObject("board").getString("serializedCells").split(";");
                for (int i = 0; i < entries.length; i++) {
                    String[] c = entries[i].split(",");
                    if (c[X].equals(f[3]) && c[Z].equals(f[4]) && c[ITEM].equals(f[5])) {
                        c[FLAGS] = String.valueOf(Integer.parseInt(c[FLAGS]) | 1);
                        entries[i] = String.join(",", c);
                    }
                }
                other.getJSONObject("board").put("serializedCells", String.join(";", entries));
                add("totalWaterings", 1);
                add("cash", constant("waterActionCashBonus"));
                add("experience", constant("waterActionExpBonus"));
                add("karmaAmount", constant("waterActionKarmaBonus"));
                break;
            }
            case "ag": { // accept a received gift into storage: giftId
                JSONObject gift = gifts().getJSONObject(gift(f[3]));
                if (gift.optBoolean("hasAcceptedGift")) {
                    throw new OutOfSync("gift " + f[3] + " was accepted already");
                }
                gift.put("hasAcceptedGift", true);
                store(gift.getInt("itemId"), 1);
                add("totalCollectedGifts", 1);
                break;
            }
            case "ig": // ignore a received gift: giftId
                gifts().remove(gift(f[3]));
                break;
            case "sa": // the player's avatar (JSON), its commas sent as dots
                user.put("avatar", f[3].replace('.', ','));
                break;
            case "mtce": // a micro-tappable collected: the server keeps the count
                account().put("microTappables", account().optInt("microTappables") + 1);
                break;
            case "f": { // finish at once with favor points: ...,cost (0: the item's price)
                int[] c = cell();
                spend(0, n(3) > 0 ? n(3) : item(c[SECONDARY] != 0 ? c[SECONDARY] : c[ITEM]).optInt("completeFp"));
                c[FLAGS] |= 2;
                break;
            }
            case "favc": { // finish several cells: count,(x,z,itemId)*count,cost
                int count = n(0);
                String[] all = f;
                for (int i = 0; i < count; i++) {
                    f = new String[] {"", "", "", all[4 + 3 * i], all[5 + 3 * i], all[6 + 3 * i]};
                    cell()[FLAGS] |= 2;
                }
                f = all;
                spend(0, n(1 + 3 * count));
                break;
            }
            case "fa": // finish every dish on the stoves at the price of the finish-all item
                spend(0, item(constant("fertilizeAllItemId")).optInt("favorCost"));
                for (int[] c : cells) {
                    if (c[SECONDARY] != 0 && item(c[ITEM]).optInt("category") == STOVE) {
                        c[FLAGS] |= 2;
                    }
                }
                break;
            case "bp": // buy constructable parts into storage: itemId,quantity,constructableId
            case "bi": // buy items into storage: itemId,quantity
                buy(item(n(0)), n(1));
                store(n(0), n(1));
                break;
            case "bacp": { // buy the parts a constructable still lacks: itemId
                JSONObject parts = parts(item(n(0)));
                for (Iterator<String> it = parts.keys(); it.hasNext(); ) {
                    int part = Integer.parseInt(it.next());
                    int missing = parts.getJSONObject(String.valueOf(part)).optInt("quantity") - stored(part);
                    if (missing > 0) {
                        spend(0, item(part).optInt("favorCost") * missing);
                        store(part, missing);
                    }
                }
                break;
            }
            case "bc": { // build a constructable from its stored parts
                int[] c = cell();
                JSONObject item = item(c[ITEM]), parts = parts(item);
                if ((c[FLAGS] & 0x100) == 0) {
                    throw new OutOfSync("not under construction");
                }
                for (Iterator<String> it = parts.keys(); it.hasNext(); ) {
                    String part = it.next();
                    store(Integer.parseInt(part), -parts.getJSONObject(part).optInt("quantity"));
                }
                c[FLAGS] &= ~0x100;
                c[START] = time + item.optInt("buildMaturity");
                add("experience", item.optInt("experience"));
                break;
            }
            case "bpac": { // buy a pack with coins or favor points (store products are not bought here)
                JSONObject pack = item(n(0)), info = pack.optJSONObject("info");
                if (info == null || info.optJSONObject("pack") == null || info.has("product_id")) {
                    throw new OutOfSync(n(0) + " is no pack for coins or favor points");
                }
                spend(pack.optInt("favorCost") > 0 ? 0 : pack.optLong("cost"), pack.optInt("favorCost"));
                add("cash", info.getJSONObject("pack").optLong("cash"));
                add("favorAmount", info.getJSONObject("pack").optInt("favorAmount"));
                storeEach(info.getJSONObject("pack").optJSONArray("itemIds"));
                break;
            }
            case "rec": { // hand in a collection for its rewards: ensembleId
                JSONObject ensemble = system.getJSONObject("ensembles").optJSONObject(f[3]);
                if (ensemble == null) {
                    throw new OutOfSync("no collection " + f[3]);
                }
                JSONArray items = ensemble.getJSONArray("items"), quantities = ensemble.getJSONArray("quantities");
                for (int i = 0; i < items.length(); i++) {
                    store(items.getInt(i), -quantities.getInt(i));
                }
                add("cash", ensemble.optInt("rewardCash"));
                add("favorAmount", ensemble.optInt("rewardFp"));
                add("experience", ensemble.optInt("rewardExperience"));
                if (ensemble.optInt("rewardItemId") > 0) {
                    storeEach(new JSONArray().put(ensemble.optInt("rewardItemId")));
                }
                break;
            }
            case "ui": // unlock an item with favor points
                spend(0, item(n(0)).optInt("unlockFp"));
                user.getJSONArray("unlockedItemIds").put(n(0));
                break;
            case "usce": // one more factory slot (the event carries no price)
                add("slotsUnlocked", 1);
                break;
            case "ae": // buy an expansion: expansionId,withFavor
                if (n(1) == 1 && expansion().optInt("favorCost") > 0) {
                    spend(0, expansion().optInt("favorCost"));
                } else {
                    spend(expansion().optLong("cost"), 0);
                }
                if (constant("expansionPermitId") != 0 && expansion().optInt("numPermits") > 0) {
                    store(constant("expansionPermitId"), -expansion().optInt("numPermits"));
                }
                setExpansion(n(0), time + expansion().optInt("maturity"));
                break;
            case "fe": // finish an expansion at once
                spend(0, expansion().optInt("fertilizeCost"));
                setExpansion(n(0), 0);
                break;
            case "user": { // a userInfo setting: setting,value; "a.b" is key b of the map a
                String setting = f[3];
                String text = String.join(",", Arrays.copyOfRange(f, 4, f.length));
                if (PROTECTED.contains(setting)) {
                    throw new OutOfSync(setting + " is the server's to set");
                }
                Object value = text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
                int dot = setting.indexOf('.');
                if (dot > 0) {
                    if (user.optJSONObject(setting.substring(0, dot)) == null) {
                        user.put(setting.substring(0, dot), new JSONObject());
                    }
                    user.getJSONObject(setting.substring(0, dot)).put(setting.substring(dot + 1), value);
                } else {
                    user.put(setting, value);
                }
                break;
            }
            case "sq": // start a quest
                progress(n(0));
                break;
            case "qt": // quest task progress: taskType,value,questId,taskIndex; a task bought with coins costs value
                progress(n(2)).getJSONObject("progress").put(String.valueOf(n(3)), n(1));
                spend(n(0) == 100 ? n(1) : 0, 0);
                break;
            case "sqt": // skip a quest task: questId,taskIndex,cost
                spend(0, n(2));
                progress(n(0)).getJSONArray("skippedTasks").put(n(1));
                break;
            case "qc": // a quest completed, with its reward
                completeQuest(n(0));
                break;
            case "feqc": { // close an expired quest and the rest of its chain: questId,buyReward
                JSONObject quest = quest(n(0));
                for (JSONObject q = quest; q != null; ) {
                    progress(q.getInt("questId"));
                    user().getJSONObject("questProgressMap").remove(q.getString("questId"));
                    user().getJSONArray("completedQuestIds").put(q.getInt("questId"));
                    JSONObject last = q;
                    q = null;
                    for (int i = 0; last.optJSONArray("childIds") != null && i < last.getJSONArray("childIds").length(); i++) {
                        JSONObject child = quest(last.getJSONArray("childIds").getInt(i));
                        if (q == null && quest.optString("chainName").equals(child.optString("chainName", null))) {
                            q = child;
                        }
                    }
                    if (q == null && n(1) == 1) { // the chain's reward, at the last quest's price
                        spend(0, last.optInt("expirationRewardFavorCost"));
                        store(last.getInt("rewardItemId"), 1);
                    }
                }
                break;
            }
            default: // any other event is accepted and left alone
                break;
        }
    }

    /**
     * Raises the ranks of the achievements that the player's totals (types 10 to 70; 20 counts the
     * neighbours, which only the server raises) or items on the board and in storage (the others)
     * have reached, paying their rewards as the client does.
     */
    private void raiseAchievements() throws JSONException {
        Map<Integer, Integer> owned = new HashMap<Integer, Integer>();
        for (int[] c : cells) {
            if ((c[FLAGS] & 0x100) == 0 && c[START] <= time) {
                owned.merge(c[ITEM], 1, Integer::sum);
            }
        }
        JSONObject stored = player.getJSONObject("storedItems");
        for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
            JSONObject entry = stored.getJSONObject(it.next());
            owned.merge(entry.getInt("itemId"), entry.optInt("count"), Integer::sum);
        }
        JSONObject achievements = system.getJSONObject("achievements");
        JSONObject ranks = user().getJSONObject("achievementRanks");
        for (Iterator<String> it = achievements.keys(); it.hasNext(); ) {
            String type = it.next();
            JSONObject categories = achievements.getJSONObject(type).optJSONObject("itemCategories");
            long value = type.equals("20") ? groupSize() - 1 : TOTALS.containsKey(Integer.parseInt(type)) ? user().optLong(TOTALS.get(Integer.parseInt(type))) : 0;
            for (Map.Entry<Integer, Integer> e : categories == null ? new HashMap<Integer, Integer>().entrySet() : owned.entrySet()) {
                JSONArray subcategories = categories.optJSONArray(String.valueOf(item(e.getKey()).optInt("category")));
                boolean counted = subcategories != null && subcategories.length() == 0;
                for (int i = 0; subcategories != null && i < subcategories.length(); i++) {
                    counted |= subcategories.getInt(i) == item(e.getKey()).optInt("subcategory");
                }
                value += counted ? e.getValue() : 0;
            }
            JSONArray list = achievements.getJSONObject(type).getJSONArray("ranks");
            int rank = ranks.optInt(type);
            for (; rank < list.length() && list.getJSONObject(rank).optInt("threshold") > 0 && value >= list.getJSONObject(rank).optInt("threshold"); rank++) {
                add("cash", list.getJSONObject(rank).optInt("rewardCash"));
                add("favorAmount", list.getJSONObject(rank).optInt("rewardFp"));
                add("experience", list.getJSONObject(rank).optInt("rewardExperience"));
            }
            if (rank > 0) {
                ranks.put(type, rank);
            }
        }
    }

    /** Points toward the item's next mastery rank, counted as the client does from the minimum level on. */
    private void mastery(int itemId, int points) throws JSONException {
        JSONObject all = system.optJSONObject("itemMastery");
        JSONArray ranks = all == null ? null : all.optJSONArray(String.valueOf(itemId));
        if (ranks == null || points <= 0 || level() < constant("minimumLevelForItemMastery")) {
            return;
        }
        if (player.optJSONObject("userItemMastery") == null) {
            player.put("userItemMastery", new JSONObject());
        }
        JSONObject mastery = player.getJSONObject("userItemMastery").optJSONObject(String.valueOf(itemId));
        if (mastery == null) {
            mastery = new JSONObject().put("type", "UserItemMastery").put("itemId", itemId);
            player.getJSONObject("userItemMastery").put(String.valueOf(itemId), mastery);
        }
        int rank = mastery.optInt("masteryLevel"), progress = mastery.optInt("masteryProgress") + points;
        if (rank < ranks.length()) {
            int threshold = ranks.getJSONObject(rank).optInt("masteryThreshold");
            mastery.put("masteryLevel", progress >= threshold ? rank + 1 : rank).put("masteryProgress", progress >= threshold ? progress - threshold : progress);
        }
    }

    /** The player's level, from the experience that each level needs. */
    private int level() throws JSONException {
        JSONArray levels = system.getJSONObject("appConstants").getJSONArray("levelExperience");
        int level = 1;
        for (int i = 1; i < levels.length(); i++) {
            level += user().optInt("experience") >= levels.getInt(i) ? 1 : 0;
        }
        return level;
    }

    /**
     * An item upgraded in place counts, as the client counts it, for the ItemUpgrade tasks (type 13)
     * whose criteria take it (none: any item; an item id; a category, and a subcategory if given),
     * in quests open at the player's level and not run out of time, up to the task's value.
     */
    private void upgraded(JSONObject item) throws JSONException {
        JSONObject quests = system.getJSONObject("quests");
        for (Iterator<String> it = quests.keys(); it.hasNext(); ) {
            String questId = it.next();
            JSONObject quest = quests.getJSONObject(questId), tasks = quest.getJSONObject("tasks");
            JSONObject started = user().getJSONObject("questProgressMap").optJSONObject(questId);
            boolean open = !completed(quest.getInt("questId")) && (quest.optInt("parentId") == 0 || completed(quest.optInt("parentId")))
                    && quest.optInt("minLevel") <= level()
                    && (started == null || quest.optInt("timeLimit") == 0 || started.optInt("startTime") + quest.optInt("timeLimit") > time);
            for (Iterator<String> t = tasks.keys(); open && t.hasNext(); ) {
                JSONObject task = tasks.getJSONObject(t.next());
                JSONArray criteria = task.optJSONArray("criteria");
                boolean takes = criteria == null || criteria.length() == 0;
                for (int i = 0; !takes && i < criteria.length(); i++) {
                    JSONObject c = criteria.getJSONObject(i);
                    takes = c.optInt("itemId") == item.optInt("id") || c.optInt("category") > 0 && c.optInt("category") == item.optInt("category")
                            && (c.optInt("subcategory") <= 0 || c.optInt("subcategory") == item.optInt("subcategory"));
                }
                if (takes && task.optInt("taskType") == 13) {
                    JSONObject progress = progress(quest.getInt("questId")).getJSONObject("progress");
                    String index = String.valueOf(task.getInt("taskIndex"));
                    progress.put(index, Math.min(task.optInt("value"), progress.optInt(index) + 1));
                }
            }
        }
    }

    /** A bigger board; its walls grow with it by empty tiles. */
    private void expand(int width, int height) throws JSONException {
        JSONObject board = player.getJSONObject("board");
        board.put("width", Math.max(board.getInt("width"), width)).put("height", Math.max(board.getInt("height"), height));
        for (int w = 0; w < 2; w++) {
            int old = walls[w].length;
            walls[w] = Arrays.copyOf(walls[w], Math.max(old, board.getInt(w == 0 ? "width" : "height") / 120));
            for (int i = old; i < walls[w].length; i++) {
                walls[w][i] = new int[2];
            }
        }
    }

    private JSONArray gifts() throws JSONException {
        return player.getJSONObject("news").getJSONArray("receivedGifts");
    }

    private int gift(String giftId) throws JSONException {
        int at = find(gifts(), "giftId", giftId);
        if (at < 0) {
            throw new OutOfSync("no gift " + giftId);
        }
        return at;
    }

    private void setExpansion(int expansionId, int matureTime) throws JSONException {
        JSONObject board = player.getJSONObject("board");
        StringBuilder s = new StringBuilder();
        for (String entry : board.optString("serializedUserExpansions").split(";")) {
            if (!entry.isEmpty() && !entry.startsWith(expansionId + ",")) {
                s.append(entry).append(';');
            }
        }
        board.put("serializedUserExpansions", s.append(expansionId).append(',').append(matureTime).toString());
    }

    private JSONObject quest(int questId) throws JSONException {
        JSONObject quest = system.getJSONObject("quests").optJSONObject(String.valueOf(questId));
        if (quest == null) {
            throw new OutOfSync("no quest " + questId);
        }
        return quest;
    }

    private boolean completed(int questId) throws JSONException {
        JSONArray done = user().getJSONArray("completedQuestIds");
        for (int i = 0; i < done.length(); i++) {
            if (done.getInt(i) == questId) {
                return true;
            }
        }
        return false;
    }

    /** The progress of a quest open to the player (a root, or its parent completed), started if new. */
    private JSONObject progress(int questId) throws JSONException {
        JSONObject quest = quest(questId);
        if (completed(questId) || (quest.optInt("parentId") != 0 && !completed(quest.optInt("parentId")))) {
            throw new OutOfSync("quest " + questId + " is not open");
        }
        JSONObject all = user().getJSONObject("questProgressMap");
        if (all.optJSONObject(String.valueOf(questId)) == null) {
            all.put(String.valueOf(questId), new JSONObject().put("startTime", time).put("progress", new JSONObject())
                    .put("customTargets", new JSONObject()).put("skippedTasks", new JSONArray()).put("tracking", new JSONObject()));
        }
        return all.getJSONObject(String.valueOf(questId));
    }

    private void completeQuest(int questId) throws JSONException {
        JSONObject quest = quest(questId);
        progress(questId);
        user().getJSONObject("questProgressMap").remove(String.valueOf(questId));
        user().getJSONArray("completedQuestIds").put(questId);
        add("cash", quest.optInt("rewardCash"));
        add("experience", quest.optInt("rewardExperience"));
        add("favorAmount", quest.optInt("rewardFavorPoints"));
        add("food", quest.optInt("rewardFood"));
        int rewardItem = quest.optInt("rewardItemId");
        if (rewardItem != 0 && (item(rewardItem).optInt("flags") & 8) != 0) {
            store(rewardItem, Math.max(1, quest.optInt("rewardItemQuantity")));
        }
        if (quest.optInt("rewardUnlockItemId") != 0) {
            user().getJSONArray("unlockedItemIds").put(quest.optInt("rewardUnlockItemId"));
        }
    }
}
