#!/usr/bin/env python3
"""Stand-in for the water-meter backend (a server that can't be had here).

A small working replacement that serves the calls the app's ApiService makes, from a seed data
file (stubs/meter_seed.json), keeping its state in memory: issued tokens (JWTs whose payload holds
client_id), plants, meters, their readings and scan counts. Images sent with readings are kept
under a folder of their own. Python 3 standard library only.

    python3 stubs/meter_backend.py --port 8080
then, in the app's Backend Settings: http://127.0.0.1:8080/api/
"""
import argparse, base64, copy, datetime, email.parser, email.policy, hashlib, hmac, json, os, re, secrets, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

HERE = os.path.dirname(os.path.abspath(__file__))


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def is_m3(unit):
    u = (unit or "").lower()
    return "m3" in u or "m³" in u or "cubic" in u


class Backend:
    def __init__(self, seed, images):
        self.users = {u["email"].lower(): u for u in seed["users"]}
        self.plants = seed["plants"]
        self.devices = {d["hwid"]: copy.deepcopy(d) for d in seed["devices"]}
        self.readings = []
        self.tokens = set()
        self.secret = secrets.token_bytes(32)
        self.images = images
        self.lock = Lock()

    def issue_token(self, user):
        head = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
        body = b64url(json.dumps({"client_id": user["client_id"], "email": user["email"],
                                  "iat": int(datetime.datetime.now().timestamp())}).encode())
        sig = b64url(hmac.new(self.secret, f"{head}.{body}".encode(), hashlib.sha256).digest())
        token = f"{head}.{body}.{sig}"
        self.tokens.add(token)
        return token

    def plant_name(self, d):
        return next((p["plant_name"] for p in self.plants if p["plant_id"] == d["plant_id"]), None)

    def org_name(self, d):
        return next((p["organization_name"] for p in self.plants if p["organization_id"] == d["organization_id"]), None)

    def last_reading(self, d):
        rec = d.get("last_record") or {}
        return {"last_totalizer": rec.get("total"), "scan_time": rec.get("time"), "source": rec.get("source")}

    def device_data(self, d):
        """A meter as DeviceDataApi reads it."""
        return {"device_id": d["device_id"], "organization_id": d["organization_id"], "plant_id": d["plant_id"],
                "hwid": d["hwid"], "device_name": d["device_name"], "device_status": d["device_status"],
                "last_record_time": (d.get("last_record") or {}).get("time"), "unit": d["unit"],
                "device_family": d["device_family"], "device_family_id": d["device_family_id"],
                "device_type": d["device_type"], "department_name": d["department_name"],
                "organization_name": self.org_name(d), "plant_name": self.plant_name(d),
                "introduction": d["introduction"], "last_reading": self.last_reading(d),
                "last_record": d.get("last_record"), "params": d["params"]}

    def device_info(self, d):
        """A meter as DeviceInfoByHwidDataApi reads it."""
        return {"device_id": d["device_id"], "hwid": d["hwid"], "device_name": d["device_name"],
                "device_status": d["device_status"], "organization_id": d["organization_id"],
                "plant_id": d["plant_id"], "device_family_id": d["device_family_id"], "unit": d["unit"],
                "last_record_time": (d.get("last_record") or {}).get("time"),
                "device_family_name": d["device_family"], "device_type_name": d["device_type"],
                "plant_name": self.plant_name(d), "department_name": d["department_name"],
                "organization_name": self.org_name(d), "last_reading": self.last_reading(d), "params": d["params"]}

    def add_reading(self, fields, image):
        d = self.devices[fields["hwid"]]
        totalizer = float(fields["totalizer"])
        # the app sends litres; a meter that counts in m3 keeps its readings in m3
        if is_m3(d["unit"]):
            totalizer /= 1000.0
        prev = d.get("last_record") or {}
        image_url = None
        if image is not None:
            os.makedirs(self.images, exist_ok=True)
            name = f"{d['hwid']}_{len(self.readings) + 1}_{os.path.basename(image[0] or 'image.jpg')}"
            with open(os.path.join(self.images, name), "wb") as f:
                f.write(image[1])
            image_url = "/images/" + name
        time = now()
        previous = prev.get("total")
        reading = {"device_id": d["device_id"], "hwid": d["hwid"], "device_name": d["device_name"],
                   "previous_totalizer": previous, "new_totalizer": totalizer,
                   "calculated_flow": None if previous is None else round(totalizer - previous, 6),
                   "from_time": prev.get("time"), "to_time": time, "image_url": image_url,
                   "user_id": int(fields["client_id"]) if fields.get("client_id", "").isdigit() else None,
                   "remarks": fields.get("remarks"), "source": fields.get("source")}
        self.readings.append(reading)
        print(f"meter-backend: reading {d['hwid']} {totalizer} {d['unit']} source={reading['source']} "
              f"client={reading['user_id']} image={image_url}", flush=True)
        d["last_record"] = {"total": totalizer, "time": time, "flow": reading["calculated_flow"],
                            "source": reading["source"], "remarks": reading["remarks"],
                            "user_id": reading["user_id"], "image_url": image_url}
        return reading


