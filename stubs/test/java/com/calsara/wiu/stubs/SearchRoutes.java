// Stand-in backend routes of the trip planner (see StubServer): options between two places,
// computed from the stops and the routes' stop orders of the app's seed file by straight-line
// distances (walking at 80 m/min, buses at 333 m/min after a 5-minute wait).
package com.calsara.wiu.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchRoutes {
    static final double WALK = 80, RIDE = 333, WAIT = 5, MAX_WALK = 2000, MAX_ACCESS = 800, SAME_PLACE = 50;

    /** A named point: a stop, or a place given as "lat,lon". */
    public static class Place {
        public final String code, name;
        public final double lat, lon;

        Place(String code, String name, double lat, double lon) {
            this.code = code;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** A service in one direction: its code, colour and stops in order. */
    public static class Line {
        public final String code, color;
        public final List<Place> stops = new ArrayList<>();

        Line(String code, String color) {
            this.code = code;
            this.color = color;
        }
    }

    public static class State {
        public final List<Place> stops = new ArrayList<>();
        public final List<Line> lines = new ArrayList<>();

        public State() throws IOException {
            JsonObject seed = StubServer.seed();
            Map<String, Place> byCode = new LinkedHashMap<>();
            for (JsonElement element : seed.getAsJsonArray("stops")) {
                JsonObject stop = element.getAsJsonObject();
                Place place = new Place(stop.get("code").getAsString(), stop.get("name").getAsString(),
                        stop.get("latitude").getAsDouble(), stop.get("longitude").getAsDouble());
                byCode.put(place.code, place);
                stops.add(place);
            }
            Map<String, Line> byKey = new LinkedHashMap<>();
            for (JsonElement element : seed.getAsJsonArray("routes")) {
                JsonObject route = element.getAsJsonObject();
                String key = route.get("code").getAsString() + "/" + route.get("direction").getAsString();
                if (!byKey.containsKey(key)) {
                    Line line = new Line(route.get("code").getAsString(), route.get("color").getAsString());
                    for (JsonElement code : route.getAsJsonArray("sequence")) {
                        line.stops.add(byCode.get(code.getAsString()));
                    }
                    byKey.put(key, line);
                }
            }
            lines.addAll(byKey.values());
        }
    }

    public static void install(StubServer server) {
        server.on("GET", "/v1/planner", request -> {
            String origin = request.query.getOrDefault("origin", "").trim();
            String destination = request.query.getOrDefault("destination", "").trim();
            if (origin.isEmpty() || destination.isEmpty()) {
                return new StubServer.Reply(400, error("bad_request", "origin and destination are required"));
            }
            State state = server.state(State.class);
            Place from = resolve(state, origin);
            Place to = resolve(state, destination);
            if (from == null || to == null) {
                return new StubServer.Reply(404, error("not_found", from == null ? origin : destination));
            }
            return plan(state, from, to);
        });
    }

    /** "lat,lon", a stop code (any case), or the first stop whose name holds the text (any case). */
    static Place resolve(State state, String text) {
        String[] parts = text.split(",");
        if (parts.length == 2) {
            try {
                return new Place(null, text, Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            } catch (NumberFormatException e) {
                // not a point: a name with a comma
            }
        }
        for (Place stop : state.stops) {
            if (stop.code.equalsIgnoreCase(text)) {
                return stop;
            }
        }
        for (Place stop : state.stops) {
            if (stop.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                return stop;
            }
        }
        return null;
    }

    /** At most three options, quickest first: walking when near enough, and each line that joins the two. */
    static JsonArray plan(State state, Place from, Place to) {
        List<JsonObject> options = new ArrayList<>();
        double direct = meters(from, to);
        if (direct < SAME_PLACE) {
            return new JsonArray();
        }
        if (direct <= MAX_WALK) {
            JsonArray legs = new JsonArray();
            legs.add(leg("WALK", null, null, from, to, direct / WALK, List.of(from, to)));
            options.add(option(Math.ceil(direct / WALK), legs));
        }
        for (Line line : state.lines) {
            int board = nearest(line.stops, from, 0);
            int alight = board < 0 ? -1 : nearest(line.stops, to, board + 1);
            if (alight < 0) {
                continue;
            }
            List<Place> ridden = line.stops.subList(board, alight + 1);
            double ride = 0;
            for (int i = 1; i < ridden.size(); i++) {
                ride += meters(ridden.get(i - 1), ridden.get(i));
            }
            Place on = line.stops.get(board), off = line.stops.get(alight);
            double walkIn = meters(from, on) / WALK, walkOut = meters(off, to) / WALK;
            JsonArray legs = new JsonArray();
            legs.add(leg("WALK", null, null, from, on, walkIn, List.of(from, on)));
            legs.add(leg("BUS", line.code, line.color, on, off, ride / RIDE, ridden));
            legs.add(leg("WALK", null, null, off, to, walkOut, List.of(off, to)));
            options.add(option(Math.ceil(walkIn + WAIT + ride / RIDE + walkOut), legs));
        }
        options.sort(Comparator.comparingInt(o -> o.get("minutes").getAsInt()));
        JsonArray result = new JsonArray();
        options.stream().limit(3).forEach(result::add);
        return result;
    }

    /** The index from `start` on of the stop nearest the place, within walking reach, or -1. */
    static int nearest(List<Place> stops, Place place, int start) {
        int best = -1;
        for (int i = start; i < stops.size(); i++) {
            double distance = meters(stops.get(i), place);
            if (distance <= MAX_ACCESS && (best < 0 || distance < meters(stops.get(best), place))) {
                best = i;
            }
        }
        return best;
    }

    static double meters(Place a, Place b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static JsonObject option(double minutes, JsonArray legs) {
        JsonObject option = new JsonObject();
        option.addProperty("minutes", (int) minutes);
        option.add("legs", legs);
        return option;
    }

    private static JsonObject leg(String mode, String service, String color, Place from, Place to, double minutes, List<Place> points) {
        JsonObject leg = new JsonObject();
        leg.addProperty("mode", mode);
        leg.addProperty("service", service);
        leg.addProperty("color", color);
        leg.addProperty("from", from.name);
        leg.addProperty("to", to.name);
        leg.addProperty("minutes", (int) Math.ceil(minutes));
        JsonArray array = new JsonArray();
        for (Place point : points) {
            JsonArray latLon = new JsonArray();
            latLon.add(point.lat);
            latLon.add(point.lon);
            array.add(latLon);
        }
        leg.add("points", array);
        return leg;
    }

    private static JsonObject error(String error, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("text", text);
        return body;
    }
}
