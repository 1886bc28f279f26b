/*
 * Stand-in for the learning REST service (https://api.lingoservice.example/service), state in
 * memory: anonymous and SMS accounts with bearer tokens, users, recognized devices, user phrases,
 * journeys per user and language pair, sessions, step batches built from data/lessons.json,
 * recording evaluation, skips, stats and session feedback. Business outcomes travel as HTTP 200
 * with a responseCode; a missing or unknown token on the other calls gives 401, an unknown
 * journey, session or phrase 404, a malformed request 400, and steps, recordings or skips with no
 * running session 409.
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.StandInBackend.HttpError;

final class LearningService implements HttpHandler, StandInBackend.Api {

    static final String PLACEMENT = "placement-test";
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    static final int DEFAULT_MINUTES = 10;
    static final Pattern SESSION_PATH = Pattern.compile("/learn/journey/session/([^/]+)/(pause|resume|complete|feedback)");
    static final Pattern JOURNEY_PATH = Pattern.compile("/learn/journey/([^/]+)(?:/(session|stats|steps|recording|skip))?");
    static final Pattern PHRASE_PATH = Pattern.compile("/user/phrase/([^/]+)");

    static final class User {
        String id, firstName, lastName, phone, language, deviceLanguage, lastL2, currentJourneyId;
        String authType = "NO_AUTH";
        boolean finishedSession;
    }

    static final class PendingCode {
        String code, phone, deviceId, userId, tokenId;
        long created;
        boolean used, changeNumber;
    }

    static final class Journey {
        String id, userId, l1, l2, theme;
        String status = "NOT_STARTED";
        boolean onPlacement, history;
        int words;
        Session active;
        final Map<String, Integer> cursor = new HashMap<String, Integer>();
        final List<Session> sessions = new ArrayList<Session>();
    }

    static final class Session {
        String id, theme;
        Journey journey;
        boolean timed, paused, completed, ended, firstEver;
        int minutes, phrases, correct;
        long start, activeMs, resumedAt;
        Segment pending;
        boolean pendingValidated;

        long active(long now) {
            return activeMs + (paused || completed ? 0 : now - resumedAt);
        }

        void stopClock(long now) {
            activeMs = active(now);
            resumedAt = now;
        }
    }

    /** One phrase of a dialog: the unit a step batch teaches and a recording or skip names. */
    static final class Segment {
        String dialogId, title, speaker, l1Text, l2Text, phraseId, segmentId;
        int index, dialogEnd;
        boolean first, multiSpeaker;
    }

    static final class Phrase {
        String id, userId, text, language, l2;
        long created;
    }

    private final JsonNode lessons;
    private final JsonNode languages;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Set<String> recognizedDevices = new HashSet<String>();
    private final Map<String, PendingCode> codes = new HashMap<String, PendingCode>();
    private final Map<String, Journey> journeys = new LinkedHashMap<String, Journey>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Phrase> phrases = new LinkedHashMap<String, Phrase>();
    private final List<JsonNode> feedback = new ArrayList<JsonNode>();
    private volatile String lastSmsCode;

    LearningService(JsonNode lessons, JsonNode languages) {
        this.lessons = lessons;
        this.languages = languages;
    }

    String lastSmsCode() {
        return lastSmsCode;
    }

    public void handle(HttpExchange exchange) throws IOException {
        StandInBackend.serve(exchange, this);
    }

    public JsonNode call(String method, String path, JsonNode body, HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        synchronized (this) {
            return route(method, path, body, bearer);
        }
    }

    private JsonNode route(String method, String path, JsonNode body, String bearer) {
        Matcher m = PHRASE_PATH.matcher(path);
        if (method.equals("DELETE") && m.matches()) return deletePhrase(caller(body, bearer), m.group(1));
        if (!method.equals("POST")) throw new HttpError(405, method + " not served here");
        if (path.equals("/account/create")) return createAccount(body);
        if (path.equals("/account/getUser")) return getUser(body, bearer);
        if (path.equals("/account/updateUser")) return updateUser(body, bearer);
        if (path.equals("/account/isRecognizedDevice")) return isRecognizedDevice(body);
        if (path.equals("/account/loginSMS")) return loginSms(body, bearer);
        if (path.equals("/account/authenticateSMS")) return authenticateSms(body);
        if (path.equals("/account/changePhoneNumber")) return changePhoneNumber(body, bearer);
        if (path.equals("/user/phrases")) return getPhrases(caller(body, bearer), body);
        if (path.equals("/user/phrase")) return savePhrase(caller(body, bearer), body);
        if (path.equals("/v2/learn/languages")) return languageList(body);
        if (path.equals("/learn/journey")) return journeyRequest(caller(body, bearer), body);
        if (path.equals("/learn/themes")) return themes(body);
        if ((m = SESSION_PATH.matcher(path)).matches()) return sessionCall(caller(body, bearer), m.group(1), m.group(2), body);
        if ((m = JOURNEY_PATH.matcher(path)).matches()) return journeyCall(caller(body, bearer), m.group(1), m.group(2), body);
        throw new HttpError(404, "no such path: " + path);
    }

    // ---- accounts

    private JsonNode createAccount(JsonNode body) {
        String deviceId = text(body.path("device"), "deviceId");
        if (deviceId == null) return StandInBackend.obj().put("responseCode", "FAILURE");
        User user = newUser();
        user.language = text(body, "initialL1");
        user.lastL2 = text(body, "initialL2");
        user.deviceLanguage = text(body.path("device"), "deviceLanguage");
        String token = newToken(user);
        StandInBackend.log("created anonymous account " + user.id + " for device " + deviceId + " (L1 " + user.language + ", L2 " + user.lastL2 + ")");
        return StandInBackend.obj().put("responseCode", "SUCCESS").put("authenticationStatus", "NOT_AUTHENTICATED")
                .put("tokenId", token).put("userId", user.id);
    }

    private JsonNode getUser(JsonNode body, String bearer) {
        User user = tokens.get(token(body, bearer));
        if (user == null) return StandInBackend.obj().put("responseCode", "INVALID_TOKEN");
        ObjectNode reply = StandInBackend.obj().put("responseCode", "SUCCESS");
        ObjectNode json = reply.putObject("user");
        put(json, "userId", user.id);
        put(json, "firstName", user.firstName);
        put(json, "lastName", user.lastName);
        put(json, "phoneNumber", user.phone);
        put(json, "language", user.language);
        put(json, "deviceLanguage", user.deviceLanguage);
        put(json, "lastL2", user.lastL2);
        return reply;
    }

    /** Partial: only the fields the request sets change. The phone number changes through changePhoneNumber alone. */
    private JsonNode updateUser(JsonNode body, String bearer) {
        User user = tokens.get(token(body, bearer));
        if (user == null) return StandInBackend.obj().put("responseCode", "INVALID_TOKEN");
        JsonNode json = body.path("user");
        if (!json.isObject()) return StandInBackend.obj().put("responseCode", "FAILURE");
        user.firstName = or(text(json, "firstName"), user.firstName);
        user.lastName = or(text(json, "lastName"), user.lastName);
        user.language = or(text(json, "language"), user.language);
        user.deviceLanguage = or(text(json, "deviceLanguage"), user.deviceLanguage);
        user.lastL2 = or(text(json, "lastL2"), user.lastL2);
        return StandInBackend.obj().put("responseCode", "SUCCESS");
    }

    /** A device is recognized once an SMS sign-in has been made from it. */
    private JsonNode isRecognizedDevice(JsonNode body) {
        String deviceId = text(body, "deviceId");
        String code = deviceId == null ? "FAILURE" : recognizedDevices.contains(deviceId) ? "IS_RECOGNIZED_DEVICE" : "IS_NOT_RECOGNIZED_DEVICE";
        return StandInBackend.obj().put("responseCode", code);
    }

    private JsonNode loginSms(JsonNode body, String bearer) {
        String phone = text(body, "phoneNumber");
        if (!isPhone(phone)) return StandInBackend.obj().put("responseCode", "FAILURE");
        User current = tokens.get(token(body, bearer));
        String authenticationId = sendCode(phone, text(body.path("device"), "deviceId"), current == null ? null : current.id, null);
        return StandInBackend.obj().put("responseCode", "AWAITING_AUTHENTICATION").put("authenticationId", authenticationId)
                .put("isNewUser", byPhone(phone) == null);
    }

    private JsonNode changePhoneNumber(JsonNode body, String bearer) {
        String token = token(body, bearer);
        User user = tokens.get(token);
        if (user == null) return StandInBackend.obj().put("responseCode", "INVALID_TOKEN");
        String newPhone = text(body, "newPhoneNumber");
        if (user.phone == null || !digits(user.phone).equals(digits(text(body, "oldPhoneNumber")))) {
            return StandInBackend.obj().put("responseCode", "INCORRECT_OLD_PHONE_NUMBER");
        }
        if (!isPhone(newPhone)) return StandInBackend.obj().put("responseCode", "FAILURE");
        User holder = byPhone(newPhone);
        if (holder != null && holder != user) return StandInBackend.obj().put("responseCode", "NEW_PHONE_NUMBER_ALREADY_IN_USE");
        String authenticationId = sendCode(newPhone, text(body.path("device"), "deviceId"), user.id, token);
        codes.get(authenticationId).changeNumber = true;
        return StandInBackend.obj().put("responseCode", "AWAITING_AUTHENTICATION").put("authenticationId", authenticationId);
    }

    private JsonNode authenticateSms(JsonNode body) {
        PendingCode pending = codes.get(String.valueOf(text(body, "authenticationId")));
        String deviceId = text(body.path("device"), "deviceId");
        String code;
        if (pending == null) code = "AUTH_ID_NOT_FOUND";
        else if (pending.used) code = "AUTH_ID_ALREADY_USED";
        else if (pending.deviceId != null && deviceId != null && !pending.deviceId.equals(deviceId)) code = "INCORRECT_DEVICE_ID";
        else if (System.currentTimeMillis() - pending.created > CODE_LIFETIME_MS) code = "EXPIRED_AUTHENTICATION_CODE";
        else if (!pending.code.equals(text(body, "authenticationCode"))) code = "INCORRECT_AUTHENTICATION_CODE";
        else code = "SUCCESS";
        ObjectNode reply = StandInBackend.obj().put("responseCode", code);
        if (!code.equals("SUCCESS")) return reply;
        pending.used = true;
        User user;
        String token;
        if (pending.changeNumber) {
            user = users.get(pending.userId);
            user.phone = pending.phone;
            token = pending.tokenId;
            StandInBackend.log("phone number of " + user.id + " changed to " + user.phone);
        } else {
            User anonymous = pending.userId == null ? null : users.get(pending.userId);
            user = byPhone(pending.phone);
            if (user == null) {
                user = anonymous != null && anonymous.phone == null ? anonymous : newUser();
                user.phone = pending.phone;
            } else if (anonymous != null && anonymous != user) {
                adoptJourneys(anonymous, user);
            }
            user.authType = "SMS";
            token = newToken(user);
            StandInBackend.log("SMS sign-in of " + user.id + " (" + user.phone + ")");
        }
        if (deviceId != null) recognizedDevices.add(deviceId);
        if (user.lastL2 == null) user.lastL2 = defaultL2(user.language);
        reply.put("tokenId", token).put("lastL2", user.lastL2);
        if (user.currentJourneyId != null) reply.put("currentJourneyId", user.currentJourneyId);
        return reply;
    }

    /** Journeys of the anonymous user move to the signed-in one, for each pair it does not have yet. */
    private void adoptJourneys(User from, User to) {
        for (Journey j : journeys.values()) {
            if (j.userId.equals(from.id) && findJourney(to.id, j.l1, j.l2) == null) {
                j.userId = to.id;
                if (to.currentJourneyId == null) to.currentJourneyId = j.id;
            }
        }
    }

    /** Logs the code that an SMS would carry and returns the authenticationId that it answers. */
    private String sendCode(String phone, String deviceId, String userId, String token) {
        PendingCode pending = new PendingCode();
        pending.code = String.format("%06d", random.nextInt(1000000));
        pending.phone = phone;
        pending.deviceId = deviceId;
        pending.userId = userId;
        pending.tokenId = token;
        pending.created = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();
        codes.put(id, pending);
        lastSmsCode = pending.code;
        StandInBackend.log("SMS code for " + phone + ": " + pending.code);
        return id;
    }

    private User newUser() {
        User user = new User();
        user.id = UUID.randomUUID().toString();
        users.put(user.id, user);
        return user;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone != null && digits(u.phone).equals(digits(phone))) return u;
        return null;
    }

    /** The body's tokenId when it has one, else the bearer token. */
    private static String token(JsonNode body, String bearer) {
        return or(text(body, "tokenId"), bearer);
    }

    private User caller(JsonNode body, String bearer) {
        User user = tokens.get(token(body, bearer));
        if (user == null) throw new HttpError(401, "missing or unknown token");
        return user;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("\\+?[0-9 ()./-]+") && digits(phone).length() >= 7;
    }

    // ---- phrases and languages

    private JsonNode getPhrases(User user, JsonNode body) {
        String l1 = text(body, "l1"), l2 = text(body, "l2");
        ObjectNode reply = StandInBackend.obj();
        ArrayNode list = reply.putArray("phrases");
        for (Phrase p : phrases.values()) {
            if (p.userId.equals(user.id) && (l1 == null || l1.equals(p.language)) && (l2 == null || l2.equals(p.l2))) list.add(phraseJson(p));
        }
        return reply;
    }

    /** Creates a phrase, or edits the caller's phrase that userPhraseId names. */
    private JsonNode savePhrase(User user, JsonNode body) {
        String text = text(body, "text");
        if (text == null || text.trim().isEmpty()) throw new HttpError(400, "text is required");
        String id = text(body, "userPhraseId");
        Phrase p;
        if (id != null) {
            p = phrases.get(id);
            if (p == null || !p.userId.equals(user.id)) throw new HttpError(404, "no phrase " + id);
        } else {
            p = new Phrase();
            p.id = UUID.randomUUID().toString();
            p.userId = user.id;
            p.created = System.currentTimeMillis();
            phrases.put(p.id, p);
        }
        p.text = text;
        p.language = or(text(body, "language"), or(p.language, user.language));
        p.l2 = or(text(body, "l2Language"), or(p.l2, user.lastL2));
        ObjectNode reply = StandInBackend.obj();
        reply.set("phrase", phraseJson(p));
        return reply;
    }

    private JsonNode deletePhrase(User user, String id) {
        Phrase p = phrases.get(id);
        if (p == null || !p.userId.equals(user.id)) throw new HttpError(404, "no phrase " + id);
        phrases.remove(id);
        return StandInBackend.obj();
    }

    private static ObjectNode phraseJson(Phrase p) {
        ObjectNode json = StandInBackend.obj().put("userPhraseId", p.id).put("userId", p.userId).put("text", p.text);
        put(json, "language", p.language);
        return json.put("createdOnDate", p.created);
    }

    private JsonNode languageList(JsonNode body) {
        String l1 = text(body, "l1");
        ObjectNode reply = StandInBackend.obj();
        ArrayNode list = reply.putArray("languages");
        // Without an L1 the list is the supported L1s.
        if (l1 == null) for (Iterator<String> it = languages.fieldNames(); it.hasNext(); ) list.add(it.next());
        else for (JsonNode l2 : languages.path(l1)) list.add(l2.asText());
        return reply;
    }

    private String defaultL2(String l1) {
        JsonNode l2s = languages.path(l1 == null ? "" : l1);
        if (l2s.size() == 0) l2s = languages.elements().next();
        return l2s.get(0).asText();
    }

    // ---- journeys and themes

    private JsonNode themes(JsonNode body) {
        String l1 = text(body, "l1"), l2 = text(body, "l2");
        if (l1 == null || l2 == null) throw new HttpError(400, "l1 and l2 are required");
        ObjectNode reply = StandInBackend.obj();
        ArrayNode list = reply.putArray("themes");
        for (JsonNode theme : lessons.path("themes")) {
            String label = theme.path("label").asText();
            list.addObject().put("themeId", "theme-" + label).put("name", theme.path("name").asText()).put("label", label)
                    .put("disabled", segments(l1, l2, label).isEmpty());
        }
        return reply;
    }

    /**
     * Gets or creates the caller's journey for the pair (the user's language and last L2 when
     * the request leaves them out), and records the pair as the user's language and last L2. A
     * theme label switches the journey to that theme, and "placement-test" puts it on the
     * placement test.
     */
    private JsonNode journeyRequest(User user, JsonNode body) {
        String l1 = or(text(body, "l1"), user.language);
        String l2 = or(text(body, "l2"), or(user.lastL2, l1 == null ? null : defaultL2(l1)));
        if (l1 == null || l2 == null || contentThemes(l1, l2).isEmpty()) throw new HttpError(400, "no lessons for " + l1 + " > " + l2);
        Journey j = findJourney(user.id, l1, l2);
        if (j == null) {
            j = new Journey();
            j.id = UUID.randomUUID().toString();
            j.userId = user.id;
            j.l1 = l1;
            j.l2 = l2;
            j.theme = contentThemes(l1, l2).get(0);
            journeys.put(j.id, j);
            StandInBackend.log("journey " + j.id + " for " + user.id + ": " + l1 + " > " + l2);
        }
        String label = text(body, "themeLabel");
        if (PLACEMENT.equals(label) || body.path("forceStartPlacementTest").asBoolean(false)) {
            j.onPlacement = true;
        } else if (label != null) {
            List<Segment> content = segments(l1, l2, label);
            if (content.isEmpty()) throw new HttpError(400, "theme " + label + " has no lessons for " + l1 + " > " + l2);
            // A theme that was done before starts over.
            if (j.cursor.containsKey(label) && j.cursor.get(label) >= content.size()) j.cursor.remove(label);
            j.theme = label;
            j.onPlacement = false;
        }
        if (body.path("forceStartLearningContent").asBoolean(false)) j.onPlacement = false;
        user.language = l1;
        user.lastL2 = l2;
        user.currentJourneyId = j.id;
        return journeyJson(j);
    }

    private Journey findJourney(String userId, String l1, String l2) {
        for (Journey j : journeys.values()) if (j.userId.equals(userId) && j.l1.equals(l1) && j.l2.equals(l2)) return j;
        return null;
    }

    private JsonNode journeyJson(Journey j) {
        String label = j.onPlacement ? PLACEMENT : j.theme;
        return StandInBackend.obj().put("learningJourneyId", j.id).put("l1", j.l1).put("l2", j.l2)
                .put("themeLabel", label).put("themeName", themeName(label))
                .put("hasNonPlacementTestHistory", j.history).put("isOnPlacementTest", j.onPlacement)
                .put("placementTestStatus", j.status);
    }

    private String themeName(String label) {
        for (JsonNode theme : lessons.path("themes")) if (theme.path("label").asText().equals(label)) return theme.path("name").asText();
        return label;
    }

    /** The labels of the themes with lessons for the pair, placement test left out, in the data file's order. */
    private List<String> contentThemes(String l1, String l2) {
        List<String> labels = new ArrayList<String>();
        for (JsonNode theme : lessons.path("themes")) {
            String label = theme.path("label").asText();
            if (!label.equals(PLACEMENT) && !segments(l1, l2, label).isEmpty()) labels.add(label);
        }
        return labels;
    }

    /** The phrases of a theme's dialogs for the pair, in order. */
    private List<Segment> segments(String l1, String l2, String theme) {
        List<Segment> list = new ArrayList<Segment>();
        for (JsonNode dialog : lessons.path("courses").path(l1 + ">" + l2).path(theme)) {
            Set<String> speakers = new HashSet<String>();
            for (JsonNode line : dialog.path("lines")) speakers.add(line.path("speaker").asText());
            speakers.remove("Narrator");
            int begin = list.size();
            String dialogId = dialog.path("id").asText();
            for (JsonNode line : dialog.path("lines")) {
                Segment s = new Segment();
                s.index = list.size();
                s.first = s.index == begin;
                s.dialogId = dialogId;
                s.title = dialog.path("title").asText();
                s.speaker = line.path("speaker").asText("Speaker1");
                s.l1Text = line.path("l1").asText();
                s.l2Text = line.path("l2").asText();
                s.phraseId = dialogId + ".p" + (s.index - begin + 1);
                s.segmentId = dialogId + ".s" + (s.index - begin + 1);
                s.multiSpeaker = speakers.size() > 1;
                list.add(s);
            }
            for (int i = begin; i < list.size(); i++) list.get(i).dialogEnd = list.size();
        }
        return list;
    }

    // ---- sessions, steps, recordings

    private JsonNode journeyCall(User user, String id, String op, JsonNode body) {
        Journey j = journeys.get(id);
        if (j == null || !j.userId.equals(user.id)) throw new HttpError(404, "no journey " + id);
        if (op == null) return journeyJson(j);
        if (op.equals("session")) return createSession(j, body);
        if (op.equals("stats")) {
            long ms = 0, now = System.currentTimeMillis();
            for (Session s : j.sessions) ms += s.active(now);
            return StandInBackend.obj().put("totalWords", j.words).put("totalMinutes", (int) (ms / 60000));
        }
        Session s = j.active;
        if (s == null || s.completed) throw new HttpError(409, "journey " + id + " has no running session");
        if (op.equals("steps")) return steps(j, s);
        Segment segment = null;
        for (Segment g : segments(j.l1, j.l2, s.theme)) if (g.segmentId.equals(text(body, "segmentId"))) segment = g;
        if (segment == null) throw new HttpError(400, "unknown segmentId " + text(body, "segmentId"));
        if (op.equals("recording")) return recording(j, s, segment, body);
        String reason = or(text(body, "skipReason"), text(body, "reason"));
        if (!"ALREADY_KNOW".equals(reason) && !"NOT_INTERESTED".equals(reason)) throw new HttpError(400, "unknown skip reason " + reason);
        // Already known: past this phrase. Not interested: past the rest of its dialog.
        advance(j, s.theme, reason.equals("ALREADY_KNOW") ? segment.index + 1 : segment.dialogEnd);
        s.pending = null;
        StandInBackend.log("session " + s.id + " skipped " + segment.segmentId + " (" + reason + ")");
        return StandInBackend.obj();
    }

    private JsonNode createSession(Journey j, JsonNode body) {
        Session s = new Session();
        s.id = UUID.randomUUID().toString();
        s.journey = j;
        s.timed = !"Sequential".equals(text(body, "journeySessionType"));
        if (s.timed) {
            s.minutes = body.path("duration").asInt(0) > 0 ? body.path("duration").asInt() : DEFAULT_MINUTES;
            s.theme = j.theme;
            j.history = true;
        } else {
            s.theme = PLACEMENT;
            if (j.status.equals("COMPLETE")) j.cursor.remove(PLACEMENT);
            j.status = "IN_PROGRESS";
            j.onPlacement = true;
        }
        s.start = s.resumedAt = System.currentTimeMillis();
        j.active = s;
        j.sessions.add(s);
        sessions.put(s.id, s);
        StandInBackend.log("session " + s.id + ": " + (s.timed ? s.minutes + " min of " + s.theme : "placement test"));
        return sessionJson(s);
    }

    private JsonNode sessionCall(User user, String id, String op, JsonNode body) {
        Session s = sessions.get(id);
        if (s == null || !s.journey.userId.equals(user.id)) throw new HttpError(404, "no session " + id);
        long now = System.currentTimeMillis();
        if (op.equals("pause") && !s.paused && !s.completed) {
            s.stopClock(now);
            s.paused = true;
        } else if (op.equals("resume") && s.paused && !s.completed) {
            s.paused = false;
            s.resumedAt = now;
        } else if (op.equals("complete") && !s.completed) {
            complete(s, now);
        } else if (op.equals("feedback")) {
            String issue = text(body, "issueId");
            if (issue == null || !issue.matches("I[1-4]")) throw new HttpError(400, "unknown issueId " + issue);
            feedback.add(body);
            StandInBackend.log("feedback on session " + id + ": " + issue + " at " + text(body, "currentSegmentId") + " - " + text(body, "issueDescription"));
            return StandInBackend.obj().put("responseCode", "SUCCESS");
        }
        return sessionJson(s);
    }

    /** Only timed sessions count for the user's first finished session; a placement test ends without this call. */
    private void complete(Session s, long now) {
        s.stopClock(now);
        s.completed = true;
        if (!s.timed) return;
        User user = users.get(s.journey.userId);
        s.firstEver = !user.finishedSession;
        user.finishedSession = true;
    }

    private static JsonNode sessionJson(Session s) {
        return StandInBackend.obj().put("sessionId", s.id).put("startTime", s.start).put("numberOfPhrases", s.phrases)
                .put("isUsersFirstEverFinishedSession", s.firstEver);
    }

    /**
     * One batch: the confirmation of the last recording, if any, then either the next phrase
     * (narrator in L1, speaker in L2, a pause, the recording) or END_LEARNING when the theme's
     * phrases or the session's minutes are used up.
     */
    private JsonNode steps(Journey j, Session s) {
        long now = System.currentTimeMillis();
        List<Segment> all = segments(j.l1, j.l2, s.theme);
        int cursor = j.cursor.containsKey(s.theme) ? j.cursor.get(s.theme) : 0;
        float progress = s.timed ? Math.min(1f, s.active(now) / (s.minutes * 60000f)) : all.isEmpty() ? 1f : cursor / (float) all.size();
        ObjectNode reply = StandInBackend.obj();
        ArrayNode steps = reply.putArray("steps");
        boolean multi = false;
        if (s.pending != null) {
            Segment g = s.pending;
            // A right answer is confirmed; a wrong one is recast, which the app plays on a prompt step.
            ObjectNode step = step(steps, s.pendingValidated ? "CONFIRMATION" : "PRESENT_TEXT_TTS", g, g.speaker, null, progress)
                    .put("lastValidation", s.pendingValidated ? "CORRECT" : "INCORRECT").put("recast", !s.pendingValidated);
            ObjectNode data = step.putObject("stepData").put("promptText", g.l2Text).put("languageCode", j.l2);
            // A recast says the right phrase again; a correct answer just shows it.
            if (!s.pendingValidated) data.put("promptSsml", ssml(g.l2Text));
            multi = g.multiSpeaker;
            s.pending = null;
        }
        boolean contentDone = cursor >= all.size();
        if (contentDone || (s.timed && s.active(now) >= s.minutes * 60000L)) {
            step(steps, "END_LEARNING", null, "Narrator", null, 1f);
            if (!s.ended) end(j, s, contentDone, now);
        } else {
            Segment g = all.get(cursor);
            multi = g.multiSpeaker;
            step(steps, "PRESENT_TEXT_TTS", g, "Narrator", g.first ? g.title : null, progress).putObject("stepData")
                    .put("promptText", g.l1Text).put("promptSsml", ssml(g.l1Text)).put("languageCode", j.l1);
            step(steps, "PRESENT_TEXT_TTS", g, g.speaker, null, progress).putObject("stepData")
                    .put("promptText", g.l2Text).put("promptSsml", ssml(g.l2Text)).put("languageCode", j.l2);
            step(steps, "PAUSE", g, g.speaker, null, progress).putObject("stepData").put("pauseTimeMs", 400);
            ObjectNode recording = step(steps, "RECORDING", g, g.speaker, null, progress);
            recording.putObject("stepData").put("languageCode", j.l2);
            recording.putObject("metadata").put("expectedAnswer", g.l2Text).put("segmentId", g.segmentId).put("phraseId", g.phraseId);
        }
        return reply.put("multiSpeakerDialog", multi);
    }

    private static ObjectNode step(ArrayNode steps, String type, Segment g, String speaker, String title, float progress) {
        ObjectNode step = steps.addObject().put("stepType", type).put("speaker", speaker).put("progress", progress);
        if (g != null) step.put("dialogId", g.dialogId).put("phraseId", g.phraseId).put("segmentId", g.segmentId);
        if (title != null) step.put("titleText", title);
        return step;
    }

    /**
     * A placement test that ends completes the journey's test and places it by the share of right
     * answers; a timed session that used up its theme moves the journey to the next theme (or
     * starts the last one over).
     */
    private void end(Journey j, Session s, boolean contentDone, long now) {
        s.ended = true;
        List<String> themes = contentThemes(j.l1, j.l2);
        if (!s.timed) {
            complete(s, now);
            j.status = "COMPLETE";
            j.onPlacement = false;
            boolean good = s.phrases > 0 && s.correct * 4 >= s.phrases * 3;
            j.theme = themes.get(Math.min(good ? 1 : 0, themes.size() - 1));
            StandInBackend.log("placement test of journey " + j.id + ": " + s.correct + "/" + s.phrases + " right, placed in " + j.theme);
        } else if (contentDone) {
            int next = themes.indexOf(j.theme) + 1;
            if (next > 0 && next < themes.size()) j.theme = themes.get(next);
            else j.cursor.remove(j.theme);
        }
    }

    /** The ASR text (or any transcription) against the expected phrase, both normalised, decides. */
    private JsonNode recording(Journey j, Session s, Segment g, JsonNode body) {
        JsonNode asr = body.path("asrResult");
        for (Iterator<JsonNode> it = body.elements(); !asr.isObject() && it.hasNext(); ) asr = it.next();
        String expected = normalise(g.l2Text);
        boolean validated = !expected.isEmpty() && expected.equals(normalise(text(asr, "text")));
        for (JsonNode t : asr.path("transcriptions")) validated |= !expected.isEmpty() && expected.equals(normalise(text(t, "text")));
        s.phrases++;
        if (validated) {
            s.correct++;
            j.words += expected.split(" ").length;
        }
        s.pending = g;
        s.pendingValidated = validated;
        advance(j, s.theme, g.index + 1);
        StandInBackend.log("recording " + g.segmentId + ": heard \"" + text(asr, "text") + "\", expected \"" + g.l2Text + "\" -> "
                + (validated ? "validated" : "recast"));
        return StandInBackend.obj().put("recast", !validated).put("validated", validated);
    }

    private static void advance(Journey j, String theme, int to) {
        Integer at = j.cursor.get(theme);
        if (at == null || at < to) j.cursor.put(theme, to);
    }

    static String normalise(String text) {
        if (text == null) return "";
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static String ssml(String text) {
        return "<speak>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</speak>";
    }

    // ---- JSON helpers

    private static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static void put(ObjectNode node, String field, String value) {
        if (value != null) node.put(field, value);
    }

    private static String or(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
