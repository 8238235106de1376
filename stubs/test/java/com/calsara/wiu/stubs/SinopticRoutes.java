// Stand-in backend routes of the service diagram (see StubServer): each service's fleet moves along
// the seeded shape of its direction by the server's clock (start metres + speed x elapsed, starting
// over at the end of the route); the diagram gives each bus's position and open reports (the report
// groups of StopRoutes) and each stop the minutes to the nearest bus behind it. A bus's reports
// are those groups too.
package com.calsara.wiu.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SinopticRoutes {

    /** Metres a bus covers in a minute, for the stops' arrival times. */
    static final double METRES_PER_MINUTE = 300;
    static final double METRES_PER_DEGREE = 111_320;

    public static class FleetBus {
        public final String service;
        public final String direction;
        public final String plate;
        public final String machineId;
        /** Where the bus was placed, in metres along its route, and its speed in metres a second. */
        public final double metres;
        public final double speed;
        final long placedAt;

        FleetBus(String service, String direction, String plate, String machineId, double metres, double speed, long placedAt) {
            this.service = service;
            this.direction = direction;
            this.plate = plate;
            this.machineId = machineId;
            this.metres = metres;
            this.speed = speed;
            this.placedAt = placedAt;
        }
    }

    public static class State {
        public Clock clock = Clock.systemDefaultZone();
        public final List<FleetBus> fleet = new CopyOnWriteArrayList<>();
        final JsonObject seed;

        /** Three buses on each seeded route, a third of its length apart, at 5 m/s. */
        public State() throws IOException {
            seed = StubServer.seed();
            Set<String> placed = new HashSet<>();
            Map<String, Integer> count = new LinkedHashMap<>();
            for (JsonElement r : seed.getAsJsonArray("routes")) {
                JsonObject route = r.getAsJsonObject();
                String code = route.get("code").getAsString();
                String direction = route.get("direction").getAsString();
                if (placed.add(code + " " + direction)) {
                    double[] along = along(shape(route));
                    for (int i = 0; i < 3; i++) {
                        int n = count.merge(code, 1, Integer::sum);
                        String machineId = code + "-" + n;
                        place(code, direction, String.format("BJ%04d", Math.floorMod(machineId.hashCode(), 10000)), machineId,
                                along[along.length - 1] * (2 * i + 1) / 6, 5);
                    }
                }
            }
        }

        public FleetBus place(String service, String direction, String plate, String machineId, double metres, double speed) {
            FleetBus bus = new FleetBus(service, direction, plate, machineId, metres, speed, clock.millis());
            fleet.add(bus);
            return bus;
        }

        JsonObject route(String service, String direction) {
            for (JsonElement r : seed.getAsJsonArray("routes")) {
                JsonObject route = r.getAsJsonObject();
                if (route.get("code").getAsString().equals(service) && route.get("direction").getAsString().equals(direction)) {
                    return route;
                }
            }
            return null;
        }

        /** The route's shape, [lat, lon] per point. */
        double[][] shape(JsonObject route) {
            JsonArray points = seed.getAsJsonObject("shapes").getAsJsonArray(route.get("shapeId").getAsString());
            double[][] shape = new double[points.size()][];
            for (int i = 0; i < shape.length; i++) {
                JsonArray point = points.get(i).getAsJsonArray();
                shape[i] = new double[] {point.get(0).getAsDouble(), point.get(1).getAsDouble()};
            }
            return shape;
        }
    }

    public static void install(StubServer server) {
        State state = server.state(State.class);
        StopRoutes.State reports = server.state(StopRoutes.State.class);
        server.on("GET", "/v1/sinoptic", request -> sinoptic(state, reports, request.query.get("service"), request.query.get("direction")));
        server.on("GET", "/v1/buses/{machineId}/events", request ->
                Collections.singletonMap("events", open(reports, request.params.get("machineId"))));
    }

    private static Object sinoptic(State state, StopRoutes.State reports, String service, String direction) {
        List<Object> buses = new ArrayList<>();
        List<Object> stops = new ArrayList<>();
        JsonObject route = state.route(service, direction);
        if (route != null) {
            double[][] shape = state.shape(route);
            double[] along = along(shape);
            double length = along[along.length - 1];
            List<Double> positions = new ArrayList<>();
            for (FleetBus bus : state.fleet) {
                if (!bus.service.equals(service) || !bus.direction.equals(direction)) {
                    continue;
                }
                double at = bus.metres + bus.speed * (state.clock.millis() - bus.placedAt) / 1000.0;
                at = length > 0 ? (at % length + length) % length : 0;
                positions.add(at);
                int i = 1;
                while (i < along.length - 1 && along[i] < at) {
                    i++;
                }
                double t = along[i] == along[i - 1] ? 0 : (at - along[i - 1]) / (along[i] - along[i - 1]);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("machineId", bus.machineId);
                item.put("lineId", bus.plate);
                item.put("lat", shape[i - 1][0] + t * (shape[i][0] - shape[i - 1][0]));
                item.put("lon", shape[i - 1][1] + t * (shape[i][1] - shape[i - 1][1]));
                item.put("events", open(reports, bus.machineId).size());
                buses.add(item);
            }
            for (JsonElement code : route.getAsJsonArray("sequence")) {
                for (JsonElement s : state.seed.getAsJsonArray("stops")) {
                    JsonObject stop = s.getAsJsonObject();
                    if (!stop.get("code").getAsString().equals(code.getAsString())) {
                        continue;
                    }
                    // The stop is placed at the shape point nearest to it.
                    int nearest = 0;
                    for (int i = 0; i < shape.length; i++) {
                        if (squared(shape[i], stop) < squared(shape[nearest], stop)) {
                            nearest = i;
                        }
                    }
                    Double behind = null;
                    for (double at : positions) {
                        if (at <= along[nearest] && (behind == null || at > behind)) {
                            behind = at;
                        }
                    }
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("code", code.getAsString());
                    item.put("name", stop.get("name").getAsString());
                    item.put("arrival", behind == null ? null : (int) Math.ceil((along[nearest] - behind) / METRES_PER_MINUTE) + " min");
                    stops.add(item);
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("buses", buses);
        answer.put("stops", stops);
        return answer;
    }

    private static List<StopRoutes.Group> open(StopRoutes.State reports, String machineId) {
        List<StopRoutes.Group> open = new ArrayList<>();
        for (StopRoutes.Group group : reports.groups("bus:" + machineId)) {
            if (!group.resolved) {
                open.add(group);
            }
        }
        return open;
    }

    /** Metres along the shape at each of its points, on a flat plane around its first point. */
    static double[] along(double[][] shape) {
        double[] along = new double[shape.length];
        double perLon = METRES_PER_DEGREE * Math.cos(Math.toRadians(shape[0][0]));
        for (int i = 1; i < shape.length; i++) {
            along[i] = along[i - 1] + Math.hypot((shape[i][0] - shape[i - 1][0]) * METRES_PER_DEGREE,
                    (shape[i][1] - shape[i - 1][1]) * perLon);
        }
        return along;
    }

    private static double squared(double[] point, JsonObject stop) {
        double dLat = point[0] - stop.get("latitude").getAsDouble();
        double dLon = point[1] - stop.get("longitude").getAsDouble();
        return dLat * dLat + dLon * dLon;
    }
}
