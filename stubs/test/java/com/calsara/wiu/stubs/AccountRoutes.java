// Stand-in backend routes of the account and bip!QR screens (see StubServer): sign-in, the profile,
// bip!QR enrolment and QR codes. Sign-in is a stand-in, not a real identity service: the first
// sign-in with an email creates its account, and later ones must give the same password. The bip!QR
// card is kept in bip-cards' card store, so a paid top-up shows in the codes' balance.
package com.calsara.wiu.stubs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountRoutes {

    public static class UserAccount {
        public String id;
        public String email;
        /** Empty until the account signs in through the route. */
        public String password = "";
        public String nickname;
        public String phone;
        public String virtualCard;
        public int qrSeq;
    }

    public static class State {
        /** By account id, the email it was created with, lower-cased. */
        public final Map<String, UserAccount> accounts = new ConcurrentHashMap<>();
        /** Session token to account id. */
        public final Map<String, String> sessions = new ConcurrentHashMap<>();
        public volatile long qrTtlMs = 60_000;

        public synchronized UserAccount account(String email) {
            for (UserAccount account : accounts.values()) {
                if (account.email.equalsIgnoreCase(email)) {
                    return account;
                }
            }
            return null;
        }

        /** Signs the account in, creating it when the email is new; returns the new session token. */
        public synchronized String signIn(String email) {
            if (account(email) == null) {
                UserAccount account = new UserAccount();
                account.id = email.toLowerCase();
                account.email = email;
                account.nickname = email.substring(0, Math.max(0, email.indexOf('@')));
                accounts.put(account.id, account);
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, account(email).id);
            return token;
        }

        /** Enrols the account as the route does; returns the bip!QR card's number. */
        public String enrol(StubServer server, String email) {
            UserAccount account = account(email);
            synchronized (account) {
                BipCardsRoutes.State cards = server.state(BipCardsRoutes.State.class);
                long number = 90000001L;
                while (cards.cards.containsKey(String.valueOf(number))) {
                    number++;
                }
                account.virtualCard = String.valueOf(number);
                cards.putCard(account.virtualCard, true, 0);
                return account.virtualCard;
            }
        }

        UserAccount session(StubServer.Request request) {
            List<String> auth = request.headers.get("Authorization");
            String id = auth == null || auth.isEmpty() ? null : sessions.get(auth.get(0).replaceFirst("^Bearer ", ""));
            return id == null ? null : accounts.get(id);
        }
    }

    private static StubServer.Reply error(int status, String message) {
        return new StubServer.Reply(status, "{\"message\":\"" + message + "\"}");
    }

    public static void install(StubServer server) {
        State state = server.state(State.class);
        server.on("POST", "/v1/login", request -> {
            String email = StubServer.text(request.body, "email");
            String password = StubServer.text(request.body, "password");
            if (!email.contains("@") || password.isBlank()) {
                return error(400, "email and password needed");
            }
            synchronized (state) {
                UserAccount account = state.account(email);
                if (account != null && !account.password.isEmpty() && !account.password.equals(password)) {
                    return error(401, "wrong password");
                }
                String token = state.signIn(email);
                account = state.account(email);
                account.password = password;
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("token", token);
                result.put("email", account.email);
                result.put("nickname", account.nickname);
                return result;
            }
        });
        server.on("PUT", "/v1/account/profile", request -> {
            UserAccount account = state.session(request);
            if (account == null) {
                return error(401, "not signed in");
            }
            String nickname = StubServer.text(request.body, "nickname");
            String email = StubServer.text(request.body, "email");
            Map<String, Object> result = new LinkedHashMap<>();
            synchronized (state) {
                UserAccount holder = state.account(email);
                if (nickname.isBlank() || nickname.length() > 30 || !email.contains("@")) {
                    result.put("code", 400);
                } else if (holder != null && holder != account) {
                    result.put("code", 409);
                    result.put("message", "Email en uso");
                } else {
                    account.nickname = nickname;
                    account.email = email;
                    result.put("code", 200);
                }
            }
            return result;
        });
        server.on("POST", "/v1/enrolment", request -> {
            UserAccount account = state.session(request);
            if (account == null) {
                return error(401, "not signed in");
            }
            String phone = StubServer.text(request.body, "phone");
            String cardName = StubServer.text(request.body, "cardName");
            if (!phone.matches("\\d{8,20}") || cardName.isBlank()) {
                return error(400, "phone and card name needed");
            }
            if (account.virtualCard != null) {
                return error(409, "already enrolled");
            }
            account.phone = phone;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("number", state.enrol(server, account.email));
            return result;
        });
        server.on("POST", "/v1/qr", request -> {
            UserAccount account = state.session(request);
            if (account == null) {
                return error(401, "not signed in");
            }
            if (account.virtualCard == null) {
                return error(404, "no bip!QR card");
            }
            BipCardsRoutes.CardAccount card = server.state(BipCardsRoutes.State.class).cards.get(account.virtualCard);
            long expiresAt = System.currentTimeMillis() + state.qrTtlMs;
            Map<String, Object> result = new LinkedHashMap<>();
            synchronized (account) {
                result.put("content", account.virtualCard + ":" + (++account.qrSeq) + ":" + expiresAt);
            }
            result.put("number", account.virtualCard);
            result.put("balance", card == null ? 0 : card.balance);
            result.put("expiresAt", expiresAt);
            return result;
        });
    }
}
