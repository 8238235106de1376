// Stand-in backend routes of trips (see StubServer): bus trips opened (a trip without a direction
// gets its plate's direction in the diagram's fleet of SinopticRoutes), given a direction and ended,
// metro trips ended with their stations, and shared trips with the track of points sent to them.
package com.calsara.wiu.stubs;

import com.google.gson.JsonObject;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Trips are kept by token. If no direction is sent, the trip takes the direction of the last fleet
 * bus whose plate matches. Ending a token that was never opened creates the trip with no open
 * time, so its duration is 0. Share ids count up from the number of tracks already kept.
 */
public class TripRoutes {

    public static class Trip {
        public final String token;
        public String service;
        public String plate;
        public String direction;
        public String status = "OPEN";
        /** The last trip-end body received, and how many were. */
        public JsonObject end;
        public int ends;
        final Long openedAt;

        Trip(String token, Long openedAt) {
            this.token = token;
            this.openedAt = openedAt;
        }
    }

    public static class State {
        public Clock clock = Clock.systemDefaultZone();
        public final Map<String, Trip> trips = new ConcurrentHashMap<>();
        /** Each shared trip's points: lat, lon, time. */
        public final Map<String, List<double[]>> tracks = new ConcurrentHashMap<>();
    }

    public static void install(StubServer server) {
        State state = server.state(State.class);
        SinopticRoutes.State fleet = server.state(SinopticRoutes.State.class);
        server.on("POST", "/v1/trips", request -> {
            Trip trip = new Trip(StubServer.text(request.body, "tripToken"), state.clock.millis());
            trip.service = StubServer.text(request.body, "service");
            trip.plate = StubServer.text(request.body, "plate");
            trip.direction = StubServer.text(request.body, "direction");
            if (trip.direction.isEmpty()) {
                for (SinopticRoutes.FleetBus bus : fleet.fleet) {
                    if (bus.plate.equals(trip.plate)) {
                        trip.direction = bus.direction;
                    }
                }
            }
            state.trips.put(trip.token, trip);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("tripToken", trip.token);
            answer.put("direction", trip.direction);
            return answer;
        });
        server.on("POST", "/v1/trips/{token}/direction", request -> {
            Trip trip = state.trips.get(request.params.get("token"));
            if (trip == null) {
                return new StubServer.Reply(404, "{\"message\":\"unknown trip\"}");
            }
            trip.direction = StubServer.text(request.body, "direction");
            return null;
        });
        server.on("POST", "/v1/trips/end", request -> {
            Trip trip = state.trips.computeIfAbsent(StubServer.text(request.body, "tripToken"), token -> new Trip(token, null));
            trip.status = "ENDED";
            trip.end = request.body;
            trip.ends++;
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", trip.status);
            answer.put("durationSeconds", trip.openedAt == null ? 0 : (state.clock.millis() - trip.openedAt) / 1000);
            answer.put("stationCount", request.body.has("stations") ? request.body.getAsJsonArray("stations").size() : 0);
            return answer;
        });
        server.on("POST", "/v1/share", request -> {
            String id = "share" + (state.tracks.size() + 1);
            state.tracks.put(id, new CopyOnWriteArrayList<>());
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("id", id);
            answer.put("url", server.baseUrl() + "share/" + id);
            return answer;
        });
        server.on("POST", "/v1/share/{id}/location", request -> {
            List<double[]> track = state.tracks.get(request.params.get("id"));
            if (track == null) {
                return new StubServer.Reply(404, "{\"message\":\"unknown share\"}");
            }
            track.add(new double[] {request.body.get("lat").getAsDouble(), request.body.get("lon").getAsDouble(),
                    request.body.get("time").getAsDouble()});
            return null;
        });
    }
}

