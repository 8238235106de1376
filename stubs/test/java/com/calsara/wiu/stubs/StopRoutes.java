// Stand-in backend routes of the stop screens (see StubServer): a stop's info computed from the
// seed file the app ships (its services, their timetable lines, the buses due now and an alert for
// each service outside its hours) and the report groups of stops and buses, which votes change,
// with a cooldown per user and group.
package com.calsara.wiu.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each server keeps one State, which starts with two report groups on the seed's first stop and
 * one on bus "<first service>-1". stopInfo takes a service's direction from the first of its
 * routes whose sequence names the stop. The service runs when a route in that direction matches
 * today's day type and spans the current minute. A running service gets two buses, 10 minutes
 * apart, at minutes ending in its shift: at minute 605 with shift 3, due = 1 + floorMod(-603, 10)
 * = 8, so the buses are due in 8 and 18 min, with machine ids "<name>-61" and "<name>-62". vote
 * finds the group by id under the State's lock and refuses a second vote by the same user within
 * COOLDOWN_MS. Each side keeps only its last KEPT_ENTRIES entries, and a group is resolved once
 * its other count exceeds its count.
 */
public class StopRoutes {

    static final long COOLDOWN_MS = 10 * 60 * 1000;
    static final int KEPT_ENTRIES = 10;
    /** Group ids are unique in the whole run, as a real server's are, even across servers. */
    private static final AtomicInteger nextId = new AtomicInteger();

    public static class Entry {
        public final Date date;
        public final int count;

        Entry(Date date, int count) {
            this.date = date;
            this.count = count;
        }
    }

    /** A report group, in the form of the app's EventGroup. */
    public static class Group {
        public final String id = "ev" + nextId.incrementAndGet();
        public final String name;
        public int count;
        public int otherCount;
        public final List<Entry> reports = new ArrayList<>();
        public final List<Entry> otherReports = new ArrayList<>();
        public boolean resolved;

        Group(String name, int count, int otherCount) {
            this.name = name;
            this.count = count;
            this.otherCount = otherCount;
        }
    }

    public static class State {
        public Clock clock = Clock.systemDefaultZone();
        /** Report groups by target: "stop:<code>" or "bus:<machineId>". */
        public final Map<String, List<Group>> events = new HashMap<>();
        /** When each user last voted on each group: "<userId> <groupId>". */
        public final Map<String, Long> lastVotes = new HashMap<>();
        public final JsonObject seed;

        public State() throws IOException {
            seed = StubServer.seed();
            String firstStop = seed.getAsJsonArray("stops").get(0).getAsJsonObject().get("code").getAsString();
            String firstService = seed.getAsJsonArray("services").get(0).getAsJsonObject().get("code").getAsString();
            addEvent("stop:" + firstStop, "Paradero sin techo", 3, 1);
            addEvent("stop:" + firstStop, "Paradero sucio", 1, 0);
            addEvent("bus:" + firstService + "-1", "Bus lleno", 2, 0);
        }

        public synchronized Group addEvent(String target, String name, int count, int otherCount) {
            Group group = new Group(name, count, otherCount);
            events.computeIfAbsent(target, t -> new ArrayList<>()).add(group);
            return group;
        }

        synchronized List<Group> groups(String target) {
            return new ArrayList<>(events.getOrDefault(target, new ArrayList<>()));
        }
    }

    public static void install(StubServer server) {
        State state = server.state(State.class);
        server.on("GET", "/v1/stops/{code}", request -> stopInfo(state, request.params.get("code")));
        server.on("POST", "/v1/events/{id}/votes", request -> vote(state, request.params.get("id"), request.body));
    }

