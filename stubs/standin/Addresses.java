/*
 * Part of the API server stand-in (see ApiServer): the address book. Estates, each with its buildings and their
 * units (a unit is a home address, the leaf the app picks), plus a few special places per estate (clubhouse, ...)
 * that only address/areas lists. Plain reference data, as a real server holds it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Addresses {
    /** One node of the address tree: an estate, a building, a unit or a special place. */
    public static class Place {
        public final int id;
        public final Place parent;
        public final String name;
        /** What this node's children are called, e.g. "building"; null for a leaf. */
        final String childLabel;
        final boolean special;
        final double lat;
        final double lng;
        final List<Place> children = new ArrayList<>();

        Place(int id, Place parent, String name, String childLabel, boolean special, double lat, double lng) {
            this.id = id;
            this.parent = parent;
            this.name = name;
            this.childLabel = childLabel;
            this.special = special;
            this.lat = lat;
            this.lng = lng;
        }

        public Place estate() {
            return parent == null ? this : parent.estate();
        }

        public boolean isLeaf() {
            return childLabel == null;
        }

        public String fullName() {
            return parent == null ? name : parent.fullName() + " " + name;
        }

        /** An entry of address/index, as AddressFragment.AddressItem reads it. */
        JsonObject json() {
            JsonObject item = new JsonObject();
            item.addProperty("address_id", String.valueOf(id));
            item.addProperty("name", name);
            item.addProperty("community_name", estate().name);
            item.addProperty("is_leaf", isLeaf() ? 1 : 0);
            item.addProperty("full_name", fullName());
            return item;
        }
    }

    private final Map<Integer, Place> places = new LinkedHashMap<>();
    private final List<Place> estates = new ArrayList<>();

    Addresses() {
        Object[][] defaults = {{1, "Garden Estate", 31.2304, 121.4737}, {2, "Lakeside Court", 31.2391, 121.4998},
                {3, "Maple Residence", 22.5431, 114.0579}};
        int nextId = 100;
        for (Object[] e : defaults) {
            Place estate = add(new Place((Integer) e[0], null, (String) e[1], "building", false, (Double) e[2], (Double) e[3]));
            estates.add(estate);
            for (int b = 1; b <= 2; b++) {
                Place building = add(new Place(nextId++, estate, "Building " + b, "unit", false, 0, 0));
                for (int u = 1; u <= 2; u++) {
                    add(new Place(nextId++, building, "Unit " + u, null, false, 0, 0));
                }
            }
            add(new Place(nextId++, estate, "Clubhouse", null, true, 0, 0));
        }
    }

    private Place add(Place place) {
        places.put(place.id, place);
        if (place.parent != null) {
            place.parent.children.add(place);
        }
        return place;
    }

    /** The place with this id, or null. */
    public Place find(String id) {
        try {
            return id == null ? null : places.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A home address (a leaf that is no special place) as register and bindTelephone take it. */
    public Place home(String id) throws ApiServer.Failure {
        Place place = find(id);
        if (place == null || !place.isLeaf() || place.special) {
            throw new ApiServer.Failure(400, "Choose your address");
        }
        return place;
    }

    /** The estate and its first home: an address for a test's account. */
    public Place firstHome(int estateId) {
        Place place = places.get(estateId);
        while (!place.isLeaf()) {
            place = place.children.get(0);
        }
        return place;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject estateJson(Place estate) {
        JsonObject item = new JsonObject();
        item.addProperty("address_id", estate.id);
        item.addProperty("name", estate.name);
        return item;
    }

    private JsonObject children(ApiServer.Call call, boolean withSpecial) throws ApiServer.Failure {
        String parentId = call.params.get("parent_id");
        List<Place> level = estates;
        String prompt = "estate";
        if (parentId != null) {
            Place parent = find(parentId);
            if (parent == null) {
                throw new ApiServer.Failure(400, "No such address");
            }
            level = parent.children;
            prompt = parent.childLabel;
        }
        List<Place> shown = new ArrayList<>();
        for (Place place : level) {
            if (withSpecial || !place.special) {
                shown.add(place);
            }
        }
        JsonObject data = ApiServer.paged(call, shown, Place::json);
        data.addProperty("prompt", prompt == null ? "" : prompt);
        return data;
    }

    void register(ApiServer server) {
        // Estates by initial letter: {"results": [{"letter", "list": [{"address_id", "name"}]}]}.
        server.on("address/item", call -> {
            Map<String, JsonArray> byLetter = new TreeMap<>();
            for (Place estate : estates) {
                byLetter.computeIfAbsent(estate.name.substring(0, 1).toUpperCase(), k -> new JsonArray())
                        .add(estateJson(estate));
            }
            JsonArray results = new JsonArray();
            for (Map.Entry<String, JsonArray> group : byLetter.entrySet()) {
                JsonObject section = new JsonObject();
                section.addProperty("letter", group.getKey());
                section.add("list", group.getValue());
                results.add(section);
            }
            return ApiServer.results(results);
        });
        // Estates within 5 km of lat/lng, nearest first: {"results": [{"address_id", "name"}]}.
        server.on("user/getCommunityByGps", call -> {
            double lat = Double.parseDouble(call.param("lat"));
            double lng = Double.parseDouble(call.param("lng"));
            List<Place> near = new ArrayList<>();
            for (Place estate : estates) {
                if (distanceKm(lat, lng, estate.lat, estate.lng) <= 5) {
                    near.add(estate);
                }
            }
            near.sort((a, b) -> Double.compare(distanceKm(lat, lng, a.lat, a.lng), distanceKm(lat, lng, b.lat, b.lng)));
            JsonArray results = new JsonArray();
            for (Place estate : near) {
                results.add(estateJson(estate));
            }
            return ApiServer.results(results);
        });
        // The children of parent_id (estates without it), paged:
        // {"prompt", "page", "total", "results": [{"address_id", "name", "community_name", "is_leaf", "full_name"}]}.
        server.on("address/index", call -> children(call, false));
        server.on("address/areas", call -> children(call, true));
    }
}
