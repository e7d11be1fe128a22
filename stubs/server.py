#!/usr/bin/env python3
# Stand-in for the servers the transit app calls, none of which can be had here:
#   * the app's backend (RestClient MOBILE_URL): users, preferences, lookups, favourites and the
#     silverrail/journey-planner-service/* paths, all in the {"response":{"data":...}} envelope;
#   * the banner API: a bare JSON array, served at /banner/ (the banner base URL);
#   * the journey-planner service the Java part calls: .../DataSets/{ds}/JourneyPlan,
#     NearbyTransitStops, StopTimeTable and Routes (bare JSON objects);
#   * the settings feed: app-feed/settings.json;
#   * the locality suggest service: sd-ajax/localities-suggest.php?s=TEXT (a bare array);
#   * the geocoder: maps/api/geocode/json?address=TEXT;
#   * SIRI stop monitoring: POST nextbuses/1.0/1 (XML);
#   * the web pages: timetables/ and amserlenni/ (read with jsoup), disruptions/, problemau/,
#     cardiff-airport-flights/, mobile-content/{page}/, password/, exampletransit and /.
# Every path is matched on its ending, so any base URL that points at this server works, with or
# without a path prefix. Everything is computed from stubs/data.json and the request; users,
# tokens, preferences and favourites are kept in memory only.
#
# Usage: python3 stubs/server.py PORT    (PORT 0 picks a free port)
# Binds 127.0.0.1:PORT and prints one line "PORT <n>" to stdout once listening.
# Python 3 standard library only.

import html
import json
import math
import os
import re
import secrets
import sys
import threading
from datetime import datetime, time, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

DATA_SET = DATA["data_set"]
STOPS = DATA["stops"]
ROUTES = DATA["routes"]
OPERATORS = {o["uid"]: o for o in DATA["operators"]}
STOP_BY_UID = {s["uid"]: s for s in STOPS}
for n, s in enumerate(STOPS, 1):
    s["loc_id"] = n                      # integer location id used in journey legs
WALK_TYPE = "WalkLeg:http://www.jeppesen.com/journeyplanner"
RIDE_TYPE = "TransitLeg:http://www.jeppesen.com/journeyplanner"
TRANSFER_MIN = 3                         # minutes allowed to change between services at one stop
DEFAULT_KMH = 4.5                        # walking speed when the request gives none
NEARBY_MAX_METRES = 10000                # nearby-stops search radius
MODE_SETS = {"all": None, "": None, "bus": {"Bus", "Coach", "Replacement Bus"}, "rail": {"Rail"}}

class HttpError(Exception):
    def __init__(self, code, body):
        super().__init__(code)
        self.code, self.body = code, body

def refuse(code, field=None, generic=None):
    """An error in the backend's shape: {"response":{"status","messages":{"field","generic"}}}."""
    messages = {"field": field or {}, "generic": generic or {}}
    return HttpError(code, {"response": {"status": code, "messages": messages}})

# ---------------------------------------------------------------- geometry and time helpers

def metres(lat1, lon1, lat2, lon2):
    r = 6371000.0
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(math.sqrt(a))

def walk_minutes(dist, kmh):
    return math.ceil(dist / (kmh * 1000 / 60)) if dist >= 20 else 0

def fmt_time(day, minutes, seconds=False):
    t = datetime.combine(day, time()) + timedelta(minutes=minutes)
    return t.strftime("%Y-%m-%dT%H:%M:%S" if seconds else "%Y-%m-%dT%H:%M")

