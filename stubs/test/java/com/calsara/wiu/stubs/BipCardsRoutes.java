// Stand-in backend routes of the bip! card screens (see StubServer): the load options, a card's
// balance, the online top-up and logout. The top-up's payment is a stand-in: it is unpaid unless a
// test marks the card's next payment done (markPaid). The cards map is the server's one card store;
// card reading (activation moves pending loads into the balance) and bip!QR enrolment use it too.
package com.calsara.wiu.stubs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BipCardsRoutes {

    public static class CardAccount {
        public boolean virtual;
        public int balance;
        public final List<Integer> pendingAmounts = new ArrayList<>();

        public synchronized int pending() {
            return pendingAmounts.stream().mapToInt(Integer::intValue).sum();
        }
    }

    public static class Option {
        public final String id;
        public final String name;
        public final String description;
        public final boolean automatic;
        public final int minAmount;
        public final int maxAmount;

        public Option(String id, String name, String description, boolean automatic, int minAmount, int maxAmount) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.automatic = automatic;
            this.minAmount = minAmount;
            this.maxAmount = maxAmount;
        }
    }

    public static class State {
        public final Map<String, CardAccount> cards = new ConcurrentHashMap<>();
        public final Map<String, Option> options = new LinkedHashMap<>();
        public final Set<String> paidCards = ConcurrentHashMap.newKeySet();

        public State() {
            addOption(new Option("online", "Carga en línea", "Paga con tu tarjeta de crédito o débito y activa la carga en un tótem o con tu teléfono", false, 1000, 25000));
            addOption(new Option("auto", "Recarga automática", "Tu tarjeta se recarga sola cuando su saldo baja", true, 1000, 25000));
        }

        /** The payment of this card's next top-up goes through. */
        public void markPaid(String number) {
            paidCards.add(number);
        }

        public CardAccount putCard(String number, boolean virtual, int balance) {
            CardAccount card = new CardAccount();
            card.virtual = virtual;
            card.balance = balance;
            cards.put(number, card);
            return card;
        }

        public synchronized void addOption(Option option) {
            options.put(option.id, option);
        }
    }

    public static void install(StubServer server) {
        State state = server.state(State.class);
        server.on("GET", "/v1/orcens", request -> {
            synchronized (state) {
                return new ArrayList<>(state.options.values());
            }
        });
        server.on("GET", "/v1/cards/{number}/balance", request -> {
            String number = request.params.get("number");
            CardAccount card = state.cards.get(number);
            if (card == null) {
                return new StubServer.Reply(404, "{\"message\":\"unknown card\"}");
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("balance", card.balance);
            result.put("pending", card.pending());
            return result;
        });
        server.on("POST", "/v1/topups", request -> {
            JsonObject body = request.body;
            Option option;
            synchronized (state) {
                option = body == null || !body.has("orcen") ? null : state.options.get(body.get("orcen").getAsString());
            }
            int amount = body == null || !body.has("amount") ? 0 : body.get("amount").getAsInt();
            String mail = StubServer.text(body, "mail");
            if (option == null || option.automatic || amount < option.minAmount || amount > option.maxAmount
                    || !mail.contains("@") || !body.has("card")) {
                return new StubServer.Reply(400, "{\"message\":\"invalid top-up\"}");
            }
            String number = body.get("card").getAsString();
            boolean virtual = body.has("virtual") && body.get("virtual").getAsBoolean();
            CardAccount card = state.cards.computeIfAbsent(number, n -> {
                CardAccount created = new CardAccount();
                created.virtual = virtual;
                return created;
            });
            boolean paid = state.paidCards.remove(number);
            synchronized (card) {
                if (paid && card.virtual) {
                    card.balance += amount;
                } else if (paid) {
                    card.pendingAmounts.add(amount);
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("paid", paid);
            result.put("balance", card.balance);
            result.put("pending", card.pending());
            return result;
        });
        server.on("POST", "/v1/logout", request -> {
            List<String> auth = request.headers.get("Authorization");
            String token = auth == null || auth.isEmpty() ? "" : auth.get(0).replaceFirst("^Bearer ", "");
            boolean known = server.state(AccountRoutes.State.class).sessions.remove(token) != null;
            return known ? new StubServer.Reply(200, "") : new StubServer.Reply(401, "{\"message\":\"not signed in\"}");
        });
    }
}
