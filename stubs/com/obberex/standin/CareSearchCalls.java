// Stand-in for the backend's calls of the app's search for doctors, hospitals, urgent care and costs (see StandInServer); its data is caresearch.json.
package com.obberex.standin;

import static com.obberex.standin.StandInServer.fail;
import static com.obberex.standin.StandInServer.need;
import static com.obberex.standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "transparency/" calls: searches filter the region's providers by what the app sends (the map's visible
 * box, names, specialties, procedure, patient rating, Kaiser service). Several matching providers at one place
 * come back as one group (an MPOI, keyed "mpoi-<place>"), which the MPOI calls list. Nothing here changes.
 */
class CareSearchCalls implements PageCalls.Family {
    private static final String DOCTORS = "physicians", HOSPITALS = "hospitals", URGENT_CARE = "urgentCare";
    private final JSONObject data;

    CareSearchCalls(JSONObject conf) throws JSONException {
        data = PageCalls.load(conf, "caresearch.json");
    }

    @Override
    public JSONObject call(String name, StandInServer.Req r) throws Exception {
        if (!name.startsWith("transparency/")) return null;
        switch (name.substring(13)) {
            case "getAllSpecialties": return ok(data.getJSONArray("specialties"));
            case "getSurgicalProcedures": return ok(data.getJSONArray("surgicalProcedures"));
            case "getKaiserCategories": return ok(data.getJSONArray("kaiserCategories"));
            case "getKaiserProcedures": return kaiserProcedures(need(r, "category_id"));
            case "getPhysicians": return search(DOCTORS, r);
            case "getHospitals": return search(HOSPITALS, r);
            case "getUrgentCareFacilities": return search(URGENT_CARE, r);
            case "getPhysicianMPOIDetails": return group(DOCTORS, r);
            case "getHospitalMPOIDetails": return group(HOSPITALS, r);
            case "getUrgentCareFacilityMPOIDetails": return group(URGENT_CARE, r);
            case "getPhysicianDetails": return details(DOCTORS, "npi", need(r, "npi"));
            case "getHospitalDetails": return details(HOSPITALS, "providerID", need(r, "providerID"));
            case "getUrgentCareFacilityDetails": return details(URGENT_CARE, "id", need(r, "id"));
            case "getRegionPrices": return regionPrices(need(r, "zipCode"), r);
            default: return null;
        }
    }