def parse_multipart(content_type, body):
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    fields, image = {}, None
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        data = part.get_payload(decode=True) or b""
        if part.get_filename() is not None:
            image = (part.get_filename(), data)
        else:
            fields[name] = data.decode("utf-8")
    return fields, image


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, obj):
            data = json.dumps(obj).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def route(self):
            return re.sub(r"^/(api/)?", "", self.path.split("?")[0])

        def body(self):
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))

        def authorised(self):
            auth = self.headers.get("Authorization", "")
            if auth.startswith("Bearer ") and auth[7:] in backend.tokens:
                return True
            self.reply(401, {"success": False, "message": "Unauthorized: a valid token is required"})
            return False

        def do_GET(self):
            path = self.route()
            if not self.authorised():
                return
            with backend.lock:
                if path == "plant/all-plants":
                    return self.reply(200, {"success": True, "data": backend.plants})
                m = re.fullmatch(r"device/plant-organization/(\d+)/(\d+)", path)
                if m:
                    org, plant = int(m.group(1)), int(m.group(2))
                    devs = [backend.device_data(d) for d in backend.devices.values()
                            if d["organization_id"] == org and d["plant_id"] == plant]
                    return self.reply(200, {"success": True, "data": devs})
                m = re.fullmatch(r"(device/info-by-hwid|mobile/device-details)/(.+)", path)
                if m:
                    d = backend.devices.get(m.group(2))
                    if d is None:
                        return self.reply(404, {"success": False, "message": f"Device {m.group(2)} not found"})
                    data = backend.device_info(d) if m.group(1) == "device/info-by-hwid" else backend.device_data(d)
                    return self.reply(200, {"success": True, "data": data})
            self.reply(404, {"success": False, "message": "Not found"})

        def do_POST(self):
            path, body = self.route(), self.body()
            if path == "clients/login":
                req = json.loads(body or b"{}")
                user = backend.users.get(str(req.get("client_email", "")).lower())
                if user is None or user["password"] != req.get("client_password"):
                    return self.reply(401, {"success": False, "message": "Invalid email or password"})
                with backend.lock:
                    token = backend.issue_token(user)
                return self.reply(200, {"success": True, "message": "Login successful", "token": token})
            if not self.authorised():
                return
            with backend.lock:
                if path == "device/offline-reading":
                    fields, image = parse_multipart(self.headers.get("Content-Type", ""), body)
                    if fields.get("hwid") not in backend.devices:
                        return self.reply(404, {"success": False, "message": f"Device {fields.get('hwid')} not found"})
                    try:
                        reading = backend.add_reading(fields, image)
                    except (KeyError, ValueError) as e:
                        return self.reply(400, {"success": False, "message": f"Bad reading: {e}"})
                    return self.reply(200, {"success": True, "message": "Reading recorded", "data": reading})
                if path == "device/scan-count":
                    req = json.loads(body or b"{}")
                    d = backend.devices.get(req.get("hwid"))
                    if d is None:
                        return self.reply(404, {"success": False, "message": f"Device {req.get('hwid')} not found"})
                    d["params"]["current_scan_count"] = int(req["current_scan_count"])
                    return self.reply(200, {"success": True, "message": "Scan count updated"})
            self.reply(404, {"success": False, "message": "Not found"})

        def log_message(self, fmt, *args):
            print("meter-backend:", fmt % args, flush=True)

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--seed", default=os.path.join(HERE, "meter_seed.json"))
    ap.add_argument("--images", default=os.path.join(tempfile.gettempdir(), "meter-backend-images"))
    args = ap.parse_args()
    with open(args.seed) as f:
        backend = Backend(json.load(f), args.images)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(backend))
    print(f"meter backend on http://127.0.0.1:{args.port}/api/ (images in {args.images})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