    private static Object stopInfo(State state, String code) {
        JsonObject stop = find(state.seed.getAsJsonArray("stops"), "code", code);
        if (stop == null) {
            return new StubServer.Reply(404, "{\"message\":\"unknown stop\"}");
        }
        ZonedDateTime now = ZonedDateTime.now(state.clock);
        int minute = now.getHour() * 60 + now.getMinute();
        DayOfWeek day = now.getDayOfWeek();
        String dayType = day == DayOfWeek.SATURDAY ? "S" : day == DayOfWeek.SUNDAY ? "D" : "L";

        List<Object> buses = new ArrayList<>();
        List<Object> services = new ArrayList<>();
        JsonArray schedules = new JsonArray();
        List<String> alerts = new ArrayList<>();
        for (JsonElement element : stop.getAsJsonArray("services")) {
            String name = element.getAsString();
            JsonObject service = find(state.seed.getAsJsonArray("services"), "code", name);
            if (service == null) {
                continue;
            }
            // The direction calling here is that of the service's first line through the stop.
            String direction = null;
            boolean running = false;
            for (JsonElement r : state.seed.getAsJsonArray("routes")) {
                JsonObject route = r.getAsJsonObject();
                if (!route.get("code").getAsString().equals(name)) {
                    continue;
                }
                if (direction == null && route.getAsJsonArray("sequence").toString().contains("\"" + code + "\"")) {
                    direction = route.get("direction").getAsString();
                }
                if (route.get("direction").getAsString().equals(direction)) {
                    schedules.add(route);
                    running |= route.get("dayType").getAsString().equals(dayType) && spans(route.get("schedule").getAsString(), minute);
                }
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("name", name);
            info.put("color", service.get("color").getAsString());
            info.put("rid", direction == null ? "" : direction);
            services.add(info);
            if (!running) {
                alerts.add("Servicio " + name + ": fuera de horario");
                continue;
            }
            // A bus every 10 minutes, at minutes shifted per service and stop; the next two are shown.
            int shift = Math.floorMod((name + code).hashCode(), 10);
            int due = 1 + Math.floorMod(shift - 1 - minute, 10);
            for (int m = due; m <= due + 10; m += 10) {
                String machineId = name + "-" + (minute + m) / 10;
                Map<String, Object> bus = new LinkedHashMap<>();
                bus.put("serviceName", name);
                bus.put("machineId", machineId);
                bus.put("licensePlate", String.format("BJ%04d", Math.floorMod(machineId.hashCode(), 10000)));
                bus.put("direction", direction);
                bus.put("time", m + " min");
                bus.put("distance", m * 400 + " m");
                bus.put("eventGroups", state.groups("bus:" + machineId));
                buses.add(bus);
            }
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("busList", buses);
        info.put("routeInfo", services);
        info.put("schedules", schedules);
        info.put("reports", state.groups("stop:" + code));
        info.put("alerts", alerts);
        return info;
    }

    private static Object vote(State state, String id, JsonObject body) {
        synchronized (state) {
            for (Map.Entry<String, List<Group>> target : state.events.entrySet()) {
                for (Group group : target.getValue()) {
                    if (group.id.equals(id)) {
                        long now = state.clock.millis();
                        String voter = body.get("userId").getAsString() + " " + id;
                        Long last = state.lastVotes.get(voter);
                        if (last != null && now - last < COOLDOWN_MS) {
                            return new StubServer.Reply(429, "{\"message\":\"cooldown\"}");
                        }
                        state.lastVotes.put(voter, now);
                        boolean positive = body.get("positive").getAsBoolean();
                        List<Entry> entries = positive ? group.reports : group.otherReports;
                        entries.add(new Entry(new Date(now), 1));
                        if (entries.size() > KEPT_ENTRIES) {
                            entries.remove(0);
                        }
                        if (positive) {
                            group.count++;
                        } else {
                            group.otherCount++;
                        }
                        group.resolved = group.otherCount > group.count;
                        Map<String, Object> answer = new LinkedHashMap<>();
                        answer.put("message", positive ? "¡Gracias por confirmar!" : "¡Gracias por tu respuesta!");
                        answer.put("reports", new ArrayList<>(target.getValue()));
                        return answer;
                    }
                }
            }
        }
        return new StubServer.Reply(404, "{\"message\":\"unknown event\"}");
    }

    /** hours is "HH:MM:SS-HH:MM:SS"; a start after the end spans midnight. */
    private static boolean spans(String hours, int minute) {
        String[] ends = hours.split("-");
        int from = minutes(ends[0]);
        int to = minutes(ends[1]);
        return from <= to ? from <= minute && minute <= to : minute >= from || minute <= to;
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
