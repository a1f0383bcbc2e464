#!/usr/bin/env python3
# Stand-in for Dorsatix's fleet API (the cloud at `myur.fleet.url` in app.properties), the part the
# URCap calls over HTTPS for its own updates (RemoteURCapUpdateNotification, ApplicationSettings):
#   GET /api/urcaps/can-update?polyScopeVersion=<x.y.z>&urCapVersion=<x.y.z>&serialNumber=<s>
#       -> 200 application/json {"canUpdate": <newest held version > urCapVersion>,
#                                "latestUrCapVersion": "<newest held version>"}
#   GET /api/urcaps/download-specific/<version>?ext=jar
#       -> 200 application/java-archive, the URCap jar of that version (404 if not held)
# The versions it holds: each --release <version>, for which it builds a small bundle jar (a
# manifest with Bundle-Version). Binds 127.0.0.1 only; TLS with
# stubs/fleet/fleet-cert.pem + fleet-key.pem, the same key pair as stubs/fleet/fleet.p12
# (PKCS12, password "changeit", CN=localhost, SAN DNS:localhost, IP:127.0.0.1), which the Java side
# trusts with -Djavax.net.ssl.trustStore=stubs/fleet/fleet.p12 -Djavax.net.ssl.trustStorePassword=changeit
# -Djavax.net.ssl.trustStoreType=PKCS12.
# Usage: fleet_server.py [--port 40480] [--release VERSION ...]
# Prints "fleet stand-in ready https://127.0.0.1:<port> versions=<...>" when serving; SIGTERM stops it.
import argparse
import io
import json
import os
import re
import signal
import ssl
import sys
import urllib.parse
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.realpath(__file__))
VERSION = re.compile(r"\d+(?:\.\d+)*")


def version_key(version):
    return tuple(int(part) for part in version.split("."))


def built_jar(version):
    """A minimal OSGi bundle jar of the given version."""
    manifest = ("Manifest-Version: 1.0\r\nBundle-ManifestVersion: 2\r\nBundle-Name: myUR\r\n"
                "Bundle-SymbolicName: com.dorsatix.myur\r\nBundle-Version: %s\r\n\r\n" % version)
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as jar:
        jar.writestr(zipfile.ZipInfo("META-INF/MANIFEST.MF", (2020, 1, 1, 0, 0, 0)), manifest)
    return buffer.getvalue()


class Releases:
    def __init__(self, built_versions):
        self.built = {v: built_jar(v) for v in built_versions}

    def versions(self):
        return sorted(self.built, key=version_key)

    def content(self, version):
        return self.built.get(version)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    releases = None

    def reply(self, status, body, content_type="application/json", headers=()):
        if isinstance(body, dict):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        if url.path == "/api/urcaps/can-update":
            self.can_update(query)
        elif url.path.startswith("/api/urcaps/download-specific/"):
            self.download(urllib.parse.unquote(url.path[len("/api/urcaps/download-specific/"):]), query)
        else:
            self.reply(404, {"error": "no such route: %s" % url.path})

    def can_update(self, query):
        current = query.get("urCapVersion", "")
        if not VERSION.fullmatch(current):
            self.reply(400, {"error": "urCapVersion must be a version like 1.2.3, got '%s'" % current})
            return
        versions = self.releases.versions()
        latest = versions[-1] if versions else ""
        can_update = bool(latest) and version_key(latest) > version_key(current)
        self.reply(200, {"canUpdate": can_update, "latestUrCapVersion": latest})

    def download(self, version, query):
        content = self.releases.content(version) if query.get("ext") == "jar" else None
        if content is None:
            self.reply(404, {"error": "no URCap of version '%s' with ext=%s" % (version, query.get("ext", ""))})
            return
        self.reply(200, content, "application/java-archive",
                   [("Content-Disposition", 'attachment; filename="myur-urcap-%s.jar"' % version)])


class Server(ThreadingHTTPServer):
    """Does the TLS handshake in the connection's own thread, so a slow client blocks no other."""
    context = None

    def finish_request(self, request, client_address):
        super().finish_request(self.context.wrap_socket(request, server_side=True), client_address)

    def handle_error(self, request, client_address):
        sys.stderr.write("fleet stand-in: connection from %s:%d failed: %s\n"
                         % (client_address[0], client_address[1], sys.exc_info()[1]))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the myUR fleet API (HTTPS, 127.0.0.1).")
    parser.add_argument("--port", type=int, default=40480)
    parser.add_argument("--release", action="append", default=[], metavar="VERSION",
                        help="hold this version (a built bundle jar); repeatable")
    args = parser.parse_args()
    for version in args.release:
        if not VERSION.fullmatch(version):
            parser.error("not a version: %s" % version)

    Handler.releases = Releases(args.release)
    Server.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    Server.context.load_cert_chain(os.path.join(HERE, "fleet-cert.pem"), os.path.join(HERE, "fleet-key.pem"))
    server = Server(("127.0.0.1", args.port), Handler)

    def stop(signum, frame):
        raise KeyboardInterrupt

    signal.signal(signal.SIGTERM, stop)
    print("fleet stand-in ready https://127.0.0.1:%d versions=%s"
          % (server.server_address[1], ",".join(Handler.releases.versions())), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