    private JSONObject kaiserProcedures(String category) throws JSONException {
        if (find(data.getJSONArray("kaiserCategories"), "id", category) == null) return fail("invalidParameter", "Unknown service category.");
        JSONArray out = new JSONArray(), all = data.getJSONArray("kaiserProcedures");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (p.getString("category").equals(category)) out.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name")));
        }
        return ok(out);
    }

    /** The matches in the visible box: one "split<id>" row per provider alone at its place, one group per place with several. */
    private JSONObject search(String kind, StandInServer.Req r) throws JSONException {
        double minLat = Double.parseDouble(need(r, "minLat")), maxLat = Double.parseDouble(need(r, "maxLat"));
        double minLon = Double.parseDouble(need(r, "minLon")), maxLon = Double.parseDouble(need(r, "maxLon"));
        Map<String, List<JSONObject>> byPlace = new LinkedHashMap<>();
        for (JSONObject p : matches(kind, r)) {
            JSONObject site = site(p);
            double lat = site.getDouble("lat"), lon = site.getDouble("lon");
            if (lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon) {
                byPlace.computeIfAbsent(p.getString("site"), k -> new ArrayList<>()).add(p);
            }
        }
        JSONObject out = new JSONObject();
        for (Map.Entry<String, List<JSONObject>> place : byPlace.entrySet()) {
            JSONObject site = data.getJSONObject("sites").getJSONObject(place.getKey());
            if (place.getValue().size() > 1) {
                out.put("mpoi-" + place.getKey(), new JSONArray().put(place.getValue().size()).put(site.getDouble("lat")).put(site.getDouble("lon")));
                continue;
            }
            JSONObject p = place.getValue().get(0);
            JSONArray row = new JSONArray().put(1).put(site.getDouble("lat")).put(site.getDouble("lon")).put(id(kind, p));
            if (kind.equals(HOSPITALS)) {
                JSONObject price = price(p, r);
                row.put(p.getInt("rating")).put(price.get("amount")).put(name(kind, p)).put(price.get("numberOfCases"));
            } else {
                row.put(kind.equals(DOCTORS) ? specialty(p) + ", " + site.getString("address1") : site.getString("address1")).put("").put(name(kind, p)).put("");
            }
            out.put("split" + id(kind, p), row);
        }
        return ok(out);
    }

    /** The providers of one group that match the same filters, from offset, at most limit of them. */
    private JSONObject group(String kind, StandInServer.Req r) throws JSONException {
        String mpoi = need(r, "mpoiID");
        String place = mpoi.startsWith("mpoi-") ? mpoi.substring(5) : "";
        if (!data.getJSONObject("sites").has(place)) return fail("invalidParameter", "Unknown location.");
        int offset = Integer.parseInt(r.p.getOrDefault("offset", "0")), limit = Integer.parseInt(need(r, "limit"));
        JSONArray out = new JSONArray();
        int n = 0;
        for (JSONObject p : matches(kind, r)) {
            if (!p.getString("site").equals(place) || n++ < offset || out.length() >= limit) continue;
            out.put(new JSONObject().put("id", id(kind, p)).put("fullName", name(kind, p)));
        }
        return ok(out);
    }

    private JSONObject details(String kind, String key, String id) throws JSONException {
        JSONObject p = find(data.getJSONArray(kind), key, id);
        if (p == null) return fail("invalidParameter", "No provider with this id.");
        JSONObject site = site(p), d = new JSONObject().put("address1", site.getString("address1"))
                .put("city", site.getString("city")).put("state", site.getString("state"))
                .put("zipCode", site.getString("zipCode")).put("phone", p.getString("phone"));
        if (kind.equals(DOCTORS)) {
            d.put("fullName", name(kind, p)).put("specialtyName", specialty(p)).put("medicalSchool", p.getString("medicalSchool"))
                    .put("graduationYear", p.getString("graduationYear")).put("gender", p.getString("gender"));
            if (site.has("address2")) d.put("address2", site.getString("address2"));
        } else if (kind.equals(HOSPITALS)) {
            d.put("hospitalName", name(kind, p)).put("prices", p.getJSONObject("prices"));
            JSONArray stats = p.getJSONArray("stats");
            for (int i = 0; i < stats.length(); i++) d.put(String.format(Locale.US, "stat%02d", i + 1), stats.getString(i));
        } else {
            d.put("businessName", name(kind, p)).put("address2", p.optString("suite", site.optString("address2")));
        }
        return ok(d);
    }

    private JSONObject regionPrices(String zip, StandInServer.Req r) throws JSONException {
        JSONArray regions = data.getJSONArray("regions");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            JSONArray prefixes = region.getJSONArray("zipPrefixes");
            for (int j = 0; j < prefixes.length(); j++) {
                if (zip.startsWith(prefixes.getString(j))) {
                    return ok(new JSONObject().put("region", region.getString("name")).put("medicarePrices", region.getJSONArray("medicarePrices"))
                            .put("infoURL", r.origin + "/api/v3/getInfoContent/Medicare%20Prices/"));
                }
            }
        }
        // As the backend answers it: the app shows this debug message when there is no other message.
        return fail("invalidParameter", "").put("debugMessage", "Can not find prices for given area");
    }

    /** The providers of a kind that pass the filters the app sent (names, specialties, procedure, ratings, Kaiser service). */
    private List<JSONObject> matches(String kind, StandInServer.Req r) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = data.getJSONArray(kind);
        List<String> taxonomy = list(r.p.get("taxonomyID")), ratings = list(r.p.get("patientRating"));
        String first = r.p.getOrDefault("firstName", "").toLowerCase(Locale.US), last = r.p.getOrDefault("lastName", "").toLowerCase(Locale.US);
        String procedure = r.p.get("procedure"), kaiser = r.p.get("kaiser");
        if (procedure != null && find(data.getJSONArray("surgicalProcedures"), "id", procedure) == null) throw new IllegalArgumentException("Unknown procedure.");
        if (kaiser != null && find(data.getJSONArray("kaiserProcedures"), "id", kaiser) == null) throw new IllegalArgumentException("Unknown service.");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (kind.equals(DOCTORS) && (!p.getString("firstName").toLowerCase(Locale.US).startsWith(first)
                    || !p.getString("lastName").toLowerCase(Locale.US).startsWith(last)
                    || !taxonomy.isEmpty() && !taxonomy.contains(p.getString("taxonomyID")))) continue;
            if (kind.equals(HOSPITALS) && (procedure != null && !p.getJSONObject("prices").has(procedure)
                    || kaiser != null && !p.getJSONObject("kaiser").has(kaiser)
                    || !ratings.isEmpty() && !ratings.contains(String.valueOf(stars(p.getInt("rating")))))) continue;
            out.add(p);
        }
        return out;
    }

    /** A hospital's cost and cases for the search: the procedure's, the Kaiser service's, or over all its procedures. */
    private static JSONObject price(JSONObject h, StandInServer.Req r) throws JSONException {
        if (r.p.containsKey("procedure")) {
            JSONObject p = h.getJSONObject("prices").getJSONObject(r.p.get("procedure"));
            return new JSONObject().put("amount", p.getString("medicareAveragePayment")).put("numberOfCases", p.getString("numberOfCases"));
        }
        if (r.p.containsKey("kaiser")) return h.getJSONObject("kaiser").getJSONObject(r.p.get("kaiser"));
        JSONObject prices = h.getJSONObject("prices");
        double sum = 0;
        int cases = 0;
        for (Iterator<String> i = prices.keys(); i.hasNext(); ) {
            String k = i.next();
            sum += prices.getJSONObject(k).getDouble("medicareAveragePayment");
            cases += prices.getJSONObject(k).optInt("numberOfCases", 0);
        }
        return new JSONObject().put("amount", String.valueOf(Math.round(sum / Math.max(1, prices.length())))).put("numberOfCases", String.valueOf(cases));
    }

    /** Patient rating 0-100 as the app's four star levels. */
    private static int stars(int rating) {
        return rating <= 51 ? 1 : rating <= 65 ? 2 : rating <= 79 ? 3 : 4;
    }

    private String specialty(JSONObject doctor) throws JSONException {
        return find(data.getJSONArray("specialties"), "taxonomyID", doctor.getString("taxonomyID")).getString("name");
    }

    private JSONObject site(JSONObject p) throws JSONException {
        return data.getJSONObject("sites").getJSONObject(p.getString("site"));
    }

    private static String id(String kind, JSONObject p) throws JSONException {
        return p.getString(kind.equals(DOCTORS) ? "npi" : kind.equals(HOSPITALS) ? "providerID" : "id");
    }

    private static String name(String kind, JSONObject p) throws JSONException {
        if (kind.equals(DOCTORS)) return p.getString("firstName") + " " + p.getString("lastName") + ", " + p.getString("degree");
        return p.getString(kind.equals(HOSPITALS) ? "hospitalName" : "businessName");
    }

    private static List<String> list(String commaList) {
        return commaList == null || commaList.isEmpty() ? new ArrayList<>() : Arrays.asList(commaList.split("\\s*,\\s*"));
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) return list.getJSONObject(i);
        }
        return null;
    }
}
