// Stand-in backend route of card reading (see StubServer): one POST per round of adding a card,
// checking its balance or activating its pending loads. The card is known from its dump (block 4
// its number, block 5 its balance as a value block); the accounts are bip-cards' card store, where
// paid top-ups wait as pending loads. Activation asks the app to write the new balance into block 5
// and moves the loads into the balance once the app reports the write done.
package com.calsara.wiu.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CardReadingRoutes {

    /** An activation under way: the loads it moves and the balance it asked the card to take. */
    public static class Round {
        final String number;
        final List<Integer> loads;
        final int newBalance;
        final String operation = UUID.randomUUID().toString();

        Round(String number, List<Integer> loads, int newBalance) {
            this.number = number;
            this.loads = loads;
            this.newBalance = newBalance;
        }
    }

    public static class State {
        /** Activation rounds by their token. */
        public final Map<String, Round> rounds = new ConcurrentHashMap<>();
    }

    public static void install(StubServer server) {
        State state = server.state(State.class);
        BipCardsRoutes.State cards = server.state(BipCardsRoutes.State.class);
        server.on("POST", "/v1/cards/operation", request -> {
            JsonObject body = request.body;
            byte[] dump = body == null || !body.has("cardData") || body.get("cardData").isJsonNull()
                    ? new byte[0] : Base64.getDecoder().decode(body.get("cardData").getAsString());
            String number = dump.length >= 128 ? new String(dump, 64, 10, StandardCharsets.US_ASCII) : "";
            Integer balance = dump.length >= 128 ? StandInCard.value(Arrays.copyOfRange(dump, 80, 96)) : null;
            if (!number.matches("[0-9]{10}") || balance == null) {
                return answer(-1, null, "No pudimos leer tu tarjeta", null, null);
            }
            BipCardsRoutes.CardAccount account = cards.cards.computeIfAbsent(number, n -> new BipCardsRoutes.CardAccount());
            synchronized (account) {
                account.balance = balance;
                switch (StubServer.text(body, "operation")) {
                    case "ADD":
                        return answer(0, "", "Tarjeta " + number + " agregada", new ArrayList<>(), null);
                    case "CHECK_BALANCE":
                        int pending = account.pending();
                        return answer(0, "", "Saldo: " + pesos(balance)
                                + (pending > 0 ? " (+" + pesos(pending) + " por activar)" : ""), new ArrayList<>(), null);
                    case "ACTIVATE":
                        return activate(state, number, account, StubServer.text(body, "message"), body.get("operations"));
                    default:
                        return new StubServer.Reply(400, "{\"message\":\"unknown operation\"}");
                }
            }
        });
    }

    private static Object activate(State state, String number, BipCardsRoutes.CardAccount account, String token,
                                   JsonElement operations) {
        if (token.isEmpty()) {
            if (account.pendingAmounts.isEmpty()) {
                return answer(0, "", "No tienes cargas por activar. Saldo: " + pesos(account.balance), new ArrayList<>(), null);
            }
            Round round = new Round(number, new ArrayList<>(account.pendingAmounts), account.balance + account.pending());
            String next = UUID.randomUUID().toString();
            state.rounds.put(next, round);
            Map<String, Object> write = new LinkedHashMap<>();
            write.put("id", round.operation);
            write.put("block", 5);
            write.put("data", StandInCard.valueBlock(round.newBalance, 5));
            List<Object> writes = new ArrayList<>();
            writes.add(write);
            return answer(1, next, "Activando tus cargas", new ArrayList<>(), writes);
        }
        Round round = state.rounds.remove(token);
        if (round == null || !round.number.equals(number) || !done(operations, round.operation)) {
            return answer(-1, "", "No pudimos activar tu carga", null, null);
        }
        List<String> results = new ArrayList<>();
        for (Integer load : round.loads) {
            account.pendingAmounts.remove(load);
            results.add("Carga de " + pesos(load) + " activada");
        }
        account.balance = round.newBalance;
        return answer(0, "", "Saldo actual: " + pesos(round.newBalance), results, null);
    }

    /** Whether the app reports the operation written. */
    private static boolean done(JsonElement operations, String id) {
        if (operations == null || !operations.isJsonArray()) {
            return false;
        }
        for (JsonElement operation : operations.getAsJsonArray()) {
            JsonObject written = operation.getAsJsonObject();
            if (id.equals(StubServer.text(written, "id")) && written.has("ok") && written.get("ok").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static String pesos(int amount) {
        return "$" + NumberFormat.getIntegerInstance(new Locale("es", "CL")).format(amount);
    }

    private static Map<String, Object> answer(int code, String message, String description, List<String> results,
                                              List<Object> pendingOperations) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        answer.put("description", description);
        answer.put("results", results);
        answer.put("pendingOperations", pendingOperations);
        return answer;
    }
}
