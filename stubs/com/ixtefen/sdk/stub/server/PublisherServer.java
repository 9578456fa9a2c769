/*
 * Stands in for the publisher's OAuth/login server and its payment server, which cannot be had
 * here. One JDK HTTP server on 127.0.0.1 (a free port) answers every endpoint the SDK's Retrofit
 * interfaces call, in the shape the SDK parses: plain bodies with an "error" key for /oauth/* and
 * /bind/*, the DataResponse envelope (data, code, error, error_detail) for /api/v1|v2/*, and the
 * payment responses of /api/msdk/v2/*. It also serves the web login page and the registration
 * form page. Answers come from the request and what the server remembers (accounts, tokens, codes,
 * guests, device ids, configured items, events, rebate cards, app items and play hours, committed
 * purchases and redeemed cards); nothing is canned.
 *
 * Runs and tests start it, point MSDKConfigs.overrideHost and overrideOAuthHost at getBaseUrl(),
 * configure items, regions, events, rebate cards, app items and play hours, and stop it.
 *
 * Sign-in stand-ins build third-party tokens the exchanges accept: Facebook access token
 * "fb.<user>", Google id token "google.<user>", Play Games server auth code "pgs.<user>"; the
 * same <user> always gets the same open id.
 */
package com.ixtefen.sdk.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PublisherServer {

    public static final String FACEBOOK_TOKEN_PREFIX = "fb.";
    public static final String GOOGLE_TOKEN_PREFIX = "google.";
    public static final String PLAY_GAMES_CODE_PREFIX = "pgs.";

    private static final int GARENA = 1, FACEBOOK = 3, GUEST = 4, GOOGLE = 8, EMAIL = 13, PLAY_GAMES = 14;
    private static final long REFRESH_LIFETIME = 30L * 24 * 3600, DEVICE_ID_REFRESH = 24L * 3600;
    private static final Pattern ID_VERIFICATION =
            Pattern.compile("/api/v1/id-verification/([^/]+)/(configuration|user/general-info)");

    private final Gson gson = new Gson();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    // Remembered state
    private long accessLifetime = 7L * 24 * 3600;
    private long nextNumber = 100_000_001L;
    private final Map<String, String> openIdByIdentity = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Grant> byAccess = new HashMap<>();
    private final Map<String, Grant> byRefresh = new HashMap<>();
    private final Map<String, WebCode> webCodes = new HashMap<>();
    private final Map<Long, String> guestPasswords = new HashMap<>();
    private final Map<String, Set<String>> recalls = new HashMap<>();
    private final Set<String> deviceIds = new HashSet<>();
    private final Map<String, Boolean> formPolicies = new HashMap<>();
    private final Map<String, Map<String, Item>> channels = new HashMap<>();
    private final Set<String> paymentRegions = new HashSet<>();
    private final Set<String> committedPurchases = new HashSet<>();
    private final Map<String, String> eventTxns = new HashMap<>();
    private final Map<String, List<Event>> events = new HashMap<>();
    private int eventVersion;
    private final Map<String, Map<Long, RebateCard>> rebateCards = new HashMap<>();
    private final List<AppItem> appItems = new ArrayList<>();
    private final Map<String, int[]> playHours = new HashMap<>();

    private enum Shape { PLAIN, ENVELOPE, PAYMENT }

    private interface Handler { Object handle(Req r); }

    private record Route(Shape shape, Handler handler) {}

    private record Page(int status, String contentType, String body, String location) {}

    private record Item(String itemId, String name, String currency, long priceMicros) {}

    private record Event(String eventId, String itemId, long startTime, long endTime) {}

    private record AppItem(long id, String name, String iconUrl) {}

    private static final class RebateCard {
        final String name;
        boolean spent;

        RebateCard(String name) {
            this.name = name;
        }
    }

    private record WebCode(String account, String redirectUri, String clientId) {}

    private static final class Account {
        final String openId;
        int mainPlatform;
        boolean identified, skipped, guardianBound;

        Account(String openId, int mainPlatform) {
            this.openId = openId;
            this.mainPlatform = mainPlatform;
        }
    }

    private static final class Grant {
        String access, refresh, openId, identity;
        int platform;
        long expiry, refreshExpiry;
    }

    private static final class Refusal extends RuntimeException {
        final String error;

        Refusal(String error, String detail) {
            super(detail);
            this.error = error;
        }
    }

    public PublisherServer() {
        // OAuth host
        route("POST", "/oauth/token/exchange", Shape.PLAIN, this::exchangeCode);
        route("POST", "/oauth/token/facebook/exchange", Shape.PLAIN,
                r -> exchangeThirdParty(r, "facebook_access_token", FACEBOOK_TOKEN_PREFIX, FACEBOOK, true));
        route("POST", "/oauth/token/google/exchange", Shape.PLAIN,
                r -> exchangeThirdParty(r, "google_id_token", GOOGLE_TOKEN_PREFIX, GOOGLE, true));
        route("POST", "/oauth/token/pgs/exchange", Shape.PLAIN,
                r -> exchangeThirdParty(r, "google_auth_code", PLAY_GAMES_CODE_PREFIX, PLAY_GAMES, false));
        route("GET POST", "/oauth/token/inspect", Shape.PLAIN, this::inspect);
        route("POST", "/oauth/token/refresh", Shape.PLAIN, this::refresh);
        route("GET POST", "/oauth/logout", Shape.PLAIN, this::logout);
        route("POST", "/oauth/user/store", Shape.PLAIN, this::storeRecall);
        route("POST", "/oauth/user/recall", Shape.PLAIN, this::recall);
        route("GET", "/api/v1/oauth/login/platforms", Shape.ENVELOPE, this::platforms);
        route("POST", "/api/v2/oauth/guest:register", Shape.ENVELOPE, this::registerGuest);
        route("POST", "/api/v2/oauth/guest/token:grant", Shape.ENVELOPE, this::grantGuest);
        route("POST", "/api/v1/oauth/guest/swap:exchange_session", Shape.ENVELOPE, this::swapGuest);
        route("GET", "/bind/app/platform/info/get", Shape.PLAIN, this::bindInfo);
        route("GET POST", "/api/v1/device-id/generate", Shape.ENVELOPE, this::generateDeviceId);
        route("GET POST", "/api/v1/device-id/refresh", Shape.ENVELOPE, this::refreshDeviceId);
        route("GET", "/api/v1/game/local-requirement", Shape.ENVELOPE,
                r -> { r.reqInt("app_id"); return requirement(r.req("region")); });
        route("GET", "/api/v1/id-verification/configuration", Shape.ENVELOPE, r -> {
            r.reqInt("app_id");
            grant(r.req("access_token"));
            r.got("ip_region");
            return requirement(r.req("region"));
        });
        route("GET", "/api/v1/game/local-requirement/user-info", Shape.ENVELOPE,
                r -> { r.reqInt("app_id"); return verificationInfo(r, r.req("region")); });
        route("GET", "/oauth/login", Shape.PLAIN, r -> loginPage(r, r.req("client_id")));
        route("GET", "/universal/email/login", Shape.PLAIN, r -> loginPage(r, r.req("app_id")));
        route("GET", "/oauth/login/submit", Shape.PLAIN, this::submitLogin);
        route("GET", "/registration/form", Shape.PLAIN, this::formPage);
        route("POST", "/registration/form/submit", Shape.PLAIN, this::submitForm);
        // Payment host
        route("GET", "/api/msdk/v2/info/pricing", Shape.PAYMENT, this::pricing);
        route("GET", "/api/msdk/v2/info/event/pricing", Shape.PAYMENT, this::eventPricing);
        route("GET", "/api/msdk/v2/info/event/config", Shape.PAYMENT, this::eventConfig);
        route("GET", "/api/msdk/v2/info/rebates", Shape.PAYMENT, this::rebates);
        route("GET", "/api/msdk/v2/info/app-items", Shape.PAYMENT, this::appItems);
        route("POST", "/api/msdk/v2/pay/event/init", Shape.PAYMENT, this::initEvent);
        route("POST", "/api/msdk/v2/pay/event/cancel", Shape.PAYMENT, this::cancelEvent);
        route("GET", "/api/msdk/v2/pay/eligibility", Shape.PAYMENT, this::eligibility);
        route("POST", "/api/msdk/v2/rebates/redeem", Shape.PAYMENT, this::redeem);
        route("POST", "/api/msdk/v2/pay/google/commit", Shape.PAYMENT, this::commitGoogle);
        route("POST", "/api/msdk/v2/pay/test-channel/commit", Shape.PAYMENT, this::commitTestChannel);
    }

    private void route(String methods, String path, Shape shape, Handler handler) {
        for (String method : methods.split(" ")) routes.put(method + " " + path, new Route(shape, handler));
    }

    // ---- lifecycle and configuration ----

    public synchronized PublisherServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "PublisherServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** "http://127.0.0.1:port", without a trailing slash. */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An item the pricing of channelId lists and the commits accept. */
    public synchronized void addItem(String channelId, String itemId, String name, String currency, long priceMicros) {
        channels.computeIfAbsent(channelId, k -> new LinkedHashMap<>())
                .put(itemId, new Item(itemId, name, currency, priceMicros));
    }

    /** A region whose users the eligibility check lets pay. */
    public synchronized void allowPaymentRegion(String region) {
        paymentRegions.add(region.toUpperCase());
    }

    /** Makes the registration form required in region (answered by the id-verification endpoints). */
    public synchronized void requireRegistrationForm(String region, boolean skippable) {
        formPolicies.put(region.toUpperCase(), skippable);
    }

    /** An event of region on itemId from startTime to endTime (Unix seconds), which the event configs list. */
    public synchronized void addEvent(String region, String eventId, String itemId, long startTime, long endTime) {
        events.computeIfAbsent(region.toUpperCase(), k -> new ArrayList<>()).add(new Event(eventId, itemId, startTime, endTime));
        eventVersion++;
    }

    /** A rebate card that role roleId of server serverId holds until it redeems it. */
    public synchronized void addRebateCard(long serverId, long roleId, long cardId, String name) {
        rebateCards.computeIfAbsent(serverId + ":" + roleId, k -> new LinkedHashMap<>()).put(cardId, new RebateCard(name));
    }

    /** An item of the game that the app items list. */
    public synchronized void addAppItem(long appItemId, String name, String iconUrl) {
        appItems.add(new AppItem(appItemId, name, iconUrl));
    }

    /** The hours of each day (UTC, fromHour up to toHour) in which users of region may play, which the user info reports. */
    public synchronized void setPlayHours(String region, int fromHour, int toHour) {
        playHours.put(region.toUpperCase(), new int[] {fromHour, toHour});
    }

    /** Lifetime of access tokens issued from now on (a test sets 0 to see inspection fail). */
    public synchronized void setAccessTokenLifetime(long seconds) {
        accessLifetime = seconds;
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange exchange) throws IOException {
        Page page;
        try {
            Req r = new Req(exchange);
            page = answer(r);
            System.out.println("PublisherServer: " + r.method + " " + r.path + " -> " + page.status);
        } catch (RuntimeException e) {
            page = new Page(500, "text/plain", String.valueOf(e), null);
        }
        byte[] body = page.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", page.contentType + "; charset=utf-8");
        if (page.location != null) exchange.getResponseHeaders().set("Location", page.location);
        exchange.sendResponseHeaders(page.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Page answer(Req r) {
        Route route = routes.get(r.method + " " + r.path);
        Matcher m = ID_VERIFICATION.matcher(r.path);
        if (route == null && r.method.equals("GET") && m.matches()) {
            boolean configuration = m.group(2).equals("configuration");
            String region = m.group(1);
            route = new Route(Shape.ENVELOPE, q -> {
                q.reqInt("app_id");
                return configuration ? requirement(region) : verificationInfo(q, region);
            });
        }
        if (route == null) return json(404, error(Shape.ENVELOPE, "error_not_found", r.method + " " + r.path));
        try {
            Object result = route.handler.handle(r);
            if (result instanceof Page page) return page;
            if (route.shape != Shape.ENVELOPE) return json(200, (JsonElement) result);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", 0);
            envelope.add("data", (JsonElement) result);
            return json(200, envelope);
        } catch (Refusal refusal) {
            return json(200, error(route.shape, refusal.error, refusal.getMessage()));
        }
    }

    private static JsonObject error(Shape shape, String error, String detail) {
        JsonObject o = new JsonObject();
        if (shape == Shape.ENVELOPE) o.addProperty("code", 1);
        if (shape == Shape.PAYMENT) o.addProperty("code", -1);
        o.addProperty("error", error);
        o.addProperty("error_detail", detail);
        return o;
    }

    private Page json(int status, JsonElement body) {
        return new Page(status, "application/json", gson.toJson(body), null);
    }

    /** Query, form and top-level JSON body values of one request, merged. */
    private static final class Req {
        final String method, path;
        final Map<String, String> params = new LinkedHashMap<>();

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            decode(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("json") && !body.isBlank()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) params.put(e.getKey(), e.getValue().getAsString());
                }
            } else if (type.contains("form")) {
                decode(body);
            }
        }

        private void decode(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /** A value that must be there and not empty. */
        String req(String key) {
            String value = params.get(key);
            if (value == null || value.isEmpty()) throw new Refusal("error_param", "missing " + key);
            return value;
        }

        /** A value that must be there, possibly empty. */
        String got(String key) {
            String value = params.get(key);
            if (value == null) throw new Refusal("error_param", "missing " + key);
            return value;
        }

        String opt(String key) {
            return params.getOrDefault(key, "");
        }

        long reqLong(String key) {
            try {
                return Long.parseLong(req(key));
            } catch (NumberFormatException e) {
                throw new Refusal("error_param", key + " is not a number");
            }
        }

        int reqInt(String key) {
            return (int) reqLong(key);
        }

        void reqBool(String key) {
            if (!req(key).equals("true") && !params.get(key).equals("false")) {
                throw new Refusal("error_param", key + " is not a boolean");
            }
        }
    }

    // ---- accounts and tokens ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The account that identity (platform and user) logs into, made on first sight. */
    private Account account(int platform, String user) {
        String identity = platform + ":" + user;
        String openId = openIdByIdentity.computeIfAbsent(identity, k -> newId());
        return accounts.computeIfAbsent(openId, k -> new Account(openId, platform));
    }

    private JsonObject issue(Account account, int platform, String identity) {
        Grant g = new Grant();
        g.access = newId();
        g.refresh = newId();
        g.openId = account.openId;
        g.identity = identity;
        g.platform = platform;
        g.expiry = now() + accessLifetime;
        g.refreshExpiry = now() + REFRESH_LIFETIME;
        byAccess.put(g.access, g);
        byRefresh.put(g.refresh, g);
        return tokenJson(g);
    }

    private JsonObject issue(int platform, String user) {
        return issue(account(platform, user), platform, platform + ":" + user);
    }

    private JsonObject tokenJson(Grant g) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", g.access);
        o.addProperty("refresh_token", g.refresh);
        o.addProperty("open_id", g.openId);
        o.addProperty("platform", g.platform);
        o.addProperty("main_active_platform", accounts.get(g.openId).mainPlatform);
        o.addProperty("expiry_time", g.expiry);
        o.addProperty("refresh_expiry_time", g.refreshExpiry);
        return o;
    }

    /** The live grant of an access token: unknown or forgotten is invalid_token, expired is error_token. */
    private Grant grant(String accessToken) {
        Grant g = byAccess.get(accessToken);
        if (g == null) throw new Refusal("invalid_token", "unknown access token");
        if (now() >= g.expiry) throw new Refusal("error_token", "access token expired");
        return g;
    }

    private void forget(Grant g) {
        byAccess.remove(g.access);
        byRefresh.remove(g.refresh);
    }

    private void requireClient(Req r) {
        r.req("client_id");
        r.req("client_secret");
        r.req("redirect_uri");
        r.reqInt("source");
    }

    // ---- OAuth endpoints ----

    private Object exchangeCode(Req r) {
        if (!r.req("grant_type").equals("authorization_code")) throw new Refusal("error_param", "grant_type");
        requireClient(r);
        r.got("device_id");
        WebCode code = webCodes.remove(r.req("code"));
        if (code == null) throw new Refusal("invalid_grant", "unknown or used code");
        if (!code.redirectUri.equals(r.req("redirect_uri")) || !code.clientId.equals(r.req("client_id"))) {
            throw new Refusal("invalid_grant", "code was issued for another client or redirect uri");
        }
        return issue(GARENA, code.account);
    }

    private Object exchangeThirdParty(Req r, String tokenKey, String prefix, int platform, boolean secret) {
        r.req("client_id");
        if (secret) r.req("client_secret");
        r.req("redirect_uri");
        r.reqInt("source");
        r.reqBool("create_grant");
        r.req("login_scenario");
        r.got("device_id");
        String token = r.req(tokenKey);
        if (!token.startsWith(prefix) || token.length() == prefix.length()) {
            throw new Refusal("invalid_token", tokenKey + " was not issued by the sign-in service");
        }
        return issue(platform, token.substring(prefix.length()));
    }

    private Object inspect(Req r) {
        Grant g = grant(r.req("access_token"));
        JsonObject o = new JsonObject();
        o.addProperty("open_id", g.openId);
        o.addProperty("platform", g.platform);
        o.addProperty("expiry_time", g.expiry);
        return o;
    }

    private Object refresh(Req r) {
        Grant old = byRefresh.get(r.req("refresh_token"));
        if (old == null || now() >= old.refreshExpiry) throw new Refusal("invalid_grant", "unknown or expired refresh token");
        forget(old);
        return issue(accounts.get(old.openId), old.platform, old.identity);
    }

    private Object logout(Req r) {
        Grant g = byAccess.get(r.req("access_token"));
        if (g == null) throw new Refusal("invalid_token", "unknown access token");
        forget(g);
        JsonObject o = new JsonObject();
        o.addProperty("open_id", g.openId);
        return o;
    }

    private Object storeRecall(Req r) {
        r.reqInt("app_id");
        Grant g = grant(r.req("access_token"));
        recalls.computeIfAbsent(r.req("recall_id"), k -> new LinkedHashSet<>()).add(g.access);
        JsonObject o = new JsonObject();
        o.addProperty("recall_id", r.req("recall_id"));
        o.addProperty("open_id", g.openId);
        return o;
    }

    private Object recall(Req r) {
        r.req("app_id");
        JsonArray tokens = new JsonArray();
        for (String access : recalls.getOrDefault(r.req("recall_id"), Set.of())) {
            Grant g = byAccess.get(access);
            if (g != null && now() < g.expiry) tokens.add(tokenJson(g));
        }
        JsonObject o = new JsonObject();
        o.add("auth_tokens", tokens);
        return o;
    }

    private Object platforms(Req r) {
        r.reqInt("app_id");
        JsonArray list = new JsonArray();
        for (int platform : new int[] {GARENA, FACEBOOK, GUEST, GOOGLE, EMAIL, PLAY_GAMES}) list.add(platform);
        return list;
    }

    private Object registerGuest(Req r) {
        long uid = nextNumber++;
        guestPasswords.put(uid, r.req("pass_key"));
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        return o;
    }

    private Object grantGuest(Req r) {
        long uid = r.reqLong("uid");
        String password = r.req("password");
        if (!r.req("response_type").equals("token")) throw new Refusal("error_param", "response_type");
        requireClient(r);
        r.reqInt("client_type");
        r.got("device_id");
        String known = guestPasswords.putIfAbsent(uid, password);
        if (known != null && !known.equals(password)) throw new Refusal("invalid_grant", "wrong guest password");
        return issue(GUEST, Long.toString(uid));
    }

    private Object swapGuest(Req r) {
        Grant swap = grant(r.req("swap_token"));
        Grant guest = grant(r.req("guest_token"));
        if (guest.platform != GUEST || swap.platform == GUEST) {
            throw new Refusal("error_param", "guest_token must be a guest token and swap_token a platform token");
        }
        openIdByIdentity.put(swap.identity, guest.openId);
        Account account = accounts.get(guest.openId);
        account.mainPlatform = swap.platform;
        forget(swap);
        forget(guest);
        return issue(account, swap.platform, swap.identity);
    }

    private Object bindInfo(Req r) {
        r.reqInt("app_id");
        Grant g = grant(r.req("access_token"));
        JsonArray platforms = new JsonArray();
        openIdByIdentity.forEach((identity, openId) -> {
            if (openId.equals(g.openId)) platforms.add(Integer.parseInt(identity.substring(0, identity.indexOf(':'))));
        });
        JsonObject o = new JsonObject();
        o.addProperty("open_id", g.openId);
        o.add("bound_platforms", platforms);
        return o;
    }

    private Object generateDeviceId(Req r) {
        r.req("app_id");
        String id = newId();
        deviceIds.add(id);
        return deviceIdJson(id);
    }

    private Object refreshDeviceId(Req r) {
        String id = r.req("device_id");
        if (!deviceIds.contains(id)) throw new Refusal("error_param", "unknown device_id");
        return deviceIdJson(id);
    }

    private static JsonObject deviceIdJson(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("device_id", id);
        o.addProperty("next_refresh_time", now() + DEVICE_ID_REFRESH);
        return o;
    }

    // ---- id verification and registration form ----

    private Object requirement(String region) {
        Boolean skippable = formPolicies.get(region.toUpperCase());
        JsonObject o = new JsonObject();
        o.addProperty("is_form_required", skippable != null);
        o.addProperty("policy_region", region);
        if (skippable != null) {
            o.addProperty("is_skippable", skippable);
            o.addProperty("web_url", getBaseUrl() + "/registration/form");
        }
        return o;
    }

    /** The user's form state and, where region has play hours, today's or the next play window. */
    private Object verificationInfo(Req r, String region) {
        Account a = accounts.get(grant(r.req("access_token")).openId);
        JsonObject o = new JsonObject();
        o.addProperty("has_user_identified", a.identified);
        o.addProperty("has_user_skipped", a.skipped);
        o.addProperty("has_bound_guardian", a.guardianBound);
        int[] hours = playHours.get(region.toUpperCase());
        if (hours != null) {
            long now = now(), open = now - now % 86400 + hours[0] * 3600L, close = now - now % 86400 + hours[1] * 3600L;
            if (now >= close) {
                open += 86400;
                close += 86400;
            }
            o.addProperty("is_playable", now >= open);
            o.addProperty("next_open_time", now >= open ? open + 86400 : open);
            o.addProperty("next_close_time", close);
            o.addProperty("server_time", now);
        }
        return o;
    }

    private Object formPage(Req r) {
        String error = "";
        try {
            grant(r.req("access_token"));
            r.req("region");
            r.req("app_id");
        } catch (Refusal refusal) {
            error = refusal.error;
        }
        boolean guardian = r.opt("guardian").equals("1");
        String script = "var token = " + gson.toJson(r.opt("access_token")) + ", error = " + gson.toJson(error)
                + ", guardian = " + guardian + ";\n"
                + "var form = window.msdkRegistrationForm;\n"
                + "function done(skipped, identified, message) { form.onExit(skipped, identified, message); }\n"
                + "function submit(action) {\n"
                + "  fetch('/registration/form/submit', {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'},\n"
                + "      body: 'access_token=' + encodeURIComponent(token) + '&action=' + action})\n"
                + "    .then(function (res) { return res.json(); })\n"
                + "    .then(function (j) { if (j.error) done(false, false, j.error); else done(j.has_user_skipped, j.has_user_identified, ''); })\n"
                + "    .catch(function (e) { done(false, false, String(e)); });\n"
                + "}\n"
                + "function onRequirement(messageId, data) {\n"
                + "  if (typeof data === 'string') data = JSON.parse(data);\n"
                + "  if (data.error) { done(false, false, data.error); return; }\n"
                + "  var game = data.gameRequirement || data.game_requirement || {};\n"
                + "  var user = data.userVerificationInfoRequirement || data.user_verification_info_requirement || {};\n"
                + "  if (user.has_user_identified && !guardian) { done(false, true, ''); return; }\n"
                + "  document.getElementById('skip').style.display = game.is_skippable ? '' : 'none';\n"
                + "  document.getElementById('form').style.display = '';\n"
                + "}\n"
                + "if (error) done(false, false, error); else form.getRequirement('requirement', 'onRequirement');\n";
        String body = "<!doctype html><html><body><div id=\"form\" style=\"display:none\">"
                + "<h3>" + (guardian ? "Guardian email" : "Registration") + "</h3>"
                + "<button onclick=\"submit('" + (guardian ? "guardian" : "identify") + "')\">Confirm</button> "
                + "<button id=\"skip\" onclick=\"submit('skip')\">Skip</button></div>"
                + "<script>" + script + "</script></body></html>";
        return new Page(200, "text/html", body, null);
    }

    private Object submitForm(Req r) {
        Account a = accounts.get(grant(r.req("access_token")).openId);
        switch (r.req("action")) {
            case "identify" -> a.identified = true;
            case "skip" -> a.skipped = true;
            case "guardian" -> a.guardianBound = true;
            default -> throw new Refusal("error_param", "action");
        }
        JsonObject o = new JsonObject();
        o.addProperty("has_user_identified", a.identified);
        o.addProperty("has_user_skipped", a.skipped);
        o.addProperty("has_bound_guardian", a.guardianBound);
        return o;
    }

    // ---- web login ----

    private Object loginPage(Req r, String clientId) {
        String redirect = r.req("redirect_uri");
        String body = "<!doctype html><html><body><h3>Log in</h3>"
                + "<form action=\"/oauth/login/submit\" method=\"get\">"
                + "<input name=\"account\" value=\"player\">"
                + "<input type=\"hidden\" name=\"client_id\" value=\"" + html(clientId) + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(redirect) + "\">"
                + "<button type=\"submit\">Log in</button></form></body></html>";
        return new Page(200, "text/html", body, null);
    }

    /** The login form's submit: redirects to redirect_uri with a code that /oauth/token/exchange takes once. */
    private Object submitLogin(Req r) {
        String redirect = r.req("redirect_uri");
        String code = newId();
        webCodes.put(code, new WebCode(r.req("account"), redirect, r.req("client_id")));
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        return new Page(302, "text/html", "", location);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- payment ----

    /** The grant behind access_token, whose open id must be the open_id sent. */
    private Grant payer(Req r) {
        Grant g = grant(r.req("access_token"));
        if (!g.openId.equals(r.got("open_id"))) throw new Refusal("error_open_id", "open_id does not own access_token");
        return g;
    }

    private void requireRole(Req r) {
        r.req("client_type");
        r.req("app_server_id");
        r.req("app_role_id");
    }

    private Item item(String channelId, String itemId) {
        Item item = channels.getOrDefault(channelId, Map.of()).get(itemId);
        if (item == null) throw new Refusal("error_param", "no item " + itemId + " in channel " + channelId);
        return item;
    }

    /** The ids a comma-joined filter asks for, or null (all) when it is not sent. */
    private static List<String> wanted(Req r, String key) {
        return r.opt(key).isEmpty() ? null : Arrays.asList(r.opt(key).split(","));
    }

    private JsonArray channelList(Req r) {
        String channelId = r.req("for_channel_id");
        List<String> wanted = wanted(r, "for_item_ids");
        JsonArray list = new JsonArray();
        Map<String, Item> items = channels.get(channelId);
        if (items == null) return list;
        JsonArray itemList = new JsonArray();
        for (Item item : items.values()) {
            if (wanted != null && !wanted.contains(item.itemId)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("item_id", item.itemId);
            o.addProperty("name", item.name);
            o.addProperty("price", BigDecimal.valueOf(item.priceMicros, 6).stripTrailingZeros().toPlainString() + " " + item.currency);
            o.addProperty("currency", item.currency);
            o.addProperty("price_amount_micros", item.priceMicros);
            itemList.add(o);
        }
        JsonObject channel = new JsonObject();
        channel.addProperty("channel_id", channelId);
        channel.add("items", itemList);
        list.add(channel);
        return list;
    }

    private void requirePricing(Req r) {
        payer(r);
        requireRole(r);
        r.req("app_id");
        r.reqInt("source");
        r.reqInt("platform");
        r.got("locale");
    }

    private Object pricing(Req r) {
        requirePricing(r);
        JsonObject o = new JsonObject();
        o.add("channels", channelList(r));
        return o;
    }

    private Object eventPricing(Req r) {
        requirePricing(r);
        r.got("user_region");
        JsonObject o = new JsonObject();
        o.add("channels", channelList(r));
        o.add("pricing_events", eventList(r.got("user_region"), true));
        return o;
    }

    /** The events of region (with runningOnly, those running now). */
    private JsonArray eventList(String region, boolean runningOnly) {
        JsonArray list = new JsonArray();
        for (Event event : events.getOrDefault(region.toUpperCase(), List.of())) {
            if (runningOnly && (now() < event.startTime || now() >= event.endTime)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("event_id", event.eventId);
            o.addProperty("item_id", event.itemId);
            o.addProperty("start_time", event.startTime);
            o.addProperty("end_time", event.endTime);
            list.add(o);
        }
        return list;
    }

    private Object eventConfig(Req r) {
        r.req("app_id");
        String region = r.got("user_region");
        r.got("version");
        JsonObject o = new JsonObject();
        o.addProperty("version", Integer.toString(eventVersion));
        o.add("events", eventList(region, false));
        return o;
    }

    /** The rebate cards of the request's role. */
    private Map<Long, RebateCard> rebateCards(Req r) {
        return rebateCards.getOrDefault(r.req("app_server_id") + ":" + r.req("app_role_id"), Map.of());
    }

    private Object rebates(Req r) {
        payer(r);
        requireRole(r);
        r.req("app_id");
        r.reqInt("platform");
        r.got("locale");
        List<String> wanted = wanted(r, "for_rebate_ids");
        JsonArray list = new JsonArray();
        rebateCards(r).forEach((id, card) -> {
            if (card.spent || wanted != null && !wanted.contains(id.toString())) return;
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", card.name);
            list.add(o);
        });
        JsonObject o = new JsonObject();
        o.add("rebates", list);
        return o;
    }

    private Object appItems(Req r) {
        requirePricing(r);
        List<String> wanted = wanted(r, "for_app_item_ids");
        JsonArray list = new JsonArray();
        for (AppItem item : appItems) {
            if (wanted != null && !wanted.contains(Long.toString(item.id))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("app_item_id", item.id);
            o.addProperty("name", item.name);
            o.addProperty("icon_url", item.iconUrl);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("data", list);
        return o;
    }

    /** Spends the role's card rebate_card_id, or every unspent card of the role when none is sent. */
    private Object redeem(Req r) {
        grant(r.req("access_token"));
        requireRole(r);
        String cardId = r.opt("rebate_card_id");
        String error = "error_not_available";
        for (Map.Entry<Long, RebateCard> card : rebateCards(r).entrySet()) {
            if (!cardId.isEmpty() && !card.getKey().toString().equals(cardId)) continue;
            if (!card.getValue().spent) error = "";
            else if (!cardId.isEmpty()) error = "error_already_redeemed";
            card.getValue().spent = true;
        }
        JsonObject o = new JsonObject();
        if (!error.isEmpty()) o.addProperty("error", error);
        o.addProperty("is_success", error.isEmpty());
        return o;
    }

    private void requireEvent(Req r) {
        payer(r);
        requireRole(r);
        r.req("app_id");
        r.reqInt("source");
        r.req("event_id");
        item(r.req("for_channel_id"), r.req("item_id"));
    }

    private Object initEvent(Req r) {
        requireEvent(r);
        r.got("user_region");
        String txn = "evt" + nextNumber++;
        eventTxns.put(txn, r.req("item_id"));
        JsonObject o = new JsonObject();
        o.addProperty("event_txn_id", txn);
        return o;
    }

    private Object cancelEvent(Req r) {
        requireEvent(r);
        String txn = r.req("event_txn_id");
        if (!r.req("item_id").equals(eventTxns.get(txn))) throw new Refusal("error_param", "unknown event_txn_id");
        eventTxns.remove(txn);
        JsonObject o = new JsonObject();
        o.addProperty("event_txn_id", txn);
        return o;
    }

    private Object eligibility(Req r) {
        payer(r);
        r.reqInt("platform");
        r.req("app_id");
        r.req("client_type");
        item(r.req("channel_id"), r.req("item_id"));
        String region = r.req("user_region").toUpperCase();
        boolean eligible = paymentRegions.contains(region);
        JsonObject o = new JsonObject();
        o.addProperty("eligible", eligible);
        if (!eligible) o.addProperty("reason", "payment is not open in region " + region);
        return o;
    }

    private Object commitGoogle(Req r) {
        Grant g = payer(r);
        requireRole(r);
        int quantity = r.reqInt("quantity");
        r.got("data_signature");
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(r.req("purchase_data")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal("error_param", "purchase_data is not a purchase");
        }
        String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : "";
        String productId = purchase.has("productId") ? purchase.get("productId").getAsString()
                : purchase.has("productIds") ? purchase.getAsJsonArray("productIds").get(0).getAsString() : "";
        if (token.isEmpty() || productId.isEmpty()) throw new Refusal("error_param", "purchase_data lacks token or product");
        Item item = channels.values().stream().map(items -> items.get(productId))
                .filter(i -> i != null).findFirst()
                .orElseThrow(() -> new Refusal("error_param", "unknown product " + productId));
        // Play marks a pending purchase with purchaseState 4: answered pending, not committed yet.
        boolean pending = purchase.has("purchaseState") && purchase.get("purchaseState").getAsInt() == 4;
        if (!pending && !committedPurchases.add(token)) {
            throw new Refusal("error_purchase_committed", "purchase token already committed");
        }
        return commitJson(pending ? 3 : 0, item, quantity, g);
    }

    private Object commitTestChannel(Req r) {
        Grant g = payer(r);
        requireRole(r);
        r.reqInt("platform");
        r.got("user_region");
        r.req("app_id");
        r.req("bundle_id");
        r.req("receipt");
        return commitJson(0, item(r.req("transaction_id"), r.req("item_id")), 1, g);
    }

    private JsonObject commitJson(int code, Item item, int quantity, Grant g) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("transaction_id", "txn" + nextNumber++);
        o.addProperty("item_id", item.itemId);
        o.addProperty("quantity", quantity);
        o.addProperty("open_id", g.openId);
        return o;
    }
}
