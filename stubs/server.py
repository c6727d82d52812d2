#!/usr/bin/env python3
"""Stand-in of the taxi API for local runs and tests of the passenger app (not the real backend).

Serves /api/v1 on 127.0.0.1 (port: argv[1], else env STUB_PORT, else 8765) with the Python 3.11
standard library only. All state (users, codes, tokens, rides, chat, push events) lives in memory
and every answer is computed from the requests: OTP codes are random, prices come from the
straight-line (haversine) distance, addresses from stubs/addresses.json, map tiles are
stubs/tile.png. Rides are moved through their statuses by the stub-only endpoints below (no auth),
or by lines on stdin:
  POST /stub/rides/{id|last}/status          {"status": "driver_assigned|driver_arrived|in_progress|completed|cancelled"}
  POST /stub/rides/{id|last}/driver-message  {"text": "..."}
  POST /stub/rides/{id|last}/driver-location {"lat": .., "lng": ..}
  POST /stub/promo {"title", "summary"}   POST /stub/discount {"phone", "percent"}
  POST /stub/app-update {"versionCode", "versionName"}   POST /stub/tokens/expire   GET /stub/state
  stdin: "status <id|last> <status>", "say <id|last> <text>", "move <id|last> <lat> <lng>", "rides"
Env: STUB_TOKEN_TTL (s, 3600), STUB_DRIVER_SPEED (m/s, 10), STUB_QUIET=1 (no request log).
"""
import base64, hashlib, json, math, os, re, secrets, signal, struct, sys, threading, time, traceback, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PREFIX = "/api/v1"
TOKEN_TTL = int(os.environ.get("STUB_TOKEN_TTL", "3600"))
SPEED = float(os.environ.get("STUB_DRIVER_SPEED", "10"))
QUIET = os.environ.get("STUB_QUIET") == "1"
OTP_TTL, OTP_RESEND, OTP_TRIES = 300, 30, 5
GRACE_S = 60                      # a finished ride stays "current" this long (receipt / driver cancel)
NEAR_M = 5000                     # radius for "nearby drivers"
CITY_KMH = 30.0
TARIFFS = {  # kopecks: base fare, per km, per minute, minimum fare
    "econom": (9900, 1800, 500, 14900), "comfort": (14900, 2400, 700, 19900),
    "business": (24900, 3600, 1000, 34900)}
WAIT_FREE, WAIT_PER_MIN = 180, 1000
DISC_STEP, DISC_MAX, DISC_EARN = 5, 20, 5
STATUSES = ["searching_driver", "driver_assigned", "driver_arrived", "in_progress", "completed"]
FINISHED = ("completed", "cancelled")
FLEET = [dict(id=f"d{i + 1}", name=n, phone=f"+7900000000{i + 1}", make=mk, model=md, color=c,
              plate=p, lat=la, lng=lo)
         for i, (n, mk, md, c, p, la, lo) in enumerate([
             ("Ильдар", "Kia", "Rio", "белый", "А123ВС116", 55.7890, 49.1010),
             ("Марат", "Hyundai", "Solaris", "серый", "В456ОР116", 55.7860, 49.1250),
             ("Алексей", "Skoda", "Octavia", "чёрный", "Е789КМ116", 55.8005, 49.1090),
             ("Рустем", "Volkswagen", "Polo", "синий", "К321НА116", 55.7940, 49.1480),
             ("Сергей", "Toyota", "Camry", "чёрный", "М654ТТ116", 55.8190, 49.1580),
             ("Дина", "Lada", "Vesta", "белый", "Н987УХ116", 55.7700, 49.2250)])]

LOCK = threading.Condition()  # guards S; push waiters wait on it
S = {"otp": {}, "users": {}, "access": {}, "refresh": {}, "rides": {}, "events": [], "seq": 0,
     "update": None}

class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message

def reject(cond, code, message):
    if cond:
        raise ApiError(code, message)

def now_iso(t=None):
    t = time.time() if t is None else t
    return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + f"{int(t * 1000) % 1000:03d}Z"

def hav(a_lat, a_lng, b_lat, b_lng):
    p1, p2 = math.radians(a_lat), math.radians(b_lat)
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(b_lng - a_lng) / 2) ** 2
    return 2 * 6371000.0 * math.asin(min(1.0, math.sqrt(h)))

def bearing(a_lat, a_lng, b_lat, b_lng):
    p1, p2, dl = math.radians(a_lat), math.radians(b_lat), math.radians(b_lng - a_lng)
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return round((math.degrees(math.atan2(y, x)) + 360) % 360, 1)

def fnum(v):
    try:
        f = float(v)
    except (TypeError, ValueError):
        return None
    return f if math.isfinite(f) else None

def text(v):
    return v.strip() if isinstance(v, str) else ""

def coords(d, a="lat", b="lng"):
    lat, lng = fnum(d.get(a)), fnum(d.get(b))
    reject(lat is None or lng is None, 400, f"Нужны {a} и {b}")
    return lat, lng

# ---------- addresses and tile ----------
def load_addresses():
    with open(os.path.join(HERE, "addresses.json"), encoding="utf-8") as f:
        data = json.load(f)
    out = []
    for a in data["addresses"]:
        head, _, tail = a["address"].rpartition(",")
        out.append({"label": a["address"], "name": a.get("name"), "kind": a.get("kind"),
                    "city": a.get("city", data.get("city")), "lat": a["lat"], "lng": a["lon"],
                    "road": head.strip() if head and re.search(r"\d", tail) else a["address"]})
    return out

