#!/usr/bin/env python3
"""Stand-in for the remote sync server, which can't be had here (not the real server).

Answers what the service sends, doing the work against a "remote" database through the mysql client:
- form POST cm=get_id_list: the highest value of each asked table's column (0 when empty);
- multipart POST: runs each file part's SQL, in the order received; {"err":0} or {"err":1,"msg":...};
- form POST cm=getlist: the menu in --menu, last_update being the file's modification time.
Run: python3 stubs/remote_server.py [--port 8088] [--db sync_remote] [--user sync] [--password syncpw] [--menu FILE]
"""
import argparse
import json
import os
import re
import subprocess
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("--port", type=int, default=8088)
parser.add_argument("--db", default="sync_remote")
parser.add_argument("--user", default="sync")
parser.add_argument("--password", default="syncpw")
parser.add_argument("--menu", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "menu.json"))
args = parser.parse_args()


def mysql(sql, *options):
    """Runs sql (bytes) on the remote database; returns (ok, output or error text)."""
    run = subprocess.run(["mysql", "-u", args.user, "-p" + args.password, *options, args.db],
                         input=sql, capture_output=True)
    return run.returncode == 0, (run.stdout if run.returncode == 0 else run.stderr).decode().strip()


def quote(name):
    return "`" + name.replace("`", "``") + "`"


def last_ids(dt):
    answer = []
    for table in dt["last_id_list"]:
        ok, out = mysql(("SELECT COALESCE(MAX(%s), 0) FROM %s" % (quote(table["column_name"]), quote(table["table_name"]))).encode(), "-N", "-B")
        if not ok:
            return {"err": 1, "msg": out}
        answer.append({"table_name": table["table_name"], "last_id": int(float(out))})
    return {"err": 0, "dt": {"last_id_list": answer}}


def menu():
    with open(args.menu, encoding="utf-8") as f:
        dt = json.load(f)
    dt["last_update"] = str(int(os.path.getmtime(args.menu)))
    return {"err": 0, "dt": dt}


def upload(content_type, body):
    boundary = content_type.split("boundary=", 1)[1].strip('"').encode()
    for chunk in body.split(b"--" + boundary)[1:-1]:
        head, _, data = chunk.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head).group(1).decode()
        if b"filename=" not in head:
            print("  field %s = %s" % (name, data[:-2].decode()))
            continue
        ok, out = mysql(data[:-2])
        print("  file %s: %d bytes run, %s" % (name, len(data) - 2, "ok" if ok else out))
        if not ok:
            return {"err": 1, "msg": out}
    return {"err": 0}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        content_type = self.headers.get("Content-Type", "")
        if content_type.startswith("multipart/form-data"):
            reply = upload(content_type, body)
        else:
            form = {key: values[0] for key, values in parse_qs(body.decode()).items()}
            cm = form.get("cm")
            if cm == "get_id_list":
                reply = last_ids(json.loads(form["dt"]))
            elif cm == "getlist":
                reply = menu()
            else:
                reply = {"err": 1, "msg": "unknown cm: %s" % cm}
        data = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    print("remote stand-in on http://localhost:%d, database %s, menu %s" % (args.port, args.db, args.menu))
    HTTPServer(("localhost", args.port), Handler).serve_forever()
