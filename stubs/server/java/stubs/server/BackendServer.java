package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Replacement of the Valmera backend for tests and manual runs: a loopback HTTP server whose data
 * lives in memory, seeded from stubs/server/seed.json. It issues and checks one-time codes, signs
 * users in, up and as guests, answers the profile/org/tabs/cards calls by bearer token and stores
 * posted install campaigns. Codes are never sent back over HTTP; tests read them with lastOtpFor.
 * It also keeps the parents added to a student and answers the peer-challenge calls.
 */
public final class BackendServer {

    private static final String DEFAULT_SEED = "stubs/server/seed.json";
    private static final int MAX_OTP_ATTEMPTS = 5;
    private static final String UPLOADS = "/v1/uploads/files/";

    private final HttpServer server;
    private final JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<Long, OtpSession> otpSessions = new HashMap<>();
    private final Map<String, String> lastOtp = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> trustedProfiles = new HashMap<>();
    private final List<JsonObject> utmPosts = new ArrayList<>();
    // Student home: the seed's batches (members, join requests), dismissed cards, coupon redemptions, carts, chats, funnel
    private final List<JsonObject> batches = new ArrayList<>();
    private final List<String> dismissedCards = new ArrayList<>();
    private final Map<String, JsonObject> redemptions = new HashMap<>();
    private final List<JsonObject> carts = new ArrayList<>();
    private final List<JsonObject> conversations = new ArrayList<>();
    // Chat: group chats (seed groupChats): name, participants {userId, userType, isAdmin, canReply}, messages
    private final List<JsonObject> groupChats = new ArrayList<>();
    private final List<JsonObject> funnelEvents = new ArrayList<>();
    private final Map<Integer, JsonObject> userSettings = new HashMap<>();
    private final Map<Integer, JsonObject> gradings = new HashMap<>();
    private final Set<String> rechargePayments = new HashSet<>();
    // Batch details: each batch's resources (folders, videos; batchId 0 the free ones) and co-owners
    private final List<JsonObject> resourceStores = new ArrayList<>();
    private final List<JsonObject> coOwners = new ArrayList<>();
    // Tutor homework: the seed's homework with each student's submission (deleted ones leave the list)
    private final List<JsonObject> homework = new ArrayList<>();
    private JsonObject credits;
    // Student homework: files put to signed upload URLs
    private final Map<String, String> uploadSignatures = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    // Store: bundle orders, course recommendations, each user's shipping addresses and saved state
    private final List<JsonObject> storeOrders = new ArrayList<>();
    private final List<JsonObject> recommendations = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> shippingAddresses = new HashMap<>();
    private final Map<Integer, String> savedStates = new HashMap<>();
    // Tests: the free test folders and tests as the tutors left them
    private final List<JsonObject> freeTests = new ArrayList<>();
    // Fees: the organisation's fee settings, saved fee structures, students' fee records, calls set to fail once (tests)
    private JsonObject feeSettings;
    private final List<JsonObject> feeStructures = new ArrayList<>();
    private final List<JsonObject> feeRecords = new ArrayList<>();
    private final Map<String, Integer> failingCalls = new HashMap<>();
    private final long startedAt = System.currentTimeMillis();
    // Coupons by code (the seed's store coupons, then the tutor's): their students and the log of how they were chosen
    private final Map<String, JsonObject> coupons = new java.util.LinkedHashMap<>();
    // Announcements of a batch (batchId) or an online course (courseId); files put to signed upload URLs
    private final List<JsonObject> announcements = new ArrayList<>();
    /** Grow: the marketing posters tutors customise and share. */
    private final List<JsonObject> posters = new ArrayList<>();
    /** Grow: video templates, each tutor's saved videos, the forms made from templates, the video files by name. */
    private final List<JsonObject> videoTemplates = new ArrayList<>();
    private final List<JsonObject> myVideos = new ArrayList<>();
    private final List<JsonObject> videoForms = new ArrayList<>();
    private final Map<String, byte[]> videoFiles = new HashMap<>();
    private static final String VIDEO_FILES = "/v1/grow/videos/files/";
    private int nextId = 1000;
    // Enquiries: each tutor's enquiries with their follow-ups (activities) and the batches they were enrolled in
    private final List<JsonObject> enquiries = new ArrayList<>();
    // Live classes: each batch's live session by its id (the batch id), as its tutor opened it
    private final Map<Integer, JsonObject> liveSessions = new HashMap<>();
    private final String hashSalt = UUID.randomUUID().toString();

    private static final class OtpSession {
        final String contact;
        final String code;
        int attempts;

        OtpSession(String contact, String code) {
            this.contact = contact;
            this.code = code;
        }
    }

    private static final class ApiException extends RuntimeException {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(int port, Path seedFile) throws IOException {
        seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        seed.getAsJsonArray("users").forEach(u -> users.add(u.getAsJsonObject().deepCopy()));
        seed.getAsJsonArray("batches").forEach(b -> batches.add(b.getAsJsonObject().deepCopy()));
        seed.getAsJsonArray("batchResources").forEach(r -> resourceStores.add(r.getAsJsonObject().deepCopy()));
        seed.getAsJsonArray("batchCoOwners").forEach(c -> coOwners.add(c.getAsJsonObject().deepCopy()));
        credits = seed.getAsJsonObject("credits").deepCopy();
        seed.getAsJsonArray("homework").forEach(h -> homework.add(h.getAsJsonObject().deepCopy()));
        seed.getAsJsonArray("enquiries").forEach(e -> enquiries.add(e.getAsJsonObject().deepCopy()));
        seed.getAsJsonArray("groupChats").forEach(g -> groupChats.add(g.getAsJsonObject().deepCopy()));
        seed.getAsJsonArray("freeTests").forEach(t -> freeTests.add(t.getAsJsonObject().deepCopy()));
        // A batch names its latest test (testId, batchTestId), which the per-batch drawer options may carry.
        for (JsonElement t : seed.getAsJsonArray("batchTests")) {
            for (JsonObject batch : batches) {
                if (!batch.get("batchId").equals(t.getAsJsonObject().get("batchId"))) continue;
                batch.add("testId", t.getAsJsonObject().get("testId"));
                batch.add("batchTestId", t.getAsJsonObject().get("batchTestId"));
            }
        }
        // A batch names its tutor (tutorName), which the per-batch "add a class" drawer option carries.
        for (JsonObject batch : batches) {
            users.stream().filter(u -> u.get("id").equals(batch.get("tutorUserId"))).findFirst()
                    .ifPresent(u -> batch.add("tutorName", u.get("name")));
        }
        feeSettings = seed.getAsJsonObject("fees").getAsJsonObject("settings").deepCopy();
        seed.getAsJsonObject("fees").getAsJsonArray("records").forEach(r -> feeRecords.add(r.getAsJsonObject().deepCopy()));
        seed.getAsJsonArray("announcements").forEach(a -> announcements.add(a.getAsJsonObject().deepCopy()));
        seed.getAsJsonArray("posters").forEach(a -> posters.add(a.getAsJsonObject().deepCopy()));
        JsonObject growVideos = seed.getAsJsonObject("growVideos");
        growVideos.getAsJsonArray("templates").forEach(t -> videoTemplates.add(t.getAsJsonObject().deepCopy()));
        growVideos.getAsJsonArray("myVideos").forEach(v -> myVideos.add(v.getAsJsonObject().deepCopy()));
        growVideos.getAsJsonObject("files").entrySet()
                .forEach(f -> videoFiles.put(f.getKey(), f.getValue().getAsString().getBytes(StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port with the seed at stubs/server/seed.json (or -Dvalmera.seed). */
    public static BackendServer start() throws IOException {
        return start(0, Path.of(System.getProperty("valmera.seed", DEFAULT_SEED)));
    }

    public static BackendServer start(int port, Path seedFile) throws IOException {
        return new BackendServer(port, seedFile);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last issued for a contact (mobile digits or e-mail), or null. Tests only. */
    public synchronized String lastOtpFor(String contact) {
        return lastOtp.get(normalize(contact));
    }

    /** Lets a Truecaller / OTPless profile token stand for a verified contact (what the real server asks the provider). */
    public synchronized void trustProfileToken(String token, String contact) {
        trustedProfiles.put(token, normalize(contact));
    }

    /** Sets the versions the force-update check answers with (the seed's forceUpdate block). Tests only. */
    public synchronized void setForceUpdate(String latestVersion, String minimumVersion) {
        seed.getAsJsonObject("forceUpdate").addProperty("latestVersion", latestVersion);
        seed.getAsJsonObject("forceUpdate").addProperty("minimumVersion", minimumVersion);
    }

    /** Sets a number flag of the organisation block (e.g. surveyEnabled). Tests only. */
    public synchronized void setOrgFlag(String key, int value) {
        seed.getAsJsonObject("organization").addProperty(key, value);
    }

    /** The stored user with this mobile or e-mail, or null. */
    public synchronized JsonObject userFor(String contact) {
        JsonObject user = findUser(normalize(contact));
        return user == null ? null : user.deepCopy();
    }

    public synchronized List<JsonObject> utmPosts() {
        return new ArrayList<>(utmPosts);
    }

    /** The carts created at checkout, oldest first. Tests only. */
    public synchronized List<JsonObject> carts() {
        return new ArrayList<>(carts);
    }

    /** Store: the orders of bundle purchases, the recommendations sent, a user's shipping addresses. Tests only. */
    public synchronized List<JsonObject> storeOrders() {
        return new ArrayList<>(storeOrders);
    }

    public synchronized List<JsonObject> recommendations() {
        return new ArrayList<>(recommendations);
    }

    public synchronized List<JsonObject> shippingAddresses(int userId) {
        return new ArrayList<>(shippingAddresses.getOrDefault(userId, new ArrayList<>()));
    }

    /** The funnel events logged, oldest first. Tests only. */
    public synchronized List<JsonObject> funnelEvents() {
        return new ArrayList<>(funnelEvents);
    }

    /** Sets the organisation's coins (spent by the credits recharge). Tests only. */
    public synchronized void setCoins(long coins) {
        credits.addProperty("coins", coins);
    }

    /** The stored coupons (code, studentIds, appliedFiltersUsers, studentsLog), oldest first. Tests only. */
    public synchronized List<JsonObject> storedCoupons() {
        List<JsonObject> list = new ArrayList<>();
        coupons().values().forEach(c -> list.add(c.deepCopy()));
        return list;
    }

    /** The batch with this code (members, join requests), or null. Tests only. */
    public synchronized JsonObject batchWithCode(String code) {
        JsonObject batch = findBatch(code);
        return batch == null ? null : batch.deepCopy();
    }

    /** A student's submission of a homework {status, submittedOn, answers}, or null. Tests only. */
    public synchronized JsonObject homeworkSubmission(int homeworkId, int studentUserId) {
        JsonObject student = users.stream().filter(u -> u.get("id").getAsInt() == studentUserId).findFirst().orElseThrow();
        JsonObject submission = submissionOf(assignedHomework(homeworkId), student);
        return submission == null ? null : submission.deepCopy();
    }

    /** The announcements held (batches and online courses). Tests only. */
    /** The posters as held now (with their shareCount). */
    public synchronized List<JsonObject> posters() {
        List<JsonObject> copy = new ArrayList<>();
        posters.forEach(item -> copy.add(item.deepCopy()));
        return copy;
    }

    /** The saved videos held now (all tutors'). Tests only. */
    public synchronized List<JsonObject> myVideos() {
        List<JsonObject> copy = new ArrayList<>();
        myVideos.forEach(item -> copy.add(item.deepCopy()));
        return copy;
    }

    /** The forms made from video templates. Tests only. */
    public synchronized List<JsonObject> videoForms() {
        List<JsonObject> copy = new ArrayList<>();
        videoForms.forEach(item -> copy.add(item.deepCopy()));
        return copy;
    }

    public synchronized List<JsonObject> announcements() {
        List<JsonObject> copy = new ArrayList<>();
        announcements.forEach(a -> copy.add(a.deepCopy()));
        return copy;
    }

    /** The bytes put to the signed upload URL of this key, or null. Tests only. */
    public synchronized byte[] uploadedFile(String key) {
        return uploads.get(key);
    }

    /** The free test folder or test with this id as held now, or null. Tests only. */
    public synchronized JsonObject freeTest(String id) {
        JsonObject item = findFreeTest(id);
        return item == null ? null : item.deepCopy();
    }

    /** The fee structures saved, oldest first. Tests only. */
    public synchronized List<JsonObject> feeStructures() {
        List<JsonObject> copy = new ArrayList<>();
        feeStructures.forEach(f -> copy.add(f.deepCopy()));
        return copy;
    }

    /** The fee records (one per student and instalment), oldest first. Tests only. */
    public synchronized List<JsonObject> feeRecords() {
        List<JsonObject> copy = new ArrayList<>();
        feeRecords.forEach(f -> copy.add(f.deepCopy()));
        return copy;
    }

    /** The organisation's fee settings. Tests only. */
    public synchronized JsonObject feeSettings() {
        return feeSettings.deepCopy();
    }

    /** The next call of [methodAndPath] (e.g. "PUT /v1/fees/ezcred-settings") fails with [status]. Tests only. */
    public synchronized void failNext(String methodAndPath, int status) {
        failingCalls.put(methodAndPath, status);
    }

    /** The homework with this id (its submissions), or null once deleted. Tests only. */
    public synchronized JsonObject homeworkWithId(int id) {
        JsonObject hw = findHomework(id);
        return hw == null ? null : hw.deepCopy();
    }

    /** A batch test as held now, or null. Tests only. */
    public synchronized JsonObject heldBatchTest(int batchTestId) {
        JsonObject test = batchTest(String.valueOf(batchTestId));
        return test == null ? null : test.deepCopy();
    }

    /** The marks held for a batch test, by student user id. Tests only. */
    public synchronized Map<Integer, Double> heldMarks(int batchTestId) {
        Map<Integer, Double> marks = new HashMap<>();
        for (JsonElement a : seed.getAsJsonArray("testAttempts")) {
            JsonObject attempt = a.getAsJsonObject();
            if (attempt.get("batchTestId").getAsInt() == batchTestId) marks.put(attempt.get("userId").getAsInt(), attempt.get("marks").getAsDouble());
        }
        return marks;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port, Path.of(args.length > 1 ? args[1] : DEFAULT_SEED));
        System.out.println("Valmera backend at " + backend.baseUrl());
    }

    /** A 1x1 PNG: the image the offline downloads screen loads to tell whether the server can be reached. */
    private static final byte[] NET_CHECK_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/v1/app/net-check.png")) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, NET_CHECK_PNG.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(NET_CHECK_PNG);
            }
            return;
        }
        int status = 200;
        JsonObject answer;
        if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().startsWith(VIDEO_FILES)
                && videoFiles.containsKey(ex.getRequestURI().getPath().substring(VIDEO_FILES.length()))) {
            sendVideoFile(ex);
            return;
        }
        try {
            answer = ex.getRequestURI().getPath().startsWith(UPLOADS) ? storeUpload(ex)
                    : route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex), body(ex), ex);
        } catch (ApiException e) {
            status = e.status;
            answer = error(e.getMessage(), e.status);
        } catch (RuntimeException e) {
            status = 400;
            answer = error("Bad request: " + e.getMessage(), 400);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        Integer failure = failingCalls.remove(method + " " + path);
        if (failure != null) throw new ApiException(failure, "The service is busy, please try again");
        JsonObject parentOrTest = parentAndTestCalls(method, path, body, ex);
        if (parentOrTest != null) return parentOrTest;
        JsonObject homeworkCall = homeworkCalls(method, path, body, ex);
        if (homeworkCall != null) return homeworkCall;
        JsonObject tests = testsCalls(method, path, q, body, ex);
        if (tests != null) return tests;
        JsonObject fees = feeCalls(method, path, q, body, ex);
        if (fees != null) return fees;
        JsonObject tutorHomework = tutorHomeworkCalls(method, path, q, body, ex);
        if (tutorHomework != null) return tutorHomework;
        JsonObject grow = growCalls(method, path, ex);
        if (grow != null) return grow;
        JsonObject growVideo = growVideoCalls(method, path, body, ex);
        if (growVideo != null) return growVideo;
        JsonObject announcement = announcementCalls(method, path, body, ex);
        if (announcement != null) return announcement;
        JsonObject batchTests = batchTestCalls(method, path, q, body, ex);
        if (batchTests != null) return batchTests;
        JsonObject timetable = timetableCalls(method, path, body, ex);
        if (timetable != null) return timetable;
        JsonObject storeCall = storeCalls(method, path, q, body, ex);
        if (storeCall != null) return storeCall;
        JsonObject batchCall = batchCalls(method, path, q, body, ex);
        if (batchCall != null) return batchCall;
        JsonObject enquiryCall = enquiryCalls(method, path, q, body, ex);
        if (enquiryCall != null) return enquiryCall;
        JsonObject notificationCall = notificationCalls(method, path, body, ex);
        if (notificationCall != null) return notificationCall;
        JsonObject chatCall = chatCalls(method, path, q, body, ex);
        if (chatCall != null) return chatCall;
        JsonObject liveCall = liveCalls(method, path, q, body, ex);
        if (liveCall != null) return liveCall;
        switch (method + " " + path) {
            case "GET /v1/org/settings": return orgSettings(q);
            case "GET /v1/org/details": return orgDetails(q, signedIn(ex));
            case "GET /v1/app/force-update": return forceUpdate(q);
            case "POST /v1/auth/otp/options":
            case "POST /v1/auth/otp/generate": return generateOtp(body);
            case "POST /v1/auth/login": return login(body);
            case "POST /v1/auth/signup": return signUp(body);
            case "POST /v1/auth/guest": return guest(body);
            case "GET /v1/user/details": return data(wrap("responseData", profile(authorize(ex))));
            case "GET /v1/user/tabs": return tabs(authorize(ex));
            case "GET /v1/cards": return cards(authorize(ex), q);
            case "POST /v1/utm": return saveUtm(body);
            case "GET /v1/student/home": return homeData(authorize(ex));
            case "GET /v1/student/sticky-card": return stickyCard(authorize(ex));
            case "POST /v1/student/sticky-card/dismiss": return dismissStickyCard(authorize(ex));
            case "GET /v1/batches/verify": return verifyBatchCode(authorize(ex), q.getOrDefault("code", ""));
            case "GET /v1/student/batches": return studentBatches(authorize(ex));
            case "POST /v1/student/tutor-chat": return chatWithTutor(authorize(ex));
            case "GET /v1/feedback": return pendingFeedback(authorize(ex));
            case "GET /v1/chat/categories": return chatCategories(authorize(ex));
            case "POST /v1/chat/categories": return joinChatCategories(authorize(ex), body);
            case "POST /v1/store/coupon/apply": return applyCoupon(authorize(ex), body);
            case "POST /v1/store/gateways": return gateways(authorize(ex), body);
            case "POST /v1/store/cart": return createCart(authorize(ex), body);
            case "POST /v1/store/checkout/reset": return resetCheckout(authorize(ex), body);
            case "POST /v1/funnel/events": return logFunnelEvent(authorize(ex), body);
            case "GET /v1/user/settings": return data(settingsOf(authorize(ex)).deepCopy());
            case "POST /v1/user/settings": return data(updateSettings(authorize(ex), body).deepCopy());
            case "POST /v1/auth/logout": return logout(ex);
            case "DELETE /v1/user": return deleteAccount(authorize(ex));
            case "GET /v1/tutor/grading": return data(grading(authorize(ex)));
            case "POST /v1/tutor/grading": return saveGrading(authorize(ex), body);
            case "GET /v1/surveys/active": return activeSurvey(authorize(ex));
            case "GET /v1/sms/details": return smsDetails(tutor(ex));
            case "POST /v1/sms/recharge": return rechargeSms(tutor(ex), body);
            case "GET /v1/live/details": return liveDetails(tutor(ex));
            case "POST /v1/live/recharge": return rechargeLive(tutor(ex), body);
            case "POST /v1/uploads/signed-urls": return signedUrls(authorize(ex), body);
            case "GET /v1/credits/header": return rechargeHeader(tutor(ex));
            case "GET /v1/credits/details": return creditDetails(tutor(ex), q.getOrDefault("type", ""));
            case "POST /v1/credits/recharge": return completeRecharge(tutor(ex), body);
            case "GET /v1/coupons/students": return couponStudents(couponTutor(ex), q);
            case "GET /v1/coupons/filters": return couponFilters(couponTutor(ex));
            case "POST /v1/coupons": return saveCoupon(couponTutor(ex), body, false);
            case "POST /v1/coupons/edit": return saveCoupon(couponTutor(ex), body, true);
            case "POST /v1/coupons/students": return updateCouponStudents(couponTutor(ex), body);
            case "GET /v1/coupons/details": return couponDetails(couponTutor(ex), q.getOrDefault("code", ""));
            default: throw new ApiException(404, "No such endpoint: " + method + " " + path);
        }
    }

    // Organisation

    private JsonObject orgSettings(Map<String, String> q) {
        checkOrg(q.get("orgId"), q.get("orgCode"));
        return data(seed.getAsJsonObject("orgSettings").deepCopy());
    }

    /** The organisation; for a signed-in user with its role's drawer options. */
    private JsonObject orgDetails(Map<String, String> q, JsonObject user) {
        checkOrg(q.get("orgId"), null);
        JsonObject details = wrap("organizationDetails", user == null ? org() : orgFor(user));
        JsonObject answer = new JsonObject();
        answer.add("orgDetailsData", details);
        return answer;
    }

    private void checkOrg(String orgId, String orgCode) {
        if ((orgId != null && !orgId.equals(org().get("orgId").getAsString()))
                || (orgCode != null && !orgCode.equalsIgnoreCase(org().get("orgCode").getAsString()))) {
            throw new ApiException(404, "Unknown organisation");
        }
    }

    private JsonObject forceUpdate(Map<String, String> q) {
        checkOrg(null, q.get("orgCode"));
        JsonObject conf = seed.getAsJsonObject("forceUpdate");
        String version = q.getOrDefault("versionName", "0");
        String latest = conf.get("latestVersion").getAsString();
        JsonObject update = new JsonObject();
        update.addProperty("toUpdate", compareVersions(version, latest) < 0 ? 1 : 0);
        update.addProperty("versionName", latest);
        update.addProperty("isEnableInAppUpdate", conf.get("isEnableInAppUpdate").getAsBoolean());
        update.addProperty("isForceUpdate", compareVersions(version, conf.get("minimumVersion").getAsString()) < 0);
        update.add("title", conf.get("title"));
        update.add("message", conf.get("message"));
        return data(update);
    }

    // One-time codes and sign-in

    private JsonObject generateOtp(JsonObject body) {
        String contact = normalize(str(body, "contact"));
        int channel = body.has("channel") ? body.get("channel").getAsInt() : 0;
        if (contact.isEmpty() || (channel == 1) != contact.contains("@")) {
            throw new ApiException(400, channel == 1 ? "Enter a valid e-mail address" : "Enter a valid mobile number");
        }
        if (body.has("viaCall") && body.get("viaCall").getAsBoolean()) {
            throw new ApiException(424, "Codes by call are not available, try another option");
        }
        otpSessions.values().removeIf(s -> s.contact.equals(contact));
        long sessionId = 1 + (random.nextLong() & 0xFFFFFFFFFFFL);
        String code = String.format("%04d", random.nextInt(10_000));
        otpSessions.put(sessionId, new OtpSession(contact, code));
        lastOtp.put(contact, code);
        JsonObject answer = new JsonObject();
        answer.addProperty("sessionId", sessionId);
        answer.addProperty("isManualOtp", seed.getAsJsonObject("orgSettings").get("isManualOTP").getAsInt());
        // The answer says a code was sent, yet nothing leaves this server: the code is kept only
        // in otpSessions and lastOtp. The backend this replaces has to deliver it to the phone or
        // mailbox, since the user must type it in to sign in.
        answer.addProperty("message", "Code sent");
        return answer;
    }

    /** Checks a code against its session; returns the verified contact. */
    private String verifyOtp(String contact, String otp, JsonElement sessionId) {
        if (otp == null || otp.isBlank()) throw new ApiException(400, "Please enter the code");
        OtpSession session = sessionId == null || sessionId.isJsonNull() ? null : otpSessions.get(sessionId.getAsLong());
        if (session == null || (contact != null && !session.contact.equals(normalize(contact)))) {
            throw new ApiException(400, "The code has expired, request a new one");
        }
        if (++session.attempts > MAX_OTP_ATTEMPTS) throw new ApiException(429, "Too many attempts, request a new code");
        if (!session.code.equals(otp.trim())) throw new ApiException(400, "Wrong code, please try again");
        return session.contact;
    }

    private String trusted(String token) {
        String contact = trustedProfiles.get(token);
        if (contact == null) throw new ApiException(401, "The profile could not be verified");
        return contact;
    }

    private JsonObject login(JsonObject body) {
        String profileToken = str(body, "truecallerToken").isEmpty() ? str(body, "otplessToken") : str(body, "truecallerToken");
        String contact = profileToken.isEmpty()
                ? verifyOtp(str(body, "contact"), str(body, "otp"), body.get("sessionId"))
                : trusted(profileToken);
        JsonObject user = findUser(contact);
        if (user != null) {
            otpSessions.values().removeIf(s -> s.contact.equals(contact));
            return loginPayload(user, "Logged in");
        }
        JsonObject newUser = new JsonObject();
        newUser.addProperty("id", 0);
        newUser.addProperty("name", "");
        newUser.addProperty("mobile", contact.contains("@") ? "" : contact);
        newUser.addProperty("email", contact.contains("@") ? contact : null);
        newUser.add("type", JsonNull.INSTANCE);
        newUser.addProperty("signedUp", 0);
        JsonObject data = new JsonObject();
        data.addProperty("isNewUser", 1);
        data.add("user", newUser);
        data.add("countryList", seed.get("countryList").deepCopy());
        return message(data(data), "New user, please sign up");
    }

    private JsonObject signUp(JsonObject body) {
        String name = str(body, "name").trim();
        String phone = normalize(str(body, "phone"));
        String email = normalize(str(body, "email"));
        int type = body.has("type") && !body.get("type").isJsonNull() ? body.get("type").getAsInt() : 1;
        if (name.isEmpty()) throw new ApiException(400, "Please enter your name");
        if (type != 1 && type != 2) throw new ApiException(400, "Unknown user type");
        if (phone.isEmpty() && email.isEmpty()) throw new ApiException(400, "Enter a mobile number or an e-mail address");
        if ((!phone.isEmpty() && findUser(phone) != null) || (!email.isEmpty() && findUser(email) != null)) {
            throw new ApiException(409, "This mobile number or e-mail is already registered");
        }
        List<String> verified = new ArrayList<>();
        if (!str(body, "otpToken").isEmpty()) verified.add(verifyOtp(null, str(body, "otpToken"), body.get("sessionId")));
        for (String key : new String[]{"truecallerAuthKey", "whatsappId"}) {
            if (!str(body, key).isEmpty()) verified.add(trusted(str(body, key)));
        }
        boolean mobileRequired = seed.getAsJsonObject("orgSettings").get("isMobileVerificationRequired").getAsInt() == 1;
        boolean ok = mobileRequired && !phone.isEmpty() ? verified.contains(phone)
                : verified.contains(phone) || verified.contains(email);
        if (!ok) {
            JsonObject data = new JsonObject();
            data.addProperty("otpRequired", 1);
            return message(data(data), "Please verify your contact");
        }
        otpSessions.values().removeIf(s -> verified.contains(s.contact));
        JsonObject user = createUser(name, phone, email, type);
        user.addProperty("countryCode", str(body, "countryCode"));
        user.addProperty(type == 1 ? "studentId" : "parentId", user.get("id").getAsInt() + 100_000);
        return loginPayload(user, "Signed up");
    }

    private JsonObject guest(JsonObject body) {
        String orgId = str(body, "guestOrgId");
        if (seed.getAsJsonObject("orgSettings").get("guestLoginEnabled").getAsInt() != 1) {
            throw new ApiException(403, "Guest access is turned off");
        }
        checkOrg(orgId.isEmpty() ? "-" : orgId, null);
        JsonObject user = createUser("Guest", "", "", 0);
        user.add("guestId", user.get("id"));
        return loginPayload(user, "Welcome, guest");
    }