def make_tile(size=256, fill=0xE6, border=0xB4):
    rows = b"".join(b"\x00" + (bytes([border]) * size if y in (0, size - 1)
                               else bytes([border]) + bytes([fill]) * (size - 2) + bytes([border]))
                    for y in range(size))
    chunk = lambda kind, data: (struct.pack(">I", len(data)) + kind + data
                                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

ADDR = load_addresses()
TILE_PATH = os.path.join(HERE, "tile.png")
if not os.path.exists(TILE_PATH):
    with open(TILE_PATH, "wb") as f:
        f.write(make_tile())
with open(TILE_PATH, "rb") as f:
    TILE = f.read()

def norm(s):
    return (s or "").lower().replace("ё", "е")

def search_places(query, user, lat=None, lng=None, limit=5, nearby=True):
    toks = re.findall(r"\w+", norm(query))
    pool, seen = [], set()
    for p in (user["places"] if user else []) + ADDR:
        if p["label"] not in seen:
            seen.add(p["label"])
            pool.append(p)
    hits = []
    for p in pool:
        hay = norm(" ".join(str(p.get(k) or "") for k in ("label", "name", "city", "kind")))
        if toks and all(t in hay for t in toks):
            item = {k: p.get(k) for k in ("label", "name", "kind", "city", "lat", "lng")}
            if lat is not None and lng is not None:
                item["distanceM"] = round(hav(lat, lng, p["lat"], p["lng"]))
            hits.append(item)
    if nearby and lat is not None and lng is not None:
        hits.sort(key=lambda h: h["distanceM"])
    else:
        hits.sort(key=lambda h: not norm(h.get("name") or h["label"]).startswith(toks[0] if toks else ""))
    return hits[:limit]

# ---------- users, tokens, push ----------
def user_view(u):
    return {"id": u["id"], "phone": u["phone"], "displayName": u["displayName"],
            "roles": [{"code": "passenger", "branchId": None, "cityId": None}],
            "discountPercent": u["discount"]}

def issue_tokens(phone, session=None):
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
    session = session or secrets.token_hex(8)
    S["access"][access] = {"phone": phone, "exp": time.time() + TOKEN_TTL, "session": session}
    S["refresh"][refresh] = {"phone": phone, "access": access, "session": session}
    return {"accessToken": access, "refreshToken": refresh, "expiresIn": TOKEN_TTL, "tokenType": "Bearer",
            "sessionId": session, "user": user_view(S["users"][phone])}

def push(phone, topic, payload):
    S["seq"] += 1
    S["events"].append({"id": str(S["seq"]), "user": phone, "topic": topic, "payload": payload})
    del S["events"][:-2000]
    LOCK.notify_all()

def events_after(phone, cursor):
    return [{"id": e["id"], "topic": e["topic"], "payload": e["payload"]}
            for e in S["events"] if e["user"] == phone and int(e["id"]) > cursor]

def applicable(u):
    return min(u["discount"], DISC_MAX) // DISC_STEP * DISC_STEP

# ---------- pricing, rides, drivers ----------
def fare(cls, dist_m, dur_s):
    base, per_km, per_min, minimum = TARIFFS.get(cls, TARIFFS["econom"])
    raw = base + per_km * dist_m / 1000 + per_min * dur_s / 60
    return max(minimum, int(math.ceil(raw / 100)) * 100)

def drive_s(dist_m):
    return round(dist_m / (CITY_KMH / 3.6))

def meter_block(cls):
    base, per_km, per_min, minimum = TARIFFS.get(cls, TARIFFS["econom"])
    return {"perKm": per_km, "perKmIntercity": 0, "intercityFromM": 0, "perMinute": per_min,
            "baseFare": base, "minimumFare": minimum, "freeDistanceM": 0}

def busy_ids():
    return {r["driver"]["id"] for r in S["rides"].values() if r["driver"] and r["status"] not in FINISHED}

def free_near(lat, lng):
    busy = busy_ids()
    near = [(round(hav(lat, lng, d["lat"], d["lng"])), d) for d in FLEET if d["id"] not in busy]
    return sorted(near, key=lambda x: x[0])

def pricing_block(cls, dist_m, raw, pct, open_ended):
    disc = raw * pct // 100  # finalPrice and rawFinalPrice in roubles, the *Kopecks fields in kopecks
    notes = ["Цена по таксометру, от минимальной" if open_ended else
             f"Расстояние по прямой ≈ {dist_m / 1000:.1f} км, в пути ≈ {max(1, drive_s(dist_m) // 60)} мин"]
    return {"finalPrice": (raw - disc) // 100, "rawFinalPrice": raw // 100, "discountPercent": pct, "discountKopecks": disc,
            "routeSource": "straight_line", "notes": notes, "priceReasons": [], "weatherMultiplier": 1.0,
            "weatherSurgeKopecks": 0, "auctionMultiplier": 1.0, "auctionSurgeKopecks": 0,
            "demandCount": sum(r["status"] == "searching_driver" for r in S["rides"].values()),
            "supplyCount": len(FLEET) - len(busy_ids())}

def point(body, user, prefix, required):
    addr = text(body.get(prefix + "Address"))
    lat, lng = fnum(body.get(prefix + "Lat")), fnum(body.get(prefix + "Lng"))
    if lat is None or lng is None or not (-90 <= lat <= 90 and -180 <= lng <= 180):
        lat = lng = None
        hit = search_places(addr, user, limit=1, nearby=False) if addr else []
        if hit:
            lat, lng = hit[0]["lat"], hit[0]["lng"]
        elif addr or required:
            what = {"pickup": "подачи", "dropoff": "назначения", "via": "промежуточный"}[prefix]
            raise ApiError(400, f"Укажите адрес {what}" if not addr else f"Не удалось найти адрес {what}: {addr}")
    return (addr, lat, lng) if addr else None

def plan(body, user):
    pickup = point(body, user, "pickup", True)
    dropoff = point(body, user, "dropoff", False)
    via = point(body, user, "via", False) if dropoff else None
    open_ended = bool(body.get("openEnded")) or dropoff is None
    legs = [pickup] + ([via] if via else []) + ([dropoff] if dropoff and not open_ended else [])
    dist = sum(hav(a[1], a[2], b[1], b[2]) for a, b in zip(legs, legs[1:]))
    cls = text(body.get("vehicleClass")) or "econom"
    raw = TARIFFS.get(cls, TARIFFS["econom"])[3] if open_ended else fare(cls, dist, drive_s(dist))
    pct = int(fnum(body.get("discountPercent")) or 0)
    return dict(pickup=pickup, dropoff=None if open_ended else dropoff, via=via if not open_ended else None,
                open_ended=open_ended, dist=round(dist), cls=cls, raw=raw, pct=pct)

def driver_pos(r):
    d = r["drv"]
    if not d["to"]:
        return d["lat"], d["lng"], d.get("head")
    (tlat, tlng), total = d["to"], hav(d["lat"], d["lng"], *d["to"])
    f = 1.0 if total < 1 else min(1.0, (time.time() - d["t0"]) * SPEED / total)
    return (d["lat"] + (tlat - d["lat"]) * f, d["lng"] + (tlng - d["lng"]) * f,
            bearing(d["lat"], d["lng"], tlat, tlng))

def set_drv(r, lat, lng, to=None, head=None):
    r["drv"] = {"lat": lat, "lng": lng, "to": to, "t0": time.time(), "head": head}
    r["drvSeen"] = time.time()

def ride_prices(r, now):
    raw = r["raw"]
    if r["open"] and r["tripAt"]:
        raw = fare(r["cls"], r["metered"], (r["doneAt"] or now) - r["tripAt"])
    disc = raw * r["pct"] // 100
    wait = 0
    if r["waitAt"]:
        billable = max(0, (r["tripAt"] or r["doneAt"] or now) - r["waitAt"] - WAIT_FREE)
        wait = math.ceil(billable / 60) * WAIT_PER_MIN
    return raw, disc, wait

def ride_view(r):
    now, st = time.time(), r["status"]
    raw, disc, wait = ride_prices(r, now)
    (pa, plat, plng), dro, via = r["pickup"], r["dropoff"], r["via"]
    drv = r["driver"]
    out = {"id": r["id"], "status": st, "pickupAddress": pa, "pickupLat": plat, "pickupLng": plng,
           "dropoffAddress": dro[0] if dro else None, "dropoffLat": dro[1] if dro else None,
           "dropoffLng": dro[2] if dro else None, "viaAddress": via[0] if via else None,
           "viaLat": via[1] if via else None, "viaLng": via[2] if via else None,
           "vehicleClass": r["cls"], "estimatedPrice": str(raw - disc), "rawTotalPrice": str(raw),
           "discountPercent": r["pct"], "discountPrice": str(disc) if disc else None, "currency": "RUB",
           "basePrice": str(raw - disc) if st == "completed" else None,
           "totalPrice": str(raw - disc + wait) if st == "completed" else None,
           "comment": r["comment"], "pickupNote": r["note"], "entrance": r["entrance"],
           "passengerName": S["users"][r["user"]]["displayName"], "passengerPhone": r["user"],
           "cancelledBy": r["cancelledBy"], "createdAt": now_iso(r["createdAt"]),
           "updatedAt": now_iso(r["updatedAt"]), "isOpenEnded": r["open"],
           "pricing": pricing_block(r["cls"], r["dist"], raw, r["pct"], r["open"]),
           "meter": None, "search": None, "hasMeetingPoint": r["meeting"] is not None,
           "meetingLat": r["meeting"] and r["meeting"][0], "meetingLng": r["meeting"] and r["meeting"][1],
           "meetingNote": r["meeting"] and r["meeting"][2], "clarificationRequested": False,
           "waitingStartedAt": r["waitAt"] and now_iso(r["waitAt"]), "waitingFreeSeconds": WAIT_FREE,
           "waitingPerMinute": WAIT_PER_MIN, "waitingCharge": wait, "isWaiting": st == "driver_arrived",
           "tripStartedAt": r["tripAt"] and now_iso(r["tripAt"]),
           "driverPreferred": bool(drv and drv["id"] in S["users"][r["user"]]["preferred"])}
    if r["waitAt"]:
        secs = int((r["tripAt"] or r["doneAt"] or now) - r["waitAt"])
        out.update(waitingSeconds=secs, waitingBillableSeconds=max(0, secs - WAIT_FREE))
    if drv:
        lat, lng, head = driver_pos(r)
        out.update(driverName=drv["name"], driverPhone=drv["phone"], driverVehicleMake=drv["make"],
                   driverVehicleModel=drv["model"], driverVehicleColor=drv["color"],
                   driverVehiclePlate=drv["plate"], driverLat=lat, driverLng=lng, driverHeadingDeg=head,
                   driverLastSeenAt=now_iso(r["drvSeen"]))
        target = (plat, plng) if st == "driver_assigned" else (dro[1], dro[2]) if st == "in_progress" and dro else None
        if target:
            dist = round(hav(lat, lng, *target))
            out.update(driverDistanceM=dist, driverEtaSeconds=drive_s(dist))
    if r["open"]:
        meter = meter_block(r["cls"])
        dur = int((r["doneAt"] or now) - r["tripAt"]) if r["tripAt"] else 0
        meter.update(distanceM=r["metered"], durationS=dur, estimatedTotal=raw)
        out["meter"] = meter
        if r["tripAt"]:
            out.update(meteredPrice=str(raw), meteredDistanceM=r["metered"], meteredDurationS=dur)
    if st == "searching_driver":
        near = [x for x in free_near(plat, plng) if x[0] <= NEAR_M]
        age = now - r["createdAt"]
        offered = min(len(near), 1 + int(age // 20)) if near else 0
        act = near[offered - 1] if offered else None
        out["search"] = {"nearbyDrivers": len(near), "offeredCount": offered,
                         "declinedCount": max(0, offered - 1), "queuedCount": len(near) - offered,
                         "activeOfferDistanceM": act[0] if act else None,
                         "activeOfferDriver": {"name": act[1]["name"], "vehicleMake": act[1]["make"],
                                               "vehicleModel": act[1]["model"], "vehicleColor": act[1]["color"],
                                               "vehiclePlate": act[1]["plate"]} if act else None,
                         "activeOfferLat": act[1]["lat"] if act else None,
                         "activeOfferLng": act[1]["lng"] if act else None,
                         "personalWindowActive": age < 60, "publicAt": now_iso(r["createdAt"] + 60)}
    return out

def new_ride(user, p, body):
    pct = p["pct"]
    reject(any(r["user"] == user["phone"] and r["status"] not in FINISHED for r in S["rides"].values()),
           409, "У вас уже есть активная поездка")
    if pct:
        reject(pct < 0 or pct % DISC_STEP or pct > applicable(user), 400, f"Скидка {pct}% недоступна")
        user["discount"] -= pct
    t = time.time()
    r = dict(id=secrets.token_hex(6), user=user["phone"], status="searching_driver", pickup=p["pickup"],
             dropoff=p["dropoff"], via=p["via"], open=p["open_ended"], cls=p["cls"], dist=p["dist"],
             raw=p["raw"], pct=pct, comment=text(body.get("comment")) or None,
             note=text(body.get("pickupNote")) or None, entrance=int(fnum(body.get("entrance")) or 0),
             createdAt=t, updatedAt=t, driver=None, drv=None, drvSeen=None, meeting=None, waitAt=None,
             tripAt=None, doneAt=None, cancelledBy=None, metered=0, chat=[], audio={})
    S["rides"][r["id"]] = r
    for place in (p["pickup"], p["via"], p["dropoff"]):
        if place:
            user["used"].append(place)
    push(user["phone"], "ride_update", {"rideId": r["id"], "status": r["status"], "driverName": None})
    return r

def set_status(r, status, by="driver"):
    cur = r["status"]
    reject(cur in FINISHED, 409, f"Поездка уже завершена ({cur})")
    if status == "cancelled":
        r["cancelledBy"] = by
        S["users"][r["user"]]["discount"] += r["pct"]  # an unused discount goes back to the balance
    elif status not in STATUSES or STATUSES.index(status) <= STATUSES.index(cur):
        raise ApiError(409, f"Нельзя перевести поездку из {cur} в {status}")
    now, (_, plat, plng) = time.time(), r["pickup"]
    if status != "cancelled" and not r["driver"]:
        near = free_near(plat, plng)
        reject(not near, 409, "Нет свободных водителей")
        r["driver"] = near[0][1]
        set_drv(r, r["driver"]["lat"], r["driver"]["lng"], (plat, plng))
    if status in ("driver_arrived", "in_progress") and not r["waitAt"]:
        set_drv(r, plat, plng)
        r["waitAt"] = now
    if status == "in_progress":
        r["tripAt"] = now
        set_drv(r, plat, plng, (r["dropoff"][1], r["dropoff"][2]) if r["dropoff"] else None)
    if status in FINISHED:
        r["doneAt"] = now
        if r["drv"]:
            lat, lng, head = driver_pos(r)
            if status == "completed" and r["dropoff"] and not r["open"]:
                lat, lng = r["dropoff"][1], r["dropoff"][2]
            set_drv(r, lat, lng, head=head)
            r["driver"]["lat"], r["driver"]["lng"] = lat, lng
    if status == "completed":
        u = S["users"][r["user"]]
        u["discount"] = min(DISC_MAX, u["discount"] + DISC_EARN)
    r["status"], r["updatedAt"] = status, now
    push(r["user"], "ride_update", {"rideId": r["id"], "status": status,
                                    "driverName": r["driver"]["name"] if r["driver"] else None})

def chat_msg(r, author, body, audio=None, mime=None, dur=None):
    reject(not r["driver"] or r["status"] in FINISHED, 409, "Чат доступен, пока водитель едет или везёт вас")
    reject(not body and not audio, 400, "Пустое сообщение")
    m = {"id": secrets.token_hex(6), "rideId": r["id"], "author": author, "body": body,
         "hasAudio": bool(audio), "audioMime": (mime or "audio/mp4") if audio else None,
         "audioDurationMs": dur if audio else None, "readAt": None, "createdAt": now_iso()}
    if audio:
        r["audio"][m["id"]] = audio
    if author == "driver":  # the driver has seen everything the passenger wrote before
        for old in r["chat"]:
            if old["author"] == "passenger" and not old["readAt"]:
                old["readAt"] = m["createdAt"]
    r["chat"].append(m)
    push(r["user"], "ride_chat", m)
    return m

def unread(r):
    return sum(m["author"] != "passenger" and not m["readAt"] for m in r["chat"])

def stub_ride(rid):
    if rid in ("last", "current"):
        reject(not S["rides"], 404, "Поездок нет")
        return max(S["rides"].values(), key=lambda r: r["createdAt"])
    reject(rid not in S["rides"], 404, "Поездка не найдена")
    return S["rides"][rid]

def stub_move(r, lat, lng):
    reject(not r["driver"] or lat is None or lng is None, 400, "Нужны водитель и lat/lng")
    clat, clng, _ = driver_pos(r)
    if r["status"] == "in_progress":
        r["metered"] += round(hav(clat, clng, lat, lng))
    set_drv(r, lat, lng, head=bearing(clat, clng, lat, lng))
    r["driver"]["lat"], r["driver"]["lng"] = lat, lng
    r["updatedAt"] = time.time()

# ---------- HTTP routes ----------
ROUTES = []

def route(method, pattern, auth=True):
    def deco(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), fn, auth))
        return fn
    return deco

@route("GET", "/health", False)
def health(c):
    return {"status": "ok", "time": now_iso(), "service": "taxi-api-stub"}

@route("GET", "/server/endpoints", False)
def endpoints(c):
    return {"endpoints": [f"http://{c.h.headers.get('Host') or '127.0.0.1'}{PREFIX}"]}

@route("POST", "/auth/otp/request", False)
def otp_request(c):
    digits = re.sub(r"\D", "", str(c.body.get("phone") or ""))
    reject(len(digits) < 10, 400, "Введите номер телефона")
    phone = "+7" + digits[-10:]
    old, now = S["otp"].get(phone), time.time()
    if old and now - old["at"] < OTP_RESEND:
        entry = old
    else:
        entry = {"code": f"{secrets.randbelow(10 ** 4):04d}", "at": now, "tries": 0}
    entry["name"] = text(c.body.get("displayName")) or (old or {}).get("name", "")
    S["otp"][phone] = entry
    return {"isNewUser": phone not in S["users"], "code": entry["code"], "expiresIn": OTP_TTL,
            "resendAfter": max(0, round(OTP_RESEND - (now - entry["at"]))),
            "hint": "Код подтверждения отправлен уведомлением", "phone": phone}

@route("POST", "/auth/otp/verify", False)
def otp_verify(c):
    phone = "+7" + re.sub(r"\D", "", str(c.body.get("phone") or ""))[-10:]
    entry, code = S["otp"].get(phone), text(c.body.get("code"))
    reject(not entry, 400, "Сначала запросите код")
    reject(time.time() - entry["at"] > OTP_TTL, 400, "Код истёк — запросите новый")
    reject(entry["tries"] >= OTP_TRIES, 429, "Слишком много попыток — запросите новый код")
    if code != entry["code"]:
        entry["tries"] += 1
        raise ApiError(400, "Неверный код")
    del S["otp"][phone]
    name = text(c.body.get("displayName")) or entry["name"]
    u = S["users"].setdefault(phone, {"id": secrets.token_hex(6), "phone": phone, "displayName": "",
                                      "discount": 0, "places": [], "used": [], "favorites": [],
                                      "preferred": set(), "location": None})
    if name:
        u["displayName"] = name
    return issue_tokens(phone)

@route("POST", "/auth/refresh", False)
def refresh(c):
    entry = S["refresh"].pop(text(c.body.get("refreshToken")), None)
    reject(not entry, 401, "Сессия истекла — войдите снова")
    S["access"].pop(entry["access"], None)
    return issue_tokens(entry["phone"], entry["session"])

@route("POST", "/auth/logout", False)
def logout(c):
    entry = S["refresh"].pop(text(c.body.get("refreshToken")), None)
    if entry:
        S["access"].pop(entry["access"], None)
    return {"ok": True}

@route("GET", "/auth/me")
def me(c):
    return user_view(c.user)

@route("GET", "/geocoding/search")
def geo_search(c):
    q = c.q.get("q", "")
    if len(q.strip()) < 2:
        return []
    limit = max(1, min(20, int(fnum(c.q.get("limit")) or 5)))
    return search_places(q, c.user, fnum(c.q.get("lat")), fnum(c.q.get("lng")), limit, c.q.get("nearby") != "false")

@route("GET", "/geocoding/reverse")
def geo_reverse(c):
    lat, lng = coords(c.q)
    best = min(c.user["places"] + ADDR, key=lambda p: hav(lat, lng, p["lat"], p["lng"]))
    dist = round(hav(lat, lng, best["lat"], best["lng"]))
    reject(dist > 2000, 404, "Адрес не найден")
    return {"label": best["label"], "road": best.get("road"), "city": best.get("city"), "name": best.get("name"),
            "lat": best["lat"], "lng": best["lng"], "distanceM": dist}

@route("POST", "/geocoding/remember")
def geo_remember(c):
    label, (lat, lng) = text(c.body.get("label")), coords(c.body)
    reject(not label, 400, "Нужен label")
    places = [p for p in c.user["places"] if p["label"] != label]
    c.user["places"] = [{"label": label, "name": None, "kind": "remembered", "city": ADDR[0]["city"],
                         "lat": lat, "lng": lng, "road": label.rpartition(",")[0] or label}] + places[:49]
    return {"ok": True, "label": label}

@route("GET", "/rides/places")
def places(c):
    count = {}
    for label in [p["label"] for p in c.user["places"]] + [u[0] for u in reversed(c.user["used"])]:
        count[label] = count.get(label, 0) + 1
    return [{"place": k, "count": v} for k, v in sorted(count.items(), key=lambda kv: -kv[1])][:20]

@route("GET", "/rides/nearby")
def nearby(c):
    lat, lng = coords(c.q)
    near = free_near(lat, lng)
    return {"drivers": sum(d <= NEAR_M for d, _ in near), "nearestM": near[0][0] if near else None,
            "radiusM": NEAR_M}

@route("POST", "/rides/quote")
def quote(c):
    p = plan(c.body, c.user)
    pct = max(0, min(p["pct"], applicable(c.user))) // DISC_STEP * DISC_STEP
    return {"pricing": pricing_block(p["cls"], p["dist"], p["raw"], pct, p["open_ended"]),
            "isOpenEnded": p["open_ended"], "meter": meter_block(p["cls"]) if p["open_ended"] else None,
            "distanceM": p["dist"], "durationS": drive_s(p["dist"]), "currency": "RUB"}

@route("POST", "/rides")
def create_ride(c):
    return ride_view(new_ride(c.user, plan(c.body, c.user), c.body))

def active(c, required=True):
    mine = sorted((r for r in S["rides"].values() if r["user"] == c.user["phone"]), key=lambda r: -r["createdAt"])
    for r in mine:
        if r["status"] not in FINISHED:
            return r
    reject(required, 404, "Нет активной поездки")
    r = mine[0] if mine else None
    if r and time.time() - r["doneAt"] < GRACE_S and r["cancelledBy"] != "passenger":
        return r
    return None

def my_ride(c, rid):
    r = S["rides"].get(rid)
    reject(not r or r["user"] != c.user["phone"], 404, "Поездка не найдена")
    return r

@route("GET", "/rides/current")
def current(c):
    r = active(c, required=False)
    if not r:
        return {}  # no "id" and no "ride" key: the app reads "no current ride"
    view = ride_view(r)
    return dict(view, ride=view)

@route("GET", "/rides/history")
def history(c):
    done = [r for r in S["rides"].values() if r["user"] == c.user["phone"] and r["status"] in FINISHED]
    return [ride_view(r) for r in sorted(done, key=lambda r: -r["createdAt"])[:50]]

@route("POST", "/rides/pickup-note")
def pickup_note(c):
    r = active(c)
    r["note"], r["updatedAt"] = text(c.body.get("note")) or None, time.time()
    return ride_view(r)

@route("POST", "/rides/meeting-point")
def meeting_point(c):
    r, (lat, lng) = active(c), coords(c.body)
    r["meeting"], r["updatedAt"] = (lat, lng, text(c.body.get("note")) or None), time.time()
    return ride_view(r)

@route("GET", "/rides/discount")
def discount(c):
    return {"percent": c.user["discount"], "maxPercent": DISC_MAX, "stepPercent": DISC_STEP,
            "applicablePercent": applicable(c.user)}

@route("POST", r"/rides/favorites")
def fav_create(c):
    title = text(c.body.get("title"))
    reject(not title, 400, "Укажите название маршрута")
    p = plan(dict(c.body, openEnded=False), c.user)
    fav = {"id": secrets.token_hex(6), "title": title, "pickupAddress": p["pickup"][0],
           "dropoffAddress": p["dropoff"][0] if p["dropoff"] else "", "pickupNote": text(c.body.get("pickupNote")) or None,
           "vehicleClass": p["cls"], "usageCount": 0, "entrance": int(fnum(c.body.get("entrance")) or 0),
           "_body": {k: v for k, v in c.body.items() if k != "title"}}
    c.user["favorites"].append(fav)
    return {k: v for k, v in fav.items() if not k.startswith("_")}

@route("GET", r"/rides/favorites")
def fav_list(c):
    return [{k: v for k, v in f.items() if not k.startswith("_")} for f in c.user["favorites"]]

def my_fav(c, fid):
    for f in c.user["favorites"]:
        if f["id"] == fid:
            return f
    raise ApiError(404, "Избранный маршрут не найден")

@route("POST", r"/rides/favorites/([\w-]+)/order")
def fav_order(c):
    f = my_fav(c, c.m[0])
    body = dict(f["_body"], comment=c.body.get("comment"), discountPercent=c.body.get("discountPercent"))
    r = new_ride(c.user, plan(body, c.user), body)
    f["usageCount"] += 1
    return ride_view(r)

@route("DELETE", r"/rides/favorites/([\w-]+)")
def fav_delete(c):
    c.user["favorites"].remove(my_fav(c, c.m[0]))
    return {"ok": True}

@route("POST", r"/rides/([\w-]+)/cancel")
def cancel(c):
    r = my_ride(c, c.m[0])
    reject(r["status"] in ("in_progress",) + FINISHED, 409, "Поездку уже нельзя отменить")
    set_status(r, "cancelled", by="passenger")
    return ride_view(r)

@route("POST", r"/rides/([\w-]+)/discount")
def apply_discount(c):
    r, pct = my_ride(c, c.m[0]), int(fnum(c.body.get("percent")) or 0)
    reject(r["status"] in FINISHED or r["pct"], 409, "К этой поездке скидку применить нельзя")
    reject(pct <= 0 or pct % DISC_STEP or pct > applicable(c.user), 400, f"Скидка {pct}% недоступна")
    c.user["discount"] -= pct
    r["pct"], r["updatedAt"] = pct, time.time()
    return ride_view(r)

@route("GET", r"/rides/([\w-]+)/preferred-driver")
def preferred_get(c):
    r = my_ride(c, c.m[0])
    return {"preferred": bool(r["driver"] and r["driver"]["id"] in c.user["preferred"]),
            "driverName": r["driver"]["name"] if r["driver"] else None}

@route("POST", r"/rides/([\w-]+)/preferred-driver")
def preferred_set(c):
    r = my_ride(c, c.m[0])
    reject(not r["driver"], 409, "У поездки нет водителя")
    (c.user["preferred"].add if c.body.get("preferred") else c.user["preferred"].discard)(r["driver"]["id"])
    return preferred_get(c)

@route("GET", r"/rides/([\w-]+)/chat")
def chat_list(c):
    r, before, page = my_ride(c, c.m[0]), c.q.get("before"), 30
    ids = [m["id"] for m in r["chat"]]
    end = ids.index(before) if before in ids else len(ids)
    return {"rideId": r["id"], "messages": r["chat"][max(0, end - page):end], "unreadCount": unread(r),
            "hasMore": end > page, "peerName": r["driver"]["name"] if r["driver"] else None}

@route("GET", r"/rides/([\w-]+)/chat/summary")
def chat_summary(c):
    r = my_ride(c, c.m[0])
    return {"rideId": r["id"], "unreadCount": unread(r), "lastMessage": r["chat"][-1] if r["chat"] else None,
            "peerName": r["driver"]["name"] if r["driver"] else None}

@route("POST", r"/rides/([\w-]+)/chat/read")
def chat_read(c):
    r, stamp = my_ride(c, c.m[0]), now_iso()
    for m in r["chat"]:
        if m["author"] != "passenger" and not m["readAt"]:
            m["readAt"] = stamp
    return {"rideId": r["id"], "unreadCount": 0}

def decode_audio(c):
    try:
        return base64.b64decode(c.body.get("audioBase64") or "", validate=True)
    except ValueError:
        raise ApiError(400, "audioBase64 не в base64")

@route("POST", r"/rides/([\w-]+)/chat")
def chat_send(c):
    r, audio = my_ride(c, c.m[0]), decode_audio(c)
    dur = fnum(c.body.get("audioDurationMs"))
    return chat_msg(r, "passenger", text(c.body.get("body")), audio, c.body.get("audioMime"),
                    int(dur) if dur is not None else None)

@route("POST", r"/rides/([\w-]+)/chat/voice")
def chat_voice(c):  # raw audio body (Content-Type = mime, ?durationMs=), or the JSON form of chat_send
    if c.body:
        return chat_send(c)
    dur = fnum(c.q.get("durationMs"))
    return chat_msg(my_ride(c, c.m[0]), "passenger", c.q.get("body", ""), c.raw,
                    c.h.headers.get("Content-Type"), int(dur) if dur is not None else None)

@route("GET", r"/rides/([\w-]+)/chat/([\w-]+)/audio")
def chat_audio(c):
    r = my_ride(c, c.m[0])
    msg = next((m for m in r["chat"] if m["id"] == c.m[1]), None)
    reject(not msg or c.m[1] not in r["audio"], 404, "Аудио не найдено")
    return (200, r["audio"][c.m[1]], msg["audioMime"])

@route("POST", "/rides/passenger-location")
def passenger_location(c):
    lat, lng = coords(c.body)
    c.user["location"] = {"lat": lat, "lng": lng, "online": bool(c.body.get("online", True)), "at": now_iso()}
    return {"ok": True}

@route("GET", "/push/events")
def push_events(c):
    cursor = fnum(c.q.get("cursor"))
    cursor = S["seq"] if cursor is None else int(cursor)
    deadline = time.time() + min(25.0, (fnum(c.q.get("waitMs")) or 0) / 1000)
    evs = events_after(c.user["phone"], cursor)
    while not evs and time.time() < deadline:
        LOCK.wait(deadline - time.time())
        evs = events_after(c.user["phone"], cursor)
    return {"events": evs, "cursor": evs[-1]["id"] if evs else str(cursor)}

@route("GET", "/push/stream")
def push_stream(c):
    cursor = fnum(c.q.get("cursor"))
    return ("stream", c.user["phone"], S["seq"] if cursor is None else int(cursor))

@route("GET", "/routing/route")
def routing(c):
    a = [fnum(c.q.get(k)) for k in ("fromLat", "fromLng", "toLat", "toLng")]
    reject(None in a, 400, "Нужны fromLat, fromLng, toLat, toLng")
    dist = hav(*a)
    n = max(2, min(10, 2 + int(dist // 1000)))
    line = lambda p, q, k: [{"lat": p[0] + (q[0] - p[0]) * i / (k - 1), "lng": p[1] + (q[1] - p[1]) * i / (k - 1)}
                           for i in range(k)]
    out = {"found": True, "points": line(a[:2], a[2:], n), "distanceM": round(dist), "durationS": drive_s(dist),
           "source": "straight_line", "alternatives": []}
    if int(fnum(c.q.get("alternatives")) or 0) > 0 and dist > 50:
        mid = ((a[0] + a[2]) / 2 + (a[3] - a[1]) * 0.15, (a[1] + a[3]) / 2 - (a[2] - a[0]) * 0.15)
        d2 = hav(a[0], a[1], *mid) + hav(*mid, a[2], a[3])
        out["alternatives"].append({"points": line(a[:2], mid, 3) + line(mid, a[2:], 3)[1:],
                                    "distanceM": round(d2), "durationS": drive_s(d2)})
    return out

@route("GET", r"/map/tiles/(\d+)/(\d+)/(\d+)\.png", False)
def tile(c):
    z, x, y = map(int, c.m)
    reject(z > 20 or x >= 2 ** z or y >= 2 ** z, 404, "Нет такого тайла")
    return (200, TILE, "image/png")

@route("GET", "/app/update", False)
def app_update(c):
    reject(not S["update"], 404, "Обновлений нет")
    return {k: S["update"][k] for k in ("versionCode", "versionName")} | {"url": "app/update.apk"}

@route("GET", r"/app/update\.apk", False)
def app_apk(c):
    reject(not S["update"], 404, "Обновлений нет")
    return (200, S["update"]["apk"], "application/vnd.android.package-archive")

# stub-only control endpoints (no auth), also reachable under /api/v1/stub/...
@route("POST", r"/stub/rides/([\w-]+)/status", None)
def stub_status(c):
    r = stub_ride(c.m[0])
    set_status(r, text(c.body.get("status")), by=text(c.body.get("by")) or "driver")
    return ride_view(r)

@route("POST", r"/stub/rides/([\w-]+)/driver-message", None)
def stub_message(c):
    return chat_msg(stub_ride(c.m[0]), "driver", text(c.body.get("text")), decode_audio(c),
                    c.body.get("audioMime"), c.body.get("audioDurationMs"))

@route("POST", r"/stub/rides/([\w-]+)/driver-location", None)
def stub_location(c):
    r = stub_ride(c.m[0])
    stub_move(r, fnum(c.body.get("lat")), fnum(c.body.get("lng")))
    return ride_view(r)

@route("POST", "/stub/promo", None)
def stub_promo(c):
    for phone in S["users"]:
        push(phone, "system", {"action": "promo.campaign", "title": text(c.body.get("title")),
                               "summary": text(c.body.get("summary"))})
    return {"sentTo": len(S["users"])}

@route("POST", "/stub/discount", None)
def stub_discount(c):
    phone = "+7" + re.sub(r"\D", "", str(c.body.get("phone") or ""))[-10:]
    reject(phone not in S["users"], 404, "Нет такого пользователя")
    S["users"][phone]["discount"] = max(0, min(100, int(fnum(c.body.get("percent")) or 0)))
    return user_view(S["users"][phone])

@route("POST", "/stub/app-update", None)
def stub_update(c):
    code = int(fnum(c.body.get("versionCode")) or 0)
    S["update"] = {"versionCode": code, "versionName": text(c.body.get("versionName")) or f"stub-{code}",
                   "apk": b"PK\x05\x06" + b"\x00" * 18} if code else None
    return {"update": bool(code)}

@route("POST", "/stub/tokens/expire", None)
def stub_expire(c):
    for entry in S["access"].values():
        entry["exp"] = 0
    return {"expired": len(S["access"])}

@route("GET", "/stub/state", None)
def stub_state(c):
    return {"users": [user_view(u) | {"location": u.get("location")} for u in S["users"].values()],
            "rides": [{"id": r["id"], "user": r["user"], "status": r["status"], "chat": len(r["chat"])}
                      for r in S["rides"].values()], "pushSeq": S["seq"]}

class Ctx:
    def __init__(self, h, m, q, body, raw, user):
        self.h, self.m, self.q, self.body, self.raw, self.user = h, m, q, body, raw, user

class Handler(BaseHTTPRequestHandler):
    server_version = "TaxiApiStub/1"

    def log_message(self, fmt, *args):
        if not QUIET:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def do_GET(self): self.handle_any("GET")
    def do_POST(self): self.handle_any("POST")
    def do_PUT(self): self.handle_any("PUT")
    def do_PATCH(self): self.handle_any("PATCH")
    def do_DELETE(self): self.handle_any("DELETE")

    def send(self, code, data, ctype="application/json; charset=utf-8"):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode()
        etag = '"%s"' % hashlib.sha1(data).hexdigest()[:20]
        if self.command == "GET" and code == 200 and self.headers.get("If-None-Match") == etag:
            self.send_response(304)
            self.send_header("ETag", etag)
            self.end_headers()
            return
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if self.command == "GET" and code == 200:
            self.send_header("ETag", etag)
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        u = urlsplit(self.path)
        path, q = u.path.rstrip("/") or "/", {k: v[-1] for k, v in parse_qs(u.query).items()}
        is_api = path.startswith(PREFIX + "/")
        path = path[len(PREFIX):] if is_api else path
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            known = [(rx.match(path), fn, auth) for m_, rx, fn, auth in ROUTES if m_ == method]
            hit = next(((m, fn, auth) for m, fn, auth in known if m and (is_api or auth is None)), None)
            reject(not hit, 404, f"Нет такого метода: {method} {path}")
            m, fn, auth = hit
            body = {}
            if raw and (b"json" in (self.headers.get("Content-Type") or "").encode() or raw[:1] == b"{"):
                try:
                    body = json.loads(raw)
                except ValueError:
                    raise ApiError(400, "Некорректный JSON")
                body = body if isinstance(body, dict) else {}
            with LOCK:
                user = None
                if auth:
                    token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
                    entry = S["access"].get(token)
                    reject(not entry, 401, "Нужна авторизация")
                    reject(entry["exp"] < time.time(), 401, "Сессия истекла")
                    user = S["users"][entry["phone"]]
                result = fn(Ctx(self, m.groups(), q, body, raw, user))
        except ApiError as e:
            return self.send(e.code, {"message": e.message, "status": e.code})
        except Exception as e:  # noqa: BLE001 - a stand-in reports, never dies
            traceback.print_exc()
            return self.send(500, {"message": f"Ошибка стенда: {e}", "status": 500})
        if isinstance(result, tuple) and result[0] == "stream":
            return self.stream(*result[1:])
        if isinstance(result, tuple):
            return self.send(result[0], result[1], result[2])
        self.send(200, result)

    def stream(self, phone, cursor):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        try:
            self.wfile.write(b": connected\n\n")
            self.wfile.flush()
            while True:
                with LOCK:
                    evs = events_after(phone, cursor)
                    if not evs:
                        LOCK.wait(15)
                        evs = events_after(phone, cursor)
                chunk = "".join(f"id: {e['id']}\ndata: {json.dumps(e, ensure_ascii=False)}\n\n" for e in evs)
                self.wfile.write(chunk.encode() if evs else b": ping\n\n")
                self.wfile.flush()
                cursor = int(evs[-1]["id"]) if evs else cursor
        except OSError:
            pass

CONSOLE = {"status": lambda r, a: set_status(r, a), "say": lambda r, a: chat_msg(r, "driver", a),
           "move": lambda r, a: stub_move(r, *map(fnum, (a.split() + [None, None])[:2]))}

def console_line(line):  # driver-side commands typed on stdin
    cmd, _, rest = line.strip().partition(" ")
    rid, _, arg = rest.partition(" ")
    try:
        with LOCK:
            if cmd == "rides":
                print(json.dumps(stub_state(None)["rides"], ensure_ascii=False), flush=True)
            elif cmd in CONSOLE:
                r = stub_ride(rid)
                CONSOLE[cmd](r, arg.strip())
                print(f"ride {r['id']}: {r['status']}", flush=True)
            elif cmd:
                print("commands: rides | status <id|last> <status> | say <id|last> <text> | "
                      "move <id|last> <lat> <lng>", flush=True)
    except ApiError as e:
        print(f"error: {e.message}", flush=True)

def console():
    try:
        for line in iter(sys.stdin.readline, ""):
            console_line(line)
    except (OSError, ValueError):  # no usable stdin (closed, or a terminal we run in the background of)
        pass

def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STUB_PORT", "8765"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print(f"taxi API stub on http://127.0.0.1:{server.server_port}{PREFIX}", flush=True)
    if hasattr(signal, "SIGTTIN"):  # reading a foreign terminal fails instead of stopping the server
        signal.signal(signal.SIGTTIN, signal.SIG_IGN)
    threading.Thread(target=console, daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