def hhmm(minutes):
    return "%02d:%02d" % ((minutes // 60) % 24, minutes % 60)

def parse_when(text):
    if not text:
        return datetime.now().replace(second=0, microsecond=0)
    s = text.strip().replace("T", " ").rstrip("Z")
    for fmt in ("%Y-%m-%d %H:%M:%S", "%Y-%m-%d %H:%M", "%Y-%m-%d %H:%M:%S.%f", "%Y-%m-%d"):
        try:
            return datetime.strptime(s, fmt)
        except ValueError:
            pass
    raise refuse(400, field={"date_time": ["Use yyyy-MM-dd HH:mm:ss or yyyy-MM-ddTHH:mm."]})

def to_float(value, name):
    try:
        return float(value)
    except (TypeError, ValueError):
        raise refuse(422, field={name: ["A number is required."]})

def to_bool(value):
    return str(value).strip().lower() in ("true", "1", "yes", "on")

def lat_lon(text, name):
    parts = (text or "").split(",")
    if len(parts) != 2:
        raise refuse(400, field={name: ["Expected lat,lon."]})
    return to_float(parts[0], name), to_float(parts[1], name)

def kmh_from(value):
    """A walk-speed lookup key ("slow", "average", "fast") or a number of km/h (45 = 4.5)."""
    speeds = {row[0]: row[3] for row in DATA["lookups"]["walk-speed-options"]}
    try:
        v = speeds.get(str(value).lower()) or float(value)
    except (TypeError, ValueError):
        return DEFAULT_KMH
    while v > 10:
        v /= 10
    return v if v > 0 else DEFAULT_KMH

# ---------------------------------------------------------------- stops, routes, departures

def find_stop(ref):
    ref = (ref or "").strip().lower()
    for s in STOPS:
        if ref in (s["uid"].lower(), s["uid"].split(":")[-1].lower(), s["code"].lower()):
            return s
    return None

def routes_at(stop):
    codes = {r["code"] for r in ROUTES for d in r["directions"] if stop["uid"] in d["stops"]}
    return ", ".join(sorted(codes))

def stop_json(s):
    return {"SourceIds": [{"Source": "NaPTAN", "Id": s["uid"].split(":")[-1]}], "StopUid": s["uid"],
            "SupportedModes": s["modes"], "Description": "%s, %s" % (s["name"], s["street"]),
            "Routes": routes_at(s), "Position": "%.6f,%.6f" % (s["lat"], s["lon"]),
            "DataSet": DATA_SET, "Bearing": s["bearing"], "Code": s["code"]}

def stop_ref(s):
    return {"StopUid": s["uid"], "Name": s["name"], "Code": s["code"]}

def provider_json(uid):
    op = OPERATORS[uid]
    return {"ServiceProviderUid": op["uid"], "Name": op["name"], "Code": op["uid"]}

def trip_ids(route, d, trip):
    code = "%s-%s" % (route["code"], hhmm(trip[0]).replace(":", ""))
    return {"TripUid": "%s:%d:%04d" % (route["uid"], d["id"], trip[0]), "TripCode": code, "TripSourceId": code}

def nearby(lat, lon, limit, kmh, max_dist=NEARBY_MAX_METRES):
    rows = sorted((metres(lat, lon, s["lat"], s["lon"]), s["uid"]) for s in STOPS)
    return [{"TransitStop": stop_json(STOP_BY_UID[uid]), "Distance": round(dist),
             "Duration": walk_minutes(dist, kmh)} for dist, uid in rows if dist <= max_dist][:limit]

def departures(stop, when, limit):
    """Trips leaving the stop at or after `when`, over the day before (after-midnight runs), that
    day and the next, as (datetime, route, direction, trip, stop index, service day)."""
    rows = []
    for offset in (-1, 0, 1):
        day = when.date() + timedelta(days=offset)
        for r in ROUTES:
            for d in r["directions"]:
                if stop["uid"] not in d["stops"][:-1]:
                    continue
                i = d["stops"].index(stop["uid"])
                for trip in d["trips"]:
                    at = datetime.combine(day, time()) + timedelta(minutes=trip[i])
                    if at >= when:
                        rows.append((at, r, d, trip, i, day))
    rows.sort(key=lambda row: (row[0], row[1]["code"]))
    return rows[:limit]

def timetable_trip_json(row, seconds=False):
    at, r, d, trip, i, day = row
    stop, first, last = STOP_BY_UID[d["stops"][i]], STOP_BY_UID[d["stops"][0]], STOP_BY_UID[d["stops"][-1]]
    ids = trip_ids(r, d, trip)
    summary = {"Direction": "Outbound" if d["id"] == 0 else "Inbound", "Headsign": d["headsign"],
               "Mode": r["mode"], "mode": r["mode"], "RouteCode": r["code"], "RouteName": r["name"],
               "RouteSourceId": r["code"], "RouteUid": r["uid"],
               "ServiceProvider": provider_json(r["operator"]),
               "TripSourceIds": [{"Source": "TNDS", "Id": ids["TripSourceId"]}],
               "TripStartTime": fmt_time(day, trip[0], seconds), "WheelchairAccessible": r["wheelchair"], **ids}
    return {"ArriveTime": fmt_time(day, trip[i], seconds), "DepartTime": fmt_time(day, trip[i], seconds),
            "Destination": stop_ref(last), "Origin": stop_ref(first), "StopTimetableStop": stop_ref(stop),
            "SequenceNumber": str(i + 1), "Summary": summary}

# ---------------------------------------------------------------- journey planner

def place(lat, lon):
    """A free position, named after the locality it lies in (within 1 km) if any."""
    best = min(DATA["localities"], key=lambda l: metres(lat, lon, l["lat"], l["lon"]))
    near = metres(lat, lon, best["lat"], best["lon"]) <= 1000
    return {"lat": lat, "lon": lon, "id": 0, "name": best["name"] if near else "%.5f, %.5f" % (lat, lon)}

def stop_place(s):
    return {"lat": s["lat"], "lon": s["lon"], "id": s["loc_id"], "name": s["name"]}

def route_ok(r, opt):
    if opt["modes"] is not None and r["mode"] not in opt["modes"]:
        return False
    if opt["operators"] and r["operator"] not in opt["operators"]:
        return False
    return not opt["accessible"] or r["wheelchair"] == 1

def patterns(board, alight, dirs, max_rides):
    """Every chain of rides (route direction, board index, alight index) from a boarding stop to
    an alighting stop, changing at shared stops, never using a route twice."""
    found = []

    def extend(rides, at_uid, used):
        for r, d in dirs:
            if r["uid"] in used or at_uid not in d["stops"]:
                continue
            i = d["stops"].index(at_uid)
            for j in range(i + 1, len(d["stops"])):
                ride, uid = (r, d, i, j), d["stops"][j]
                if uid in alight:
                    found.append(rides + [ride])
                if len(rides) + 1 < max_rides:
                    extend(rides + [ride], uid, used | {r["uid"]})

    for uid in board:
        extend([], uid, set())
    return found

def timed(rides, limit, backward=False):
    """Chains of trips for the rides, each trip the first to connect (TRANSFER_MIN at a change),
    one chain per usable first trip leaving at or after `limit`; or (backward) per last trip
    reaching the last stop at or before `limit`, worked out from the end."""
    s, enter, leave = (-1, 3, 2) if backward else (1, 2, 3)
    order = rides[::s]

    def usable(ride, t, gap):
        return (tr for tr in ride[1]["trips"][::s] if s * tr[ride[enter]] >= s * t + gap)

    chains = []
    for trip in usable(order[0], limit, 0):
        chain, t = [(order[0], trip)], trip[order[0][leave]]
        for ride in order[1:]:
            nxt = next(usable(ride, t, TRANSFER_MIN), None)
            if nxt is None:
                return chains      # later trips cannot connect either
            chain.append((ride, nxt))
            t = nxt[ride[leave]]
        chains.append(chain[::s])
    return chains

def plan(o, dest, when, arrive_by, opt):
    """Candidate journeys from o to dest: walk to a stop, ride (changing up to max_changes
    times), walk on; plus a walk-only journey when the whole way is within the walking limit."""
    t = when.hour * 60 + when.minute
    kmh, limit = opt["kmh"], opt["max_walk"]
    board = {s["uid"]: metres(o["lat"], o["lon"], s["lat"], s["lon"]) for s in STOPS}
    board = {k: v for k, v in board.items() if v <= limit}
    alight = {s["uid"]: metres(dest["lat"], dest["lon"], s["lat"], s["lon"]) for s in STOPS}
    alight = {k: v for k, v in alight.items() if v <= limit}
    dirs = [(r, d) for r in ROUTES if route_ok(r, opt) for d in r["directions"]]
    direct = metres(o["lat"], o["lon"], dest["lat"], dest["lon"])
    cands = []
    if opt["transit"]:
        for rides in patterns(board, alight, dirs, max(1, opt["max_changes"] + 1)):
            b, a = rides[0][1]["stops"][rides[0][2]], rides[-1][1]["stops"][rides[-1][3]]
            w1, w2 = walk_minutes(board[b], kmh), walk_minutes(alight[a], kmh)
            if board[b] + alight[a] >= direct:
                continue            # walks at least as far as walking the whole way
            chains = timed(rides, t - w2 if arrive_by else t + w1, arrive_by)
            for chain in chains:
                first, last = chain[0], chain[-1]
                cands.append({"dep": first[1][first[0][2]] - w1, "arr": last[1][last[0][3]] + w2,
                              "changes": len(chain) - 1, "walk": board[b] + alight[a], "chain": chain,
                              "walks": (board[b], w1, alight[a], w2)})
    if direct <= limit or not opt["transit"]:
        w = max(1, walk_minutes(direct, kmh))
        dep = t - w if arrive_by else t
        cands.append({"dep": dep, "arr": dep + w, "changes": 0, "walk": direct, "chain": None,
                      "walks": (direct, w)})
    if arrive_by:
        cands.sort(key=lambda c: (-c["dep"], c["arr"], c["changes"], c["walk"]))
    else:
        cands.sort(key=lambda c: (c["arr"], -c["dep"], c["changes"], c["walk"]))
    kept = []
    for c in cands:   # drop a journey when a kept one leaves no sooner, arrives no later, changes no more
        if not any(k["dep"] >= c["dep"] and k["arr"] <= c["arr"] and k["changes"] <= c["changes"]
                   for k in kept):
            kept.append(c)
    return sorted(kept[:opt["max_journeys"]], key=lambda c: (c["dep"], c["arr"]))

def polyline(points):
    return ";".join("%.6f,%.6f" % (p["lat"], p["lon"]) for p in points)

def walk_leg(a, b, dep, arr, dist, day, secs):
    return {"__type": WALK_TYPE, "mode": "Walk", "OriginLocationId": a["id"], "DestinationLocationId": b["id"],
            "OriginLocationDescription": a["name"], "DestinationLocationDescription": b["name"],
            "Polyline": polyline([a, b]), "DurationMinutes": arr - dep, "WalkDistanceMetres": round(dist),
            "IsUnmapped": False, "DepartTime": fmt_time(day, dep, secs), "ArriveTime": fmt_time(day, arr, secs),
            "WaitTimeMinutes": 0, "WheelchairAccessible": 0}

def ride_leg(ride, trip, wait, day, secs):
    r, d, i, j = ride
    a, b = STOP_BY_UID[d["stops"][i]], STOP_BY_UID[d["stops"][j]]
    return {"__type": RIDE_TYPE, "Mode": r["mode"], "mode": r["mode"],
            "OriginLocationId": a["loc_id"], "DestinationLocationId": b["loc_id"],
            "OriginLocationDescription": a["name"], "DestinationLocationDescription": b["name"],
            "OriginStopSequenceNumber": str(i + 1), "DestinationStopSequenceNumber": str(j + 1),
            "Polyline": polyline([STOP_BY_UID[u] for u in d["stops"][i:j + 1]]),
            "DurationMinutes": trip[j] - trip[i], "WalkDistanceMetres": 0, "IsUnmapped": False,
            "DepartTime": fmt_time(day, trip[i], secs), "ArriveTime": fmt_time(day, trip[j], secs),
            "Headsign": d["headsign"], "IsOriginTimingPoint": i == 0, "RouteCode": r["code"],
            "RouteName": r["name"], "RouteSourceId": r["code"], "RouteUid": r["uid"],
            "ServiceProviderUid": r["operator"], "TripStartTime": fmt_time(day, trip[0], secs),
            "WaitTimeMinutes": wait, "WheelchairAccessible": r["wheelchair"], **trip_ids(r, d, trip)}

def fares_for(ride):
    r, d, i, j = ride
    for fare in DATA["fares"]:
        if fare["route"] == r["code"]:
            amount = fare["base"] + fare["per_stop"] * (j - i)
            yield fare, "%.2f" % min(amount, fare.get("max", amount))

def plan_response(o, dest, when, arrive_by, opt, secs):
    """The JourneyResponse object: {"Journeys", "Fares", "ServiceProviderReferenceData"}."""
    day, journeys, fares, providers = when.date(), [], {}, []
    for jid, c in enumerate(plan(o, dest, when, arrive_by, opt), 1):
        legs, valid, waits = [], [], 0
        if c["chain"] is None:
            legs.append(walk_leg(o, dest, c["dep"], c["arr"], c["walks"][0], day, secs))
        else:
            d1, w1, d2, w2 = c["walks"]
            (ride0, trip0), (ride_n, trip_n) = c["chain"][0], c["chain"][-1]
            board = stop_place(STOP_BY_UID[ride0[1]["stops"][ride0[2]]])
            alight = stop_place(STOP_BY_UID[ride_n[1]["stops"][ride_n[3]]])
            if w1:
                legs.append(walk_leg(o, board, c["dep"], trip0[ride0[2]], d1, day, secs))
            prev = trip0[ride0[2]]
            for ride, trip in c["chain"]:
                wait = trip[ride[2]] - prev
                waits += wait
                legs.append(ride_leg(ride, trip, wait, day, secs))
                leg_no = len(legs)
                for fare, amount in fares_for(ride):
                    fid = fares.setdefault((fare["uid"], amount), len(fares) + 1)
                    valid.append({"Id": fid, "SubJourney": {"FirstLeg": leg_no, "LastLeg": leg_no}})
                if ride[0]["operator"] not in providers:
                    providers.append(ride[0]["operator"])
                prev = trip[ride[3]]
            if w2:
                legs.append(walk_leg(alight, dest, prev, c["arr"], d2, day, secs))
        for n, leg in enumerate(legs, 1):
            leg["Id"] = n
        journeys.append({"Id": jid, "DepartTime": fmt_time(day, c["dep"], secs),
                         "ArriveTime": fmt_time(day, c["arr"], secs), "DurationMinutes": c["arr"] - c["dep"],
                         "ChangeCount": c["changes"], "OriginLocationId": o["id"],
                         "DestinationLocationId": dest["id"], "TotalWaitTimeMinutes": waits,
                         "ValidFares": valid, "Legs": legs})
    fare_rows = {f["uid"]: f for f in DATA["fares"]}
    fare_list = [{"__type": "Fare", "Id": fid, "FareUid": uid, "Identifier": str(fid),
                  "Description": fare_rows[uid]["description"],
                  "Price": {"Amount": amount, "CurrencyId": "GBP", "Currency": "GBP"},
                  "IsRestricted": fare_rows[uid].get("restricted", False)}
                 for (uid, amount), fid in fares.items()]
    return {"Journeys": journeys, "Fares": fare_list,
            "ServiceProviderReferenceData": [provider_json(uid) for uid in providers]}

def operator_filter(text):
    wanted = set()
    for token in re.split(r"[;|,]", text or ""):
        token = token.strip().lower()
        for op in OPERATORS.values():
            if token and token in (op["uid"].lower(), op["name"].lower()):
                wanted.add(op["uid"])
    return wanted

def max_changes_from(value, default=2):
    try:
        return max(0, min(int(value), 3))      # three changes is more than any route set needs
    except (TypeError, ValueError):
        return default

# ---------------------------------------------------------------- lookups and places

def lang_of(q):
    return "cy" if str(q.get("lang_id", "1")) == "2" else "en"

def lookup_rows(name, lang):
    return [{"key": row[0], "name": row[2] if lang == "cy" else row[1]} for row in DATA["lookups"][name]]

def match_localities(text):
    text = (text or "").strip().lower()
    if not text:
        return []
    hits = []
    for loc in DATA["localities"]:
        names = [loc["name"].lower(), loc["name_cy"].lower()]
        if any(n.startswith(text) for n in names):
            hits.append((0, -loc["weighting"], loc["id"], loc))
        elif any(text in n for n in names):
            hits.append((1, -loc["weighting"], loc["id"], loc))
    return [h[3] for h in sorted(hits, key=lambda h: h[:3])]

def address_json(loc, lang):
    first, other = (loc["name_cy"], loc["name"]) if lang == "cy" else (loc["name"], loc["name_cy"])
    return {"naptan_id": loc["nptg"], "weighting": loc["weighting"], "actual_name": first, "name": other,
            "latitude": loc["lat"], "longitude": loc["lon"], "localz_id": loc["id"],
            "actual_area": loc["area"], "actual_county": loc["county"], "category": "Locality"}

def geocode(text):
    """The locality or stop whose name (longest first) appears in the text, as a geocoder result."""
    text = re.sub(r"[\s,]+(wales|uk|united kingdom)\s*$", "", (text or "").strip(), flags=re.I).lower()
    names = [(n, item) for item in DATA["localities"] + STOPS for n in (item["name"], item.get("name_cy"))
             if n and text and n.lower() in text]
    if not names:
        return None
    item = max(names, key=lambda pair: len(pair[0]))[1]
    area = item.get("county") or place(item["lat"], item["lon"])["name"]
    parts = [item["name"]] + ([area] if area != item["name"] else []) + ["UK"]
    kind = ["locality", "political"] if "county" in item else ["transit_station"]
    return {"address_components": [{"long_name": n, "short_name": n, "types": kind} for n in parts],
            "formatted_address": ", ".join(parts), "types": kind,
            "geometry": {"location": {"lat": item["lat"], "lng": item["lon"]}, "location_type": "APPROXIMATE"},
            "place_id": "stand-in-%s" % (item.get("nptg") or item["code"])}

# ---------------------------------------------------------------- users, preferences, favourites

USERS, TOKENS, PREFS, FAVS = {}, {}, {}, {}
FAV_KINDS = {
    "journey-planner": ["from", "from_lat", "from_lng", "to", "to_lat", "to_lng", "date_time", "time_mode"],
    "bus-stop-finder": ["reference", "data"],
    "timetable": ["description", "service", "route_code", "direction", "timetable_key"],
}
FAV_REQUIRED = {"journey-planner": ["from_lat", "from_lng", "to_lat", "to_lng"], "bus-stop-finder": ["data"],
                "timetable": ["route_code"]}
NEXT_ID = {"user": 1, "fav": 1}
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")

def snake(key):
    return re.sub(r"(?<=[a-z0-9])(?=[A-Z])", "_", key).lower()

def now_text():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")

def phone_ok(phone):
    digits = re.sub(r"[\s()+-]", "", phone)
    return digits.isdigit() and 10 <= len(digits) <= 13 and (digits.startswith("0") or digits.startswith("44"))

def email_taken(email, but=None):
    return any(u["email"].lower() == email.lower() and u["id"] != but for u in USERS.values())

def create_user(body, lang):
    uid = NEXT_ID["user"]
    NEXT_ID["user"] += 1
    extra = {k: v for k, v in body.items() if k not in ("password", "telephone_number", "phone")}
    phone = body.get("telephone_number") or body.get("phone") or ""
    user = {**extra, "id": uid, "email": body["email"], "first_name": body.get("first_name", ""),
            "last_name": body.get("last_name", ""), "phone": phone,
            "password": body["password"], "status": 1, "status_level": "active", "created": now_text(),
            "language": body.get("language") or lang}
    USERS[uid] = user
    PREFS[uid] = dict(DATA["default_preferences"])
    return user

def user_json(u):
    keys = ("id", "email", "first_name", "last_name", "phone", "status", "status_level", "created", "language")
    return {k: u[k] for k in keys}

def check_user_fields(body, user_id=None):
    field, generic = {}, {}
    for key in ("first_name", "last_name"):
        if key in body and not str(body[key]).strip() or user_id is None and key not in body:
            field[key] = ["This field is required."]
    if "email" in body or user_id is None:
        email = str(body.get("email", "")).strip()
        if not EMAIL_RE.match(email):
            field["email"] = ["Enter a valid email address."]
        elif email_taken(email, but=user_id):
            generic["email"] = "This email address is already in use."
    if "password" in body or user_id is None:
        if len(str(body.get("password", ""))) < 6:
            field["password"] = ["The password must be at least 6 characters."]
    phone = str(body.get("telephone_number", body.get("phone", "")) or "").strip()
    if phone and not phone_ok(phone):
        field["telephone_number"] = ["The telephone number must be a valid UK number."]
    if field or generic:
        raise refuse(422, field, generic)

def prefs_json(uid):
    p = dict(PREFS[uid])
    p["user_id"] = uid
    p["max_walk_distance"] = p["max_walk_distance_in_metres"]
    return p

def fav_json(kind, fav):
    out = dict(fav)
    if kind != "journey-planner":   # camelCase copies too, for whichever key names the model reads
        out.update({"notifyBySms": fav["notify_by_sms"], "notifyByEmail": fav["notify_by_email"]})
    if kind == "timetable":
        out.update({"routeCode": fav["route_code"], "timetableKey": fav["timetable_key"]})
    return out

for seed in DATA["users"]:
    create_user(seed, seed.get("language", "en"))

# ---------------------------------------------------------------- web pages

def page(title, body, lang="en"):
    return ('<!DOCTYPE html>\n<html lang="%s"><head><meta charset="utf-8">'
            '<meta name="viewport" content="width=device-width, initial-scale=1"><title>%s</title></head>\n'
            '<body>\n<h1>%s</h1>\n%s\n</body></html>\n' % (lang, html.escape(title), html.escape(title), body))

def timetable_page(q, cy):
    """The route list, or with routeNum one direction's timetable, whose ul.timetable-summary-route
    names the first and last stops. Links are relative, so a path prefix in the address is kept."""
    lang, esc = ("cy" if cy else "en"), html.escape
    link = "?app=1&routeNum=%s&timetable_key=%s&direction_id=%d"
    if "routeNum" not in q:
        items = "".join('<li><a href="%s">%s %s &rarr; %s</a></li>' % (
            esc(link % (r["code"], r["timetable_key"], d["id"])), esc(r["code"]), esc(r["name"]),
            esc(d["headsign"])) for r in ROUTES for d in r["directions"])
        title = "Amserlenni" if cy else "Timetables"
        return 200, page(title, '<ul class="timetable-routes">%s</ul>' % items, lang)
    route = next((r for r in ROUTES if r["code"].lower() == q["routeNum"].lower()), None)
    if route is None:
        title = "Heb ei ganfod" if cy else "Timetable not found"
        return 404, page(title, "<p>%s</p>" % esc(q["routeNum"]), lang)
    d = route["directions"][1 if q.get("direction_id") == "1" else 0]
    summary = [STOP_BY_UID[d["stops"][0]]["name"], STOP_BY_UID[d["stops"][-1]]["name"],
               OPERATORS[route["operator"]]["name"]]
    head = "".join("<th>%s</th>" % hhmm(t[0]) for t in d["trips"])
    rows = "".join("<tr><th>%s</th>%s</tr>" % (esc(STOP_BY_UID[u]["name"]),
                                               "".join("<td>%s</td>" % hhmm(t[k]) for t in d["trips"]))
                   for k, u in enumerate(d["stops"]))
    body = ('<ul class="timetable-summary-route">%s</ul>\n'
            '<div class="favourite-timetable"><a href="#">%s</a></div>\n<p><a href="%s">%s</a></p>\n'
            '<table class="timetable"><tr><th></th>%s</tr>%s</table>') % (
        "".join("<li>%s</li>" % esc(n) for n in summary),
        "Ychwanegu at ffefrynnau" if cy else "Add to favourites",
        esc(link % (route["code"], route["timetable_key"], 1 - d["id"])),
        "Cyfeiriad arall" if cy else "Other direction", head, rows)
    return 200, page("%s %s" % (route["code"], route["name"]), body, lang)

def notices_page(title, lang):
    items = "".join("<li><strong>%s</strong> %s</li>" % (html.escape(b["title_" + lang]),
                                                         html.escape(b["message_" + lang])) for b in DATA["banners"])
    return page(title, '<ul class="disruptions">%s</ul>' % items, lang)

def web_page(path, method, q, form):
    """(status, html, redirect) for the web pages, or None when the path is not one."""
    parts = path.lower().split("/")
    last, parent = parts[-1], (parts[-2] if len(parts) > 1 else "")
    if last in ("timetables", "amserlenni"):
        return timetable_page(q, last == "amserlenni") + (None,)
    if last in ("disruptions", "problemau", "exampletransit"):
        titles = {"disruptions": ("Disruptions", "en"), "problemau": ("Problemau teithio", "cy"),
                  "exampletransit": ("@exampletransit", "en")}
        return 200, notices_page(*titles[last]), None
    if last == "cardiff-airport-flights":
        return 200, page("Cardiff Airport flights", "<p>No live flight times in this stand-in.</p>"), None
    if parent == "mobile-content" and last == "feedback":
        done = method == "POST"
        return 200, page("Feedback", "<p>Thank you for your feedback.</p>" if done else
                         '<form method="post"><textarea name="message"></textarea><button>Send</button></form>'), None
    if parent == "mobile-content":
        return 200, page(last.replace("-", " ").title(), "<p>About the bus app (stand-in page).</p>"), None
    if last == "password":
        if method == "POST" and EMAIL_RE.match(form.get("email", "").strip()):
            return 303, "", "../"   # back to the site's home page, which the app watches for
        note = '<p class="error">Enter a valid email address.</p>' if method == "POST" else ""
        return 200, page("Reset password", note + '<form method="post"><input name="email" type="email">'
                                                  '<button>Send reset link</button></form>'), None
    if path == "":
        return 200, page("Transport information", '<p><a href="timetables/?app=1">Timetables</a></p>'), None
    return None

# ---------------------------------------------------------------- request handling

SIRI_VISIT = ("<MonitoredStopVisit><RecordedAtTime>{now}</RecordedAtTime><MonitoringRef>{ref}</MonitoringRef>"
              "<MonitoredVehicleJourney><VehicleMode>bus</VehicleMode>"
              "<PublishedLineName>{line}</PublishedLineName><DirectionName>{towards}</DirectionName>"
              "<OperatorRef>{op}</OperatorRef><MonitoredCall><AimedDepartureTime>{at}</AimedDepartureTime>"
              "</MonitoredCall></MonitoredVehicleJourney></MonitoredStopVisit>")
SIRI_REPLY = ('<?xml version="1.0" encoding="UTF-8" standalone="yes"?>'
              '<Siri version="1.0" xmlns="http://www.siri.org.uk/"><ServiceDelivery>'
              '<ResponseTimestamp>{now}</ResponseTimestamp><StopMonitoringDelivery version="1.0">{inner}'
              "</StopMonitoringDelivery></ServiceDelivery></Siri>")

def siri_response(body):
    """A SIRI StopMonitoringDelivery for the MonitoringRef in the posted request."""
    ref = re.search(r"<MonitoringRef>([^<]*)</MonitoringRef>", body or "")
    stop = find_stop(ref.group(1)) if ref else None
    now = datetime.now().replace(microsecond=0)
    inner = "<Status>false</Status><ErrorCondition><Description>Unknown stop</Description></ErrorCondition>"
    if stop:
        inner = "<Status>true</Status>" + "".join(SIRI_VISIT.format(
            now=now.isoformat(), ref=html.escape(stop["uid"].split(":")[-1]), line=html.escape(r["code"]),
            towards=html.escape(d["headsign"]), op=r["operator"], at=at.isoformat())
            for at, r, d, trip, i, day in departures(stop, now.replace(second=0), 6))
    return SIRI_REPLY.format(now=now.isoformat(), inner=inner)

class Api:
    """One request: method, query q, form fields, JSON body and Host header."""

    def __init__(self, method, q, form, body, host):
        self.method, self.q, self.form, self.body, self.host = method, q, form, body, host
        self.p = {**q, **form}
        self.lang = lang_of(self.p)

    def user(self):
        uid = TOKENS.get(self.q.get("token") or self.form.get("token") or "")
        if uid is None or uid not in USERS:
            raise refuse(401, generic={"token": "Not signed in, or the session has ended."})
        return USERS[uid]

    def json_body(self):
        src = self.body if isinstance(self.body, dict) else self.form
        return {snake(k): v for k, v in src.items()}

    # -------- backend: users
    def sign_in(self):
        b = self.json_body()
        email, password = str(b.get("email", b.get("username", ""))), str(b.get("password", ""))
        user = next((u for u in USERS.values() if u["email"].lower() == email.strip().lower()), None)
        if user is None or user["password"] != password:
            raise refuse(401, generic={"login": "The email address or password is incorrect."})
        token = secrets.token_hex(20)
        TOKENS[token] = user["id"]
        return {"token": token, "user_id": user["id"]}

    def sign_up(self):
        b = self.json_body()
        check_user_fields(b)
        return user_json(create_user(b, self.lang))

    def current_user(self):
        user = self.user()
        if self.method == "PATCH":
            b = self.json_body()
            if "telephone_number" in b:
                b["phone"] = b.pop("telephone_number")
            check_user_fields(b, user["id"])
            for key in ("first_name", "last_name", "email", "phone", "language", "password"):
                if b.get(key) is not None:
                    user[key] = str(b[key]).strip() if key != "password" else str(b[key])
        return user_json(user)

    def preferences(self):
        uid = self.user()["id"]
        if self.method == "PATCH":
            b = self.json_body()
            if "max_walk_distance" in b:
                b["max_walk_distance_in_metres"] = b.pop("max_walk_distance")
            for key, value in b.items():
                if value is not None and key != "user_id":
                    PREFS[uid][key] = value
            try:
                metres_ = PREFS[uid]["max_walk_distance_in_metres"]
                PREFS[uid]["max_walk_distance_in_metres"] = int(float(metres_))
            except (TypeError, ValueError):
                raise refuse(422, field={"max_walk_distance": ["A whole number of metres is required."]})
        return prefs_json(uid)

    def favourites(self, kind, fav_id=None):
        uid = self.user()["id"]
        mine = FAVS.setdefault((uid, kind), {})
        if fav_id is None and self.method == "GET":
            return [fav_json(kind, f) for f in mine.values()]
        if fav_id is None:   # POST: add
            fav = {k: self.form.get(k, "") for k in FAV_KINDS[kind]}
            fav.update(zip(FAV_REQUIRED[kind], self.need(*FAV_REQUIRED[kind])))
            same = next((f for f in mine.values() if all(f[k] == fav[k] for k in FAV_KINDS[kind])), None)
            if same:
                return fav_json(kind, same)
            fav.update({"id": NEXT_ID["fav"], "notify_by_sms": to_bool(self.form.get("notify_by_sms")),
                        "notify_by_email": to_bool(self.form.get("notify_by_email")), "created": now_text()})
            NEXT_ID["fav"] += 1
            mine[fav["id"]] = fav
            return fav_json(kind, fav)
        fav = mine.get(int(fav_id))
        if fav is None:
            raise refuse(404, generic={"id": "No such favourite."})
        if self.method == "DELETE":
            del mine[fav["id"]]
            return {"id": fav["id"], "deleted": True}
        for k in ("notify_by_sms", "notify_by_email"):
            if k in self.form:
                fav[k] = to_bool(self.form[k])
        return fav_json(kind, fav)

    # -------- backend: lookups
    def localities(self):
        return [address_json(loc, self.lang) for loc in match_localities(self.p.get("search"))[:20]]

    def naptan(self):
        text = (self.p.get("search") or "").strip().lower()
        return [{"naptan_id": s["uid"], "weighting": 0, "actual_name": s["name"], "name": s["street"],
                 "latitude": s["lat"], "longitude": s["lon"], "localz_id": s["loc_id"],
                 "actual_area": s["street"], "actual_county": place(s["lat"], s["lon"])["name"],
                 "category": "Bus stop"}
                for s in STOPS if text and text in s["name"].lower()]

    def operators(self):
        text = (self.p.get("search") or "").strip().lower()
        ops = [o for o in OPERATORS.values() if text in o["name"].lower() or text == o["uid"].lower()]
        return [{"id": o["uid"], "name": o["name"], "is_group": o["is_group"], "index": n, "selected": False}
                for n, o in enumerate(ops)]

    def lookup(self, name):
        if name not in DATA["lookups"]:
            raise refuse(404, generic={"lookup": "Unknown lookup %s." % name})
        return lookup_rows(name, self.lang)

    # -------- backend: journey planner
    def planner_options(self, walking_only=False):
        p = self.p
        return {"kmh": kmh_from(p.get("walk_speed")), "max_changes": max_changes_from(p.get("max_changes")),
                "max_walk": int(to_float(p.get("max_walk_distance_metres") or 750, "max_walk_distance_metres")),
                "modes": MODE_SETS.get((p.get("transport_mode") or "").lower(), None),
                "operators": operator_filter(p.get("service_providers")),
                "accessible": to_bool(p.get("restricted_mobility")), "max_journeys": 5,
                "transit": not walking_only}

    def need(self, *keys):
        """The named fields, which must all be present; numbers for the coordinate fields."""
        missing = {k: ["This field is required."] for k in keys if not self.p.get(k)}
        if missing:
            raise refuse(422, field=missing)
        return [to_float(self.p[k], k) if k[-3:] in ("lat", "lon", "lng") else self.p[k] for k in keys]

    def journey_planner(self, walking_only=False):
        from_lat, from_lon, to_lat, to_lon = self.need("from_lat", "from_lon", "to_lat", "to_lon")
        o, dest = place(from_lat, from_lon), place(to_lat, to_lon)
        when = parse_when(self.p.get("date_time"))
        arrive_by = (self.p.get("time_mode") or "LeaveAfter").lower() == "arriveby"
        return plan_response(o, dest, when, arrive_by, self.planner_options(walking_only), secs=False)

    def nearby_stops(self):
        lat, lon = self.need("lat", "lon")
        limit = int(to_float(self.p.get("maximum_stops_to_return") or 35, "maximum_stops_to_return"))
        paths = nearby(lat, lon, limit, DEFAULT_KMH)
        if not paths:
            raise refuse(404, generic={"stops": "No bus stops within %d metres." % NEARBY_MAX_METRES})
        return {"Request": {"DataSet": DATA_SET, "MaximumDistanceInMetres": NEARBY_MAX_METRES,
                            "GeoCoordinate": "%s,%s" % (lat, lon), "MaximumStopsToReturn": limit,
                            "ApiKey": self.p.get("api_key", "")},
                "TransitStopPaths": paths}

    def stop_timetable(self):
        stop = find_stop(self.p.get("stop_uid"))
        if stop is None:
            raise refuse(404, field={"stop_uid": ["Unknown stop."]})
        limit = int(to_float(self.p.get("max_trip_count") or 10, "max_trip_count"))
        when = parse_when(self.p.get("date_time") or self.p.get("time"))
        return {"RequestedStop": stop_json(stop),
                "Trips": [timetable_trip_json(row) for row in departures(stop, when, limit)]}

    # -------- the Java part's planner service (bare objects, keys in any case)
    def silverrail(self, name):
        p = {k.lower(): v for k, v in self.p.items()}
        name = name.lower()
        if name == "journeyplan":
            o, dest = (place(*lat_lon(p.get(k), k)) for k in ("from", "to"))
            modes = {m.strip().capitalize() for m in p.get("transportmodes", "").split("|") if m.strip()}
            opt = {"kmh": kmh_from(p.get("walkspeed")), "max_changes": max_changes_from(p.get("maxchanges")),
                   "max_walk": int(to_float(p.get("maxwalkdistancemetres") or 1000, "maxWalkDistanceMetres")),
                   "modes": modes or None, "operators": set(), "accessible": False, "transit": True,
                   "max_journeys": int(to_float(p.get("maxjourneys") or 5, "maxJourneys"))}
            arrive_by = (p.get("timemode") or "LeaveAfter").lower() == "arriveby"
            return plan_response(o, dest, parse_when(p.get("date")), arrive_by, opt, secs=True)
        if name == "nearbytransitstops":
            lat, lon = lat_lon(p.get("geocoordinate"), "geoCoordinate")
            limit = int(to_float(p.get("maximumstopstoreturn") or 35, "maximumStopsToReturn"))
            paths = nearby(lat, lon, limit, kmh_from(p.get("walkspeed") or DEFAULT_KMH))
            return {"TransitStopPaths": paths} if paths else {}
        if name == "stoptimetable":
            stop = find_stop(p.get("stop"))
            if stop is None:
                return {"Error": "Unknown stop"}
            limit = int(to_float(p.get("maxtripcount") or 6, "maxTripCount"))
            rows = departures(stop, parse_when(p.get("time")), limit)
            return {"RequestedStop": stop_json(stop), "Trips": [timetable_trip_json(r) for r in rows]}
        text = (p.get("searchterm") or "").lower()   # Routes
        return {"Routes": [{"RouteUid": r["uid"], "RouteCode": r["code"], "RouteName": r["name"],
                            "Mode": r["mode"], "ServiceProvider": provider_json(r["operator"])}
                           for r in ROUTES if text in r["code"].lower() or text in r["name"].lower()]}

    # -------- other services
    def banners(self):
        return [{"id": b["id"], "title_en": b["title_en"], "message_en": b["message_en"],
                 "url_en": "http://%s/%s" % (self.host, b["path_en"]), "title_cy": b["title_cy"],
                 "message_cy": b["message_cy"], "url_cy": "http://%s/%s" % (self.host, b["path_cy"])}
                for b in DATA["banners"]]

    def suggest(self):
        return [{"localz_id": str(loc["id"]), "name": loc["name_cy"], "actual_name": loc["name"],
                 "actual_county": loc["county"], "latitude": str(loc["lat"]), "longitude": str(loc["lon"]),
                 "weighting_id": str(loc["weighting"])} for loc in match_localities(self.q.get("s"))[:20]]

    def geocoder(self):
        if not self.q.get("address"):
            return {"results": [], "status": "INVALID_REQUEST", "error_message": "address is missing."}
        hit = geocode(self.q["address"])
        return {"results": [hit], "status": "OK"} if hit else {"results": [], "status": "ZERO_RESULTS"}

# (methods, path ending, handler, wrap the result in the backend envelope)
FAVOURITE = r"user/current/favourites/(journey-planner|bus-stop-finder|timetable)"
PLANNER = r"silverrail/journey-planner-service/"
ROUTE_TABLE = [
    ("POST", r"user/login", lambda a, m: a.sign_in(), True),
    ("POST", r"user", lambda a, m: a.sign_up(), True),
    ("GET PATCH", r"user/current", lambda a, m: a.current_user(), True),
    ("GET PATCH", r"user/current/preferences", lambda a, m: a.preferences(), True),
    ("GET POST", FAVOURITE, lambda a, m: a.favourites(m.group(1)), True),
    ("PATCH DELETE", FAVOURITE + r"/(\d+)", lambda a, m: a.favourites(m.group(1), m.group(2)), True),
    ("GET", r"lookups/locality/naptan", lambda a, m: a.naptan(), True),
    ("GET", r"lookups/locality", lambda a, m: a.localities(), True),
    ("GET", r"lookups/operator", lambda a, m: a.operators(), True),
    ("GET", r"lookups/([a-z-]+)", lambda a, m: a.lookup(m.group(1)), True),
    ("POST", PLANNER + "journey-planner", lambda a, m: a.journey_planner(), True),
    ("POST", PLANNER + "walker-planner", lambda a, m: a.journey_planner(True), True),
    ("POST", PLANNER + "nearby-transit-stops", lambda a, m: a.nearby_stops(), True),
    ("POST", PLANNER + "stop-time-table-real-time", lambda a, m: a.stop_timetable(), True),
    ("GET POST", r"(JourneyPlan|NearbyTransitStops|StopTimeTable|Routes)",
     lambda a, m: a.silverrail(m.group(1)), False),
    ("GET POST", r"app-feed/settings\.json", lambda a, m: {"result": {"data_set": DATA_SET}}, False),
    ("GET", r"sd-ajax/localities-suggest\.php", lambda a, m: a.suggest(), False),
    ("GET", r"maps/api/geocode/json", lambda a, m: a.geocoder(), False),
    ("GET", r"banner", lambda a, m: a.banners(), False),
]
LOCK = threading.Lock()

class Handler(BaseHTTPRequestHandler):
    server_version = "StandIn/1.0"

    def log_message(self, *args):
        pass

    def reply(self, code, body, ctype="application/json; charset=utf-8", location=None):
        data = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if location:
            self.send_header("Location", location)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def fail(self, error):
        self.reply(error.code, error.body)

    def handle_any(self):
        url = urlsplit(self.path)
        path = url.path.strip("/")
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        ctype = (self.headers.get("Content-Type") or "").lower()
        form, body = {}, None
        if raw and "json" in ctype or raw.lstrip().startswith("{"):
            try:
                body = json.loads(raw)
            except ValueError:
                return self.fail(refuse(400, generic={"body": "The body is not valid JSON."}))
        elif raw and "xml" not in ctype:
            form = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        if path.lower().endswith("nextbuses/1.0/1") and self.command == "POST":
            return self.reply(200, siri_response(raw), "text/xml; charset=utf-8")
        api = Api(self.command, q, form, body, self.headers.get("Host") or "127.0.0.1")
        for methods, pattern, fn, envelope in ROUTE_TABLE:
            m = re.fullmatch(r"(?:.*/)?" + pattern, path, re.I)
            if not m:
                continue
            if self.command not in methods.split():
                return self.fail(refuse(405, generic={"method": "%s is not allowed here." % self.command}))
            try:
                with LOCK:
                    result = fn(api, m)
            except HttpError as e:
                return self.fail(e)
            return self.reply(200, {"response": {"status": 200, "data": result}} if envelope else result)
        web = web_page(path, self.command, q, form)
        if web:
            code, text, location = web
            return self.reply(code, text, "text/html; charset=utf-8", location)
        self.fail(refuse(404, generic={"path": "No such path: /" + path}))

    def do_GET(self):
        try:
            self.handle_any()
        except Exception as e:   # keep serving; report the fault in the backend's error shape
            self.fail(refuse(500, generic={"server": repr(e)}))

    do_POST = do_PATCH = do_DELETE = do_PUT = do_HEAD = do_GET

if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