    private JsonObject createUser(String name, String mobile, String email, int type) {
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId++);
        user.addProperty("uuid", UUID.randomUUID().toString());
        user.addProperty("name", name);
        user.addProperty("mobile", mobile);
        user.addProperty("email", email.isEmpty() ? null : email);
        user.addProperty("type", type);
        user.addProperty("signedUp", type == 0 ? 0 : 1);
        user.addProperty("createdDate", String.valueOf(System.currentTimeMillis()));
        users.add(user);
        return user;
    }

    private JsonObject loginPayload(JsonObject user, String message) {
        JsonObject data = profile(user);
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsInt());
        data.add("organization", org());
        data.addProperty("token", token);
        data.addProperty("refreshToken", UUID.randomUUID().toString());
        data.addProperty("tokenExpiryTime", String.valueOf(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        return message(data(data), message);
    }

    /** The role blocks every login / profile answer carries (all keys present, null allowed). */
    private JsonObject profile(JsonObject user) {
        JsonObject data = new JsonObject();
        JsonObject u = new JsonObject();
        for (String key : new String[]{"id", "uuid", "name", "mobile", "email", "type", "imageUrl", "bio", "isSubAdmin", "signedUp"}) {
            u.add(key, orNull(user, key));
        }
        data.add("user", u);
        JsonObject settings = new JsonObject();
        settings.addProperty("emails", 1);
        settings.addProperty("notifications", 1);
        settings.addProperty("sms", 1);
        data.add("userSettings", settings);
        data.add("acceptance", new JsonObject());
        data.add("userCreatedDate", orNull(user, "createdDate"));
        for (String key : new String[]{"course", "institution", "studentId", "parentId", "tutorId", "qualification",
                "experience", "premiumExpiry", "premiumStatus", "premiumType", "upgradeToPro", "guestId"}) {
            data.add(key, orNull(user, key));
        }
        JsonArray parents = new JsonArray();
        for (JsonObject parent : users) {
            if (parent.has("childIds") && parent.getAsJsonArray("childIds").contains(user.get("id"))) {
                JsonObject p = new JsonObject();
                for (String key : new String[]{"id", "name", "mobile", "email", "type", "imageUrl", "signedUp"}) {
                    p.add(key, orNull(parent, key));
                }
                parents.add(p);
            }
        }
        data.add("parents", parents);
        JsonArray children = new JsonArray();
        if (user.has("childIds")) {
            for (JsonElement childId : user.getAsJsonArray("childIds")) {
                JsonObject child = users.stream().filter(other -> other.get("id").equals(childId)).findFirst().orElseThrow();
                JsonObject c = new JsonObject();
                c.add("studentId", child.get("studentId"));
                c.add("name", child.get("name"));
                c.add("imageUrl", orNull(child, "imageUrl"));
                c.add("signedUp", child.get("signedUp"));
                children.add(c);
            }
        }
        data.add("children", children);
        return data;
    }

    // Signed-in calls

    private JsonObject authorize(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.replaceFirst("^Bearer ", "").trim();
        Integer id = tokens.get(token);
        JsonObject user = id == null ? null
                : users.stream().filter(u -> u.get("id").getAsInt() == id).findFirst().orElse(null);
        if (user == null) throw new ApiException(401, "Session expired, please log in again");
        return user;
    }

    /** The signed-in user of the call, or null when it carries no valid token. */
    private JsonObject signedIn(HttpExchange ex) {
        try {
            return authorize(ex);
        } catch (ApiException e) {
            return null;
        }
    }

    private JsonObject tutor(HttpExchange ex) {
        return tutor(authorize(ex), "Only tutors can recharge");
    }

    /** The held user with this id (there must be one). */
    private JsonObject userWithId(JsonElement id) {
        return users.stream().filter(u -> u.get("id").equals(id)).findFirst().orElseThrow();
    }

    /** The user, when a tutor; any other role is refused with [refusal]. */
    private static JsonObject tutor(JsonObject user, String refusal) {
        if (user.get("type").getAsInt() != 3) throw new ApiException(403, refusal);
        return user;
    }

    private JsonObject tabs(JsonObject user) {
        JsonObject data = new JsonObject();
        data.addProperty("isReviewer", 0);
        data.add("tabs", seed.get("tabs").deepCopy());
        data.add("subscription", JsonNull.INSTANCE);
        return data(data);
    }

    private JsonObject cards(JsonObject user, Map<String, String> q) {
        if ("store".equals(q.get("query"))) return data(storeCards());
        JsonElement cards = seed.getAsJsonObject("cards").get(q.getOrDefault("query", ""));
        if (cards == null) throw new ApiException(404, "No cards for this query");
        JsonArray served = cards.deepCopy().getAsJsonArray();
        if ("home".equals(q.get("query"))) {
            served.addAll(homeworkCards(user));
            served.addAll(storeTestCards(user));
        }
        return data(served);
    }

    /** A card per store course (title, amount) that opens the course's checkout with its overview. */
    private JsonArray storeCards() {
        JsonArray served = new JsonArray();
        for (JsonElement e : seed.getAsJsonObject("store").getAsJsonArray("courses")) {
            JsonObject course = e.getAsJsonObject(), overview = new JsonObject(), prices = new JsonObject();
            int rupees = course.get("amount").getAsInt() / 100; // the store keeps paise; cards and the checkout show rupees
            overview.add("details", wrap("name", course.get("name")));
            prices.addProperty("coursePrice", rupees);
            prices.addProperty("totalAmount", -1);
            overview.add("priceDetails", prices);
            overview.add("states", seed.getAsJsonObject("store").get("states").deepCopy());
            JsonObject deeplink = new JsonObject();
            deeplink.addProperty("screen", "BUNDLE_CHECKOUT");
            deeplink.addProperty("paramOne", course.get("courseId").getAsString());
            deeplink.addProperty("paramThree", overview.toString());
            JsonObject card = wrap("title", course.get("name"));
            card.addProperty("type", "STORE_COURSE");
            card.addProperty("amount", rupees);
            card.add("deeplink", deeplink);
            served.add(card);
        }
        return served;
    }

    private JsonObject saveUtm(JsonObject body) {
        if (str(body, "source").isEmpty() && str(body, "referrerUrl").isEmpty()) {
            throw new ApiException(400, "No campaign data");
        }
        utmPosts.add(body);
        return message(new JsonObject(), "Saved");
    }

    // Parents and the peer challenge

    /** The calls whose path carries an id, and the user hash; null for any other call. */
    private JsonObject parentAndTestCalls(String method, String path, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (method.equals("POST") && p.length == 5 && p[2].equals("students") && p[4].equals("parents")) {
            return addParent(authorize(ex), p[3], body);
        }
        if (method.equals("PUT") && p.length == 4 && p[2].equals("users")) return updateUser(authorize(ex), p[3], body);
        if (method.equals("GET") && p.length == 4 && p[2].equals("users")) return userProfile(authorize(ex), p[3]);
        if (method.equals("POST") && path.equals("/v1/parent/students")) return linkStudent(authorize(ex), body);
        if (method.equals("GET") && path.equals("/v1/user/hash")) return userHash(authorize(ex));
        if (method.equals("POST") && p.length == 5 && p[2].equals("batches") && p[4].equals("access-token")) {
            return batchAccessToken(authorize(ex), p[3]);
        }
        if (method.equals("GET") && p.length == 5 && p[2].equals("batch-tests") && p[4].equals("link")) {
            return testLink(authorize(ex), p[3]);
        }
        if (method.equals("GET") && p.length == 5 && p[2].equals("tests") && p[4].equals("instructions")) {
            return testInstructions(authorize(ex), p[3]);
        }
        return null;
    }

    /** Links the parent with this mobile / e-mail to the student (the parent account is made when there is none). */
    private JsonObject addParent(JsonObject caller, String studentId, JsonObject body) {
        JsonObject student = users.stream().filter(u -> str(u, "studentId").equals(studentId)).findFirst()
                .orElseThrow(() -> new ApiException(404, "No such student"));
        String name = str(body, "name").trim();
        String mobile = normalize(str(body, "mobile"));
        String email = normalize(str(body, "email"));
        if (name.isEmpty()) throw new ApiException(400, "Please enter the parent's name");
        if (mobile.isEmpty() && email.isEmpty()) throw new ApiException(400, "Enter a mobile number or an e-mail address");
        JsonObject parent = findUser(mobile);
        if (parent == null) parent = findUser(email);
        if (parent == null) {
            parent = createUser(name, mobile, email, 2);
            parent.addProperty("signedUp", 0);
            parent.addProperty("countryCode", str(body, "countryCode"));
            parent.addProperty("parentId", parent.get("id").getAsInt() + 100_000);
            parent.add("childIds", new JsonArray());
        } else if (parent.get("type").getAsInt() != 2) {
            throw new ApiException(409, "This mobile number or e-mail belongs to another user");
        }
        if (!parent.has("childIds")) parent.add("childIds", new JsonArray());
        JsonArray children = parent.getAsJsonArray("childIds");
        if (!children.contains(student.get("id"))) children.add(student.get("id"));
        return message(new JsonObject(), "Parent added");
    }

    /** A user's name and contacts, to the user and to those who share a batch, a group or a chat with them. */
    private JsonObject userProfile(JsonObject caller, String id) {
        JsonObject user = users.stream().filter(u -> str(u, "id").equals(id)).findFirst()
                .orElseThrow(() -> new ApiException(404, "No such user"));
        JsonElement me = caller.get("id"), them = user.get("id");
        boolean known = me.equals(them)
                || batchesOf(caller).stream().anyMatch(b -> batchesOf(user).contains(b))
                || groupChats.stream().anyMatch(g -> participantOf(g, me) != null && participantOf(g, them) != null)
                || conversations.stream().anyMatch(c -> (c.get("studentId").equals(me) && c.get("tutorId").equals(them))
                        || (c.get("studentId").equals(them) && c.get("tutorId").equals(me)));
        if (!known) throw new ApiException(403, "You can't see this profile");
        JsonObject d = new JsonObject();
        for (String key : new String[]{"id", "name", "mobile", "email", "type", "imageUrl"}) d.add(key, orNull(user, key));
        return data(d);
    }

    /** Updates a user's name and contacts; [type] must be the user's role. */
    private JsonObject updateUser(JsonObject caller, String id, JsonObject body) {
        JsonObject user = users.stream().filter(u -> str(u, "id").equals(id) && str(u, "type").equals(str(body, "type")))
                .findFirst().orElseThrow(() -> new ApiException(404, "No such user"));
        String name = str(body, "name").trim();
        String mobile = normalize(str(body, "mobile"));
        String email = normalize(str(body, "email"));
        if (name.isEmpty()) throw new ApiException(400, "Please enter the name");
        for (String contact : new String[]{mobile, email}) {
            JsonObject other = findUser(contact);
            if (other != null && other != user) throw new ApiException(409, "This mobile number or e-mail belongs to another user");
        }
        user.addProperty("name", name);
        user.addProperty("mobile", mobile);
        user.addProperty("email", email.isEmpty() ? null : email);
        if (!str(body, "countryCode").isEmpty()) user.addProperty("countryCode", str(body, "countryCode"));
        return message(new JsonObject(), "Saved");
    }

    /** Links the student with this mobile number to the signed-in parent. */
    private JsonObject linkStudent(JsonObject parent, JsonObject body) {
        if (parent.get("type").getAsInt() != 2) throw new ApiException(403, "Only a parent links a student");
        JsonObject student = findUser(normalize(str(body, "mobile")));
        if (student == null || student.get("type").getAsInt() != 1) throw new ApiException(404, "No student has this mobile number");
        if (!parent.has("childIds")) parent.add("childIds", new JsonArray());
        JsonArray children = parent.getAsJsonArray("childIds");
        if (!children.contains(student.get("id"))) children.add(student.get("id"));
        return message(new JsonObject(), "Linked " + str(student, "name"));
    }

    /** A hash that names the user to the web pages without their id: SHA-256 of the uuid and this server's salt. */
    private JsonObject userHash(JsonObject user) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((str(user, "uuid") + ":" + hashSalt).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return data(wrap("userHash", new JsonPrimitive(hex.toString())));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new access token of the user for a batch that has tests. */
    private JsonObject batchAccessToken(JsonObject user, String batchId) {
        boolean known = false;
        for (JsonElement t : seed.getAsJsonArray("batchTests")) known |= str(t.getAsJsonObject(), "batchId").equals(batchId);
        if (!known) throw new ApiException(404, "No such batch");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsInt());
        return data(wrap("accessToken", new JsonPrimitive(token)));
    }

    private JsonObject testLink(JsonObject user, String batchTestId) {
        for (JsonElement t : seed.getAsJsonArray("batchTests")) {
            JsonObject test = t.getAsJsonObject();
            if (!str(test, "batchTestId").equals(batchTestId)) continue;
            JsonObject link = new JsonObject();
            for (String key : new String[]{"onlineTestType", "url", "isNative", "testId", "cmsAccessToken"}) {
                link.add(key, orNull(test, key));
            }
            return wrap("testLink", link);
        }
        throw new ApiException(404, "No such test");
    }

    /** The name and instructions kept for a batch test or a store test, by its test id. */
    private JsonObject testInstructions(JsonObject user, String testId) {
        for (String list : new String[]{"batchTests", "storeTests"}) {
            for (JsonElement t : seed.getAsJsonArray(list)) {
                JsonObject test = t.getAsJsonObject();
                if (!str(test, "testId").equals(testId)) continue;
                JsonObject answer = wrap("name", test.get(test.has("testName") ? "testName" : "name"));
                answer.add("instructions", orNull(test, "instructions"));
                return data(answer);
            }
        }
        throw new ApiException(404, "No such test");
    }

    // Settings, sign-out and custom grading

    /** The account's settings (push, triState, secondTriState: 1 yes, 0 no, -1 not offered); the seed gives each role's start. */
    private JsonObject settingsOf(JsonObject user) {
        return userSettings.computeIfAbsent(user.get("id").getAsInt(), id -> seed.getAsJsonObject("userSettings")
                .getAsJsonObject(String.valueOf(user.get("type").getAsInt())).deepCopy());
    }

    private JsonObject updateSettings(JsonObject user, JsonObject body) {
        JsonObject settings = settingsOf(user);
        for (Map.Entry<String, JsonElement> change : body.entrySet()) {
            JsonElement held = settings.get(change.getKey());
            if (held == null || held.getAsInt() == -1) throw new ApiException(400, "This setting is not available");
            int value = change.getValue().getAsInt();
            if (value != 0 && value != 1) throw new ApiException(400, "A setting is 0 or 1");
            settings.addProperty(change.getKey(), value);
        }
        return settings;
    }

    private JsonObject logout(HttpExchange ex) {
        authorize(ex);
        tokens.remove(ex.getRequestHeaders().getFirst("Authorization").replaceFirst("^Bearer ", "").trim());
        return message(new JsonObject(), "Logged out");
    }

    /** Removes a tutor's account and ends every session of it. */
    private JsonObject deleteAccount(JsonObject user) {
        if (user.get("type").getAsInt() != 3) throw new ApiException(403, "Only a tutor's account is deleted here");
        users.remove(user);
        tokens.values().removeIf(id -> id == user.get("id").getAsInt());
        return message(new JsonObject(), "Account deleted");
    }

    /** The bands as the app reads them: gradeA..gradeF; a band not saved is absent. */
    private JsonObject grading(JsonObject user) {
        JsonObject grades = gradings.getOrDefault(user.get("id").getAsInt(), seed.getAsJsonObject("grading"));
        JsonObject answer = new JsonObject();
        grades.entrySet().forEach(e -> answer.add("grade" + e.getKey(), e.getValue().deepCopy()));
        return answer;
    }

    private JsonObject saveGrading(JsonObject user, JsonObject body) {
        JsonObject grades = body.has("grades") && body.get("grades").isJsonObject() ? body.getAsJsonObject("grades") : null;
        if (grades == null || !grades.has("A")) throw new ApiException(400, "No grades");
        for (Map.Entry<String, JsonElement> band : grades.entrySet()) {
            JsonObject b = band.getValue().getAsJsonObject();
            if (!"ABCDEF".contains(band.getKey()) || band.getKey().length() != 1 || !b.has("min") || !b.has("max")) {
                throw new ApiException(400, "Unknown grade " + band.getKey());
            }
        }
        gradings.put(user.get("id").getAsInt(), grades.deepCopy());
        return message(new JsonObject(), "Grades saved");
    }

    // Side drawer: the role's options, the active survey

    /** The organisation block with the drawer options of the user's role ({name}, {imageUrl} filled from the user). */
    private JsonObject orgFor(JsonObject user) {
        JsonObject org = org();
        String[] roles = {"guest", "student", "parent", "tutor"};
        int type = user.get("type").isJsonNull() ? -1 : user.get("type").getAsInt();
        JsonElement options = type < 0 || type >= roles.length ? null : seed.getAsJsonObject("drawerOptions").get(roles[type]);
        JsonArray filled = new JsonArray();
        if (options != null) {
            for (JsonElement option : options.getAsJsonArray()) {
                boolean perBatch = option.getAsJsonObject().has("forEachBatch");
                for (JsonObject batch : perBatch ? batchesOf(user) : java.util.Collections.singletonList(new JsonObject())) {
                    JsonObject o = option.getAsJsonObject().deepCopy();
                    o.remove("forEachBatch");
                    JsonObject link = o.getAsJsonObject("deeplinkModel");
                    for (String key : new ArrayList<>(link.keySet())) {
                        String value = str(link, key);
                        if (value.startsWith("{batch.")) link.add(key, orNull(batch, value.substring(7, value.length() - 1)));
                        else if (value.startsWith("{freeTest.")) link.addProperty(key, freeTestJson(value.substring(10, value.length() - 1)));
                        else if (value.matches("\\{\\w+}")) link.add(key, orNull(user, value.substring(1, value.length() - 1)));
                    }
                    if (perBatch) o.addProperty("displayName", str(o, "displayName").replace("{batch.name}", str(batch, "name")));
                    filled.add(o);
                }
            }
        }
        org.add("drawerOptions", filled);
        return org;
    }

    /** The batches the user teaches or studies in (an option marked forEachBatch is served once per batch, {batch.x} filled). */
    private List<JsonObject> batchesOf(JsonObject user) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject batch : batches) {
            if (batch.get("tutorUserId").equals(user.get("id")) || batch.getAsJsonArray("studentIds").contains(user.get("id"))
                    || coOwnerOf(batch, user) != null) mine.add(batch);
        }
        return mine;
    }

    /** The first survey for the user's role; 403 while the organisation has surveys off, 404 when none is open. */
    private JsonObject activeSurvey(JsonObject user) {
        if (org().get("surveyEnabled").getAsInt() != 1) throw new ApiException(403, "Surveys are turned off");
        for (JsonElement survey : seed.getAsJsonArray("surveys")) {
            JsonObject s = survey.getAsJsonObject();
            if (s.getAsJsonArray("roles").contains(user.get("type"))) return data(wrap("deeplink", s.get("deeplink").deepCopy()));
        }
        throw new ApiException(404, "No survey is open for you right now");
    }

    // Recharges: SMS (priced in paise per SMS) and live-class hours (rupees per hour), both plus tax

    private JsonObject smsDetails(JsonObject tutor) {
        JsonObject plan = seed.getAsJsonObject("rechargePlans").getAsJsonObject("sms");
        JsonObject details = new JsonObject();
        for (String key : new String[]{"minimumSMS", "perSmsCost", "tax", "text"}) details.add(key, plan.get(key));
        details.add("smsLeft", credits.get("smsLeft"));
        return data(details);
    }

    private JsonObject liveDetails(JsonObject tutor) {
        JsonObject plan = seed.getAsJsonObject("rechargePlans").getAsJsonObject("live");
        JsonObject details = new JsonObject();
        for (String key : new String[]{"minimumLive", "perLiveCost", "tax", "text"}) details.add(key, plan.get(key));
        details.add("negativeCredits", credits.get("negativeLiveHours"));
        details.addProperty("durationLeft", credits.get("liveHoursLeft").getAsLong() + " hrs");
        return data(details);
    }

    private JsonObject rechargeSms(JsonObject tutor, JsonObject body) {
        JsonObject plan = seed.getAsJsonObject("rechargePlans").getAsJsonObject("sms");
        long count = checkRecharge(body, plan.get("minimumSMS").getAsLong(), plan.get("perSmsCost").getAsDouble(), plan.get("tax").getAsDouble());
        credits.addProperty("smsLeft", credits.get("smsLeft").getAsLong() + count);
        return message(new JsonObject(), "SMS recharged");
    }

    /** Hours owed (negative credits) are paid off first: the minimum covers them. */
    private JsonObject rechargeLive(JsonObject tutor, JsonObject body) {
        JsonObject plan = seed.getAsJsonObject("rechargePlans").getAsJsonObject("live");
        long owed = credits.get("negativeLiveHours").getAsLong();
        long hours = checkRecharge(body, plan.get("minimumLive").getAsLong() + owed, plan.get("perLiveCost").getAsDouble() * 100, plan.get("tax").getAsDouble());
        credits.addProperty("liveHoursLeft", credits.get("liveHoursLeft").getAsLong() + hours - owed);
        credits.addProperty("negativeLiveHours", 0);
        return message(new JsonObject(), "Live class hours recharged");
    }

    /** Checks a paid recharge (count, a payment used once, the amount in paise within rounding) and returns its count. */
    private long checkRecharge(JsonObject body, long minimum, double paisePerUnit, double taxPercent) {
        long count = body.has("count") ? body.get("count").getAsLong() : 0;
        String paymentId = str(body, "paymentId");
        if (count < minimum) throw new ApiException(400, "The minimum recharge is " + minimum);
        if (paymentId.isEmpty()) throw new ApiException(400, "No payment was made");
        if (rechargePayments.contains(paymentId)) throw new ApiException(409, "This payment was already used");
        double expected = count * paisePerUnit * (1 + taxPercent / 100);
        if (!body.has("amount") || Math.abs(body.get("amount").getAsLong() - expected) > 2) {
            throw new ApiException(400, "The amount paid does not match the price");
        }
        rechargePayments.add(paymentId);
        return count;
    }

    // Fees: fee settings and EzCredit, the organisation's batches, fee structures, caretakers' tutors, unpaid instalments

    /** The fee calls; null for any other call. */
    private JsonObject feeCalls(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (method.equals("PUT") && p.length == 5 && p[2].equals("fees") && p[3].equals("structures")) {
            return saveFeeStructure(feeTutor(ex), body, p[4]);
        }
        switch (method + " " + path) {
            case "GET /v1/fees/settings":
                authorize(ex);
                checkOrg(q.get("orgId"), null);
                return data(wrap("feeSettings", feeSettings.deepCopy()));
            case "PUT /v1/fees/ezcred-settings": return updateEzCredit(feeTutor(ex), q, body);
            case "GET /v1/org/batches": return orgBatches(feeTutor(ex), q);
            case "POST /v1/fees/structures": return saveFeeStructure(feeTutor(ex), body, null);
            case "GET /v1/caretaker/tutors": return caretakerTutors(feeTutor(ex));
            case "GET /v1/fees/instalments": return instalments(authorize(ex), q);
            case "GET /v1/fees/students": return feeStudents(actingFor(feeTutor(ex), q.get("adminId")));
            case "POST /v1/fees/records": return recordFee(actingFor(feeTutor(ex), q.get("adminId")), body);
            default: return null;
        }
    }

    private JsonObject feeTutor(HttpExchange ex) {
        return tutor(authorize(ex), "Only tutors manage fees");
    }

    /** The tutor the caller acts for: the caller, or ([tutorId]) a tutor in the caller's care. */
    private JsonObject actingFor(JsonObject caller, String tutorId) {
        if (tutorId == null || tutorId.equals(str(caller, "id"))) return caller;
        if (!caller.has("caretakerOf") || !caller.getAsJsonArray("caretakerOf").contains(new JsonPrimitive(parseIntOr0(tutorId)))) {
            throw new ApiException(403, "You are not this tutor's caretaker");
        }
        return users.stream().filter(u -> str(u, "id").equals(tutorId)).findFirst()
                .orElseThrow(() -> new ApiException(404, "No such tutor"));
    }

    /** Turns EzCredit EMI on or off for the organisation's fees (for a tutor in the caller's care with adminId). */
    private JsonObject updateEzCredit(JsonObject tutor, Map<String, String> q, JsonObject body) {
        if (body.has("orgId")) checkOrg(str(body, "orgId"), null);
        if (q.containsKey("adminId")) actingFor(tutor, q.get("adminId"));
        if (!str(body, "id").equals(str(feeSettings, "id"))) throw new ApiException(404, "No such fee settings");
        if (feeSettings.get("orgEMIAllowed").getAsInt() != 1) throw new ApiException(403, "EMI is not available for this organisation");
        int available = body.has("ezEMIAvailable") ? body.get("ezEMIAvailable").getAsInt() : -1;
        if (available != 0 && available != 1) throw new ApiException(400, "EzCredit EMI is on (1) or off (0)");
        feeSettings.addProperty("ezEMIAvailable", available);
        return message(new JsonObject(), available == 1 ? "EzCredit EMI turned on" : "EzCredit EMI turned off");
    }

    private JsonObject orgBatches(JsonObject tutor, Map<String, String> q) {
        checkOrg(q.get("orgId"), null);
        JsonArray list = new JsonArray();
        for (JsonObject batch : batches) {
            JsonObject b = new JsonObject();
            b.add("batchId", batch.get("batchId"));
            b.add("name", batch.get("name"));
            b.add("batchCode", batch.get("code"));
            b.add("ownerId", batch.get("tutorUserId"));
            list.add(b);
        }
        return data(wrap("batchesList", list));
    }

    /** Checks and stores a fee structure (a new one, or the one with [id]); answers with it as stored. */
    private JsonObject saveFeeStructure(JsonObject tutor, JsonObject body, String id) {
        JsonObject held = null;
        if (id != null) {
            held = feeStructures.stream().filter(f -> str(f, "id").equals(id)).findFirst()
                    .orElseThrow(() -> new ApiException(404, "No such fee structure"));
            actingFor(tutor, str(held, "ownerUserId"));
        }
        String name = str(body, "name").trim();
        double amount = body.has("amount") ? body.get("amount").getAsDouble() : 0;
        JsonArray instalments = body.has("instalments") && body.get("instalments").isJsonArray() ? body.getAsJsonArray("instalments") : new JsonArray();
        int taxType = body.has("taxType") ? body.get("taxType").getAsInt() : -1;
        int ezEmi = body.has("ezEMIAllowed") && !body.get("ezEMIAllowed").isJsonNull() ? body.get("ezEMIAllowed").getAsInt() : 0;
        if (name.isEmpty()) throw new ApiException(400, "Please enter a valid template name");
        if (amount < 1) throw new ApiException(400, "Please enter a valid fee amount");
        if (instalments.size() == 0) throw new ApiException(400, "Instalments should be more than 0");
        if (taxType < 0 || taxType > 2) throw new ApiException(400, "Unknown tax type");
        JsonArray savedInstalments = new JsonArray();
        long sum = 0;
        for (JsonElement i : instalments) {
            JsonObject in = i.getAsJsonObject();
            long part = in.get("amount").getAsLong();
            if (part < 0) throw new ApiException(400, "An instalment cannot be negative");
            sum += part;
            JsonObject out = new JsonObject();
            out.addProperty("amount", part);
            out.add("trigger", orNull(in, "trigger"));
            out.add("triggerValue", orNull(in, "triggerValue"));
            savedInstalments.add(out);
        }
        if (Math.abs(sum - amount) >= 1) throw new ApiException(400, "The instalments do not add up to the fee");
        JsonArray savedBatches = new JsonArray();
        JsonArray batchIds = body.has("batchIds") && body.get("batchIds").isJsonArray() ? body.getAsJsonArray("batchIds") : new JsonArray();
        for (JsonElement b : batchIds) {
            JsonElement batchId = b.isJsonObject() ? b.getAsJsonObject().get("batchId") : b;
            JsonObject batch = batches.stream().filter(x -> x.get("batchId").equals(batchId)).findFirst()
                    .orElseThrow(() -> new ApiException(400, "No such batch"));
            JsonObject out = new JsonObject();
            out.add("batchId", batch.get("batchId"));
            out.add("name", batch.get("name"));
            savedBatches.add(out);
        }
        if (savedBatches.size() == 0) throw new ApiException(400, "Select at least one batch");
        if (ezEmi == 1) {
            if (feeSettings.get("ezEMIAvailable").getAsInt() != 1) throw new ApiException(400, "EzCredit EMI is turned off");
            if (amount < 15000) throw new ApiException(400, "EzCredit needs a fee of at least 15000");
            if (savedInstalments.size() != 1) throw new ApiException(400, "EzCredit needs a single instalment");
        }
        JsonObject structure = new JsonObject();
        structure.addProperty("id", held != null ? held.get("id").getAsInt() : nextId++);
        structure.addProperty("name", name);
        structure.addProperty("amount", amount);
        structure.add("instalments", savedInstalments);
        structure.add("paymentType", orNull(body, "paymentType"));
        structure.addProperty("taxType", taxType);
        structure.add("autoStructure", orNull(body, "autoStructure"));
        structure.add("batchIds", savedBatches);
        structure.addProperty("ezEMIAllowed", ezEmi);
        structure.add("ownerUserId", held != null ? held.get("ownerUserId") : tutor.get("id"));
        if (held != null) feeStructures.set(feeStructures.indexOf(held), structure);
        else feeStructures.add(structure);
        JsonObject answer = structure.deepCopy();
        answer.remove("ownerUserId");
        return message(data(wrap("feeStructure", answer)), held != null ? "Fee structure updated" : "Fee structure created");
    }

    /** The tutors in the caller's care (none for a tutor who is no caretaker). */
    private JsonObject caretakerTutors(JsonObject caller) {
        JsonArray tutors = new JsonArray();
        JsonArray care = caller.has("caretakerOf") ? caller.getAsJsonArray("caretakerOf") : new JsonArray();
        for (JsonObject user : users) {
            if (!care.contains(user.get("id"))) continue;
            JsonObject t = new JsonObject();
            for (String key : new String[]{"id", "name", "mobile", "email", "type", "imageUrl"}) t.add(key, orNull(user, key));
            tutors.add(t);
        }
        JsonObject answer = new JsonObject();
        answer.add("tutors", tutors);
        return answer;
    }

    /** The students of the tutor's batches, each once. */
    private JsonObject feeStudents(JsonObject tutor) {
        JsonArray list = new JsonArray();
        Set<JsonElement> seen = new HashSet<>();
        for (JsonObject batch : batches) {
            if (!batch.get("tutorUserId").equals(tutor.get("id"))) continue;
            batch.getAsJsonArray("studentIds").forEach(id -> { if (seen.add(id)) list.add(studentOf(id)); });
        }
        return data(list);
    }

    /**
     * Stores a fee record as fee records of each student (of the tutor's batches) chosen, one per instalment of the
     * tutor's fee structure, due from the record's date on; the discount comes off the first instalments in turn.
     */
    private JsonObject recordFee(JsonObject tutor, JsonObject body) {
        JsonArray studentIds = body.has("studentIds") ? body.getAsJsonArray("studentIds") : new JsonArray();
        if (studentIds.isEmpty()) throw new ApiException(400, "Select at least one student");
        String structureId = body.has("feeStructure") && body.get("feeStructure").isJsonObject() ? str(body.getAsJsonObject("feeStructure"), "id") : "";
        JsonObject structure = feeStructures.stream().filter(f -> str(f, "id").equals(structureId) && f.get("ownerUserId").equals(tutor.get("id")))
                .findFirst().orElseThrow(() -> new ApiException(400, "Select a fee structure"));
        String name = str(body, "name").trim().isEmpty() ? str(structure, "name") : str(body, "name").trim();
        int taxType = body.has("taxType") && !body.get("taxType").isJsonNull() ? body.get("taxType").getAsInt() : structure.get("taxType").getAsInt();
        if (taxType < 0 || taxType > 2) throw new ApiException(400, "Unknown tax type");
        double discount = body.has("discount") ? body.get("discount").getAsDouble() : 0;
        if (discount < 0 || discount > structure.get("amount").getAsDouble()) throw new ApiException(400, "The discount must be between 0 and the fee");
        int ezEmi = body.has("ezEMIAvailable") ? body.get("ezEMIAvailable").getAsInt() : 0;
        if (ezEmi == 1 && feeSettings.get("ezEMIAvailable").getAsInt() != 1) throw new ApiException(400, "EzCredit EMI is turned off");
        java.time.LocalDate date = java.time.LocalDate.parse(str(body, "date"));
        List<JsonObject> made = new ArrayList<>();
        for (JsonElement studentId : studentIds) {
            JsonObject student = users.stream().filter(u -> studentId.equals(u.get("studentId")) && batches.stream().anyMatch(b ->
                    b.get("tutorUserId").equals(tutor.get("id")) && b.getAsJsonArray("studentIds").contains(u.get("id"))))
                    .findFirst().orElseThrow(() -> new ApiException(400, "Not a student of your batches"));
            double left = discount;
            int number = 0;
            for (JsonElement i : structure.getAsJsonArray("instalments")) {
                JsonObject instalment = i.getAsJsonObject();
                double off = Math.min(left, instalment.get("amount").getAsDouble());
                left -= off;
                long after = instalment.get("triggerValue").isJsonNull() ? 0 : instalment.get("triggerValue").getAsLong();
                java.time.LocalDate due = str(instalment, "trigger").equals("NUMBER_OF_MONTHS_AFTER_DOJ") ? date.plusMonths(after)
                        : str(instalment, "trigger").equals("NUMBER_OF_DAYS_AFTER_DOJ") ? date.plusDays(after) : date;
                JsonObject record = new JsonObject();
                record.addProperty("id", nextId++);
                record.add("tutorUserId", tutor.get("id"));
                record.add("studentUserId", student.get("id"));
                record.addProperty("transactionName", name);
                record.addProperty("discountedAmount", instalment.get("amount").getAsDouble() - off);
                record.addProperty("taxType", taxType);
                record.add("taxValue", taxType == 0 ? new JsonPrimitive(0) : feeSettings.get("taxPercent"));
                record.addProperty("instalmentNumber", ++number);
                record.addProperty("isActive", 1);
                record.addProperty("dueAt", due.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli());
                record.addProperty("paid", false);
                record.addProperty("ezEMIActive", ezEmi);
                record.add("handlingChargeOnStudent", orNull(body, "handlingChargeOnStudent"));
                made.add(record);
            }
        }
        feeRecords.addAll(made);
        return message(new JsonObject(), made.size() + " instalments recorded");
    }

    /**
     * Unpaid instalments due before now (status overdue) or after (upcoming), earliest first: of the
     * students of the tutor the caller acts for (tutorId), or of a parent's children.
     */
    private JsonObject instalments(JsonObject user, Map<String, String> q) {
        String status = q.getOrDefault("status", "");
        if (!status.equals("overdue") && !status.equals("upcoming")) throw new ApiException(400, "Unknown status");
        int type = user.get("type").getAsInt();
        java.util.function.Predicate<JsonObject> mine;
        if (type == 3) {
            JsonElement tutorId = actingFor(user, q.get("tutorId")).get("id");
            mine = r -> r.get("tutorUserId").equals(tutorId);
        } else if (type == 2) {
            JsonArray children = user.has("childIds") ? user.getAsJsonArray("childIds") : new JsonArray();
            mine = r -> children.contains(r.get("studentUserId"));
        } else {
            throw new ApiException(403, "Only tutors and parents see fee instalments");
        }
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter
                .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);
        long now = System.currentTimeMillis();
        List<JsonObject> due = new ArrayList<>();
        for (JsonObject record : feeRecords) {
            long dueAt = record.has("dueAt") ? record.get("dueAt").getAsLong() : startedAt + record.get("dueInDays").getAsLong() * 24 * 3600 * 1000;
            if (!mine.test(record) || record.get("paid").getAsBoolean() || (dueAt < now) != status.equals("overdue")) continue;
            JsonObject t = new JsonObject();
            for (String key : new String[]{"id", "transactionName", "discountedAmount", "taxType", "taxValue", "instalmentNumber", "isActive", "ezEMIActive"}) {
                t.add(key, record.get(key));
            }
            t.addProperty("dueDate", format.format(java.time.Instant.ofEpochMilli(dueAt)));
            JsonObject student = users.stream().filter(u -> u.get("id").equals(record.get("studentUserId"))).findFirst()
                    .orElseThrow(() -> new ApiException(500, "A fee record names an unknown student"));
            JsonObject s = new JsonObject();
            s.add("studentId", student.get("studentId"));
            s.add("name", student.get("name"));
            t.add("student", s);
            due.add(t);
        }
        due.sort(java.util.Comparator.comparing(t -> str(t, "dueDate")));
        JsonArray list = new JsonArray();
        due.forEach(list::add);
        return data(list);
    }

    // Credits recharge with coins: SMS and e-mails (paise each), live hours (rupees each), paid online and / or with
    // coins (coinsPerPaise paise each); the app charges whole rupees

    private JsonObject rechargeHeader(JsonObject tutor) {
        JsonObject header = new JsonObject();
        header.add("smsCount", credits.get("smsLeft"));
        header.add("emailCount", credits.get("emailLeft"));
        header.add("liveCreditCount", credits.get("liveHoursLeft"));
        return data(header);
    }

    private JsonObject creditDetails(JsonObject tutor, String type) {
        JsonObject coins = seed.getAsJsonObject("coins");
        JsonObject details;
        if (type.equals("live")) {
            details = liveDetails(tutor).getAsJsonObject("data");
            details.add("coinsPerLiveHour", coins.get("coinsPerLiveHour"));
        } else if (type.equals("sms")) {
            details = smsDetails(tutor).getAsJsonObject("data");
            details.add("coinsPerSms", coins.get("coinsPerSms"));
        } else if (type.equals("email")) {
            JsonObject plan = seed.getAsJsonObject("rechargePlans").getAsJsonObject("email");
            details = new JsonObject();
            details.add("minimumSMS", plan.get("minimumEmail"));
            details.add("perSmsCost", plan.get("perEmailCost"));
            details.add("tax", plan.get("tax"));
            details.add("text", plan.get("text"));
            details.add("smsLeft", credits.get("emailLeft"));
            details.add("coinsPerSms", coins.get("coinsPerEmail"));
        } else {
            throw new ApiException(400, "Unknown recharge type");
        }
        details.add("iconUrl", coins.get("iconUrl"));
        details.add("coinsAvailable", credits.get("coins"));
        details.add("coinsPerPaise", coins.get("coinsPerPaise"));
        return data(details);
    }

    /**
     * Checks the count, the coins (held, and worth what the app says) and the payment (used once, needed unless the
     * coins cover all), and that payment plus coins make the price within the app's rounding; then spends the coins
     * and tops up the credits. Live hours owed are paid off first, as in the live recharge.
     */
    private JsonObject completeRecharge(JsonObject tutor, JsonObject body) {
        String type = str(body, "type");
        JsonObject plans = seed.getAsJsonObject("rechargePlans");
        long minimum, owed = 0;
        double paisePerUnit, tax;
        if (type.equals("live")) {
            owed = credits.get("negativeLiveHours").getAsLong();
            minimum = plans.getAsJsonObject("live").get("minimumLive").getAsLong() + owed;
            paisePerUnit = plans.getAsJsonObject("live").get("perLiveCost").getAsDouble() * 100;
            tax = plans.getAsJsonObject("live").get("tax").getAsDouble();
        } else if (type.equals("sms") || type.equals("email")) {
            JsonObject plan = plans.getAsJsonObject(type);
            minimum = plan.get(type.equals("sms") ? "minimumSMS" : "minimumEmail").getAsLong();
            paisePerUnit = plan.get(type.equals("sms") ? "perSmsCost" : "perEmailCost").getAsDouble();
            tax = plan.get("tax").getAsDouble();
        } else {
            throw new ApiException(400, "Unknown recharge type");
        }
        long count = body.has("count") && !body.get("count").isJsonNull() ? body.get("count").getAsLong() : 0;
        long paid = body.has("amount") ? body.get("amount").getAsLong() : 0;
        long coinsToUse = body.has("coinsToUse") ? body.get("coinsToUse").getAsLong() : 0;
        long coinsPaise = body.has("coinsPaise") && !body.get("coinsPaise").isJsonNull() ? body.get("coinsPaise").getAsLong() : 0;
        String paymentId = str(body, "paymentId");
        if (count < minimum) throw new ApiException(400, "The minimum recharge is " + minimum);
        if (coinsToUse < 0 || coinsToUse > credits.get("coins").getAsLong()) throw new ApiException(400, "Not enough coins");
        if (coinsPaise != coinsToUse * seed.getAsJsonObject("coins").get("coinsPerPaise").getAsLong()) {
            throw new ApiException(400, "The coins' value does not match");
        }
        if (paid > 0 && paymentId.isEmpty()) throw new ApiException(400, "No payment was made");
        if (rechargePayments.contains(paymentId)) throw new ApiException(409, "This payment was already used");
        double price = count * paisePerUnit * (1 + tax / 100);
        if (paid < 0 || Math.abs(paid + coinsPaise - price) > 200) throw new ApiException(400, "The amount paid does not match the price");
        if (!paymentId.isEmpty()) rechargePayments.add(paymentId);
        credits.addProperty("coins", credits.get("coins").getAsLong() - coinsToUse);
        if (type.equals("live")) {
            credits.addProperty("liveHoursLeft", credits.get("liveHoursLeft").getAsLong() + count - owed);
            credits.addProperty("negativeLiveHours", 0);
        } else {
            String key = type.equals("sms") ? "smsLeft" : "emailLeft";
            credits.addProperty(key, credits.get(key).getAsLong() + count);
        }
        return message(new JsonObject(), "Recharged");
    }

    // Coupon students: the organisation's students (their bought courses, their batches), searched and filtered;
    // a coupon's students are what its log of choices (FILTER, SEARCH, CHECK, UNCHECK, SELECT_ALL, DESELECT_ALL) leaves

    private static final int COUPON_STUDENTS_PAGE = 20;

    private JsonObject couponTutor(HttpExchange ex) {
        return tutor(authorize(ex), "Only tutors manage coupons");
    }

    private Map<String, JsonObject> coupons() {
        if (coupons.isEmpty()) {
            seed.getAsJsonObject("store").getAsJsonArray("coupons")
                    .forEach(c -> coupons.put(str(c.getAsJsonObject(), "code"), c.getAsJsonObject().deepCopy()));
        }
        return coupons;
    }

    /** The students matching a search (name or mobile) and filters (courseId / batchId: "[id,id]"), as rows. */
    private List<JsonObject> matchingStudents(String search, Map<String, String> filters) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject user : users) {
            if (!user.has("studentId") || user.get("type").getAsInt() != 1) continue;
            JsonArray courses = new JsonArray(), courseIds = new JsonArray(), batchNames = new JsonArray(), batchIds = new JsonArray();
            for (JsonElement p : seed.getAsJsonArray("coursePurchases")) {
                if (p.getAsJsonObject().get("studentId").equals(user.get("studentId"))) {
                    JsonObject course = course(p.getAsJsonObject().get("courseId").getAsInt());
                    courses.add(course.get("name"));
                    courseIds.add(course.get("courseId").getAsString());
                }
            }
            for (JsonObject batch : batches) {
                if (batch.getAsJsonArray("studentIds").contains(user.get("id"))) {
                    batchNames.add(batch.get("name"));
                    batchIds.add(batch.get("batchId").getAsString());
                }
            }
            String q = search == null ? "" : search.trim().toLowerCase();
            if (!q.isEmpty() && !str(user, "name").toLowerCase().contains(q) && !str(user, "mobile").contains(q)) continue;
            if (!matchesFilter(filters.get("courseId"), courseIds) || !matchesFilter(filters.get("batchId"), batchIds)) continue;
            JsonObject row = new JsonObject();
            row.add("id", user.get("studentId"));
            row.add("name", user.get("name"));
            row.add("courses", courses);
            row.add("batches", batchNames);
            rows.add(row);
        }
        return rows;
    }

    private static boolean matchesFilter(String filter, JsonArray ids) {
        if (filter == null || filter.replaceAll("[\\[\\]\\s\"]", "").isEmpty()) return true;
        for (String id : filter.replaceAll("[\\[\\]\\s\"]", "").split(",")) {
            if (ids.contains(new JsonPrimitive(id))) return true;
        }
        return false;
    }

    private JsonObject couponStudents(JsonObject tutor, Map<String, String> q) {
        List<JsonObject> rows = matchingStudents(q.get("search"), q);
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JsonArray slice = new JsonArray();
        rows.stream().skip((long) (page - 1) * COUPON_STUDENTS_PAGE).limit(COUPON_STUDENTS_PAGE).forEach(slice::add);
        JsonObject data = new JsonObject();
        data.addProperty("eligibleCount", rows.size());
        data.add("eligibleIds", slice);
        return data(data);
    }

    private JsonObject couponFilters(JsonObject tutor) {
        JsonArray courses = new JsonArray(), taught = new JsonArray();
        for (JsonElement c : seed.getAsJsonObject("store").getAsJsonArray("courses")) {
            courses.add(filterItem(c.getAsJsonObject().get("courseId").getAsString(), c.getAsJsonObject().get("name")));
        }
        for (JsonObject batch : batchesOf(tutor)) taught.add(filterItem(batch.get("batchId").getAsString(), batch.get("name")));
        JsonArray filters = new JsonArray();
        filters.add(filter("courseId", "Courses", courses));
        filters.add(filter("batchId", "Batches", taught));
        return data(wrap("filters", filters));
    }

    private static JsonObject filterItem(String key, JsonElement name) {
        JsonObject item = new JsonObject();
        item.addProperty("key", key);
        item.add("name", name);
        return item;
    }

    private static JsonObject filter(String key, String name, JsonArray items) {
        JsonObject filter = new JsonObject();
        filter.addProperty("key", key);
        filter.addProperty("type", "multi");
        filter.addProperty("name", name);
        filter.add("items", items);
        filter.add("selectedItems", new JsonObject());
        return filter;
    }

    /** The students a log of choices leaves chosen: all students to start with, then each choice in turn. */
    private JsonArray chosenStudents(JsonArray log) {
        Map<String, String> filters = new HashMap<>();
        String search = null;
        Set<Integer> chosen = new java.util.LinkedHashSet<>();
        matchingStudents(null, filters).forEach(r -> chosen.add(r.get("id").getAsInt()));
        for (JsonElement e : log) {
            String data = str(e.getAsJsonObject(), "data");
            switch (str(e.getAsJsonObject(), "event")) {
                case "FILTER":
                    JsonObject f = JsonParser.parseString(data).getAsJsonObject();
                    filters.put("courseId", f.has("courses") ? f.get("courses").toString() : "");
                    filters.put("batchId", f.has("batches") ? f.get("batches").toString() : "");
                    chosen.clear();
                    matchingStudents(search, filters).forEach(r -> chosen.add(r.get("id").getAsInt()));
                    break;
                case "SEARCH":
                    search = data;
                    chosen.clear();
                    matchingStudents(search, filters).forEach(r -> chosen.add(r.get("id").getAsInt()));
                    break;
                case "SELECT_ALL":
                    matchingStudents(search, filters).forEach(r -> chosen.add(r.get("id").getAsInt()));
                    break;
                case "DESELECT_ALL":
                    matchingStudents(search, filters).forEach(r -> chosen.remove(r.get("id").getAsInt()));
                    break;
                case "CHECK":
                    chosen.add(Integer.parseInt(data));
                    break;
                case "UNCHECK":
                    chosen.remove((Integer) Integer.parseInt(data));
                    break;
                default:
                    break;
            }
        }
        JsonArray ids = new JsonArray();
        chosen.forEach(ids::add);
        return ids;
    }

    /** Stores a new coupon (no code: one is given) or an edit of one; without a log every student may use it. */
    private JsonObject saveCoupon(JsonObject tutor, JsonObject body, boolean edit) {
        String code = str(body, "code").trim();
        if (code.isEmpty() && !edit) code = "CPN" + nextId++;
        JsonObject coupon = coupons().get(code);
        if (edit && coupon == null) throw new ApiException(404, "No such coupon");
        if (!edit && coupon != null) throw new ApiException(409, "A coupon with this code already exists");
        if (coupon == null) {
            coupon = new JsonObject();
            coupon.add("tutorUserId", tutor.get("id"));
            coupons.put(code, coupon);
        }
        for (String key : body.keySet()) coupon.add(key, body.get(key).deepCopy());
        coupon.addProperty("code", code);
        JsonElement log = body.get("appliedFiltersUsers");
        coupon.add("studentIds", log == null || log.isJsonNull() ? JsonNull.INSTANCE : chosenStudents(log.getAsJsonArray()));
        return data(wrap("coupon", coupon.deepCopy()));
    }

    private JsonObject updateCouponStudents(JsonObject tutor, JsonObject body) {
        JsonObject coupon = coupons().get(str(body, "code"));
        if (coupon == null) throw new ApiException(404, "No such coupon");
        JsonArray log = body.getAsJsonArray("eventLog");
        coupon.add("studentsLog", log.deepCopy());
        coupon.add("studentIds", chosenStudents(log));
        return data(wrap("coupon", coupon.deepCopy()));
    }

    /** The coupon kept under [code]: its discount, validity and the number of students it applies to (without a list, all). */
    private JsonObject couponDetails(JsonObject tutor, String code) {
        JsonObject coupon = coupons().get(code);
        if (coupon == null) throw new ApiException(404, "No such coupon");
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.add("percentOff", orNull(coupon, "percentOff"));
        answer.add("validTill", orNull(coupon, "validTill"));
        answer.addProperty("studentCount", coupon.has("studentIds") && coupon.get("studentIds").isJsonArray()
                ? coupon.getAsJsonArray("studentIds").size() : matchingStudents(null, new HashMap<>()).size());
        return data(wrap("coupon", answer));
    }

    // Student home

    private JsonObject home() {
        return seed.getAsJsonObject("studentHome");
    }

    /** Roadblocks, toolbar items, the app-sharing prompt and whether the student may still pick chat categories. */
    private JsonObject homeData(JsonObject user) {
        JsonObject data = new JsonObject();
        data.add("roadblocks", home().get("roadblocks").deepCopy());
        data.add("toolbarItems", home().get("toolbarItems").deepCopy());
        JsonObject sharing = home().getAsJsonObject("appSharing").deepCopy();
        JsonObject org = org();
        sharing.addProperty("shareMessage", str(user, "name") + " invites you to learn with " + str(org, "orgName")
                + (str(org, "appUrl").isEmpty() ? "" : ": " + str(org, "appUrl")));
        data.add("appSharing", sharing);
        data.addProperty("isCategoryChatAllowed", !home().getAsJsonArray("chatCategories").isEmpty()
                && !user.has("chatCategories"));
        return data(data);
    }

    private JsonObject stickyCardFor(JsonObject user) {
        for (JsonElement e : home().getAsJsonArray("stickyCards")) {
            JsonObject card = e.getAsJsonObject();
            if (card.get("userId").getAsInt() == user.get("id").getAsInt()
                    && !dismissedCards.contains(user.get("id") + ":" + card.get("checkoutId").getAsString())) return card;
        }
        return null;
    }

    /** The course card the student has not dismissed: "Buy now" carries the checkout deeplink of its course. */
    private JsonObject stickyCard(JsonObject user) {
        JsonObject sticky = stickyCardFor(user);
        if (sticky == null) return data(JsonNull.INSTANCE);
        JsonObject course = course(sticky.get("courseId").getAsInt());
        String coupon = str(sticky, "couponCode");
        JsonObject info = new JsonObject();
        info.add("courseName", course.get("name"));
        info.addProperty("couponCode", coupon.isEmpty() ? null : coupon);
        info.addProperty("isCouponApplied", coupon.isEmpty() ? 0 : 1);
        info.addProperty("currentAmount", coupon.isEmpty() ? course.get("amount").getAsLong()
                : discounted(course.get("amount").getAsLong(), coupon(coupon)));
        JsonArray courseList = new JsonArray();
        courseList.add(course.get("courseId"));
        info.add("courseList", courseList);
        info.addProperty("courseStringArray", courseList.toString());
        JsonObject card = new JsonObject();
        card.add("title", course.get("name"));
        card.addProperty("titleColor", "#FFFFFF");
        card.add("imageUrl", orNull(course, "imageUrl"));
        card.add("emblem1", sticky.get("emblem").deepCopy());
        card.add("cta", wrap("deeplink", deeplink("COURSE_OVERVIEW_WEBVIEW", baseUrl() + "store/courses/" + course.get("courseId"), null, null, null)));
        JsonObject cta2 = sticky.getAsJsonObject("buyNow").deepCopy();
        cta2.add("deeplink", deeplink("PAYMENT_CHECKOUT", null, "COURSE", info.toString(), str(sticky, "checkoutId")));
        card.add("cta2", cta2);
        JsonObject data = new JsonObject();
        data.add("bgColor", sticky.get("bgColor"));
        data.add("card", card);
        return data(data);
    }

    private JsonObject dismissStickyCard(JsonObject user) {
        JsonObject sticky = stickyCardFor(user);
        if (sticky == null) throw new ApiException(404, "No card to dismiss");
        dismissedCards.add(user.get("id") + ":" + sticky.get("checkoutId").getAsString());
        return message(new JsonObject(), "We won't show this course here again");
    }

    private JsonObject findBatch(String code) {
        return batches.stream().filter(b -> str(b, "code").equalsIgnoreCase(code.trim())).findFirst().orElse(null);
    }

    /** "0" for a batch the student is in; otherwise a join request is recorded and the batch id answered. */
    private JsonObject verifyBatchCode(JsonObject user, String code) {
        JsonObject batch = findBatch(code);
        if (batch == null) throw new ApiException(404, "No batch has the code " + code);
        if (batch.getAsJsonArray("studentIds").contains(user.get("id"))) return data(wrap("batchId", new JsonPrimitive("0")));
        if (!batch.get("acceptingStudents").getAsBoolean()) throw new ApiException(400, "This batch is not accepting new students");
        if (!batch.getAsJsonArray("joinRequests").contains(user.get("id"))) batch.getAsJsonArray("joinRequests").add(user.get("id"));
        return message(data(wrap("batchId", new JsonPrimitive(batch.get("batchId").getAsString()))),
                "Your request to join " + str(batch, "name") + " was sent to the tutor");
    }

    /** The batches the student studies in, each with its tutor's name. */
    private JsonObject studentBatches(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonObject batch : batches) {
            if (!batch.getAsJsonArray("studentIds").contains(user.get("id"))) continue;
            JsonObject b = new JsonObject();
            b.add("batchId", batch.get("batchId"));
            b.add("batchCode", batch.get("code"));
            b.add("name", batch.get("name"));
            b.add("tutorName", userWithId(batch.get("tutorUserId")).get("name"));
            list.add(b);
        }
        return data(list);
    }

    /** The conversation with the tutor of the student's first batch, started when there is none yet. */
    private JsonObject chatWithTutor(JsonObject user) {
        JsonElement tutorId = batches.stream().filter(b -> b.getAsJsonArray("studentIds").contains(user.get("id")))
                .map(b -> b.get("tutorUserId")).findFirst().orElseThrow(() -> new ApiException(404, "You have no tutor to chat with yet"));
        JsonObject conversation = conversations.stream()
                .filter(c -> c.get("studentId").equals(user.get("id")) && c.get("tutorId").equals(tutorId)).findFirst().orElse(null);
        if (conversation == null) {
            conversation = new JsonObject();
            conversation.addProperty("conversationId", "conv-" + nextId++);
            conversation.add("studentId", user.get("id"));
            conversation.add("tutorId", tutorId);
            conversations.add(conversation);
        }
        return data(wrap("conversationId", conversation.get("conversationId")));
    }

    /** The student's feedback request that is not submitted yet, else customerFeedbackModel null. */
    private JsonObject pendingFeedback(JsonObject user) {
        for (JsonElement e : home().getAsJsonArray("feedbackRequests")) {
            JsonObject request = e.getAsJsonObject();
            if (request.get("userId").equals(user.get("id")) && !request.get("submitted").getAsBoolean()) {
                JsonObject model = new JsonObject();
                model.add("id", request.get("id"));
                model.add("title", request.get("title"));
                model.add("options", request.get("options").deepCopy());
                return wrap("customerFeedbackModel", model);
            }
        }
        return wrap("customerFeedbackModel", JsonNull.INSTANCE);
    }

    /** The user's feedback request with this id (404 for another's). */
    private JsonObject feedbackRequest(JsonObject user, String id) {
        for (JsonElement e : home().getAsJsonArray("feedbackRequests")) {
            JsonObject request = e.getAsJsonObject();
            if (request.get("userId").equals(user.get("id")) && str(request, "id").equals(id)) return request;
        }
        throw new ApiException(404, "No such feedback request");
    }

    /** Stores the options picked (answers: options of the request, by id). */
    private JsonObject saveFeedbackAnswers(JsonObject user, String id, JsonObject body) {
        JsonObject request = feedbackRequest(user, id);
        JsonArray answers = new JsonArray();
        for (JsonElement a : body.has("answers") ? body.getAsJsonArray("answers") : new JsonArray()) {
            JsonElement optionId = a.getAsJsonObject().get("id");
            boolean known = false;
            for (JsonElement o : request.getAsJsonArray("options")) known |= o.getAsJsonObject().get("id").equals(optionId);
            if (!known) throw new ApiException(400, "No such option");
            answers.add(optionId);
        }
        if (answers.isEmpty()) throw new ApiException(400, "Pick an answer first");
        request.add("answers", answers);
        return message(new JsonObject(), "Answers saved");
    }

    /** The request is done: it is no longer served as pending. */
    private JsonObject submitFeedback(JsonObject user, String id) {
        feedbackRequest(user, id).addProperty("submitted", true);
        return message(new JsonObject(), "Thanks for your feedback");
    }

    /** The categories (id, name), each selected when the user joined it. */
    private JsonObject chatCategories(JsonObject user) {
        JsonArray categories = home().getAsJsonArray("chatCategories").deepCopy();
        JsonArray joined = user.has("chatCategories") ? user.getAsJsonArray("chatCategories") : new JsonArray();
        categories.forEach(c -> c.getAsJsonObject().addProperty("selected", joined.contains(c.getAsJsonObject().get("id"))));
        return wrap("categories", categories);
    }

    /** Keeps the categories picked (categories: {id}) as the user's; answers whom they joined. */
    private JsonObject joinChatCategories(JsonObject user, JsonObject body) {
        JsonArray ids = new JsonArray();
        List<String> names = new ArrayList<>();
        for (JsonElement c : body.has("categories") ? body.getAsJsonArray("categories") : new JsonArray()) {
            JsonElement id = c.getAsJsonObject().get("id");
            JsonObject category = null;
            for (JsonElement k : home().getAsJsonArray("chatCategories")) if (k.getAsJsonObject().get("id").equals(id)) category = k.getAsJsonObject();
            if (category == null) throw new ApiException(400, "No such category");
            ids.add(id);
            names.add(str(category, "name"));
        }
        if (ids.isEmpty()) throw new ApiException(400, "Pick a category first");
        user.add("chatCategories", ids);
        return message(data(new JsonObject()), "You have joined " + String.join(", ", names));
    }

    // Store: a course's bundle, coupons' prices and orders; recommending a course; shipping addresses

    private JsonObject storeCalls(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        if (!path.startsWith("/v1/store/")) return null;
        String[] p = path.split("/");
        StringBuilder shape = new StringBuilder(method);
        for (int i = 1; i < p.length; i++) shape.append(i == 1 ? " " : "/").append(i == 4 ? "*" : p[i]);
        switch (shape.toString()) {
            case "GET v1/store/states": return storeStates(authorize(ex));
            case "GET v1/store/courses/*/bundle": return bundle(authorize(ex), storeCourse(p[4]));
            case "GET v1/store/courses/*/coupons": return bundleCoupons(authorize(ex), storeCourse(p[4]), q.get("bundleCourses"));
            case "POST v1/store/orders": return createOrder(authorize(ex), body);
            case "POST v1/store/orders/*/verify": return verifyOrder(authorize(ex), p[4], body);
            case "GET v1/store/courses/*/recommend/users": return recommendUsers(tutor(authorize(ex)), storeCourse(p[4]));
            case "POST v1/store/courses/*/recommend": return recommend(tutor(authorize(ex)), storeCourse(p[4]), body);
            case "GET v1/store/addresses": return data(addressesOf(authorize(ex)).stream().collect(JsonArray::new, JsonArray::add, JsonArray::addAll));
            case "POST v1/store/addresses": return saveAddress(authorize(ex), null, body);
            case "PUT v1/store/addresses/*": return saveAddress(authorize(ex), p[4], body);
            case "DELETE v1/store/addresses/*": return deleteAddress(authorize(ex), p[4]);
            default: return null;
        }
    }

    private JsonObject storeCourse(String id) {
        JsonObject course = id.matches("\\d+") ? course(Integer.parseInt(id)) : null;
        if (course == null) throw new ApiException(404, "No such course");
        return course;
    }

    private JsonObject tutor(JsonObject user) {
        return tutor(user, "Only tutors can recommend courses");
    }

    /** The states a buyer picks from and the one the user last paid with (null before). */
    private JsonObject storeStates(JsonObject user) {
        JsonObject d = new JsonObject();
        d.add("states", seed.getAsJsonObject("store").get("states").deepCopy());
        String saved = savedStates.get(user.get("id").getAsInt());
        d.add("selected", saved == null ? JsonNull.INSTANCE : wrap("name", new JsonPrimitive(saved)));
        return data(d);
    }

    private JsonObject bundle(JsonObject user, JsonObject course) {
        JsonArray courses = new JsonArray();
        JsonElement ids = seed.getAsJsonObject("store").getAsJsonObject("bundles").get(course.get("courseId").getAsString());
        if (ids != null) ids.getAsJsonArray().forEach(id -> courses.add(course(id.getAsInt()).deepCopy()));
        return data(wrap("courses", courses));
    }

    /** The course with the chosen bundle courses: what the course's coupons take off, each course at the server's price. */
    private long[] bundlePrice(JsonObject course, List<Integer> bundleIds, JsonObject coupon) {
        long total = course.get("amount").getAsLong();
        JsonElement allowed = seed.getAsJsonObject("store").getAsJsonObject("bundles").get(course.get("courseId").getAsString());
        long covered = 0;
        for (int id : bundleIds) {
            if (id == course.get("courseId").getAsInt()) continue;
            if (allowed == null || !allowed.getAsJsonArray().contains(new JsonPrimitive(id))) {
                throw new ApiException(400, "This course is not part of the bundle");
            }
            total += course(id).get("amount").getAsLong();
            if (coupon != null && coupon.getAsJsonArray("courseIds").contains(new JsonPrimitive(id))) covered += course(id).get("amount").getAsLong();
        }
        if (coupon != null && coupon.getAsJsonArray("courseIds").contains(course.get("courseId"))) covered += course.get("amount").getAsLong();
        long discount = coupon == null ? 0 : covered - discounted(covered, coupon);
        return new long[] {total, discount};
    }

    private static List<Integer> idList(String csv) {
        List<Integer> ids = new ArrayList<>();
        if (csv != null) for (String id : csv.split(",")) if (!id.isBlank()) ids.add(Integer.parseInt(id.trim()));
        return ids;
    }

    private JsonObject bundleCoupons(JsonObject user, JsonObject course, String bundleCourses) {
        List<Integer> ids = idList(bundleCourses);
        JsonArray list = new JsonArray();
        long payable = bundlePrice(course, ids, null)[0];
        for (JsonElement e : seed.getAsJsonObject("store").getAsJsonArray("coupons")) {
            JsonObject coupon = e.getAsJsonObject();
            if (!coupon.getAsJsonArray("courseIds").contains(course.get("courseId"))) continue;
            long[] price = bundlePrice(course, ids, coupon);
            JsonArray rows = new JsonArray();
            rows.add(priceRow("Courses", price[0]));
            rows.add(priceRow("Coupon " + str(coupon, "code"), -price[1]));
            rows.add(priceRow("To pay", price[0] - price[1]));
            if (list.isEmpty()) payable = price[0] - price[1];
            JsonObject c = wrap("priceDetails", rows);
            c.add("code", coupon.get("code"));
            list.add(c);
        }
        JsonObject submit = new JsonObject();
        submit.addProperty("text", String.format(java.util.Locale.US, "Pay ₹%,.2f", payable / 100.0));
        submit.addProperty("value", payable);
        JsonObject d = wrap("couponsList", list);
        d.add("label", wrap("submitButton", submit));
        return data(d);
    }

    private static JsonObject priceRow(String title, long amount) {
        JsonObject row = new JsonObject();
        row.addProperty("title", title);
        row.addProperty("amount", amount);
        return row;
    }

    /** Stores an order for the courses (the first is the store course) at the server's price less the coupon. */
    private JsonObject createOrder(JsonObject user, JsonObject body) {
        List<Integer> ids = courseIds(body.get("courseIds"));
        JsonObject couponUsed = str(body, "couponCode").isEmpty() ? null : coupon(str(body, "couponCode"));
        if (!str(body, "couponCode").isEmpty() && couponUsed == null) throw new ApiException(400, "Invalid coupon code");
        JsonObject main = ids.stream().map(this::course).filter(c -> seed.getAsJsonObject("store").getAsJsonObject("bundles")
                .has(c.get("courseId").getAsString())).findFirst().orElse(course(ids.get(0)));
        long[] price = bundlePrice(main, ids, couponUsed);
        JsonObject order = new JsonObject();
        order.addProperty("orderId", "order-" + nextId++);
        order.add("userId", user.get("id"));
        order.add("courseIds", body.get("courseIds"));
        order.addProperty("amount", price[0] - price[1]);
        order.add("couponCode", orNull(body, "couponCode"));
        order.add("redemptionId", orNull(body, "redemptionId"));
        order.addProperty("status", "CREATED");
        storeOrders.add(order);
        return data(wrap("orderId", order.get("orderId")));
    }

    private JsonObject verifyOrder(JsonObject user, String orderId, JsonObject body) {
        JsonObject order = storeOrders.stream().filter(o -> str(o, "orderId").equals(orderId) && o.get("userId").equals(user.get("id")))
                .findFirst().orElseThrow(() -> new ApiException(404, "No such order"));
        if (str(body, "razorpayPaymentId").isEmpty()) throw new ApiException(400, "The payment was not received");
        order.addProperty("status", "PAID");
        order.add("razorpayPaymentId", body.get("razorpayPaymentId"));
        order.add("state", orNull(body, "state"));
        if (!str(body, "state").isEmpty()) savedStates.put(user.get("id").getAsInt(), str(body, "state"));
        return message(new JsonObject(), "Payment received");
    }

    /** The students of the tutor's batches who have an account. */
    private JsonObject recommendUsers(JsonObject tutor, JsonObject course) {
        JsonArray list = new JsonArray();
        Set<JsonElement> seen = new HashSet<>();
        for (JsonObject b : batches) {
            if (!b.get("tutorUserId").equals(tutor.get("id"))) continue;
            for (JsonElement id : b.getAsJsonArray("studentIds")) {
                users.stream().filter(u -> u.get("id").equals(id)).findFirst().filter(u -> seen.add(id)).ifPresent(u -> {
                    JsonObject r = new JsonObject();
                    r.add("id", u.get("id"));
                    r.add("name", u.get("name"));
                    list.add(r);
                });
            }
        }
        return data(list);
    }

    private JsonObject recommend(JsonObject tutor, JsonObject course, JsonObject body) {
        JsonArray recipients = body.has("recipients") ? body.getAsJsonArray("recipients") : new JsonArray();
        if (recipients.isEmpty()) throw new ApiException(400, "Select at least one recipient");
        JsonObject r = new JsonObject();
        r.add("courseId", course.get("courseId"));
        r.add("tutorUserId", tutor.get("id"));
        r.add("title", body.get("title"));
        r.add("message", body.get("message"));
        r.add("sendSMS", body.get("sendSMS"));
        JsonArray ids = new JsonArray();
        recipients.forEach(x -> ids.add(x.getAsJsonObject().get("id")));
        r.add("userIds", ids);
        recommendations.add(r);
        return message(new JsonObject(), "Course recommended");
    }

    private List<JsonObject> addressesOf(JsonObject user) {
        return shippingAddresses.computeIfAbsent(user.get("id").getAsInt(), k -> new ArrayList<>());
    }

    /** Adds or edits an address; one marked default (isDefault 1) becomes the user's only default. */
    private JsonObject saveAddress(JsonObject user, String id, JsonObject body) {
        List<JsonObject> list = addressesOf(user);
        JsonObject address = id == null ? new JsonObject() : list.stream().filter(a -> str(a, "id").equals(id)).findFirst()
                .orElseThrow(() -> new ApiException(404, "No such address"));
        if (str(body, "name").isEmpty() || str(body, "address1").isEmpty()) throw new ApiException(400, "Enter the name and address");
        if (id == null) {
            address.addProperty("id", nextId++);
            list.add(address);
        }
        for (String key : new String[] {"name", "address1", "address2", "landmark", "city", "state", "pinCode", "mobile", "isDefault"}) {
            address.add(key, orNull(body, key));
        }
        if (str(address, "isDefault").equals("1")) list.stream().filter(a -> a != address).forEach(a -> a.addProperty("isDefault", 0));
        JsonObject answer = data(address.deepCopy());
        return message(answer, id == null ? "Address added" : "Address saved");
    }

    private JsonObject deleteAddress(JsonObject user, String id) {
        if (!addressesOf(user).removeIf(a -> str(a, "id").equals(id))) throw new ApiException(404, "No such address");
        return message(new JsonObject(), "Address deleted");
    }

    // Store checkout

    private JsonObject course(int courseId) {
        for (JsonElement e : seed.getAsJsonObject("store").getAsJsonArray("courses")) {
            if (e.getAsJsonObject().get("courseId").getAsInt() == courseId) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject coupon(String code) {
        for (JsonElement e : seed.getAsJsonObject("store").getAsJsonArray("coupons")) {
            if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(code)) return e.getAsJsonObject();
        }
        return null;
    }

    private static long discounted(long amount, JsonObject coupon) {
        return amount - amount * coupon.get("percentOff").getAsInt() / 100;
    }

    private List<Integer> courseIds(JsonElement list) {
        List<Integer> ids = new ArrayList<>();
        if (list != null && !list.isJsonNull()) {
            JsonArray array = list.isJsonArray() ? list.getAsJsonArray() : JsonParser.parseString(list.getAsString()).getAsJsonArray();
            array.forEach(id -> ids.add(id.getAsInt()));
        }
        if (ids.isEmpty() || ids.stream().anyMatch(id -> course(id) == null)) throw new ApiException(400, "This course is not on sale");
        return ids;
    }

    /** A refused coupon answers 200 with errors[{errorText}]; an accepted one is reserved for the student (errors null). */
    private JsonObject applyCoupon(JsonObject user, JsonObject body) {
        List<Integer> ids = courseIds(body.get("courses"));
        JsonObject coupon = coupon(str(body, "couponCode"));
        String refusal = coupon == null ? "Invalid coupon code"
                : ids.stream().allMatch(id -> coupon.getAsJsonArray("courseIds").contains(new JsonPrimitive(id)))
                ? null : "This coupon is not valid for this course";
        JsonObject answer = new JsonObject();
        if (refusal != null) {
            JsonArray errors = new JsonArray();
            errors.add(wrap("errorText", new JsonPrimitive(refusal)));
            answer.add("errors", errors);
            answer.add("data", JsonNull.INSTANCE);
            return answer;
        }
        JsonObject redemption = new JsonObject();
        redemption.addProperty("redemptionId", "rdm-" + nextId++);
        redemption.add("userId", user.get("id"));
        redemption.add("couponCode", coupon.get("code"));
        redemption.addProperty("status", "RESERVED");
        redemptions.put(redemption.get("redemptionId").getAsString(), redemption);
        answer.add("errors", JsonNull.INSTANCE);
        answer.add("data", wrap("redemptionId", redemption.get("redemptionId")));
        return answer;
    }

    private JsonObject gateways(JsonObject user, JsonObject deeplink) {
        if (!"PAYMENT_CHECKOUT".equals(str(deeplink, "screen"))) throw new ApiException(400, "Nothing to pay for");
        return wrap("response", seed.getAsJsonObject("store").get("gateways").deepCopy());
    }

    /** Stores a cart (an order) for the courses at the server's price, less a reserved coupon of the student. */
    private JsonObject createCart(JsonObject user, JsonObject body) {
        List<Integer> ids = courseIds(body.get("courseList"));
        String gateway = str(body, "gatewayCode");
        JsonObject gateways = seed.getAsJsonObject("store").getAsJsonObject("gateways");
        if (gateway.isEmpty() || gateways.getAsJsonArray("methods").asList().stream()
                .noneMatch(m -> str(m.getAsJsonObject(), "gatewayCode").equals(gateway))) {
            throw new ApiException(400, "This payment method is not available");
        }
        JsonObject redemption = redemptions.get(str(body, "redemptionId"));
        if (!str(body, "redemptionId").isEmpty() && (redemption == null || !redemption.get("userId").equals(user.get("id"))
                || !"RESERVED".equals(str(redemption, "status")))) {
            throw new ApiException(400, "The coupon is no longer reserved for you");
        }
        long amount = ids.stream().mapToLong(id -> course(id).get("amount").getAsLong()).sum();
        if (redemption != null) {
            amount = discounted(amount, coupon(str(redemption, "couponCode")));
            redemption.addProperty("status", "IN_CART");
        }
        String orderId = "order-" + nextId++;
        String returnUrl = str(body, "returnUrl").isEmpty() ? baseUrl() + "store/checkout/result" : str(body, "returnUrl");
        String sep = returnUrl.contains("?") ? "&" : "?";
        JsonObject cart = new JsonObject();
        cart.addProperty("orderId", orderId);
        cart.add("cartType", orNull(body, "cartType"));
        cart.add("userId", user.get("id"));
        cart.add("courseList", body.get("courseList"));
        cart.addProperty("amount", amount);
        cart.add("redemptionId", orNull(body, "redemptionId"));
        cart.addProperty("gatewayCode", gateway);
        cart.add("methodCode", orNull(body, "methodCode"));
        cart.add("themeColor", orNull(body, "themeColor"));
        cart.addProperty("status", "CREATED");
        carts.add(cart);

        JsonObject answer = new JsonObject();
        answer.addProperty("orderId", orderId);
        answer.addProperty("gatewayCode", gateway);
        answer.addProperty("completeUrl", returnUrl + sep + "orderId=" + orderId + "&status=complete");
        answer.addProperty("errorUrl", returnUrl + sep + "orderId=" + orderId + "&status=failed");
        if (gateway.equals("rzp")) {
            answer.addProperty("gatewayOrderId", "rzp_" + orderId);
            answer.add("gatewayKey", seed.getAsJsonObject("store").getAsJsonObject("razorpay").get("key"));
            JsonObject notes = new JsonObject();
            notes.addProperty("orderId", orderId);
            notes.addProperty("type", "cart");
            answer.addProperty("gatewayNotes", notes.toString());
            JsonObject prefill = new JsonObject();
            prefill.add("email", orNull(user, "email"));
            prefill.add("contact", orNull(user, "mobile"));
            answer.addProperty("prefillData", prefill.toString());
            answer.add("gatewayTimeout", seed.getAsJsonObject("store").getAsJsonObject("razorpay").get("timeoutSeconds"));
        }
        return answer;
    }

    /** Releases the coupons the student reserved and never put in a cart. */
    private JsonObject resetCheckout(JsonObject user, JsonObject body) {
        JsonObject sticky = null;
        for (JsonElement e : home().getAsJsonArray("stickyCards")) {
            if (str(e.getAsJsonObject(), "checkoutId").equals(str(body, "paramFive"))) sticky = e.getAsJsonObject();
        }
        if (sticky == null || !sticky.get("userId").equals(user.get("id"))) throw new ApiException(404, "Unknown checkout");
        redemptions.values().stream().filter(r -> r.get("userId").equals(user.get("id")) && "RESERVED".equals(str(r, "status")))
                .forEach(r -> r.addProperty("status", "RELEASED"));
        return message(new JsonObject(), "Checkout reset");
    }

    private JsonObject logFunnelEvent(JsonObject user, JsonObject body) {
        if (str(body, "eventId").isEmpty()) throw new ApiException(400, "No event");
        JsonObject event = body.deepCopy();
        event.add("userId", user.get("id"));
        event.addProperty("time", System.currentTimeMillis());
        funnelEvents.add(event);
        return message(new JsonObject(), "Logged");
    }

    // Tutor homework: a batch's homework and students; a homework's details, students (their status), status
    // change, approval and deletion. Students are named by their studentId; a submission is
    // {studentId, status "submitted"|"approved", submittedOn, answers[], smsSent}; a student without one is pending.

    private static final String[][] HW_STATUSES = {{"pending", "Pending", "#9E9E9E"}, {"submitted", "Submitted", "#F57C00"},
            {"approved", "Approved", "#2E7D32"}};

    /** The calls of the tutor's homework screens; null for any other call. */
    private JsonObject tutorHomeworkCalls(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (p.length < 4 || !(p[2].equals("homework") || p[2].equals("batches"))) return null;
        String call = method + " " + p[2] + (p.length > 4 ? "/" + p[4] : "");
        switch (call) {
            case "GET batches/homework": return data(batchHomework(tutorOf(findBatch(p[3]), ex)));
            case "GET batches/students": // by batch code; by batch id the batch details' call below answers
                if (!p[3].matches("\\d+")) return data(batchStudents(tutorOf(findBatch(p[3]), ex), q));
                break;
            default: break;
        }
        if (!p[2].equals("homework") || !p[3].matches("\\d+")) return null;
        JsonObject hw = findHomework(Integer.parseInt(p[3]));
        switch (call) {
            case "GET homework": return data(homeworkDetails(tutorHomework(hw, ex)));
            case "DELETE homework": homework.remove(tutorHomework(hw, ex)); return message(new JsonObject(), "Homework deleted");
            case "GET homework/students": return data(wrap("students", studentPage(homeworkStudents(tutorHomework(hw, ex), q, null), q)));
            case "PUT homework/students": return approve(tutorHomework(hw, ex), body.getAsJsonArray("students"), body.get("sendSMS").getAsInt() == 1);
            case "GET homework/submissions": {
                JsonObject page = new JsonObject();
                page.addProperty("totalStudents", homeworkStudents(tutorHomework(hw, ex), new HashMap<>(), "submitted").size());
                page.add("students", studentPage(homeworkStudents(hw, q, "submitted"), q));
                return data(page);
            }
            case "POST homework/approve": return approveSubmissions(tutorHomework(hw, ex), body);
            default: return null;
        }
    }

    private JsonObject findHomework(int id) {
        return homework.stream().filter(h -> h.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    /** The batch, when the caller is its tutor. */
    private JsonObject tutorOf(JsonObject batch, HttpExchange ex) {
        JsonObject user = authorize(ex);
        if (batch == null) throw new ApiException(404, "No such batch");
        if (!batch.get("tutorUserId").equals(user.get("id"))) throw new ApiException(403, "Only the batch's tutor can do this");
        return batch;
    }

    private JsonObject tutorHomework(JsonObject hw, HttpExchange ex) {
        if (hw == null) throw new ApiException(404, "This homework was deleted");
        tutorOf(batchOf(hw), ex);
        return hw;
    }

    private JsonArray batchHomework(JsonObject batch) {
        JsonArray list = new JsonArray();
        for (JsonObject hw : homework) {
            if (hw.get("batchId").equals(batch.get("batchId"))) list.add(homeworkDetails(hw));
        }
        return list;
    }

    /** The batch's students as the picker lists them, by name, [limit] from [offset]. */
    private JsonArray batchStudents(JsonObject batch, Map<String, String> q) {
        JsonArray all = new JsonArray();
        for (JsonElement id : batch.getAsJsonArray("studentIds")) {
            JsonObject user = userWithId(id);
            if (!nameMatches(user, q.get("search"))) continue;
            JsonObject student = new JsonObject();
            for (String key : new String[]{"studentId", "name", "imageUrl", "signedUp"}) student.add(key, orNull(user, key));
            all.add(student);
        }
        return studentPage(all, q);
    }

    private static JsonArray studentPage(JsonArray all, Map<String, String> q) {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.add(all.get(i));
        return page;
    }

    private static boolean nameMatches(JsonObject user, String search) {
        return search == null || search.isBlank() || str(user, "name").toLowerCase().contains(search.trim().toLowerCase());
    }

    private JsonObject homeworkDetails(JsonObject hw) {
        JsonObject details = new JsonObject();
        for (String key : new String[]{"id", "topic", "submissionDate", "notes"}) details.add(key, orNull(hw, key));
        JsonObject batch = batchOf(hw);
        details.add("tutorName", orNull(userWithId(batch.get("tutorUserId")), "name"));
        details.addProperty("totalStudents", hw.getAsJsonArray("studentIds").size());
        details.addProperty("submittedStudents", hw.getAsJsonArray("submissions").size());
        return details;
    }

    private JsonObject submissionOf(JsonObject hw, JsonElement studentId) {
        for (JsonElement s : hw.getAsJsonArray("submissions")) {
            if (s.getAsJsonObject().get("studentId").getAsInt() == studentId.getAsInt()) return s.getAsJsonObject();
        }
        return null;
    }

    /**
     * The homework's students in assignment order with their status: those whose name has the search
     * text and (given a status, or the query's) whose status is it.
     */
    private JsonArray homeworkStudents(JsonObject hw, Map<String, String> q, String onlyStatus) {
        String status = onlyStatus != null ? onlyStatus : q.get("status");
        JsonArray all = new JsonArray();
        for (JsonElement id : hw.getAsJsonArray("studentIds")) {
            JsonObject user = users.stream().filter(u -> u.has("studentId") && u.get("studentId").getAsInt() == id.getAsInt())
                    .findFirst().orElseThrow();
            JsonObject submission = submissionOf(hw, id);
            String state = submission == null ? "pending" : str(submission, "status");
            if (!nameMatches(user, q.get("search")) || (status != null && !status.isEmpty() && !status.equals(state))) continue;
            JsonObject row = new JsonObject();
            row.add("id", id);
            row.add("studentId", id);
            row.add("name", orNull(user, "name"));
            row.add("imageUrl", orNull(user, "imageUrl"));
            row.addProperty("attachments", submission == null || !submission.has("answers") ? 0 : submission.getAsJsonArray("answers").size());
            row.addProperty("late", submission != null && str(submission, "submittedOn").compareTo(str(hw, "submissionDate")) > 0 ? 1 : 0);
            for (String[] s : HW_STATUSES) {
                if (s[0].equals(state)) {
                    row.addProperty("status", s[1]);
                    row.addProperty("statusColor", s[2]);
                }
            }
            all.add(row);
        }
        return all;
    }

    /** Marks the students' homework approved (a student who had not submitted gets an approved record). */
    private JsonObject approve(JsonObject hw, JsonArray studentIds, boolean sendSms) {
        if (studentIds == null || studentIds.size() == 0) throw new ApiException(400, "Please select at least one student");
        for (JsonElement id : studentIds) {
            if (!hw.getAsJsonArray("studentIds").contains(new JsonPrimitive(id.getAsInt()))) {
                throw new ApiException(400, "Student " + id + " was not given this homework");
            }
        }
        for (JsonElement id : studentIds) {
            JsonObject submission = submissionOf(hw, id);
            if (submission == null) {
                submission = new JsonObject();
                submission.addProperty("studentId", id.getAsInt());
                submission.add("answers", new JsonArray());
                hw.getAsJsonArray("submissions").add(submission);
            }
            submission.addProperty("status", "approved");
            submission.addProperty("smsSent", sendSms);
        }
        return message(new JsonObject(), "Status updated");
    }

    /** Approves the submitted students picked: all of them but the unselected ones, or the selected ones. */
    private JsonObject approveSubmissions(JsonObject hw, JsonObject body) {
        JsonArray ids = new JsonArray();
        if (body.get("isAllSelected").getAsBoolean()) {
            for (JsonElement s : homeworkStudents(hw, new HashMap<>(), "submitted")) {
                if (!body.getAsJsonArray("unselected").contains(s.getAsJsonObject().get("id"))) ids.add(s.getAsJsonObject().get("id"));
            }
        } else {
            ids = body.getAsJsonArray("selected");
        }
        return approve(hw, ids, body.get("sendSMS").getAsInt() == 1);
    }

    private static JsonObject deeplink(String screen, String one, String three, String four, String five) {
        JsonObject d = new JsonObject();
        d.addProperty("screen", screen);
        d.addProperty("paramOne", one);
        d.addProperty("paramThree", three);
        d.addProperty("paramFour", four);
        d.addProperty("paramFive", five);
        return d;
    }

    // Student homework and uploads

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The homework calls; null for any other call. */
    private JsonObject homeworkCalls(String method, String path, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (p.length < 5 || !p[2].equals("student") || !p[3].equals("homework")) return null;
        JsonObject hw = assignedHomework(Integer.parseInt(p[4]));
        if (method.equals("GET") && p.length == 5) return data(homeworkFor(authorize(ex), hw));
        if (method.equals("POST") && p.length == 6 && p[5].equals("submit")) return submitHomework(authorize(ex), hw, body, false);
        if (method.equals("POST") && p.length == 6 && p[5].equals("resubmit")) return submitHomework(authorize(ex), hw, body, true);
        return null;
    }

    private JsonObject assignedHomework(int id) {
        JsonObject hw = findHomework(id);
        if (hw == null) throw new ApiException(404, "No such homework");
        return hw;
    }

    private JsonObject batchOf(JsonObject hw) {
        return batches.stream().filter(b -> b.get("batchId").equals(hw.get("batchId"))).findFirst().orElseThrow();
    }

    /** The student whose homework the user sees: a student in the batch, or a parent's child in it. */
    private JsonObject studentOf(JsonObject user, JsonObject hw) {
        JsonArray members = batchOf(hw).getAsJsonArray("studentIds");
        List<JsonElement> candidates = new ArrayList<>();
        if (user.get("type").getAsInt() == 1) candidates.add(user.get("id"));
        if (user.get("type").getAsInt() == 2 && user.has("childIds")) user.getAsJsonArray("childIds").forEach(candidates::add);
        for (JsonElement id : candidates) {
            if (members.contains(id)) return userWithId(id);
        }
        throw new ApiException(403, "This homework is not for you");
    }

    private JsonObject submissionOf(JsonObject hw, JsonObject student) {
        return submissionOf(hw, student.get("studentId"));
    }

    /** The homework as the student has it; only the student may (re)submit, while it is not yet approved. */
    private JsonObject homeworkFor(JsonObject user, JsonObject hw) {
        JsonObject student = studentOf(user, hw);
        JsonObject submission = submissionOf(hw, student);
        JsonObject batch = batchOf(hw);
        JsonObject tutor = userWithId(batch.get("tutorUserId"));
        String status = submission == null ? "pending" : str(submission, "status");
        JsonObject detail = new JsonObject();
        detail.add("topic", hw.get("topic"));
        detail.add("notes", orNull(hw, "notes"));
        detail.add("tutorName", tutor.get("name"));
        detail.add("submissionDate", hw.get("submissionDate"));
        detail.add("submittedOn", submission == null ? JsonNull.INSTANCE : submission.get("submittedOn"));
        detail.addProperty("status", status);
        detail.addProperty("statusValueToShow", status.substring(0, 1).toUpperCase() + status.substring(1));
        detail.addProperty("statusColor", status.equals("pending") ? "#F28C28" : "#2E7D32");
        detail.add("tutorRemarks", submission == null ? JsonNull.INSTANCE : orNull(submission, "tutorRemarks"));
        detail.add("attachments", hw.has("attachments") ? hw.get("attachments").deepCopy() : new JsonArray());
        detail.add("remarksAttachments", new JsonArray());
        detail.add("answers", submission == null ? new JsonArray() : submission.get("answers").deepCopy());
        detail.add("batchOwnerUserId", tutor.get("id"));
        detail.add("conversationId", conversationOf(student, tutor).get("conversationId"));
        detail.addProperty("canSubmit", user == student && !status.equals("approved"));
        return detail;
    }

    /** The student's chat with the tutor (made on first use). */
    private JsonObject conversationOf(JsonObject student, JsonObject tutor) {
        for (JsonObject c : conversations) {
            if (c.get("studentId").equals(student.get("id")) && c.get("tutorId").equals(tutor.get("id"))) return c;
        }
        JsonObject conversation = new JsonObject();
        conversation.addProperty("conversationId", "conv-" + nextId++);
        conversation.add("studentId", student.get("id"));
        conversation.add("tutorId", tutor.get("id"));
        conversations.add(conversation);
        return conversation;
    }

    /**
     * Stores the student's answers: files uploaded here ({format, public_id, url, fileName}). A first submission needs
     * a pending homework; a resubmission drops the answers listed in deletedAttachments and adds the new files.
     */
    private JsonObject submitHomework(JsonObject user, JsonObject hw, JsonObject body, boolean resubmit) {
        JsonObject student = studentOf(user, hw);
        if (user != student) throw new ApiException(403, "Only the student can submit this homework");
        JsonObject submission = submissionOf(hw, student);
        if (!resubmit && submission != null) throw new ApiException(409, "Already submitted, resubmit instead");
        if (resubmit && (submission == null || !str(submission, "status").equals("submitted"))) {
            throw new ApiException(409, "Only a submitted homework can be resubmitted");
        }
        JsonArray answers = new JsonArray();
        if (resubmit) {
            JsonArray deleted = body.has("deletedAttachments") ? body.getAsJsonArray("deletedAttachments") : new JsonArray();
            submission.getAsJsonArray("answers").forEach(a -> { if (!deleted.contains(a.getAsJsonObject().get("id"))) answers.add(a); });
        }
        for (JsonElement e : body.has("attachments") ? body.getAsJsonArray("attachments") : new JsonArray()) {
            JsonObject file = e.getAsJsonObject();
            if (!uploads.containsKey(str(file, "public_id"))) {
                throw new ApiException(400, "A file was not uploaded: " + str(file, "fileName"));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", nextId++);
            for (String key : new String[]{"url", "fileName", "format", "public_id"}) answer.add(key, orNull(file, key));
            answers.add(answer);
        }
        if (answers.size() == 0) throw new ApiException(400, "Add at least one file to your answer");
        JsonObject stored = new JsonObject();
        stored.addProperty("status", "submitted");
        stored.addProperty("submittedOn", new java.text.SimpleDateFormat(TIME_FORMAT).format(new java.util.Date()));
        stored.add("answers", answers);
        stored.add("studentId", student.get("studentId"));
        JsonArray submissions = hw.getAsJsonArray("submissions");
        if (submission != null) submissions.remove(submission);
        submissions.add(stored);
        return message(new JsonObject(), resubmit ? "Homework resubmitted" : "Homework submitted");
    }

    /** A card per homework of the student's batches not yet submitted; it opens the homework. */
    private JsonArray homeworkCards(JsonObject user) {
        JsonArray cards = new JsonArray();
        for (JsonObject hw : homework) {
            if (!hw.getAsJsonArray("studentIds").contains(user.get("studentId")) || submissionOf(hw, user) != null) continue;
            JsonObject card = new JsonObject();
            card.addProperty("type", "SIMPLE_CTA_HEADING");
            card.addProperty("title", "Homework: " + str(hw, "topic"));
            card.add("imageUrl", JsonNull.INSTANCE);
            JsonObject link = new JsonObject();
            link.addProperty("screen", "HOMEWORK_DETAILS");
            link.addProperty("paramOne", hw.get("id").getAsString());
            link.addProperty("paramTwo", hw.get("batchId").getAsString());
            card.add("deeplink", link);
            cards.add(card);
        }
        return cards;
    }

    // Tests: leaderboards of batch tests, the institute and store tests; a student's store test results
    // (and the home cards that open them); free test folders and tests

    /** The calls of this block; null for any other call. */
    private JsonObject testsCalls(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        int limit = parseIntOr0(q.getOrDefault("limit", "0"));
        if (method.equals("GET") && p.length == 5 && p[2].equals("batch-tests") && p[4].equals("leaderboard")) {
            authorize(ex);
            if (batchTest(p[3]) == null) throw new ApiException(404, "No such test");
            return leaderboard(attemptsWhere("batchTestId", p[3]), limit);
        }
        if (method.equals("GET") && p.length == 5 && p[2].equals("tests") && p[4].equals("leaderboard")) {
            authorize(ex);
            return leaderboard(attemptsWhere("testId", p[3]), limit);
        }
        if (method.equals("GET") && p.length == 8 && p[2].equals("store") && p[3].equals("courses") && p[5].equals("contents")
                && p[7].equals("leaderboard")) {
            authorize(ex);
            JsonObject test = storeTest(p[4], p[6]);
            List<JsonObject> firsts = new ArrayList<>();
            for (JsonObject attempt : firstAttempts(test)) {
                if (marksOf(attempt) != null) firsts.add(entry(attempt, marksOf(attempt), test.get("maxMarks").getAsDouble()));
            }
            return leaderboard(firsts, limit);
        }
        if (method.equals("GET") && p.length == 8 && p[2].equals("store") && p[3].equals("courses") && p[5].equals("tests")
                && p[7].equals("stats")) {
            JsonObject test = storeTest(p[4], q.getOrDefault("contentId", ""));
            if (!str(test, "testId").equals(p[6])) throw new ApiException(404, "No such test");
            return data(storeTestStats(authorize(ex), test));
        }
        if (method.equals("POST") && path.equals("/v1/free-tests/folders")) return data(saveFreeTest(freeTestTutor(ex), null, body).deepCopy());
        if (method.equals("PUT") && p.length == 5 && p[2].equals("free-tests") && p[3].equals("folders")) {
            JsonObject tutor = freeTestTutor(ex);
            JsonObject item = findFreeTest(p[4]);
            if (item == null || !item.get("tutorUserId").equals(tutor.get("id"))) throw new ApiException(404, "No such test");
            return data(saveFreeTest(tutor, item, body).deepCopy());
        }
        return null;
    }

    // Live classes: a batch's live session (its id is the batch id), opened by the batch's tutor; the
    // students of the batch join it. A join answers the room token ("<roomId>:<role>") and the stream URL held.

    /** The calls of this block; null for any other call. */
    private JsonObject liveCalls(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (p.length < 4 || !p[2].equals("live")) return null;
        boolean v3 = p[3].equals("v3");
        int at = v3 ? 4 : 3;
        if (method.equals("POST") && p.length == 5 && p[4].equals("start") && p[3].equals("entity-sessions")) {
            int id = body.get("liveSessionId").getAsInt();
            // As the sessions' start: a class already streaming answers its members' start as started.
            if (str(liveSession(id, authorize(ex)), "status").equals("started")) return data(new JsonPrimitive("success"));
            return startLive(liveSession(id, tutorOfLive(ex, id)));
        }
        if (method.equals("POST") && p.length == 5 && p[4].equals("end") && (p[3].equals("course-sessions") || p[3].equals("hms-sessions"))) {
            int id = body.has("sessionId") ? body.get("sessionId").getAsInt() : body.get("index").getAsInt();
            return endLive(liveSession(id, tutorOfLive(ex, id)));
        }
        if (p.length < at + 2 || !p[at].equals("sessions")) return null;
        int id = Integer.parseInt(p[at + 1]);
        String action = p.length > at + 2 ? p[at + 2] : "";
        JsonObject user = authorize(ex);
        switch (method + " " + action) {
            case "GET ":
            case "POST ": {
                JsonObject existing = liveSession(id, user, true).deepCopy();
                if (v3) existing.addProperty("type", "HMS");
                return wrap("existingData", existing);
            }
            case "POST join": return joinLive(liveSession(id, user, true), user, v3);
            case "POST start": {
                // A class already streaming answers its members' start as started; only the tutor starts one.
                if (str(liveSession(id, user), "status").equals("started")) return data(new JsonPrimitive("success"));
                return startLive(liveSession(id, tutorOfLive(ex, id)));
            }
            case "POST end": {
                // A student's end is their leave: the class goes on without them; only the batch's tutor ends it.
                JsonObject session = liveSession(id, user);
                if (batchOf(String.valueOf(id)).get("tutorUserId").equals(user.get("id"))) return endLive(session);
                session.getAsJsonArray("students").remove(user.get("id"));
                return data(wrap("shareabilityDialog", JsonNull.INSTANCE));
            }
            case "GET stream-url": return data(liveSession(id, user).get("hlsUrl"));
            case "GET students": return data(wrap("activeStudents", new JsonPrimitive(liveSession(id, user).getAsJsonArray("students").size())));
            case "POST polls": {
                JsonObject session = liveSession(id, user);
                JsonObject held = session.getAsJsonObject("polls").getAsJsonObject(str(body, "pollId"));
                JsonObject poll = body.deepCopy();
                poll.add("answers", held == null ? new JsonObject() : held.getAsJsonObject("answers"));
                session.getAsJsonObject("polls").add(str(body, "pollId"), poll);
                return data(session.getAsJsonObject("polls").deepCopy());
            }
            case "POST poll-answers": {
                // A student's answer to an open poll of the class: one of its options, kept by the student's user id.
                JsonObject poll = liveSession(id, user).getAsJsonObject("polls").getAsJsonObject(str(body, "pollId"));
                if (poll == null) throw new ApiException(404, "No such poll");
                if (!str(poll, "open").equals("true")) throw new ApiException(400, "The poll is closed");
                boolean known = false;
                JsonElement options = poll.get("options");
                if (options != null && options.isJsonArray()) for (JsonElement option : options.getAsJsonArray()) {
                    known |= str(option.getAsJsonObject(), "index").equals(str(body, "optionIndex"));
                }
                if (!known) throw new ApiException(400, "No such option");
                poll.getAsJsonObject("answers").addProperty(str(user, "id"), str(body, "optionIndex"));
                return data(poll.getAsJsonObject("answers").deepCopy());
            }
            case "POST hand-raises": {
                JsonObject session = liveSession(id, user);
                session.getAsJsonObject("handRaises").addProperty(str(user, "id"), str(body, "state"));
                return data(session.getAsJsonObject("handRaises").deepCopy());
            }
            case "POST stats": {
                JsonArray stats = liveSession(id, user).getAsJsonArray("stats");
                body.addProperty("userId", user.get("id").getAsInt());
                stats.add(body.deepCopy());
                return data(new JsonPrimitive(stats.size()));
            }
            default: return null;
        }
    }

    /** The tutor of the batch the live session [id] belongs to. */
    private JsonObject tutorOfLive(HttpExchange ex, int id) {
        JsonObject user = tutor(authorize(ex), "Only the batch's tutor can start or end its live class");
        JsonObject batch = batches.stream().filter(b -> b.get("batchId").getAsInt() == id).findFirst().orElse(null);
        if (batch == null || !batch.get("tutorUserId").equals(user.get("id"))) throw new ApiException(403, "You do not teach this batch");
        return user;
    }

    /** The live session of batch [id] as held (an ended one stays ended); a student finds it. */
    private JsonObject liveSession(int id, JsonObject user) {
        return liveSession(id, user, false);
    }

    /** The same; with [open], the batch's tutor opens a new one when none is held or the held one has ended. */
    private JsonObject liveSession(int id, JsonObject user, boolean open) {
        JsonObject batch = batches.stream().filter(b -> b.get("batchId").getAsInt() == id).findFirst()
                .orElseThrow(() -> new ApiException(404, "No such live class"));
        boolean isTutor = batch.get("tutorUserId").equals(user.get("id"));
        if (!isTutor && !batch.getAsJsonArray("studentIds").contains(user.get("id"))) throw new ApiException(403, "You are not in this batch");
        JsonObject session = liveSessions.get(id);
        if (session == null || (open && isTutor && str(session, "status").equals("ended"))) {
            if (!isTutor || !open) throw new ApiException(404, "The live class has not started yet");
            session = new JsonObject();
            session.addProperty("sessionId", id);
            session.addProperty("title", str(batch, "name") + " live class");
            session.addProperty("batchCode", str(batch, "code"));
            session.addProperty("roomId", "live-" + id + "-" + (nextId++));
            session.addProperty("meetingUrl", baseUrl() + "v1/live/sessions/" + id + "/meeting");
            session.addProperty("streamKey", "stream-" + id);
            session.add("hlsUrl", JsonNull.INSTANCE);
            session.addProperty("status", "created");
            session.addProperty("expectedDuration", 3600000L);
            session.add("students", new JsonArray());
            session.add("handRaises", new JsonObject());
            session.add("polls", new JsonObject());
            session.add("stats", new JsonArray());
            liveSessions.put(id, session);
        }
        return session;
    }

    private JsonObject joinLive(JsonObject session, JsonObject user, boolean v3) {
        if (str(session, "status").equals("ended")) throw new ApiException(400, "This live class has ended");
        boolean isTutor = user.get("type").getAsInt() == 3;
        if (!isTutor && !session.getAsJsonArray("students").contains(user.get("id"))) session.getAsJsonArray("students").add(user.get("id"));
        JsonObject hms = new JsonObject();
        // The tutor is told where the class will stream (the app starts the class on it); a student once it streams.
        hms.add("hlsUrl", isTutor ? new JsonPrimitive(streamUrl(session)) : session.get("hlsUrl"));
        hms.add("streamKey", session.get("streamKey"));
        hms.addProperty("token", str(session, "roomId") + ":" + (isTutor ? "tutor" : "student"));
        hms.add("meetingUrl", session.get("meetingUrl"));
        hms.addProperty("rejoinDelay", 5);
        for (String flag : new String[]{"seekbar", "echoCancellation", "hybridSession", "allowHandraise"}) hms.addProperty(flag, true);
        JsonObject metadata = new JsonObject();
        JsonObject settings = new JsonObject();
        for (String flag : new String[]{"mic", "cam", "hr", "chat"}) settings.addProperty(flag, true);
        settings.add("blocked", new JsonArray());
        metadata.add("session", settings);
        metadata.add("peer", wrap("pcSession", new JsonPrimitive(false)));
        JsonObject recording = new JsonObject();
        recording.addProperty("video", true);
        recording.addProperty("hls", true);
        if (!v3) {
            hms.addProperty("entityType", "batch");
            hms.add("metadata", metadata);
            hms.add("hasRecording", recording);
            return data(hms);
        }
        JsonObject joined = new JsonObject();
        joined.add("title", session.get("title"));
        joined.addProperty("entityType", "batch");
        joined.add("metadata", metadata);
        joined.add("hms", hms);
        return data(joined);
    }

    private JsonObject startLive(JsonObject session) {
        if (str(session, "status").equals("ended")) throw new ApiException(400, "This live class has ended");
        session.addProperty("status", "started");
        session.addProperty("hlsUrl", streamUrl(session));
        return data(new JsonPrimitive("success"));
    }

    private String streamUrl(JsonObject session) {
        // Nothing is served at this address. A GET of it falls through every handler to the 404 of
        // route, whereas an HLS .m3u8 URL of a live stream serves the playlist a player loads. The
        // meetingUrl set when a session opens likewise answers 404 here.
        return baseUrl() + "v1/live/streams/" + str(session, "sessionId") + "/index.m3u8";
    }

    private JsonObject endLive(JsonObject session) {
        session.addProperty("status", "ended");
        return data(wrap("shareabilityDialog", JsonNull.INSTANCE));
    }

    /** The live session of batch [batchId] as held (tests); null when none was opened. */
    public synchronized JsonObject liveSession(int batchId) {
        JsonObject session = liveSessions.get(batchId);
        return session == null ? null : session.deepCopy();
    }

    // Grow: posters a tutor lists and shares (each share is counted on the poster)

    /** The calls of this block; null for any other call. */
    private JsonObject growCalls(String method, String path, HttpExchange ex) {
        String[] p = path.split("/");
        if (method.equals("GET") && path.equals("/v1/grow/posters")) {
            authorize(ex);
            JsonArray list = new JsonArray();
            posters.forEach(item -> list.add(item.deepCopy()));
            return data(list);
        }
        if (method.equals("POST") && p.length == 6 && p[2].equals("grow") && p[3].equals("posters") && p[5].equals("shares")) {
            authorize(ex);
            JsonObject poster = posters.stream().filter(item -> str(item, "id").equals(p[4])).findFirst()
                    .orElseThrow(() -> new ApiException(404, "No such poster"));
            poster.addProperty("shareCount", poster.has("shareCount") ? poster.get("shareCount").getAsInt() + 1 : 1);
            return data(poster.deepCopy());
        }
        return null;
    }

    // Grow: video templates, the form made from one (for a batch or course of the tutor's), saved videos;
    // Notifications: the batches and courses a tutor sends to

    /** The calls of this block; null for any other call. */
    private JsonObject growVideoCalls(String method, String path, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (method.equals("GET") && path.equals("/v1/notifications/recipients")) {
            JsonObject tutor = tutor(authorize(ex), "Only tutors can send notifications");
            JsonArray batchData = new JsonArray();
            batches.stream().filter(b -> b.get("tutorUserId").equals(tutor.get("id")))
                    .forEach(b -> batchData.add(recipient(b.get("batchId"), b.get("name"))));
            JsonArray courseData = new JsonArray();
            seed.getAsJsonObject("store").getAsJsonArray("courses")
                    .forEach(c -> courseData.add(recipient(c.getAsJsonObject().get("courseId"), c.getAsJsonObject().get("name"))));
            JsonObject lists = new JsonObject();
            lists.add("batchData", batchData);
            lists.add("courseData", courseData);
            return data(wrap("responseData", lists));
        }
        if (method.equals("GET") && path.equals("/v1/grow/videos/templates")) {
            authorize(ex);
            JsonArray list = new JsonArray();
            videoTemplates.forEach(t -> list.add(withFileUrl(t, "previewURL")));
            return data(list);
        }
        if (method.equals("POST") && p.length == 7 && p[2].equals("grow") && p[3].equals("videos") && p[4].equals("templates")
                && p[6].equals("forms")) {
            JsonObject tutor = tutor(authorize(ex), "Only tutors can make videos");
            JsonObject template = videoTemplates.stream().filter(t -> str(t, "templateId").equals(p[5])).findFirst()
                    .orElseThrow(() -> new ApiException(404, "No such template"));
            JsonObject form = new JsonObject();
            form.addProperty("formId", "form" + nextId++);
            form.add("templateId", template.get("templateId"));
            form.add("title", template.get("title"));
            form.add("tutorUserId", tutor.get("id"));
            if (body.has("batchId")) {
                JsonObject batch = batches.stream().filter(b -> b.get("batchId").equals(body.get("batchId"))
                        && b.get("tutorUserId").equals(tutor.get("id"))).findFirst()
                        .orElseThrow(() -> new ApiException(404, "No such batch"));
                form.add("batchId", batch.get("batchId"));
                form.add("recipientName", batch.get("name"));
            }
            if (body.has("courseId")) {
                JsonObject course = course(body.get("courseId").getAsInt());
                if (course == null) throw new ApiException(404, "No such course");
                form.add("courseId", course.get("courseId"));
                form.add("recipientName", course.get("name"));
            }
            videoForms.add(form);
            return data(form.deepCopy());
        }
        if (method.equals("GET") && path.equals("/v1/grow/videos/mine")) {
            JsonObject tutor = tutor(authorize(ex), "Only tutors have saved videos");
            JsonArray list = new JsonArray();
            myVideos.stream().filter(v -> v.get("tutorUserId").equals(tutor.get("id"))).forEach(v -> list.add(withFileUrl(v, "videoUrl")));
            return data(list);
        }
        if (method.equals("DELETE") && p.length == 6 && p[2].equals("grow") && p[3].equals("videos") && p[4].equals("mine")) {
            JsonObject tutor = tutor(authorize(ex), "Only tutors have saved videos");
            JsonObject video = myVideos.stream().filter(v -> str(v, "videoId").equals(p[5])
                    && v.get("tutorUserId").equals(tutor.get("id"))).findFirst()
                    .orElseThrow(() -> new ApiException(404, "No such video"));
            myVideos.remove(video);
            return message(new JsonObject(), "Video deleted");
        }
        return null;
    }

    private static JsonObject recipient(JsonElement value, JsonElement name) {
        JsonObject r = new JsonObject();
        r.add("value", value);
        r.add("name", name);
        return r;
    }

    /** A copy of the held item with [key] set to the URL its `file` is served at. */
    private JsonObject withFileUrl(JsonObject item, String key) {
        JsonObject copy = item.deepCopy();
        copy.remove("file");
        copy.addProperty(key, baseUrl() + VIDEO_FILES.substring(1) + str(item, "file"));
        return copy;
    }

    /** The bytes of a held video file (a template's preview or a saved video). */
    private void sendVideoFile(HttpExchange ex) throws IOException {
        byte[] bytes = videoFiles.get(ex.getRequestURI().getPath().substring(VIDEO_FILES.length()));
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Announcements and uploads

    /** The calls on a batch's or course's announcements and on one announcement; null for any other call. */
    private JsonObject announcementCalls(String method, String path, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (p.length == 5 && p[4].equals("announcements") && (p[2].equals("batches") || p[2].equals("courses"))) {
            JsonObject user = announcer(ex);
            int id = Integer.parseInt(p[3]);
            if (p[2].equals("courses")) {
                if (course(id) == null) throw new ApiException(404, "No such course");
                if (method.equals("POST")) return postAnnouncement(user, "courseId", id, body);
                return null;
            }
            JsonObject batch = batchOf(String.valueOf(id));
            if (!batch.get("tutorUserId").equals(user.get("id"))) throw new ApiException(403, "This is not your batch");
            if (method.equals("POST")) return postAnnouncement(user, "batchId", id, body);
            if (method.equals("GET")) return batchAnnouncements(batch);
        }
        if (p.length == 4 && p[2].equals("announcements") && (method.equals("PUT") || method.equals("DELETE"))) {
            JsonObject user = announcer(ex);
            JsonObject a = announcements.stream().filter(x -> str(x, "id").equals(p[3])).findFirst()
                    .orElseThrow(() -> new ApiException(404, "No such announcement"));
            boolean teachesBatch = batches.stream().anyMatch(b -> b.get("batchId").equals(a.get("batchId")) && b.get("tutorUserId").equals(user.get("id")));
            if (!a.get("createdByUser").equals(user.get("id")) && !teachesBatch) throw new ApiException(403, "You can't change this announcement");
            if (method.equals("DELETE")) {
                announcements.remove(a);
                return message(new JsonObject(), "Announcement deleted");
            }
            a.addProperty("description", announcementText(body));
            if (body.has("attachments")) a.add("attachments", body.get("attachments").deepCopy());
            return message(new JsonObject(), "Announcement edited");
        }
        return null;
    }

    private JsonObject batchTest(String batchTestId) {
        for (JsonElement t : seed.getAsJsonArray("batchTests")) {
            if (str(t.getAsJsonObject(), "batchTestId").equals(batchTestId)) return t.getAsJsonObject();
        }
        return null;
    }

    /** The batch-test attempts whose [key] is [value], each as a leaderboard entry. */
    private List<JsonObject> attemptsWhere(String key, String value) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement a : seed.getAsJsonArray("testAttempts")) {
            JsonObject attempt = a.getAsJsonObject();
            if (str(attempt, key).equals(value)) {
                entries.add(entry(attempt, attempt.get("marks").getAsDouble(), attempt.get("maxMarks").getAsDouble()));
            }
        }
        return entries;
    }

    private JsonObject entry(JsonObject attempt, double marks, double maxMarks) {
        JsonObject entry = new JsonObject();
        entry.add("userId", attempt.get("userId"));
        entry.addProperty("name", users.stream().filter(u -> u.get("id").equals(attempt.get("userId")))
                .map(u -> str(u, "name")).findFirst().orElse(""));
        entry.addProperty("marks", marks);
        entry.addProperty("maxMarks", maxMarks);
        return entry;
    }

    /** Highest marks first; equal marks share a rank; at most [limit] entries when it is above 0. */
    private JsonObject leaderboard(List<JsonObject> entries, int limit) {
        entries.sort((a, b) -> Double.compare(b.get("marks").getAsDouble(), a.get("marks").getAsDouble()));
        JsonArray list = new JsonArray();
        for (JsonObject e : entries) {
            if (limit > 0 && list.size() == limit) break;
            e.addProperty("rank", rankOf(e.get("marks").getAsDouble(), entries, null));
            list.add(e);
        }
        return data(wrap("leaderboard", list));
    }

    /** 1 + the number of [others] (but [self]) with more marks. */
    private static int rankOf(double marks, List<JsonObject> others, JsonElement self) {
        int rank = 1;
        for (JsonObject o : others) {
            if (!o.get("userId").equals(self) && o.get("marks").getAsDouble() > marks) rank++;
        }
        return rank;
    }

    private JsonObject storeTest(String courseId, String contentId) {
        for (JsonElement t : seed.getAsJsonArray("storeTests")) {
            JsonObject test = t.getAsJsonObject();
            if (str(test, "courseId").equals(courseId) && str(test, "contentId").equals(contentId)) return test;
        }
        throw new ApiException(404, "No such test");
    }

    /** The attempts of a store test, oldest first ([userId] null: everyone's). */
    private List<JsonObject> storeAttempts(JsonObject test, JsonElement userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement a : seed.getAsJsonArray("storeAttempts")) {
            JsonObject attempt = a.getAsJsonObject();
            if (attempt.get("contentId").equals(test.get("contentId")) && (userId == null || attempt.get("userId").equals(userId))) {
                list.add(attempt);
            }
        }
        list.sort((a, b) -> str(a, "submittedAt").compareTo(str(b, "submittedAt")));
        return list;
    }

    private List<JsonObject> firstAttempts(JsonObject test) {
        Map<String, JsonObject> firsts = new java.util.LinkedHashMap<>();
        for (JsonObject attempt : storeAttempts(test, null)) firsts.putIfAbsent(str(attempt, "userId"), attempt);
        return new ArrayList<>(firsts.values());
    }

    /** The sum of the section marks, or the marks given; null while a subjective answer is not evaluated. */
    private static Double marksOf(JsonObject attempt) {
        if (attempt.has("sectionMarks")) {
            double sum = 0;
            for (JsonElement m : attempt.getAsJsonArray("sectionMarks")) sum += m.getAsDouble();
            return sum;
        }
        return attempt.has("marks") && !attempt.get("marks").isJsonNull() ? attempt.get("marks").getAsDouble() : null;
    }

    /** The student's first and (after a reattempt) last attempt, each ranked against the others' first attempts. */
    private JsonObject storeTestStats(JsonObject user, JsonObject test) {
        List<JsonObject> mine = storeAttempts(test, user.get("id"));
        if (mine.isEmpty()) throw new ApiException(404, "You have not attempted this test yet");
        List<JsonObject> others = new ArrayList<>();
        double sum = 0, time = 0, highest = 0;
        int counted = 0;
        for (JsonObject first : firstAttempts(test)) {
            Double marks = marksOf(first);
            if (marks == null) continue;
            others.add(entry(first, marks, 0));
            sum += marks;
            time += first.get("timeTakenSeconds").getAsDouble();
            highest = Math.max(highest, marks);
            counted++;
        }
        JsonObject stats = new JsonObject();
        JsonObject first = attemptStats(test, mine.get(0), others);
        if (counted > 0) {
            first.addProperty("avgMarks", sum / counted);
            first.addProperty("maxScoredMarks", highest);
            first.addProperty("avgTimeTaken", duration((long) (time / counted)));
        }
        stats.add("firstAttempt", first);
        if (mine.size() > 1) stats.add("lastAttempt", attemptStats(test, mine.get(mine.size() - 1), others));
        if (!first.get("isEvaluated").getAsBoolean()) stats.addProperty("resultLabel", "Evaluation pending");
        return stats;
    }

    private JsonObject attemptStats(JsonObject test, JsonObject attempt, List<JsonObject> others) {
        Double marks = marksOf(attempt);
        double maxMarks = test.get("maxMarks").getAsDouble();
        JsonObject stats = new JsonObject();
        stats.addProperty("isEvaluated", marks != null);
        stats.addProperty("maxMarks", maxMarks);
        stats.addProperty("submissionTime", str(attempt, "submittedAt"));
        stats.addProperty("studentTimeTaken", duration(attempt.get("timeTakenSeconds").getAsLong()));
        if (marks == null) return stats;
        stats.addProperty("scoredMarks", marks);
        stats.addProperty("rank", rankOf(marks, others, attempt.get("userId")));
        stats.addProperty("studentObtainedGrade", gradeOf(100 * marks / maxMarks));
        stats.add("solutionUrl", orNull(test, "solutionUrl"));
        JsonArray sections = new JsonArray();
        for (int i = 0; attempt.has("sectionMarks") && i < attempt.getAsJsonArray("sectionMarks").size(); i++) {
            JsonObject section = test.getAsJsonArray("sections").get(i).getAsJsonObject().deepCopy();
            section.add("scoredMarks", attempt.getAsJsonArray("sectionMarks").get(i));
            sections.add(section);
        }
        stats.add("sectionsList", sections);
        return stats;
    }

    /** The organisation's grade (A to F) of a percentage. */
    private String gradeOf(double percent) {
        for (Map.Entry<String, JsonElement> band : seed.getAsJsonObject("grading").entrySet()) {
            if (percent >= band.getValue().getAsJsonObject().get("min").getAsDouble()) return band.getKey();
        }
        return "F";
    }

    private static String duration(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** A home card per store test the student attempted, opening its results. */
    private JsonArray storeTestCards(JsonObject user) {
        JsonArray cards = new JsonArray();
        for (JsonElement t : seed.getAsJsonArray("storeTests")) {
            JsonObject test = t.getAsJsonObject();
            int attempts = storeAttempts(test, user.get("id")).size();
            if (attempts == 0) continue;
            int max = test.get("maxAttempts").getAsInt();
            JsonObject link = deeplink("STORE_TEST_STATS", str(test, "courseId"), str(test, "contentId"), str(test, "name"),
                    String.valueOf(max < 0 ? -1 : Math.max(0, max - attempts)));
            link.addProperty("paramTwo", str(test, "testId"));
            link.addProperty("paramSource", str(test, "typeOfTest"));
            JsonObject card = new JsonObject();
            card.addProperty("type", "SIMPLE_CTA_HEADING");
            card.addProperty("title", "Your result: " + str(test, "name"));
            card.add("deeplink", link);
            cards.add(card);
        }
        return cards;
    }

    private JsonObject announcer(HttpExchange ex) {
        return tutor(authorize(ex), "Only tutors can send announcements");
    }

    private static String announcementText(JsonObject body) {
        String text = str(body, "message").trim();
        if (text.isEmpty()) throw new ApiException(400, "Please write the announcement");
        return text;
    }

    /** The batch's announcements, newest first, with its owner and the owner's pro status. */
    private JsonObject batchAnnouncements(JsonObject batch) {
        JsonObject owner = userWithId(batch.get("tutorUserId"));
        JsonArray list = new JsonArray();
        for (int i = announcements.size() - 1; i >= 0; i--) {
            if (announcements.get(i).get("batchId") != null && announcements.get(i).get("batchId").equals(batch.get("batchId"))) list.add(announcements.get(i).deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("name", batch.get("name"));
        data.add("ownerId", batch.get("tutorUserId"));
        data.add("ownerPremiumStatus", orNull(owner, "premiumStatus"));
        data.add("announcements", list);
        return data(data);
    }

    private JsonObject postAnnouncement(JsonObject user, String ownerKey, int ownerId, JsonObject body) {
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId++);
        a.addProperty(ownerKey, ownerId);
        a.addProperty("description", announcementText(body));
        a.addProperty("time", java.time.LocalDateTime.now().withNano(0).toString());
        a.add("tutorName", user.get("name"));
        a.add("createdByUser", user.get("id"));
        a.addProperty("isEditable", 1);
        a.addProperty("sendSMS", body.has("sendSMS") && body.get("sendSMS").getAsBoolean());
        a.add("attachments", body.has("attachments") ? body.get("attachments").deepCopy() : new JsonArray());
        announcements.add(a);
        return message(new JsonObject(), "Announcement sent");
    }

    /** count upload URLs, each for one file under a new key and signed with a one-time signature. */
    private JsonObject signedUrls(JsonObject user, JsonObject body) {
        int count = body.has("count") ? body.get("count").getAsInt() : 1;
        String type = str(body, "fileType").replaceAll("[^A-Za-z0-9]", "");
        if (count < 1 || count > 20) throw new ApiException(400, "Ask for 1 to 20 upload URLs");
        JsonArray urls = new JsonArray();
        for (int i = 0; i < count; i++) {
            String key = UUID.randomUUID() + (type.isEmpty() ? "" : "." + type);
            String signature = UUID.randomUUID().toString();
            uploadSignatures.put(key, signature);
            JsonObject url = new JsonObject();
            url.addProperty("uploadSignedUrl", baseUrl() + UPLOADS.substring(1) + key + "?signature=" + signature);
            url.addProperty("key", key);
            urls.add(url);
        }
        return data(urls);
    }

    /** PUT of a file's bytes to its signed URL; each URL takes one upload. */
    private JsonObject storeUpload(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring(UPLOADS.length());
        String signature = query(ex).get("signature");
        if (!ex.getRequestMethod().equals("PUT") || signature == null || !signature.equals(uploadSignatures.get(key))) {
            throw new ApiException(403, "This upload URL is not valid");
        }
        uploadSignatures.remove(key);
        try (InputStream in = ex.getRequestBody()) {
            uploads.put(key, in.readAllBytes());
        }
        return message(new JsonObject(), "Stored");
    }

    private JsonObject freeTestTutor(HttpExchange ex) {
        return tutor(authorize(ex), "Only tutors can manage free tests");
    }

    private JsonObject findFreeTest(String id) {
        return freeTests.stream().filter(t -> str(t, "id").equals(id)).findFirst().orElse(null);
    }

    /** The item as the app receives it (the owner left out), as JSON text; "" when there is none. */
    private String freeTestJson(String id) {
        JsonObject item = findFreeTest(id);
        if (item == null) return "";
        JsonObject copy = item.deepCopy();
        copy.remove("tutorUserId");
        return copy.toString();
    }

    /** Creates ([item] null) or updates a free test folder / test from the fields sent; a field sent as null is kept. */
    private JsonObject saveFreeTest(JsonObject tutor, JsonObject item, JsonObject body) {
        JsonObject saved = item == null ? new JsonObject() : item.deepCopy();
        for (String key : new String[]{"name", "type", "typeOfTest", "noOfAttempts", "epochStartTime", "epochEndTime", "parentFolderId"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) saved.add(key, body.get(key));
        }
        String parent = str(saved, "parentFolderId");
        if (!parent.isEmpty() && (findFreeTest(parent) == null || !str(findFreeTest(parent), "type").equals("folder"))) {
            throw new ApiException(404, "No such folder");
        }
        if (str(saved, "name").isEmpty()) throw new ApiException(400, "No name");
        long start = saved.has("epochStartTime") ? saved.get("epochStartTime").getAsLong() : 0;
        long end = saved.has("epochEndTime") ? saved.get("epochEndTime").getAsLong() : 0;
        if (start > 0 && end > 0 && end <= start) throw new ApiException(400, "The end time must be after the start time");
        if (saved.has("noOfAttempts") && saved.get("noOfAttempts").getAsInt() != -1 && saved.get("noOfAttempts").getAsInt() < 1) {
            throw new ApiException(400, "Attempts must be at least 1");
        }
        if (item == null) {
            saved.addProperty("id", String.valueOf(nextId++));
            saved.add("tutorUserId", tutor.get("id"));
            freeTests.add(saved);
        } else {
            saved.entrySet().forEach(e -> item.add(e.getKey(), e.getValue()));
        }
        JsonObject answer = saved.deepCopy();
        answer.remove("tutorUserId");
        return answer;
    }

    // Timetable: a batch's class options, classes added to its timetable, events for the tutor's batches

    private final List<JsonObject> events = new ArrayList<>();

    /** The events as stored. Tests only. */
    public synchronized List<JsonObject> events() {
        List<JsonObject> list = new ArrayList<>();
        events.forEach(e -> list.add(e.deepCopy()));
        return list;
    }

    /** The classes stored in the timetable of the batch with this code. Tests only. */
    public synchronized JsonArray timetableOf(String code) {
        JsonObject batch = batchOf(code);
        return batch.has("timetable") ? batch.getAsJsonArray("timetable").deepCopy() : new JsonArray();
    }

    /** v1/batches/{code}/class-options, v1/batches/{id}/classes, v1/events[/{id}]; null for any other call. */
    private JsonObject timetableCalls(String method, String path, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (method.equals("GET") && p.length == 5 && p[2].equals("batches") && p[4].equals("class-options")) {
            return classOptions(editor(authorize(ex), batchOf(p[3])));
        }
        if (method.equals("POST") && p.length == 5 && p[2].equals("batches") && p[4].equals("classes")) {
            return addClasses(editor(authorize(ex), batchOf(p[3])), body);
        }
        if (method.equals("POST") && path.equals("/v1/events")) return createEvent(authorize(ex), body);
        if (method.equals("PUT") && p.length == 4 && p[2].equals("events")) return updateEvent(authorize(ex), p[3], body);
        return null;
    }

    /** The subjects of the batch (seed batchSubjects) and its faculties: the owner and the co-owners. */
    private JsonObject classOptions(JsonObject batch) {
        JsonArray subjects = new JsonArray();
        for (JsonElement s : seed.getAsJsonArray("batchSubjects")) {
            if (!s.getAsJsonObject().get("batchId").equals(batch.get("batchId"))) continue;
            subjects.add(wrap("id", s.getAsJsonObject().get("id")));
            subjects.get(subjects.size() - 1).getAsJsonObject().add("name", s.getAsJsonObject().get("name"));
        }
        JsonArray faculties = new JsonArray();
        for (JsonObject u : users) {
            boolean owner = u.get("id").equals(batch.get("tutorUserId"));
            if (!owner && coOwnerOf(batch, u) == null) continue;
            JsonObject f = wrap("id", u.get("id"));
            f.add("name", u.get("name"));
            faculties.add(f);
        }
        JsonObject d = wrap("subjects", subjects);
        d.add("faculties", faculties);
        return data(d);
    }

    /** Stores a weekly class (each selected day's timings, with subject and faculty) or one one-time class. */
    private JsonObject addClasses(JsonObject batch, JsonObject body) {
        JsonArray timetable = batch.has("timetable") ? batch.getAsJsonArray("timetable") : new JsonArray();
        JsonArray added = new JsonArray();
        if (body.has("timing") && body.get("timing").isJsonObject()) {
            JsonObject timing = body.getAsJsonObject("timing").deepCopy();
            if (str(timing, "date").isEmpty() || str(timing, "dayStartTime").isEmpty() || str(timing, "dayEndTime").isEmpty()) {
                throw new ApiException(400, "A one-time class needs a date and its times");
            }
            added.add(timing);
        } else if (body.has("days") && body.get("days").isJsonArray()) {
            for (JsonElement d : body.getAsJsonArray("days")) {
                JsonObject day = d.getAsJsonObject();
                if (!day.get("isSelected").getAsBoolean()) continue;
                for (JsonElement t : day.getAsJsonArray("timingList")) {
                    JsonObject timing = t.getAsJsonObject().deepCopy();
                    timing.add("day", day.get("dayNumber"));
                    timing.add("subjectId", body.get("subjectId"));
                    timing.add("facultyId", body.get("facultyId"));
                    added.add(timing);
                }
            }
        }
        if (added.size() == 0) throw new ApiException(400, "Select at least one day for the class");
        for (JsonElement t : added) {
            t.getAsJsonObject().addProperty("id", nextId++);
            timetable.add(t);
        }
        batch.add("timetable", timetable);
        return message(data(added), "Class created");
    }

    /** Stores an event for the given batches, which the caller must teach. */
    private JsonObject createEvent(JsonObject user, JsonObject body) {
        if (str(body, "name").isEmpty() || str(body, "date").isEmpty()) throw new ApiException(400, "An event needs a name and a time");
        JsonArray batchIds = body.has("batchIds") ? body.getAsJsonArray("batchIds") : new JsonArray();
        if (batchIds.size() == 0) throw new ApiException(400, "Select a batch");
        for (JsonElement id : batchIds) editor(user, batchOf(id.getAsString()));
        JsonObject event = new JsonObject();
        event.addProperty("id", nextId++);
        event.add("name", body.get("name"));
        event.add("date", body.get("date"));
        event.add("batchIds", batchIds.deepCopy());
        event.addProperty("sendNotification", body.has("sendNotification") && body.get("sendNotification").getAsBoolean());
        event.add("createdBy", user.get("id"));
        events.add(event);
        return message(data(event.deepCopy()), "Event created");
    }

    /** Changes the name, time and notify flag of an event the caller created. */
    private JsonObject updateEvent(JsonObject user, String id, JsonObject body) {
        JsonObject event = events.stream().filter(e -> str(e, "id").equals(id)).findFirst()
                .orElseThrow(() -> new ApiException(404, "No such event"));
        if (!event.get("createdBy").equals(user.get("id"))) throw new ApiException(403, "Only its creator can edit this event");
        if (str(body, "name").isEmpty() || str(body, "date").isEmpty()) throw new ApiException(400, "An event needs a name and a time");
        event.add("name", body.get("name"));
        event.add("date", body.get("date"));
        event.addProperty("sendNotification", body.has("sendNotification") && body.get("sendNotification").getAsBoolean());
        return message(data(event.deepCopy()), "Event updated");
    }

    // Notifications: the push notifications tutors send or schedule, the screens they open, a message's SMS count

    private final List<JsonObject> notifications = new ArrayList<>();
    private static final String NOTIFICATION_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final int SMS_CHARS = 160;

    /** The notifications as stored, oldest first. Tests only. */
    public synchronized List<JsonObject> notifications() {
        List<JsonObject> list = new ArrayList<>();
        notifications.forEach(n -> list.add(n.deepCopy()));
        return list;
    }

    /** v1/notifications[/{id}], v1/notifications/landing-screens, v1/sms/count; null for any other call. */
    private JsonObject notificationCalls(String method, String path, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (path.equals("/v1/notifications/landing-screens") && method.equals("GET")) return landingScreens(notifier(ex));
        if (path.equals("/v1/sms/count") && method.equals("POST")) return smsCount(notifier(ex), str(body, "text"));
        if (path.equals("/v1/notifications") && method.equals("GET")) return notificationsOf(notifier(ex));
        if (path.equals("/v1/notifications") && method.equals("POST")) return createNotification(notifier(ex), body);
        if (p.length == 4 && p[2].equals("notifications") && method.equals("PUT")) return editNotification(notifier(ex), p[3], body);
        if (p.length == 4 && p[2].equals("notifications") && method.equals("DELETE")) return deleteNotification(notifier(ex), p[3]);
        return null;
    }

    private JsonObject notifier(HttpExchange ex) {
        return tutor(authorize(ex), "Only tutors can send notifications");
    }

    private static String notificationTime(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(NOTIFICATION_TIME, java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    /** Epoch millis of a notification time; 0 for none or an unreadable one. */
    private static long notificationMillis(String time) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(NOTIFICATION_TIME, java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return time.isEmpty() ? 0 : f.parse(time).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /** The tutor's notification with this id. */
    private JsonObject notificationOf(JsonObject user, String id) {
        return notifications.stream().filter(n -> str(n, "_id").equals(id) && n.get("createdBy").equals(user.get("id")))
                .findFirst().orElseThrow(() -> new ApiException(404, "No such notification"));
    }

    /** The tutor's notifications, newest first, without the creator's id. */
    private JsonObject notificationsOf(JsonObject user) {
        JsonArray list = new JsonArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            JsonObject n = notifications.get(i);
            if (!n.get("createdBy").equals(user.get("id"))) continue;
            JsonObject item = n.deepCopy();
            item.remove("createdBy");
            list.add(item);
        }
        return data(list);
    }

    /** The fields a tutor sets on a notification, on create and on edit. */
    private static void fillNotification(JsonObject n, JsonObject body) {
        if (str(body, "notificationType").length() < 3) throw new ApiException(400, "A notification needs a title");
        if (str(body, "deeplinkForEdit").isEmpty() || str(body, "deeplinkForEdit").equals("null")) {
            throw new ApiException(400, "Select a landing screen");
        }
        String scheduledAt = str(body, "scheduledAt");
        if (!scheduledAt.isEmpty() && notificationMillis(scheduledAt) <= System.currentTimeMillis()) {
            throw new ApiException(400, "The notification time should be after the current time");
        }
        n.addProperty("type", str(body, "notificationType"));
        n.addProperty("message", str(body, "notificationText"));
        n.addProperty("deeplinkForEdit", str(body, "deeplinkForEdit"));
        n.addProperty("scheduledAt", scheduledAt);
        n.addProperty("notificationDate", scheduledAt.isEmpty() ? str(n, "createdAt") : scheduledAt);
        n.addProperty("sendSMS", body.has("sendSMS") ? body.get("sendSMS").getAsInt() : 0);
        n.add("imageUrl", orNull(body, "imageUrl"));
        n.add("imageName", orNull(body, "imageName"));
    }

    /** Stores a notification for the tutor's chosen batches and courses (sent now, or at scheduledAt). */
    private JsonObject createNotification(JsonObject user, JsonObject body) {
        JsonArray batchIds = body.has("batchIdArr") ? body.getAsJsonArray("batchIdArr") : new JsonArray();
        JsonArray courseIds = body.has("courseIdArr") ? body.getAsJsonArray("courseIdArr") : new JsonArray();
        if (batchIds.size() == 0 && courseIds.size() == 0 && !body.has("appDownloads") && !body.has("allBatches") && !body.has("allCourses")) {
            throw new ApiException(400, "Select at least one recipient");
        }
        for (JsonElement id : batchIds) editor(user, batchOf(id.getAsString()));
        JsonObject n = new JsonObject();
        n.addProperty("_id", String.valueOf(nextId++));
        n.addProperty("createdAt", notificationTime(System.currentTimeMillis()));
        fillNotification(n, body);
        n.addProperty("recipients", str(body, "recipients"));
        n.add("batchIdArr", batchIds.deepCopy());
        n.add("courseIdArr", courseIds.deepCopy());
        n.add("tutorName", user.get("name"));
        n.add("createdBy", user.get("id"));
        notifications.add(n);
        return message(new JsonObject(), scheduledOrSent(n));
    }

    /** Changes a scheduled notification of the tutor; its recipients stay. One already sent can't be edited. */
    private JsonObject editNotification(JsonObject user, String id, JsonObject body) {
        JsonObject n = notificationOf(user, id);
        if (notificationMillis(str(n, "scheduledAt")) <= System.currentTimeMillis()) throw new ApiException(400, "You can't edit this");
        fillNotification(n, body);
        return message(new JsonObject(), scheduledOrSent(n));
    }

    private JsonObject deleteNotification(JsonObject user, String id) {
        notifications.remove(notificationOf(user, id));
        return message(new JsonObject(), "Notification deleted");
    }

    private static String scheduledOrSent(JsonObject n) {
        return str(n, "scheduledAt").isEmpty() ? "Notification sent" : "Notification scheduled";
    }

    /** The seed's landing screens; a param with source "batches" lists the tutor's batches. */
    private JsonObject landingScreens(JsonObject user) {
        JsonArray pages = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("notificationLandingScreens")) {
            JsonObject page = e.getAsJsonObject().deepCopy();
            for (String key : new String[]{"paramOne", "paramTwo"}) {
                if (!page.has(key) || !str(page.getAsJsonObject(key), "source").equals("batches")) continue;
                JsonArray values = new JsonArray();
                for (JsonObject batch : batches) {
                    if (!batch.get("tutorUserId").equals(user.get("id"))) continue;
                    JsonObject value = wrap("id", batch.get("batchId"));
                    value.add("name", batch.get("name"));
                    values.add(value);
                }
                page.getAsJsonObject(key).remove("source");
                page.getAsJsonObject(key).add("values", values);
            }
            pages.add(page);
        }
        JsonObject d = wrap("landingPages", pages);
        d.addProperty("totalNotificationsSent", notifications.stream().filter(n -> n.get("createdBy").equals(user.get("id"))).count());
        return data(d);
    }

    /** How many SMS of 160 characters the text takes and how full the last one is. */
    private JsonObject smsCount(JsonObject user, String text) {
        int length = text.length();
        int count = (length + SMS_CHARS - 1) / SMS_CHARS;
        JsonObject d = new JsonObject();
        d.addProperty("smsLength", count);
        d.addProperty("smsPercentage", count == 0 ? 0f : (length - (count - 1) * SMS_CHARS) * 100f / SMS_CHARS);
        JsonArray info = new JsonArray();
        info.add("One SMS holds " + SMS_CHARS + " characters");
        info.add("This message is sent as " + count + " SMS to each recipient");
        d.add("infoMessageList", info);
        return data(d);
    }

    // Batch details, resources and students

    /** The calls under v1/batches/{code or id}/…, v1/resources/… and v1/folders/…; null for any other call. */
    private JsonObject batchCalls(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (path.equals("/v1/resources/tags") && method.equals("GET")) return data(wrap("list", seed.get("resourceTags").deepCopy()));
        if (path.equals("/v1/free-resources") && method.equals("GET")) return resources(authorize(ex), 0, q);
        if (path.equals("/v1/batches/verify")) return null;
        StringBuilder shape = new StringBuilder(method);
        for (int i = 1; i < p.length; i++) shape.append(i == 1 ? " " : "/").append(i == 3 || i == 5 ? "*" : p[i]);
        switch (shape.toString()) {
            case "GET v1/batches/*": return data(batchDetails(authorize(ex), batchOf(p[3])));
            case "GET v1/batches/*/resources": return resources(authorize(ex), member(authorize(ex), batchOf(p[3])).get("batchId").getAsInt(), q);
            case "DELETE v1/batches/*/folders/*": return deleteFolder(editor(authorize(ex), batchOf(p[3])), p[5]);
            case "GET v1/batches/*/students": return batchMembers(editor(authorize(ex), batchOf(p[3])), q);
            case "POST v1/batches/*/requests/*": return acceptAllRequests(editor(authorize(ex), batchOf(p[3])));
            case "POST v1/batches/*/students": return addStudents(editor(authorize(ex), batchOf(p[3])), body);
            case "PUT v1/batches/*/students/*": return updateStudent(editor(authorize(ex), batchOf(p[3])), p[5], body);
            case "GET v1/courses/*/students": return courseStudents(authorize(ex), p[3]);
            case "POST v1/resources": return addVideo(authorize(ex), body);
            case "PUT v1/resources/*": return renameVideo(authorize(ex), p[3], body);
            case "DELETE v1/resources/*": return deleteVideo(authorize(ex), p[3]);
            case "PUT v1/resources/*/visibility": return videoVisibility(authorize(ex), p[3], body);
            case "DELETE v1/folders/*": return deleteFolder(editorOfFolder(authorize(ex), p[3]), p[3]);
            case "POST v1/folders": return createFolder(authorize(ex), body);
            case "PUT v1/folders/*": return updateFolder(editorOfFolder(authorize(ex), p[3]), p[3], body);
            // Study material: a folder's sub-folders and attachments, the batch's external link
            case "GET v1/study-material": return studyMaterial(authorize(ex), q);
            case "POST v1/study-material": return addAttachments(authorize(ex), body);
            case "PUT v1/attachments/*": return renameAttachment(authorize(ex), p[3], body);
            case "DELETE v1/attachments/*": return removeAttachment(authorize(ex), p[3], null);
            case "PUT v1/batches/*/study-material-link": return studyMaterialLink(editor(authorize(ex), batchOf(p[3])), authorize(ex), body);
            case "GET v1/folders/*": return folderDetail(authorize(ex), p[3]);
            case "POST v1/folders/*/attachments": return addFolderAttachment(editorOfFolder(authorize(ex), p[3]), p[3], body);
            case "DELETE v1/folders/*/attachments/*": return removeAttachment(authorize(ex), p[5], p[3]);
            default: return null;
        }
    }

    private JsonObject batchOf(String codeOrId) {
        for (JsonObject b : batches) {
            if (str(b, "code").equalsIgnoreCase(codeOrId) || str(b, "batchId").equals(codeOrId)) return b;
        }
        throw new ApiException(404, "No such batch");
    }

    private JsonObject coOwnerOf(JsonObject batch, JsonObject user) {
        return coOwners.stream().filter(c -> c.get("batchId").equals(batch.get("batchId")) && c.get("userId").equals(user.get("id")))
                .findFirst().orElse(null);
    }

    /** The batch, when the user teaches (owner or co-owner) or studies in it. */
    private JsonObject member(JsonObject user, JsonObject batch) {
        if (batch.get("tutorUserId").equals(user.get("id")) || coOwnerOf(batch, user) != null
                || batch.getAsJsonArray("studentIds").contains(user.get("id"))) return batch;
        throw new ApiException(403, "You are not in this batch");
    }

    /** The batch, when the user is its owner or a co-owner allowed to manage its resources and students. */
    private JsonObject editor(JsonObject user, JsonObject batch) {
        JsonObject coOwner = coOwnerOf(batch, user);
        if (batch.get("tutorUserId").equals(user.get("id"))
                || coOwner != null && coOwner.get("resourceManagementPermission").getAsInt() == 1) return batch;
        throw new ApiException(403, "Only the batch owner can do this");
    }

    /** The batch fields, and the caller's co-owner settings when they co-own it. */
    private JsonObject batchDetails(JsonObject user, JsonObject batch) {
        member(user, batch);
        JsonObject d = new JsonObject();
        d.add("batchId", batch.get("batchId"));
        d.add("batchCode", batch.get("code"));
        d.add("name", batch.get("name"));
        d.add("ownerId", batch.get("tutorUserId"));
        d.addProperty("ownerPremiumStatus", 1);
        JsonObject coOwner = coOwnerOf(batch, user);
        if (coOwner != null) {
            JsonObject settings = coOwner.deepCopy();
            settings.remove("batchId");
            settings.remove("userId");
            d.add("coownerSettings", settings);
        }
        return d;
    }

    private JsonObject store(int batchId) {
        JsonObject store = resourceStores.stream().filter(r -> r.get("batchId").getAsInt() == batchId).findFirst().orElse(null);
        if (store == null) {
            store = new JsonObject();
            store.addProperty("batchId", batchId);
            store.add("folders", new JsonArray());
            store.add("videos", new JsonArray());
            resourceStores.add(store);
        }
        return store;
    }

    /** A page of the folders and videos in folder folderId (0 or none: the top level, where the videos are; videos hidden from students left out), searched, tag-filtered and sorted. */
    private JsonObject resources(JsonObject user, int batchId, Map<String, String> q) {
        JsonObject store = store(batchId);
        String folderId = q.getOrDefault("folderId", "0");
        boolean tutor = user.get("type").getAsInt() == 3;
        String search = q.getOrDefault("search", "").trim().toLowerCase();
        Set<String> tags = new HashSet<>();
        for (String t : q.getOrDefault("tags", "").split(",")) if (!t.isBlank()) tags.add(t.trim());
        String sortBy = q.getOrDefault("sortBy", "createdAt");
        List<JsonObject> items = new ArrayList<>();
        // Each listed item is marked with its kind while the page is cut, and unmarked after.
        for (String kind : new String[]{"folders", "videos"}) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : store.getAsJsonArray(kind)) {
                JsonObject item = e.getAsJsonObject();
                String title = str(item, kind.equals("folders") ? "name" : "title");
                if (!search.isEmpty() && !title.toLowerCase().contains(search)) continue;
                if (!parentFolder(item).equals(folderId)) continue;
                if (kind.equals("videos") && !tutor && item.get("isHidden").getAsInt() == 1) continue;
                if (!tags.isEmpty() && !hasTag(item, tags)) continue;
                item.addProperty("kind", kind);
                list.add(item);
            }
            if (sortBy.equals("createdAt")) java.util.Collections.reverse(list);
            else list.sort((a, b) -> str(a, a.has("name") ? "name" : "title").compareToIgnoreCase(str(b, b.has("name") ? "name" : "title")));
            items.addAll(list);
        }
        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        JsonArray folders = new JsonArray(), videos = new JsonArray();
        int folderCount = 0;
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).deepCopy();
            boolean folder = str(item, "kind").equals("folders");
            if (folder) folderCount++;
            item.remove("kind");
            if (i >= offset && i < offset + limit) (folder ? folders : videos).add(item);
        }
        for (JsonObject item : items) item.remove("kind");
        JsonObject d = new JsonObject();
        d.add("folders", folders);
        d.add("videos", videos);
        d.addProperty("foldersCount", folderCount);
        d.addProperty("videoCount", items.size() - folderCount);
        d.add("shareabilityDialog", videoShare(null));
        d.add("helpVideo", seed.get("resourcesHelpVideo").deepCopy());
        return data(d);
    }

    /** The id of the folder a resource folder sits in ("0": the top level). */
    private static String parentFolder(JsonObject item) {
        return item.has("parentFolderId") && !item.get("parentFolderId").isJsonNull() ? str(item, "parentFolderId") : "0";
    }

    private static boolean hasTag(JsonObject item, Set<String> tags) {
        JsonElement list = item.get("tags");
        if (list == null || !list.isJsonArray()) return false;
        for (JsonElement t : list.getAsJsonArray()) {
            if (tags.contains(t.isJsonObject() ? str(t.getAsJsonObject(), "id") : t.getAsString())) return true;
        }
        return false;
    }

    /** The video with this id, checked to be one the user may edit. */
    private JsonObject editableVideo(JsonObject user, String id) {
        for (JsonObject store : resourceStores) {
            for (JsonElement v : store.getAsJsonArray("videos")) {
                if (!str(v.getAsJsonObject(), "id").equals(id)) continue;
                editor(user, batchOf(str(store, "batchId")));
                return v.getAsJsonObject();
            }
        }
        throw new ApiException(404, "No such video");
    }

    /** Body batchId (0: a free video, for tutors), title, link: a YouTube link is kept as a YouTube video, another web link as a hosted one. */
    private JsonObject addVideo(JsonObject user, JsonObject body) {
        int batchId = body.has("batchId") ? body.get("batchId").getAsInt() : 0;
        if (batchId != 0) editor(user, batchOf(String.valueOf(batchId)));
        else if (user.get("type").getAsInt() != 3) throw new ApiException(403, "Only tutors can do this");
        String title = str(body, "title").trim(), link = str(body, "link").trim();
        if (title.isEmpty()) throw new ApiException(400, "Please enter a name for the video");
        java.util.regex.Matcher youtube = java.util.regex.Pattern
                .compile("^https?://(?:www\\.|m\\.)?(?:youtube\\.com/watch\\?v=|youtu\\.be/)([\\w-]+)").matcher(link);
        JsonObject video = new JsonObject();
        video.addProperty("id", nextId++);
        if (youtube.find()) {
            video.addProperty("type", "youtube");
            video.addProperty("key", youtube.group(1));
        } else if (link.matches("https?://[^/\\s]+/\\S+")) {
            video.addProperty("type", "exo_hosted");
            video.addProperty("host", link.replaceFirst("^(https?://[^/]+).*", "$1"));
            video.addProperty("url", link);
            // A hosted video's key is v and its id, so its shared link names it as a YouTube video's does.
            video.addProperty("key", "v" + video.get("id").getAsInt());
        } else {
            throw new ApiException(400, "Please enter a YouTube link or the link of a video file");
        }
        video.addProperty("title", title);
        video.addProperty("speedControl", 1);
        video.addProperty("isHidden", 0);
        video.add("tags", new JsonArray());
        store(batchId).getAsJsonArray("videos").add(video);
        JsonObject added = wrap("id", video.get("id"));
        added.add("shareabilityDialog", videoShare(video));
        return message(data(added), "Video added");
    }

    /** The org's share template for videos (seed `resourceSharing`) with its name and icon; for a video, its title, key and message. */
    private JsonObject videoShare(JsonObject video) {
        JsonObject share = seed.getAsJsonObject("resourceSharing").deepCopy(), template = share.getAsJsonObject("templateData");
        template.add("orgName", org().get("orgName"));
        template.add("appIconUrl", org().get("appIconUrl"));
        if (video != null) {
            template.add("title", video.get("title"));
            template.add("key", orNull(video, "key"));
            share.addProperty("shareMessage", str(video, "title") + "\n" + str(share, "shareKey") + "/" + str(video, "key"));
        }
        return share;
    }

    private JsonObject renameVideo(JsonObject user, String id, JsonObject body) {
        JsonObject video = editableVideo(user, id);
        String title = str(body, "title").trim();
        if (title.isEmpty()) throw new ApiException(400, "Please enter a name for the video");
        video.addProperty("title", title);
        return message(data(wrap("updatedName", new JsonPrimitive(title))), "Video renamed");
    }

    private JsonObject deleteVideo(JsonObject user, String id) {
        JsonObject video = editableVideo(user, id);
        for (JsonObject store : resourceStores) store.getAsJsonArray("videos").remove(video);
        return message(new JsonObject(), "Video deleted");
    }

    /** Body isHidden (1 hidden from students, 0 visible); answers the new state. */
    private JsonObject videoVisibility(JsonObject user, String id, JsonObject body) {
        JsonObject video = editableVideo(user, id);
        video.addProperty("isHidden", body.get("isHidden").getAsInt() == 1 ? 1 : 0);
        return data(wrap("isHidden", video.get("isHidden")));
    }

    /** The batch that holds the folder (0 for a free one), checked to be one the user may edit. */
    private JsonObject editorOfFolder(JsonObject user, String folderId) {
        for (JsonObject store : resourceStores) {
            for (JsonElement f : store.getAsJsonArray("folders")) {
                if (!str(f.getAsJsonObject(), "id").equals(folderId)) continue;
                if (store.get("batchId").getAsInt() == 0) {
                    if (user.get("type").getAsInt() != 3) throw new ApiException(403, "Only tutors can do this");
                    return null;
                }
                return editor(user, batchOf(str(store, "batchId")));
            }
        }
        throw new ApiException(404, "No such folder");
    }

    /** Body type, name, batchCode or batchId (neither: a free folder), parentFolderId, testFolderId, testParentFolderId, tags. */
    private JsonObject createFolder(JsonObject user, JsonObject body) {
        String key = !str(body, "batchCode").isEmpty() ? str(body, "batchCode") : str(body, "batchId");
        JsonObject batch = key.isEmpty() ? null : editor(user, batchOf(key));
        if (batch == null && user.get("type").getAsInt() != 3) throw new ApiException(403, "Only tutors can do this");
        String name = str(body, "name").trim();
        if (name.isEmpty()) throw new ApiException(400, "Please enter the folder name");
        JsonObject folder = body.deepCopy();
        for (String k : new String[]{"batchCode", "batchId"}) folder.remove(k);
        folder.addProperty("id", nextId++);
        folder.addProperty("name", name);
        if (!folder.has("tags")) folder.add("tags", new JsonArray());
        store(batch == null ? 0 : batch.get("batchId").getAsInt()).getAsJsonArray("folders").add(folder);
        return message(data(wrap("id", folder.get("id"))), "Folder created");
    }

    /** Body name, and tags when they change. */
    private JsonObject updateFolder(JsonObject batch, String folderId, JsonObject body) {
        String name = str(body, "name").trim();
        if (name.isEmpty()) throw new ApiException(400, "Please enter the folder name");
        for (JsonElement f : store(batch == null ? 0 : batch.get("batchId").getAsInt()).getAsJsonArray("folders")) {
            if (!str(f.getAsJsonObject(), "id").equals(folderId)) continue;
            f.getAsJsonObject().addProperty("name", name);
            if (body.has("tags")) f.getAsJsonObject().add("tags", body.get("tags").deepCopy());
            return message(new JsonObject(), "Folder updated");
        }
        throw new ApiException(404, "No such folder");
    }

    private JsonObject deleteFolder(JsonObject batch, String folderId) {
        JsonArray folders = store(batch == null ? 0 : batch.get("batchId").getAsInt()).getAsJsonArray("folders");
        JsonElement folder = null;
        for (JsonElement f : folders) if (str(f.getAsJsonObject(), "id").equals(folderId)) folder = f;
        if (folder == null) throw new ApiException(404, "No such folder");
        folders.remove(folder);
        return message(new JsonObject(), "Folder deleted");
    }

    // Study material: attachments held in the resource stores beside the folders, with the folder id
    // they sit in (0: the top level); a batch store may hold one external link.

    private JsonArray attachments(JsonObject store) {
        if (!store.has("attachments")) store.add("attachments", new JsonArray());
        return store.getAsJsonArray("attachments");
    }

    /** The batch id of a study material call: batchId sent (0 or none: free material, open to all signed in). */
    private int materialBatch(JsonObject user, String batchId) {
        int id = batchId == null || batchId.isEmpty() ? 0 : Integer.parseInt(batchId);
        if (id != 0) member(user, batchOf(String.valueOf(id)));
        return id;
    }

    /** Query batchId, folderId, offset, limit, search, sortBy (createdAt / name / title), tags (folder tag ids). */
    private JsonObject studyMaterial(JsonObject user, Map<String, String> q) {
        JsonObject store = store(materialBatch(user, q.get("batchId")));
        String folderId = q.getOrDefault("folderId", "0");
        String search = q.getOrDefault("search", "").trim().toLowerCase();
        Set<String> tags = new HashSet<>();
        for (String t : q.getOrDefault("tags", "").split(",")) if (!t.isBlank()) tags.add(t.trim());
        boolean byName = !q.getOrDefault("sortBy", "createdAt").equals("createdAt");
        List<JsonObject> folders = new ArrayList<>(), files = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("folders")) {
            JsonObject f = e.getAsJsonObject();
            if (!parentFolder(f).equals(folderId) || !search.isEmpty() && !str(f, "name").toLowerCase().contains(search)) continue;
            if (!tags.isEmpty() && !hasTag(f, tags)) continue;
            folders.add(f);
        }
        for (JsonElement e : attachments(store)) {
            JsonObject a = e.getAsJsonObject();
            if (!str(a, "folderId").equals(folderId) || !search.isEmpty() && !str(a, "fileName").toLowerCase().contains(search)) continue;
            files.add(a);
        }
        for (List<JsonObject> list : List.of(folders, files)) {
            if (byName) list.sort((a, b) -> str(a, a.has("name") ? "name" : "fileName").compareToIgnoreCase(str(b, b.has("name") ? "name" : "fileName")));
            else java.util.Collections.reverse(list);
        }
        List<JsonObject> items = new ArrayList<>(folders);
        items.addAll(files);
        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        JsonArray pageFolders = new JsonArray(), pageFiles = new JsonArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
            (i < folders.size() ? pageFolders : pageFiles).add(items.get(i).deepCopy());
        }
        JsonObject d = new JsonObject();
        d.add("folders", pageFolders);
        d.add("attachments", pageFiles);
        d.addProperty("foldersCount", folders.size());
        d.addProperty("attachmentsCount", files.size());
        if (folderId.equals("0") && store.has("studyMaterialUrl")) d.add("studyMaterialUrl", store.get("studyMaterialUrl").deepCopy());
        return data(d);
    }

    /** The store (batch 0: free) checked to be one the user may edit. */
    private JsonObject editableStore(JsonObject user, int batchId) {
        if (batchId == 0) tutor(user, "Only tutors can do this");
        else editor(user, batchOf(String.valueOf(batchId)));
        return store(batchId);
    }

    private JsonObject newAttachment(JsonObject sent, String folderId) {
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId++);
        a.addProperty("folderId", Integer.parseInt(folderId));
        for (String k : new String[]{"url", "fileName", "format", "public_id"}) if (sent.has(k)) a.add(k, sent.get(k));
        if (str(a, "url").isEmpty()) throw new ApiException(400, "The attachment has no file");
        return a;
    }

    /** Body batchId (0 / none: free), folderId (0 / none: top level), attachments [{url, fileName, format, public_id}]. */
    private JsonObject addAttachments(JsonObject user, JsonObject body) {
        JsonObject store = editableStore(user, body.has("batchId") ? body.get("batchId").getAsInt() : 0);
        String folderId = body.has("folderId") ? str(body, "folderId") : "0";
        JsonArray sent = body.has("attachments") ? body.getAsJsonArray("attachments") : new JsonArray();
        if (sent.isEmpty()) throw new ApiException(400, "Please choose the files to upload");
        for (JsonElement e : sent) attachments(store).add(newAttachment(e.getAsJsonObject(), folderId));
        return message(new JsonObject(), "Study material uploaded");
    }

    /** The store holding the attachment, checked to be one the user may edit; [folderId] when given must hold it. */
    private JsonObject storeOfAttachment(JsonObject user, String id, String folderId) {
        for (JsonObject store : resourceStores) {
            for (JsonElement e : attachments(store)) {
                if (!str(e.getAsJsonObject(), "id").equals(id)) continue;
                if (folderId != null && !str(e.getAsJsonObject(), "folderId").equals(folderId)) break;
                return editableStore(user, store.get("batchId").getAsInt());
            }
        }
        throw new ApiException(404, "No such attachment");
    }

    /** Body fileName. */
    private JsonObject renameAttachment(JsonObject user, String id, JsonObject body) {
        String name = str(body, "fileName").trim();
        if (name.isEmpty()) throw new ApiException(400, "Please enter the file name");
        for (JsonElement e : attachments(storeOfAttachment(user, id, null))) {
            if (str(e.getAsJsonObject(), "id").equals(id)) e.getAsJsonObject().addProperty("fileName", name);
        }
        return message(data(wrap("updatedName", new JsonPrimitive(name))), "File renamed");
    }

    private JsonObject removeAttachment(JsonObject user, String id, String folderId) {
        JsonArray list = attachments(storeOfAttachment(user, id, folderId));
        JsonElement found = null;
        for (JsonElement e : list) if (str(e.getAsJsonObject(), "id").equals(id)) found = e;
        list.remove(found);
        return message(new JsonObject(), "Attachment removed");
    }

    /** Body url (empty: the link is removed). Answers the link held now. */
    private JsonObject studyMaterialLink(JsonObject batch, JsonObject user, JsonObject body) {
        JsonObject store = store(batch.get("batchId").getAsInt());
        String url = str(body, "url").trim();
        if (url.isEmpty()) store.remove("studyMaterialUrl");
        else {
            JsonObject link = new JsonObject();
            link.addProperty("batchStudyMaterialUrl", url);
            link.addProperty("name", str(batch, "name"));
            link.addProperty("createdByName", str(user, "name"));
            store.add("studyMaterialUrl", link);
        }
        return message(data(wrap("url", new JsonPrimitive(url))), url.isEmpty() ? "Link removed" : "Link saved");
    }

    /** The folder's attachments; the folder must be free or of a batch the user is in. */
    private JsonObject folderDetail(JsonObject user, String folderId) {
        for (JsonObject store : resourceStores) {
            for (JsonElement f : store.getAsJsonArray("folders")) {
                if (!str(f.getAsJsonObject(), "id").equals(folderId)) continue;
                materialBatch(user, str(store, "batchId"));
                JsonArray list = new JsonArray();
                for (JsonElement a : attachments(store)) if (str(a.getAsJsonObject(), "folderId").equals(folderId)) list.add(a.deepCopy());
                return data(wrap("attachments", list));
            }
        }
        throw new ApiException(404, "No such folder");
    }

    /** Body one attachment {url, fileName, format, public_id}; [batch] null for a free folder. */
    private JsonObject addFolderAttachment(JsonObject batch, String folderId, JsonObject body) {
        attachments(store(batch == null ? 0 : batch.get("batchId").getAsInt())).add(newAttachment(body, folderId));
        return message(new JsonObject(), "Attachment added");
    }

    private JsonObject studentOf(JsonElement userId) {
        JsonObject u = users.stream().filter(x -> x.get("id").equals(userId)).findFirst().orElse(null);
        JsonObject s = new JsonObject();
        if (u == null) return s;
        s.add("studentId", u.get("studentId"));
        s.add("name", u.get("name"));
        s.add("mobile", u.get("mobile"));
        s.add("imageUrl", orNull(u, "imageUrl"));
        s.add("signedUp", u.get("signedUp"));
        return s;
    }

    /** The batch's students (type "current") or join requests (type "requested"), searched by name or mobile. */
    private JsonObject batchMembers(JsonObject batch, Map<String, String> q) {
        boolean requested = q.getOrDefault("type", "current").equals("requested");
        String search = q.getOrDefault("search", "").trim().toLowerCase();
        JsonArray list = new JsonArray();
        for (JsonElement id : batch.getAsJsonArray(requested ? "joinRequests" : "studentIds")) {
            JsonObject s = studentOf(id);
            if (search.isEmpty() || str(s, "name").toLowerCase().contains(search) || str(s, "mobile").contains(search)) list.add(s);
        }
        JsonObject d = new JsonObject();
        d.add("students", list);
        d.addProperty("totalCount", batch.getAsJsonArray(requested ? "joinRequests" : "studentIds").size());
        return data(d);
    }

    /** A course's join requests: the store keeps none. */
    private JsonObject courseStudents(JsonObject user, String courseId) {
        if (course(Integer.parseInt(courseId)) == null) throw new ApiException(404, "No such course");
        JsonObject d = new JsonObject();
        d.add("students", new JsonArray());
        d.addProperty("totalCount", 0);
        return data(d);
    }

    private JsonObject acceptAllRequests(JsonObject batch) {
        JsonArray requests = batch.getAsJsonArray("joinRequests");
        int count = requests.size();
        for (JsonElement id : requests) if (!batch.getAsJsonArray("studentIds").contains(id)) batch.getAsJsonArray("studentIds").add(id);
        batch.add("joinRequests", new JsonArray());
        return message(new JsonObject(), count + " students added to " + str(batch, "name"));
    }

    /** Why a contact can't be a student of the batch, or null when it can. */
    private String contactError(JsonObject batch, JsonObject contact, JsonObject self) {
        String name = str(contact, "name").trim(), mobile = normalize(str(contact, "mobile")), email = normalize(str(contact, "email"));
        if (name.length() < 3) return "The name needs at least 3 letters";
        if (mobile.isEmpty() && email.isEmpty()) return "Enter a mobile number or an e-mail address";
        if (!mobile.isEmpty() && !mobile.matches(str(org(), "mobileRegex"))) return "Not a valid mobile number";
        for (String c : new String[]{mobile, email}) {
            JsonObject other = findUser(c);
            if (other == null || other == self) continue;
            if (other.get("type").getAsInt() != 1) return c + " belongs to a user who is not a student";
            if (self == null && batch.getAsJsonArray("studentIds").contains(other.get("id"))) return c + " is already in " + str(batch, "name");
            if (self != null) return c + " belongs to another student";
        }
        return null;
    }

    /** Body students[{name, mobile, email}]: known students join the batch, new ones get an account; rejected rows come back in errorList. */
    private JsonObject addStudents(JsonObject batch, JsonObject body) {
        JsonArray errors = new JsonArray();
        int added = 0;
        for (JsonElement e : body.getAsJsonArray("students")) {
            JsonObject contact = e.getAsJsonObject();
            String error = contactError(batch, contact, null);
            if (error != null) {
                JsonObject row = contact.deepCopy();
                row.addProperty("message", error);
                errors.add(row);
                continue;
            }
            String mobile = normalize(str(contact, "mobile")), email = normalize(str(contact, "email"));
            JsonObject user = findUser(mobile.isEmpty() ? email : mobile);
            if (user == null) {
                user = createUser(str(contact, "name").trim(), mobile, email, 1);
                user.addProperty("signedUp", 0);
                user.addProperty("studentId", user.get("id").getAsInt() + 100_000);
            }
            batch.getAsJsonArray("joinRequests").remove(user.get("id"));
            batch.getAsJsonArray("studentIds").add(user.get("id"));
            added++;
        }
        if (errors.size() == 0) return message(new JsonObject(), added + " students added to " + str(batch, "name"));
        JsonObject d = new JsonObject();
        d.add("errorList", errors);
        d.addProperty("header", errors.size() + " of " + (errors.size() + added) + " students could not be added");
        d.addProperty("footer", "Correct them and add them again");
        return data(d);
    }

    /** Body name, mobile, email: the contact of a student of the batch (studentId) is changed. */
    private JsonObject updateStudent(JsonObject batch, String studentId, JsonObject body) {
        JsonObject user = users.stream().filter(u -> str(u, "studentId").equals(studentId)
                && batch.getAsJsonArray("studentIds").contains(u.get("id"))).findFirst()
                .orElseThrow(() -> new ApiException(404, "No such student in " + str(batch, "name")));
        String error = contactError(batch, body, user);
        if (error != null) throw new ApiException(400, error);
        user.addProperty("name", str(body, "name").trim());
        user.addProperty("mobile", normalize(str(body, "mobile")));
        String email = normalize(str(body, "email"));
        user.addProperty("email", email.isEmpty() ? null : email);
        return message(new JsonObject(), "Student updated");
    }

    /** The resources (folders, videos) of the batch with this code or id. Tests only. */
    public synchronized JsonObject batchResources(String codeOrId) {
        return store(batchOf(codeOrId).get("batchId").getAsInt()).deepCopy();
    }

    // Tests: a batch's tests (seed batchTests) as its tutor sees them, a test's results (seed testAttempts;
    // students marked absent are the test's absentIds), its max marks, sections and students' marks, deleting it, and
    // updating its times, attempts and result settings, a practice paper's marking and files, a test's sections

    private JsonObject batchTestCalls(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (method.equals("GET") && p.length == 5 && p[2].equals("batches") && p[4].equals("tests")) {
            JsonObject batch = findBatch(p[3]);
            if (batch == null) throw new ApiException(404, "No such batch");
            checkBatchTutor(ex, batch);
            return data(batchTestsOf(batch));
        }
        if (p.length < 4 || !p[2].equals("batch-tests") || (p.length == 5 && p[4].equals("leaderboard")) || (p.length == 5 && p[4].equals("link"))) {
            return null;
        }
        JsonObject test = batchTest(p[3]);
        if (test == null) throw new ApiException(404, "No such test");
        JsonObject batch = batchOf(str(test, "batchId"));
        checkBatchTutor(ex, batch);
        String call = method + " " + (p.length == 4 ? "" : p[4]);
        switch (call) {
            case "GET stats":
                return data(batchTestStats(test, batch, parseIntOr0(q.getOrDefault("offset", "0")), parseIntOr0(q.getOrDefault("limit", "20"))));
            case "DELETE ":
                if (!str(batch, "code").equalsIgnoreCase(q.getOrDefault("batchCode", ""))) throw new ApiException(404, "No such test in this batch");
                seed.getAsJsonArray("batchTests").remove(test);
                seed.getAsJsonArray("testAttempts").asList().removeIf(a -> str(a.getAsJsonObject(), "batchTestId").equals(p[3]));
                return message(new JsonObject(), "Test deleted");
            case "POST marks-setup":
                return saveMarksSetup(test, body);
            case "POST marks":
                return saveStudentMarks(test, batch, body);
            case "PUT ":
                return updateBatchTest(test, body);
            case "PUT practice":
                return updatePracticeTest(test, body);
            case "PUT sections":
                test.add("sections", body.get("sections"));
                test.add("numberOfQuestions", body.get("totalQuestions"));
                return message(new JsonObject(), "Sections saved");
            default:
                return null;
        }
    }

    /** The signed-in user, who must be the batch's tutor. */
    private void checkBatchTutor(HttpExchange ex, JsonObject batch) {
        if (!authorize(ex).get("id").equals(batch.get("tutorUserId"))) throw new ApiException(403, "This batch is not yours");
    }

    private JsonObject batchTestsOf(JsonObject batch) {
        JsonObject tutor = userWithId(batch.get("tutorUserId"));
        JsonObject b = new JsonObject();
        b.add("batchId", batch.get("batchId"));
        b.add("name", batch.get("name"));
        b.add("batchCode", batch.get("code"));
        b.add("createdDate", orNull(batch, "createdDate"));
        b.add("ownerId", tutor.get("id"));
        b.add("ownerPremiumStatus", orNull(tutor, "premiumStatus"));
        JsonArray tests = new JsonArray();
        for (JsonElement t : seed.getAsJsonArray("batchTests")) {
            JsonObject test = t.getAsJsonObject();
            if (!test.get("batchId").equals(batch.get("batchId"))) continue;
            JsonObject model = new JsonObject();
            for (String key : new String[]{"batchTestId", "batchId", "testName", "testType", "onlineTestType", "startTime", "endTime",
                    "resultTime", "resultCheck", "resultSMS", "sendSMS", "numberOfAttempts", "isAllSelected"}) {
                if (test.has(key)) model.add(key, test.get(key));
            }
            model.add("batchCode", batch.get("code"));
            model.add("tutorName", tutor.get("name"));
            tests.add(model);
        }
        JsonObject answer = new JsonObject();
        answer.add("batch", b);
        answer.add("coownerSettings", batch.has("coownerSettings") ? batch.get("coownerSettings") : new JsonObject());
        answer.add("tests", tests);
        return answer;
    }

    /** The attempts of a batch test (one per student who got marks). */
    private List<JsonObject> attemptsOf(JsonObject test) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement a : seed.getAsJsonArray("testAttempts")) {
            if (a.getAsJsonObject().get("batchTestId").equals(test.get("batchTestId"))) list.add(a.getAsJsonObject());
        }
        return list;
    }

    private JsonObject batchTestStats(JsonObject test, JsonObject batch, int offset, int limit) {
        List<JsonObject> attempts = attemptsOf(test);
        JsonArray absent = test.has("absentIds") ? test.getAsJsonArray("absentIds") : new JsonArray();
        double maxMarks = test.has("maxMarks") ? test.get("maxMarks").getAsDouble() : 0;
        JsonObject stats = new JsonObject();
        stats.addProperty("appearedStudents", attempts.size());
        stats.addProperty("totalStudents", batch.getAsJsonArray("studentIds").size());
        stats.addProperty("isEditable", attempts.isEmpty() ? 1 : 0);
        stats.add("isAllSelected", test.has("isAllSelected") ? test.get("isAllSelected") : new JsonPrimitive(1));
        stats.add("selectedStudentsIds", test.has("selectedIds") ? test.get("selectedIds") : batch.get("studentIds"));
        stats.add("unselectedStudentsIds", test.has("unselectedIds") ? test.get("unselectedIds") : new JsonArray());
        stats.addProperty("maxMarks", maxMarks);
        JsonArray sections = test.has("sections") && test.get("sections").isJsonArray() ? test.getAsJsonArray("sections") : new JsonArray();
        stats.add("testSections", sections);
        stats.addProperty("isSectionsEnabled", sections.size() > 0 ? 1 : 0);
        if (!attempts.isEmpty()) {
            double avg = attempts.stream().mapToDouble(a -> a.get("marks").getAsDouble()).average().orElse(0);
            stats.addProperty("avgMarks", avg);
            if (maxMarks > 0) stats.addProperty("avgGrade", gradeOf(100 * avg / maxMarks));
        }
        if (test.has("practiceTestId")) {
            JsonObject details = new JsonObject();
            details.add("marks", test.get("marks"));
            details.add("numberOfQuestions", orNull(test, "numberOfQuestions"));
            details.add("batchId", test.get("practiceBatchId"));
            details.add("testId", test.get("practiceTestId"));
            details.add("practiceTestUrls", orNull(test, "practiceTestUrls"));
            stats.add("testDetails", details);
        }
        JsonArray students = new JsonArray();
        List<JsonElement> ids = batch.getAsJsonArray("studentIds").asList();
        for (JsonElement id : ids.subList(Math.min(offset, ids.size()), Math.min(offset + limit, ids.size()))) {
            JsonObject student = new JsonObject();
            student.add("studentId", id);
            student.addProperty("name", users.stream().filter(u -> u.get("id").equals(id)).map(u -> str(u, "name")).findFirst().orElse(""));
            attempts.stream().filter(a -> a.get("userId").equals(id)).findFirst().ifPresent(a -> student.add("marks", a.get("marks")));
            student.addProperty("isPresent", absent.contains(id) ? 0 : 1);
            students.add(student);
        }
        stats.add("students", students);
        return stats;
    }

    private JsonObject saveMarksSetup(JsonObject test, JsonObject body) {
        if (!body.has("maxMarks") || body.get("maxMarks").getAsDouble() <= 0) throw new ApiException(400, "Max marks should be above 0");
        test.add("maxMarks", body.get("maxMarks"));
        if (body.has("sections") && body.get("sections").isJsonArray()) test.add("sections", body.get("sections"));
        else test.remove("sections");
        return message(new JsonObject(), "Max marks saved");
    }

    /** Stores the marks sent (absent students are kept as such), removing the marks of the ids deleted. */
    private JsonObject saveStudentMarks(JsonObject test, JsonObject batch, JsonObject body) {
        double maxMarks = body.get("maxMarks").getAsDouble();
        if (maxMarks <= 0) throw new ApiException(400, "Max marks should be above 0");
        JsonArray absent = new JsonArray();
        List<JsonObject> marked = new ArrayList<>();
        for (JsonElement m : body.getAsJsonArray("marks")) {
            JsonObject mark = m.getAsJsonObject();
            if (!batch.getAsJsonArray("studentIds").contains(mark.get("studentId"))) throw new ApiException(400, "Not a student of this batch");
            if (mark.has("isPresent") && mark.get("isPresent").getAsInt() == 0) absent.add(mark.get("studentId"));
            else if (mark.has("marks") && !mark.get("marks").isJsonNull()) {
                double marks = mark.get("marks").getAsDouble();
                if (marks < 0 || marks > maxMarks) throw new ApiException(400, "Marks should be between 0 and " + maxMarks);
                marked.add(mark);
            }
        }
        JsonArray attempts = seed.getAsJsonArray("testAttempts");
        for (JsonElement id : body.getAsJsonArray("deletedIds")) {
            attempts.asList().removeIf(a -> a.getAsJsonObject().get("batchTestId").equals(test.get("batchTestId"))
                    && a.getAsJsonObject().get("userId").equals(id));
        }
        for (JsonObject mark : marked) {
            attempts.asList().removeIf(a -> a.getAsJsonObject().get("batchTestId").equals(test.get("batchTestId"))
                    && a.getAsJsonObject().get("userId").equals(mark.get("studentId")));
            JsonObject attempt = new JsonObject();
            attempt.add("batchTestId", test.get("batchTestId"));
            attempt.add("testId", orNull(test, "testId"));
            attempt.add("userId", mark.get("studentId"));
            attempt.add("marks", mark.get("marks"));
            attempt.addProperty("maxMarks", maxMarks);
            attempts.add(attempt);
        }
        test.addProperty("maxMarks", maxMarks);
        test.add("absentIds", absent);
        return message(new JsonObject(), "Marks uploaded");
    }

    /** Keeps the times, attempts (checked for online tests only), result settings and students sent; a test edited on its CMS answers that page. */
    private JsonObject updateBatchTest(JsonObject test, JsonObject body) {
        String start = body.has("startTime") ? str(body, "startTime") : str(test, "startTime");
        String end = body.has("endTime") ? str(body, "endTime") : str(test, "endTime");
        if (!start.isEmpty() && !end.isEmpty() && str(test, "testType").equals("1") && end.compareTo(start) <= 0) {
            throw new ApiException(400, "The end time must be after the start time");
        }
        if (str(test, "testType").equals("1") && body.has("numberOfAttempts") && body.get("numberOfAttempts").getAsLong() != -1
                && body.get("numberOfAttempts").getAsLong() < 1) {
            throw new ApiException(400, "Attempts must be at least 1");
        }
        for (String key : new String[]{"startTime", "endTime", "resultTime", "resultCheck", "resultSMS", "sendSMS", "numberOfAttempts",
                "isAllSelected", "selectedIds", "unselectedIds"}) {
            if (body.has(key)) test.add(key, body.get(key));
        }
        JsonObject answer = new JsonObject();
        answer.add("cmsUrl", test.get("onlineTestType").getAsInt() == 4 ? orNull(test, "url") : JsonNull.INSTANCE);
        return message(data(answer), "Test updated");
    }

    private JsonObject updatePracticeTest(JsonObject test, JsonObject body) {
        if (!test.has("practiceTestId") || !test.get("practiceTestId").equals(body.get("practiceTestId"))) {
            throw new ApiException(404, "No such practice test");
        }
        if (body.get("totalQuestions").getAsInt() < 1) throw new ApiException(400, "A practice test has at least one question");
        JsonObject marks = new JsonObject();
        marks.add("positive", body.get("correctMarks"));
        marks.add("negative", body.get("incorrectMarks"));
        test.add("marks", marks);
        test.add("unattemptedMarks", body.get("unattemptedMarks"));
        test.add("numberOfQuestions", body.get("totalQuestions"));
        if (body.has("attachments") && body.get("attachments").isJsonArray()) test.add("practiceTestUrls", body.get("attachments"));
        return message(new JsonObject(), "Practice test updated");
    }

    // Enquiries

    /** The enquiry calls (v1/enquiries...), for the tutor the caller acts for (adminId, -1 the caller); null for any other call. */
    private JsonObject enquiryCalls(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (p.length < 3 || !p[2].equals("enquiries")) return null;
        JsonObject caller = feeTutor(ex);
        String admin = body.has("adminId") ? str(body, "adminId") : q.getOrDefault("adminId", "-1");
        JsonObject tutor = admin.equals("-1") ? caller : actingFor(caller, admin);
        if (p.length == 3 && method.equals("GET")) {
            JsonArray list = new JsonArray();
            enquiries.stream().filter(e -> e.get("tutorUserId").equals(tutor.get("id"))).forEach(e -> list.add(servedEnquiry(e)));
            return data(list);
        }
        JsonObject enquiry = enquiries.stream().filter(e -> str(e, "id").equals(p[3]) && e.get("tutorUserId").equals(tutor.get("id")))
                .findFirst().orElseThrow(() -> new ApiException(404, "No such enquiry"));
        String call = method + " " + (p.length > 4 ? p[4] : "") + (p.length > 5 ? "/id" : "");
        switch (call) {
            case "GET ": return data(wrap("enquiry", servedEnquiry(enquiry)));
            case "PUT ": return editEnquiry(enquiry, body);
            case "GET history": return data(enquiryHistory(enquiry).deepCopy());
            case "POST sms": return enquirySms(enquiry, body);
            case "DELETE ":
                enquiries.remove(enquiry);
                return message(new JsonObject(), "Enquiry deleted");
            case "PUT status":
                if (ENQUIRY_STATUSES.indexOf(str(body, "status")) < 0) throw new ApiException(400, "Unknown status");
                enquiry.addProperty("status", str(body, "status"));
                logEnquiry(enquiry, "Status changed to " + str(body, "status").replace('_', ' '));
                return message(new JsonObject(), "Status updated");
            case "GET activities": {
                JsonObject model = new JsonObject();
                model.addProperty("batchData", batchNames(enquiry));
                model.add("enquiryActivities", enquiry.getAsJsonArray("activities").deepCopy());
                return data(wrap("enquiryActivityModel", model));
            }
            case "POST activities": {
                if (!List.of("call", "demo", "counselling").contains(str(body, "type"))) throw new ApiException(400, "Unknown follow-up type");
                if (str(body, "endTime").isEmpty()) throw new ApiException(400, "Pick the follow-up time");
                JsonObject activity = new JsonObject();
                activity.addProperty("id", nextId++);
                activity.addProperty("type", str(body, "type"));
                activity.addProperty("endTime", str(body, "endTime"));
                activity.addProperty("status", "created");
                enquiry.getAsJsonArray("activities").add(activity);
                logEnquiry(enquiry, "Follow-up " + str(body, "type") + " scheduled");
                return message(new JsonObject(), "Follow-up scheduled");
            }
            case "PUT activities/id": {
                if (!List.of("done", "missed").contains(str(body, "status"))) throw new ApiException(400, "A follow-up is done or missed");
                JsonObject activity = java.util.stream.StreamSupport.stream(enquiry.getAsJsonArray("activities").spliterator(), false)
                        .map(JsonElement::getAsJsonObject).filter(a -> str(a, "id").equals(p[5])).findFirst()
                        .orElseThrow(() -> new ApiException(404, "No such follow-up"));
                activity.addProperty("status", str(body, "status"));
                logEnquiry(enquiry, "Follow-up " + str(activity, "type") + " marked " + str(body, "status"));
                return message(new JsonObject(), "Follow-up updated");
            }
            case "POST enrol": return enrol(tutor, enquiry, body);
            default: return null;
        }
    }

    private static final List<String> ENQUIRY_STATUSES = List.of("new", "interested", "enrolled", "not_interested");

    /** Body name, mobile, subject, source, notes: the enquiry's details replaced; answers the enquiry as served. */
    private JsonObject editEnquiry(JsonObject enquiry, JsonObject body) {
        String name = str(body, "name").trim(), mobile = normalize(str(body, "mobile"));
        if (name.isEmpty()) throw new ApiException(400, "Please enter the name");
        if (!mobile.isEmpty() && !mobile.matches(str(org(), "mobileRegex"))) throw new ApiException(400, "Not a valid mobile number");
        enquiry.addProperty("name", name);
        enquiry.addProperty("mobile", mobile.isEmpty() ? null : mobile);
        for (String key : new String[]{"subject", "source", "notes"}) enquiry.addProperty(key, str(body, key).trim());
        return message(data(wrap("enquiry", servedEnquiry(enquiry))), "Enquiry updated");
    }

    /** Body message: sent to the enquiry's mobile for one SMS credit per 160 characters, and kept in its history. */
    private JsonObject enquirySms(JsonObject enquiry, JsonObject body) {
        String text = str(body, "message").trim();
        if (str(enquiry, "mobile").isEmpty()) throw new ApiException(400, "This enquiry has no mobile number");
        if (text.isEmpty()) throw new ApiException(400, "Please write the message");
        long count = (text.length() + SMS_CHARS - 1) / SMS_CHARS;
        if (credits.get("smsLeft").getAsLong() < count) throw new ApiException(400, "Not enough SMS credits, please recharge");
        credits.addProperty("smsLeft", credits.get("smsLeft").getAsLong() - count);
        logEnquiry(enquiry, "SMS sent to " + str(enquiry, "mobile") + ": " + text);
        return message(new JsonObject(), "SMS sent");
    }

    /** The enquiry's history: its status changes, follow-ups and SMS, each with its time (UTC), oldest first. */
    private static JsonArray enquiryHistory(JsonObject enquiry) {
        if (!enquiry.has("history")) enquiry.add("history", new JsonArray());
        return enquiry.getAsJsonArray("history");
    }

    private static void logEnquiry(JsonObject enquiry, String description) {
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        JsonObject entry = wrap("description", new JsonPrimitive(description));
        entry.addProperty("time", utc.format(new java.util.Date()));
        enquiryHistory(enquiry).add(entry);
    }

    /** The enquiry as the app reads it: its latest follow-up still open as recentFollowUp*, its batches' names as batchData. */
    private JsonObject servedEnquiry(JsonObject enquiry) {
        JsonObject e = enquiry.deepCopy();
        e.remove("history");
        e.remove("activities");
        e.remove("batchIds");
        e.remove("tutorUserId");
        JsonArray activities = enquiry.getAsJsonArray("activities");
        for (int i = activities.size() - 1; i >= 0; i--) {
            JsonObject a = activities.get(i).getAsJsonObject();
            if (!str(a, "status").equals("created")) continue;
            e.addProperty("recentFollowUpStatus", "created");
            e.addProperty("recentFollowUpType", str(a, "type"));
            e.addProperty("recentFollowUpTime", str(a, "endTime"));
            break;
        }
        e.addProperty("batchData", batchNames(enquiry));
        return e;
    }

    private String batchNames(JsonObject enquiry) {
        List<String> names = new ArrayList<>();
        for (JsonElement id : enquiry.getAsJsonArray("batchIds")) {
            batches.stream().filter(b -> b.get("batchId").equals(id)).findFirst().ifPresent(b -> names.add(str(b, "name")));
        }
        return String.join(", ", names);
    }

    /** Body name, mobile, batchIds: the student (found by mobile, else made) joins each of the tutor's batches named. */
    private JsonObject enrol(JsonObject tutor, JsonObject enquiry, JsonObject body) {
        String mobile = normalize(str(body, "mobile"));
        if (str(body, "name").isBlank() || mobile.isEmpty()) throw new ApiException(400, "Name and mobile are needed");
        JsonArray ids = body.getAsJsonArray("batchIds");
        if (ids == null || ids.size() == 0) throw new ApiException(400, "Select at least one batch");
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement id : ids) {
            chosen.add(batches.stream().filter(b -> b.get("batchId").getAsInt() == id.getAsInt() && b.get("tutorUserId").equals(tutor.get("id")))
                    .findFirst().orElseThrow(() -> new ApiException(404, "No such batch: " + id)));
        }
        JsonObject user = findUser(mobile);
        if (user != null && user.get("type").getAsInt() != 1) throw new ApiException(400, mobile + " belongs to a user who is not a student");
        if (user == null) {
            user = createUser(str(body, "name").trim(), mobile, "", 1);
            user.addProperty("signedUp", 0);
            user.addProperty("studentId", user.get("id").getAsInt() + 100_000);
        }
        for (JsonObject batch : chosen) {
            if (!batch.getAsJsonArray("studentIds").contains(user.get("id"))) batch.getAsJsonArray("studentIds").add(user.get("id"));
            if (!enquiry.getAsJsonArray("batchIds").contains(batch.get("batchId"))) enquiry.getAsJsonArray("batchIds").add(batch.get("batchId"));
        }
        enquiry.addProperty("status", "enrolled");
        logEnquiry(enquiry, "Enrolled in " + batchNames(enquiry));
        return message(new JsonObject(), "Student added to " + chosen.size() + " batches");
    }

    /** The enquiry with this id as held, or null once deleted. Tests only. */
    public synchronized JsonObject enquiry(int id) {
        return enquiries.stream().filter(e -> e.get("id").getAsInt() == id).findFirst().map(JsonObject::deepCopy).orElse(null);
    }

    // Chat

    /** The group chat calls (v1/chat/groups, v1/chat/conversations/{id}/...) and messages; null for any other call. */
    private JsonObject chatCalls(String method, String path, Map<String, String> q, JsonObject body, HttpExchange ex) {
        String[] p = path.split("/");
        if (method.equals("POST") && p.length == 5 && p[2].equals("feedback")) {
            if (p[4].equals("answers")) return saveFeedbackAnswers(authorize(ex), p[3], body);
            if (p[4].equals("submit")) return submitFeedback(authorize(ex), p[3]);
        }
        if (p.length < 4 || !p[2].equals("chat") || !(p[3].equals("groups") || p[3].equals("conversations"))) return null;
        JsonObject user = authorize(ex);
        if (method.equals("POST") && p.length == 4 && p[3].equals("groups")) return createGroupChat(user, body);
        if (method.equals("GET") && p.length == 4 && p[3].equals("groups")) return groupChatsOf(user, q);
        if (p.length < 6 || !p[3].equals("conversations")) return null;
        if (method.equals("POST") && p.length == 6 && p[5].equals("messages")) return sendChatMessage(user, p[4], body);
        if (method.equals("GET") && p.length == 6 && p[5].equals("messages")) return chatMessagesOf(user, p[4], q);
        JsonObject group = groupChats.stream().filter(g -> str(g, "conversationId").equals(p[4])).findFirst()
                .orElseThrow(() -> new ApiException(404, "No such group"));
        JsonObject me = participantOf(group, user.get("id"));
        if (me == null) throw new ApiException(403, "You are not in this group");
        JsonArray participants = group.getAsJsonArray("participants");
        switch (method + " " + (p.length == 6 ? p[5] : p.length == 7 ? "participant" : p[7])) {
            case "GET participants": {
                String search = q.getOrDefault("search", "").toLowerCase();
                int page = Math.max(1, parseIntOr0(q.getOrDefault("page", "1"))), limit = Math.max(1, parseIntOr0(q.getOrDefault("limit", "20")));
                List<JsonObject> matching = new ArrayList<>();
                for (JsonElement e : participants) {
                    JsonObject u = userWithId(e.getAsJsonObject().get("userId"));
                    if (str(u, "name").toLowerCase().contains(search)) matching.add(servedParticipant(e.getAsJsonObject(), u));
                }
                JsonArray list = new JsonArray();
                matching.stream().skip((long) (page - 1) * limit).limit(limit).forEach(list::add);
                JsonObject response = wrap("participantList", list);
                response.addProperty("totalCount", matching.size());
                return wrap("participantsResponse", response);
            }
            case "PUT name": {
                admin(me);
                if (str(body, "name").isBlank()) throw new ApiException(400, "Please enter a group name");
                group.addProperty("name", str(body, "name").trim());
                return message(new JsonObject(), "Group name updated");
            }
            case "POST participants": {
                admin(me);
                int added = 0;
                for (JsonElement m : body.getAsJsonArray("mobiles")) {
                    JsonObject u = findUser(normalize(m.getAsString()));
                    if (u == null || participantOf(group, u.get("id")) != null) continue;
                    JsonObject member = wrap("userId", u.get("id"));
                    member.add("userType", u.get("type"));
                    member.addProperty("isAdmin", 0);
                    member.addProperty("canReply", 1);
                    participants.add(member);
                    added++;
                }
                if (added == 0) throw new ApiException(400, "None of these numbers can be added");
                return message(new JsonObject(), added + " participants added");
            }
            case "DELETE participant": {
                admin(me);
                JsonObject member = participantOf(group, new JsonPrimitive(parseIntOr0(p[6])));
                if (member == null) throw new ApiException(404, "No such participant");
                participants.remove(member);
                return message(new JsonObject(), "Participant removed");
            }
            case "PUT reply": {
                admin(me);
                JsonObject member = participantOf(group, new JsonPrimitive(parseIntOr0(p[6])));
                if (member == null) throw new ApiException(404, "No such participant");
                member.addProperty("canReply", body.get("canReply").getAsInt() == 1 ? 1 : 0);
                return message(new JsonObject(), "Reply permission updated");
            }
            default: return null;
        }
    }

    /** A new group (type, name) of the caller (its admin) and the users named by userIds. */
    private JsonObject createGroupChat(JsonObject user, JsonObject body) {
        if (str(body, "name").isBlank()) throw new ApiException(400, "Please enter a group name");
        JsonObject group = new JsonObject();
        group.addProperty("conversationId", "group-" + nextId++);
        group.add("type", body.get("type"));
        group.addProperty("name", str(body, "name").trim());
        JsonArray participants = new JsonArray();
        JsonObject creator = wrap("userId", user.get("id"));
        creator.add("userType", user.get("type"));
        creator.addProperty("isAdmin", 1);
        creator.addProperty("canReply", 1);
        participants.add(creator);
        for (JsonElement id : body.has("userIds") ? body.getAsJsonArray("userIds") : new JsonArray()) {
            if (id.equals(user.get("id"))) continue;
            JsonObject u = userWithId(id);
            JsonObject member = wrap("userId", u.get("id"));
            member.add("userType", u.get("type"));
            member.addProperty("isAdmin", 0);
            member.addProperty("canReply", 1);
            participants.add(member);
        }
        group.add("participants", participants);
        group.add("messages", new JsonArray());
        groupChats.add(group);
        return data(wrap("conversationId", group.get("conversationId")));
    }

    /** The caller's group chats (of the type asked for, if any): name, member count and last message. */
    private JsonObject groupChatsOf(JsonObject user, Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (JsonObject g : groupChats) {
            if (participantOf(g, user.get("id")) == null || (q.containsKey("type") && !str(g, "type").equals(q.get("type")))) continue;
            JsonObject served = wrap("conversationId", g.get("conversationId"));
            served.add("name", g.get("name"));
            served.addProperty("membersCount", g.getAsJsonArray("participants").size());
            JsonArray messages = g.getAsJsonArray("messages");
            served.add("lastMessage", messages.isEmpty() ? JsonNull.INSTANCE : messages.get(messages.size() - 1).getAsJsonObject().get("message"));
            list.add(served);
        }
        return data(list);
    }

    /** A chat with a tutor the caller is in, or a group the caller is in (404 for any other). */
    private JsonObject chatOf(JsonObject user, String conversationId) {
        JsonObject chat = conversations.stream().filter(c -> str(c, "conversationId").equals(conversationId)).findFirst().orElse(null);
        if (chat != null && !user.get("id").equals(chat.get("studentId")) && !user.get("id").equals(chat.get("tutorId"))) chat = null;
        if (chat == null) {
            chat = groupChats.stream().filter(g -> str(g, "conversationId").equals(conversationId)).findFirst()
                    .orElseThrow(() -> new ApiException(404, "No such conversation"));
            if (participantOf(chat, user.get("id")) == null) throw new ApiException(404, "No such conversation");
        }
        return chat;
    }

    /** One page of a chat's messages (page 1 the newest, each page oldest first) with the chat's name: the group's, or the other user's with their id. */
    private JsonObject chatMessagesOf(JsonObject user, String conversationId, Map<String, String> q) {
        JsonObject chat = chatOf(user, conversationId);
        JsonObject data = new JsonObject();
        if (chat.has("participants")) data.add("name", chat.get("name"));
        else {
            JsonObject other = userWithId(user.get("id").equals(chat.get("studentId")) ? chat.get("tutorId") : chat.get("studentId"));
            data.add("name", other.get("name"));
            data.add("userId", other.get("id"));
        }
        JsonArray all = chat.has("messages") ? chat.getAsJsonArray("messages") : new JsonArray();
        int page = Math.max(1, parseIntOr0(q.getOrDefault("page", "1"))), limit = Math.max(1, parseIntOr0(q.getOrDefault("limit", "20")));
        JsonArray messages = new JsonArray();
        for (int i = Math.max(0, all.size() - page * limit); i < Math.max(0, all.size() - (page - 1) * limit); i++) {
            JsonObject m = all.get(i).getAsJsonObject().deepCopy();
            m.add("senderName", userWithId(m.get("senderId")).get("name"));
            messages.add(m);
        }
        data.add("messages", messages);
        data.addProperty("totalCount", all.size());
        return data(data);
    }

    /** Stores a message (text, or a media or audio file) in a chat with a tutor the caller is in, or in a group where the caller may reply. */
    private JsonObject sendChatMessage(JsonObject user, String conversationId, JsonObject body) {
        if (str(body, "message").isBlank()) throw new ApiException(400, "Type a message first");
        JsonObject chat = chatOf(user, conversationId);
        JsonObject me = chat.has("participants") ? participantOf(chat, user.get("id")) : null;
        if (me != null && me.get("canReply").getAsInt() != 1) throw new ApiException(403, "Replies are turned off for you in this group");
        if (!chat.has("messages")) chat.add("messages", new JsonArray());
        JsonObject m = wrap("senderId", user.get("id"));
        m.addProperty("message", str(body, "message").trim());
        // A media or audio message: a file uploaded here (its url ends in its key), kept with its type, file name and url.
        if (body.has("type")) {
            if (!Set.of("media", "audio").contains(str(body, "type")) || str(body, "fileName").isBlank()
                    || !uploads.containsKey(str(body, "url").replaceAll(".*/", ""))) throw new ApiException(400, "The file was not uploaded");
            for (String key : new String[]{"type", "fileName", "url"}) m.add(key, body.get(key));
        }
        chat.getAsJsonArray("messages").add(m);
        return message(new JsonObject(), "Sent");
    }

    private static JsonObject participantOf(JsonObject group, JsonElement userId) {
        for (JsonElement e : group.getAsJsonArray("participants")) {
            if (e.getAsJsonObject().get("userId").equals(userId)) return e.getAsJsonObject();
        }
        return null;
    }

    private static void admin(JsonObject participant) {
        if (participant.get("isAdmin").getAsInt() != 1) throw new ApiException(403, "Only the group's admins can do this");
    }

    /** A participant as the app reads it (ChatUser): userId, userType, name, permissions {canReply, isAdmin}. */
    private static JsonObject servedParticipant(JsonObject participant, JsonObject user) {
        JsonObject served = wrap("userId", participant.get("userId"));
        served.add("userType", participant.get("userType"));
        served.add("name", user.get("name"));
        JsonObject permissions = wrap("canReply", participant.get("canReply"));
        permissions.add("isAdmin", participant.get("isAdmin"));
        served.add("permissions", permissions);
        return served;
    }

    /** The group chat with this id as held (null when there is none). Tests only. */
    public synchronized JsonObject groupChat(String conversationId) {
        return groupChats.stream().filter(g -> str(g, "conversationId").equals(conversationId)).findFirst().map(JsonObject::deepCopy).orElse(null);
    }

    /** The messages held for a conversation with a tutor (empty when none). Tests only. */
    public synchronized JsonArray chatMessages(String conversationId) {
        return conversations.stream().filter(c -> str(c, "conversationId").equals(conversationId) && c.has("messages")).findFirst()
                .map(c -> c.getAsJsonArray("messages").deepCopy()).orElse(new JsonArray());
    }

    /** The feedback request with this id as held (answers: the option ids picked). Tests only. */
    public synchronized JsonObject feedbackRequest(int id) {
        for (JsonElement e : home().getAsJsonArray("feedbackRequests")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().deepCopy();
        return null;
    }

    // Helpers

    private JsonObject org() {
        return seed.getAsJsonObject("organization").deepCopy();
    }

    private JsonObject findUser(String contact) {
        if (contact.isEmpty()) return null;
        for (JsonObject u : users) {
            if (contact.equals(normalize(str(u, "mobile"))) || contact.equals(normalize(str(u, "email")))) return u;
        }
        return null;
    }

    /** E-mail addresses compare lower-case; mobile numbers by their last ten digits. */
    private static String normalize(String contact) {
        String c = contact == null ? "" : contact.trim();
        if (c.contains("@")) return c.toLowerCase();
        String digits = c.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseIntOr0(x[i]) : 0, r = i < y.length ? parseIntOr0(y[i]) : 0;
            if (p != r) return Integer.compare(p, r);
        }
        return 0;
    }

    private static int parseIntOr0(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonElement orNull(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null ? JsonNull.INSTANCE : e.deepCopy();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject data(JsonElement value) {
        return wrap("data", value);
    }

    private static JsonObject message(JsonObject o, String message) {
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject error(String message, int status) {
        JsonObject o = message(new JsonObject(), message);
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
