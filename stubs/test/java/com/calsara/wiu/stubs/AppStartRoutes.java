// Stand-in backend routes of the app's start (see StubServer): the remote config with its feature
// flags and the campaign running now, and each campaign's splash image
// (a white disc, to stand out on the campaign's background).
package com.calsara.wiu.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppStartRoutes {

    public static class Campaign {
        public final String id;
        public final long start;
        public final long end;
        public final String backgroundColor;

        public Campaign(String id, long start, long end, String backgroundColor) {
            this.id = id;
            this.start = start;
            this.end = end;
            this.backgroundColor = backgroundColor;
        }
    }

    public static class State {
        public final Map<String, Boolean> features = new HashMap<>();
        public final List<Campaign> campaigns = new ArrayList<>();

        public State() {
            features.put("feature_fare_benefit", false);
        }
    }

    public static void install(StubServer server) {
        State state = server.state(State.class);
        server.on("GET", "/v1/config", request -> {
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("features", new HashMap<>(state.features));
            Campaign running = running(state, System.currentTimeMillis());
            if (running != null) {
                Map<String, Object> splash = new LinkedHashMap<>();
                splash.put("backgroundColor", running.backgroundColor);
                splash.put("imageUrl", server.baseUrl() + "campaigns/" + running.id + "/splash.svg");
                Map<String, Object> campaign = new LinkedHashMap<>();
                campaign.put("id", running.id);
                campaign.put("start", running.start);
                campaign.put("end", running.end);
                campaign.put("splash", splash);
                config.put("campaign", campaign);
            }
            return config;
        });
        server.on("GET", "/campaigns/{id}/splash.svg", request -> {
            for (Campaign campaign : state.campaigns) {
                if (campaign.id.equals(request.params.get("id"))) {
                    return new StubServer.Reply(200, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
                            + "<circle cx=\"100\" cy=\"50\" r=\"45\" fill=\"#FFFFFF\"/></svg>",
                            "image/svg+xml");
                }
            }
            return new StubServer.Reply(404, "{\"message\":\"unknown campaign\"}");
        });
    }

    private static Campaign running(State state, long now) {
        for (Campaign campaign : state.campaigns) {
            if (campaign.start <= now && now < campaign.end) {
                return campaign;
            }
        }
        return null;
    }
}
