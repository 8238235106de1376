// Stand-in backend route of push messages (see StubServer): registers a phone's push token, keeping
// the latest token of each phone id, and answers whether it replaced another and how many phones
// hold a token.
package com.calsara.wiu.stubs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushRoutes {

    public static class State {
        /** Phone id to its push token. */
        public final Map<String, String> tokens = new ConcurrentHashMap<>();
    }

    public static void install(StubServer server) {
        State state = server.state(State.class);
        server.on("POST", "/v1/notifications/token", request -> {
            String token = StubServer.text(request.body, "token");
            String phoneId = StubServer.text(request.body, "phone_id");
            if (token.isBlank() || phoneId.isBlank()) {
                Map<String, String> error = new LinkedHashMap<>();
                error.put("error", "token and phone_id are required");
                return new StubServer.Reply(400, error);
            }
            String previous = state.tokens.put(phoneId, token);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("phone_id", phoneId);
            answer.put("token", token);
            answer.put("replaced", previous != null && !previous.equals(token));
            answer.put("devices", state.tokens.size());
            return answer;
        });
    }
}
