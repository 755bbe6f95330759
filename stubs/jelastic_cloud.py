#!/usr/bin/env python3
"""Stand-in for the Jelastic cloud, not the real one: a small HTTP server on localhost that speaks
the calls the plug-in makes (sign in, environments, upload, deploy) and serves a provider list
pointing at itself. Accounts and their environments come from accounts.json beside this file;
sessions, archives and deploys are kept in memory.

Usage: python3 stubs/jelastic_cloud.py [PORT]    (PORT defaults to 8088)
"""
import json
import os
import re
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
HOST = f"http://localhost:{PORT}"
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")) as f:
    DATA = json.load(f)
sessions, archives = {}, {}


def signin(p):
    for account in DATA["accounts"]:
        if account["login"] == p.get("login") and account["password"] == p.get("password"):
            session = uuid.uuid4().hex
            sessions[session] = account
            return {"session": session}
    raise ValueError("Wrong login or password")


def account(p):
    if p.get("session") not in sessions:
        raise ValueError("Unknown session")
    return sessions[p["session"]]


def getenvs(p):
    return {"infos": account(p)["infos"]}


def upload(p):
    account(p)
    address = f"{HOST}/archives/{uuid.uuid4().hex}"
    archives[address] = p["file"]
    return {"file": address, "name": p["filename"], "size": len(p["file"])}


def deploy(p):
    envs = [i["env"] for i in account(p)["infos"]
            if i["env"]["appid"] == p.get("appid") and i["env"]["domain"] == p.get("domain")]
    if not envs:
        raise ValueError("Unknown environment")
    if envs[0]["status"] != 1:
        raise ValueError("Environment is not running")
    if p.get("archiveuri") not in archives:
        raise ValueError("Unknown archive")
    env = envs[0]
    env["contexts"] = [c for c in env["contexts"] if c["context"] != p["newContext"]]
    env["contexts"].append({"context": p["newContext"], "archivename": p["archivename"]})
    return {}


CALLS = {"/1.0/users/authentication/rest/signin": signin,
         "/1.0/environment/control/rest/getenvs": getenvs,
         "/1.0/storage/uploader/rest/upload": upload,
         "/1.0/environment/deployment/rest/deploy": deploy}


def multipart(body, content_type):
    fields = {}
    boundary = content_type.split("boundary=")[1].strip('"').encode()
    for part in body.split(b"--" + boundary)[1:-1]:
        head, _, data = part[2:].partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head).group(1).decode()
        fields[name] = data[:-2]
        filename = re.search(rb'filename="([^"]*)"', head)
        if filename:
            fields["filename"] = filename.group(1).decode()
        else:
            fields[name] = fields[name].decode()
    return fields


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_call(b"")

    def do_POST(self):
        self.handle_call(self.rfile.read(int(self.headers.get("Content-Length", 0))))

    def handle_call(self, body):
        url = urlsplit(self.path)
        params = dict(parse_qsl(url.query))
        content_type = self.headers.get("Content-Type", "")
        if content_type.startswith("multipart/form-data"):
            params.update(multipart(body, content_type))
        else:
            params.update(parse_qsl(body.decode()))
        if url.path == "/providers":
            answer = [{"name": name, "host": HOST} for name in DATA["providers"]]
        elif url.path in CALLS:
            try:
                answer = {"result": 0, **CALLS[url.path](params)}
            except (ValueError, KeyError) as e:
                answer = {"result": 1, "error": str(e)}
        else:
            self.send_error(404)
            return
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print(f"Jelastic cloud stand-in on {HOST}", flush=True)
    server.serve_forever()
