#!/usr/bin/env python3
"""Stand-in for the app's HTTP API and its release file (stubs/, not the real server).

Serves on 127.0.0.1 only the endpoints the app calls, with real in-memory state seeded from
data.json beside this file: accounts, sessions, pairing codes, devices and their per-account limit,
event assignments, cleanups and event generations, uploaded photos, download packages and photo
shares. Subscriptions answer unpaid: no plan and no credits, a demo only where the data gives one.
Usage: python3 stubs/api_server.py [--port N] [--data FILE]; prints its base URL once listening.
"""
import argparse, datetime, json, os, re, secrets, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


class State:
    def __init__(self, data):
        self.accounts = {a["id"]: a for a in data["accounts"]}
        self.events = {e["id"]: e for e in data["events"]}
        self.devices = {d["id"]: dict(d, events=list(d.get("events", [])), acks=[]) for d in data["devices"]}
        self.cleanups = data["cleanups"]
        self.release = data["release"]
        self.sessions, self.codes, self.photos, self.packages, self.shares = {}, {}, {}, {}, {}

    def account_devices(self, account):
        return [d for d in self.devices.values() if d["accountId"] == account]

    def generation(self, event):
        found = [c["generation"] for c in self.cleanups if c["eventId"] == event]
        return found[-1] if found else ""

    def demo_expired(self, account):
        # No plan and no credits are ever sold here, so only an expired demo asks for renewal.
        return self.accounts[account].get("demo", {}).get("status") == "expired"


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, *args):
        pass

    def do_GET(self): self.handle_any("GET")
    def do_POST(self): self.handle_any("POST")
    def do_DELETE(self): self.handle_any("DELETE")

    def handle_any(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            with LOCK:
                status, data = self.route(method, self.path.split("?")[0], raw)
            body = json.dumps(data if self.path.endswith(".json") else {"data": data}).encode()
        except ApiError as e:
            status, body = e.status, json.dumps({"error": {"code": e.code, "message": e.message}}).encode()
        except (ValueError, KeyError, TypeError):
            status, body = 400, json.dumps({"error": {"code": "bad_request", "message": "Pedido invalido."}}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def bearer(self):
        value = self.headers.get("Authorization", "")
        return value[7:] if value.startswith("Bearer ") else ""

    def session(self, account=None):
        owner = self.state.sessions.get(self.bearer())
        if owner is None: raise ApiError(401, "unauthorized", "Sessao invalida.")
        if account is not None and account != owner: raise ApiError(403, "forbidden", "Conta de outra sessao.")
        return owner

    def device(self):
        for device in self.state.devices.values():
            if device.get("token") and device["token"] == self.bearer(): return device
        raise ApiError(401, "unauthorized", "Acesso do aparelho invalido.")

    def device_event(self, event):
        device = self.device()
        if event not in device["events"]: raise ApiError(403, "forbidden", "Evento nao liberado para este aparelho.")
        if self.headers.get("X-VibeStar-Event-Generation", "") != self.state.generation(event):
            raise ApiError(409, "event_generation", "O evento foi limpo. Sincronize o aparelho.")
        return device

    def route(self, method, path, raw):
        s = self.state
        body = json.loads(raw or b"{}") if self.headers.get("Content-Type") == "application/json" else {}
        m = lambda pattern: re.fullmatch(pattern, method + " " + path)
        if m("GET /downloads/latest.json"):
            return 200, s.release
        if m("POST /v1/auth/login"):
            for account in s.accounts.values():
                if account["email"] == body["email"] and account["password"] == body["password"]:
                    token = secrets.token_urlsafe(24)
                    s.sessions[token] = account["id"]
                    return 200, {"session": {"token": token}, "account": {"id": account["id"], "email": account["email"]}}
            raise ApiError(401, "invalid_credentials", "E-mail ou senha invalidos.")
        if m("POST /v1/auth/logout"):
            self.session()
            del s.sessions[self.bearer()]
            return 200, {"loggedOut": True}
        if m("GET /v1/customer/subscription"):
            account = s.accounts[self.session()]
            data = {"master": False, "active": False, "credits": []}
            if "demo" in account: data["demo"] = account["demo"]
            return 200, data
        r = m(r"POST /v1/accounts/([^/]+)/device-pairing-codes")
        if r:
            self.session(r[1])
            code = "%06d" % secrets.randbelow(1000000)
            s.codes[code] = r[1]
            return 201, {"code": code}
        r = m(r"GET /v1/accounts/([^/]+)/events")
        if r:
            self.session(r[1])
            return 200, [{k: e[k] for k in ("id", "name", "slug", "status") if k in e} for e in s.events.values() if e["accountId"] == r[1]]
        r = m(r"POST /v1/accounts/([^/]+)/devices/([^/]+)/events")
        if r:
            self.session(r[1])
            device, event = s.devices.get(r[2]), s.events.get(body["eventId"])
            if not device or not event or device["accountId"] != r[1] or event["accountId"] != r[1]:
                raise ApiError(404, "not_found", "Aparelho ou evento nao encontrado.")
            if event["id"] not in device["events"]: device["events"].append(event["id"])
            return 200, {"deviceId": device["id"], "eventId": event["id"]}
        if m("POST /v1/device/pair"):
            account = s.codes.pop(body["code"], None)
            if account is None: raise ApiError(400, "invalid_code", "Codigo de pareamento invalido ou ja usado.")
            if len(s.account_devices(account)) >= s.accounts[account]["deviceLimit"]:
                raise ApiError(409, "device_limit_reached", "O limite foi atingido: desvincule um celular ou contrate mais vagas de celulares.")
            device = {"id": "dev_" + secrets.token_hex(6), "accountId": account, "token": secrets.token_urlsafe(32),
                      "name": body.get("deviceName", ""), "platform": body.get("platform", ""), "events": [], "acks": []}
            s.devices[device["id"]] = device
            return 201, {"token": device["token"], "device": public(device)}
        if m("GET /v1/device/session"):
            return 200, {"device": public(self.device())}
        if m("GET /v1/device/events"):
            return 200, [{"id": e, "name": s.events[e]["name"], "status": s.events[e]["status"]} for e in self.device()["events"]]
        if m("GET /v1/device/subscription"):
            device = self.device()
            account = device["accountId"]
            position = [d["id"] for d in s.account_devices(account)].index(device["id"])
            return 200, {"renewalRequired": s.demo_expired(account),
                         "deviceAccess": {"allowed": position < s.accounts[account]["deviceLimit"]}}
        if m("GET /v1/device/event-cleanups"):
            device = self.device()
            return 200, [dict(c, eventName=s.events[c["eventId"]]["name"]) for c in s.cleanups
                         if s.events[c["eventId"]]["accountId"] == device["accountId"] and c["id"] not in device["acks"]]
        r = m(r"POST /v1/device/event-cleanups/([^/]+)/ack")
        if r:
            device = self.device()
            if not any(c["id"] == r[1] for c in s.cleanups): raise ApiError(404, "not_found", "Limpeza nao encontrada.")
            if r[1] not in device["acks"]: device["acks"].append(r[1])
            return 200, {"id": r[1], "acknowledged": True}
        r = m(r"POST /v1/device/events/([^/]+)/downloads/photos/([^/]+)")
        if r:
            self.device_event(r[1])
            if not raw: raise ApiError(400, "empty_photo", "Foto vazia.")
            s.photos[(r[1], r[2])] = raw
            return 201, {"photoId": r[2], "byteSize": len(raw)}
        r = m(r"POST /v1/device/events/([^/]+)/downloads")
        if r:
            device = self.device_event(r[1])
            old = s.packages.get(body["key"])
            media = {item["id"]: item["byteSize"] for item in s.events[r[1]]["media"]}
            items, photos = body.get("itemIds", []), body.get("photoIds", [])
            known = all(i in media for i in items) and all((r[1], p) in s.photos for p in photos)
            package = {"key": body["key"], "eventId": r[1], "deviceId": device["id"], "itemIds": items, "photoIds": photos,
                       "status": "preparing" if known and (items or photos) else "failed", "count": len(items) + len(photos),
                       "completed": 0, "updating": bool(old and old["status"] == "ready"),
                       "token": old["token"] if old else secrets.token_urlsafe(24),
                       "byteSize": sum(media.get(i, 0) for i in items) + sum(len(s.photos.get((r[1], p), b"")) for p in photos)}
            s.packages[body["key"]] = package
            return 201 if old is None else 200, self.package_view(package)
        r = m(r"(GET|DELETE) /v1/device/events/([^/]+)/downloads/([^/]+)")
        if r:
            device = self.device_event(r[2])
            package = s.packages.get(r[3])
            if not package or package["eventId"] != r[2] or package["deviceId"] != device["id"]:
                raise ApiError(404, "not_found", "Pacote nao encontrado.")
            if r[1] == "DELETE":
                del s.packages[r[3]]
                return 200, {"key": r[3], "status": "revoked"}
            if package["status"] == "preparing":
                package["completed"] = min(package["count"], package["completed"] + max(1, (package["count"] + 1) // 2))
                if package["completed"] == package["count"]:
                    package.update(status="ready", updating=False, expiresAt=(datetime.datetime.now(datetime.timezone.utc)
                                   + datetime.timedelta(days=7)).replace(microsecond=0).isoformat().replace("+00:00", "Z"))
            return 200, self.package_view(package)
        r = m(r"POST /v1/device/events/([^/]+)/photos/([^/]+)/share")
        if r:
            self.device_event(r[1])
            if not raw: raise ApiError(400, "empty_photo", "Foto vazia.")
            token = secrets.token_urlsafe(32)
            s.shares[token] = (r[1], r[2], raw)
            return 201, {"url": "https://%s/v1/photo-shares/%s" % (self.headers.get("Host", "127.0.0.1"), token)}
        raise ApiError(404, "not_found", "Endereco nao encontrado.")

    def package_view(self, package):
        view = {k: package[k] for k in ("key", "status", "count", "completed", "updating", "byteSize")}
        view.update(videoCount=len(package["itemIds"]), photoCount=len(package["photoIds"]))
        if package["status"] == "ready":
            view.update(url="http://%s/v1/event-downloads/%s" % (self.headers.get("Host"), package["token"]), expiresAt=package["expiresAt"])
        return view


def public(device):
    return {k: device.get(k, "") for k in ("id", "accountId", "name", "platform")}


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.state = State(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
