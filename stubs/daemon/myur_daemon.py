#!/usr/bin/env python3
"""Stand-in for the myUR daemon and the cloud behind it.

On the robot, PolyScope runs the bundle's own Python daemon (absent from the sources). The URCap talks to it by
XML-RPC on 127.0.0.1:40472/RPC2 through com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface, and the
daemon talks to Dorsatix's cloud (the fleet API, the IoT hub, the blob store, the remote-access tunnel end).
This file stands for both: it serves every method that TelemetryXmlRpcDaemonInterface calls, with the argument
and return types the Java side sends and parses, and it plays the cloud itself instead of reaching out:
- pairing: get_connection_string checks the device id (serial number + PIN) in the fleet URL against the PIN
  this process was started with and computes a connection string, or answers the PIN error text;
- telemetry: send_message appends each delivered batch to DATA_DIR/messages.jsonl and logs it;
- files: generate_service_file_for_usb writes SERVICE_DIR/<name>.zip, the upload calls read the files they are
  given and keep a copy under DATA_DIR/uploads/<serial>/;
- remote access and software update: recorded, answered from the state they build.
Every call (method, arguments, answer) is appended to DATA_DIR/calls.jsonl; the state is in DATA_DIR/state.json.
Python 3, standard library only. Binds 127.0.0.1 only and contacts nothing.

    python3 stubs/daemon/myur_daemon.py [--pin 123456] [--port 40472] [--data-dir DIR] [--service-dir DIR]
                                        [--min-polyscope X.Y.Z]
"""

import argparse
import base64
import datetime
import hashlib
import hmac
import io
import json
import logging
import os
import re
import shutil
import signal
import socketserver
import sys
import threading
import uuid
import zipfile
from urllib.parse import parse_qs, unquote, urlsplit
from xmlrpc.client import Fault
from xmlrpc.server import SimpleXMLRPCRequestHandler, SimpleXMLRPCServer

DEFAULT_PORT = 40472
DEFAULT_PIN = "123456"  # the pairing screen takes six digits

# Texts get_connection_string answers instead of a connection string; IotHubDeviceClient compares them with
# ErrorMessage.INCORRECT_PIN_CODE / INCOMPATIBLE_SOFTWARE_VERSION_PS517.getMessage() (equals).
INCORRECT_PIN_CODE = "Incorrect pin code"
INCOMPATIBLE_SOFTWARE_VERSION = "Incompatible software version"
# Fault texts that IotHubDeviceClient looks for (contains): a URL the daemon cannot open (-> NETWORK_TIMEOUT) and
# a credential the hub refuses because the robot's time zone disagrees with its offset (-> INCORRECT_TIMEZONE).
URLOPEN_ERROR = "<class 'urllib2.URLError'>:<urlopen error %s>"
NOT_AUTHORISED = "Connection Refused: not authorised."
# Fault texts that ServiceFileExportUtility / ApiServiceFileController look for (contains).
INSUFFICIENT_DISK_SPACE = "INSUFFICIENT_DISK_SPACE"

SERVICE_FILE_MARGIN = 1024 * 1024  # free space kept besides the service file itself
VNC_PORT = 5900  # what a remote-access tunnel forwards to on the robot
FIRST_TUNNEL_PORT = 42000  # remote ports the tunnel end hands out

LOG = logging.getLogger("myur_daemon")


def project_root():
    return os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))


def default_data_dir():
    run_dir = os.environ.get("MYUR_RUN_DIR") or os.path.join(project_root(), "run")
    return os.path.join(run_dir, "daemon")


def default_service_dir():
    # TelemetryInstaller keeps its files in /data/myUR/ on a robot and in /tmp/ elsewhere; so does this.
    if os.environ.get("MYUR_SERVICE_DIR"):
        return os.environ["MYUR_SERVICE_DIR"]
    return "/data/myUR/ur_service" if os.path.isdir("/data/myUR") else "/tmp/ur_service"


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="milliseconds")


def parse_version(text):
    match = re.fullmatch(r"(\d+)\.(\d+)\.(\d+)", text or "")
    return tuple(int(part) for part in match.groups()) if match else None


def parse_uuid(text):
    try:
        return str(uuid.UUID(text))
    except (ValueError, TypeError, AttributeError):
        raise Fault(1, "<class 'ValueError'>:badly formed correlation id %r" % (text,))


def parse_product_info(text):
    """ApplicationSettings.getProductInfo: softwareVersion=..;URCapVersion=..;timeZoneID=..;timeZoneOffset=.."""
    info = {}
    for part in (text or "").split(";"):
        if "=" in part:
            key, value = part.split("=", 1)
            info[key.strip()] = value.strip()
    return info


def zone_offset(zone_id, at):
    """The +hh:mm offset of a time zone id at a moment, or None where this machine does not know the zone."""
    try:
        import zoneinfo
        offset = at.astimezone(zoneinfo.ZoneInfo(zone_id)).utcoffset()
    except Exception:
        return None
    minutes = int(offset.total_seconds() // 60)
    sign = "+" if minutes >= 0 else "-"
    return "%s%02d:%02d" % (sign, abs(minutes) // 60, abs(minutes) % 60)


class Daemon:
    """The daemon's state and its XML-RPC methods (registered under their snake_case names)."""

    def __init__(self, pin, data_dir, service_dir, min_polyscope):
        self.pin = pin
        self.data_dir = data_dir
        self.service_dir = service_dir
        self.min_polyscope = min_polyscope
        self.lock = threading.RLock()
        self.paired = None  # what the last accepted pairing URL said
        self.connected = False
        self.product_info = {}
        self.listeners_url = None
        self.session_key = None
        self.messages_sent = 0
        self.access_answers = {}  # correlation id -> True/False
        self.tunnels = {}  # correlation id -> tunnel record
        self.software_update = None
        os.makedirs(self.data_dir, exist_ok=True)
        self.messages_file = os.path.join(self.data_dir, "messages.jsonl")
        self.calls_file = os.path.join(self.data_dir, "calls.jsonl")
        self.state_file = os.path.join(self.data_dir, "state.json")
        self.uploads_dir = os.path.join(self.data_dir, "uploads")
        self.write_state()

    # ----- bookkeeping -----

    def append_json(self, path, record):
        with open(path, "a", encoding="utf-8") as f:
            f.write(json.dumps(record, sort_keys=True) + "\n")

    def state(self):
        return {
            "pin": self.pin,
            "paired": self.paired,
            "connected": self.connected,
            "sessionKey": self.session_key,
            "productInfo": self.product_info,
            "listenersUrl": self.listeners_url,
            "messagesSent": self.messages_sent,
            "accessAnswers": self.access_answers,
            "tunnels": self.tunnels,
            "softwareUpdate": self.software_update,
            "serviceDir": self.service_dir,
        }

    def write_state(self):
        tmp = self.state_file + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.state(), f, indent=2, sort_keys=True)
        os.replace(tmp, self.state_file)

    def _dispatch(self, method, params):
        """SimpleXMLRPCServer calls this for every request: runs the method, records the call and its answer."""
        func = self.methods().get(method)
        record = {"ts": now_iso(), "method": method, "args": list(params)}
        with self.lock:
            try:
                if func is None:
                    raise Fault(1, '<class \'Exception\'>:method "%s" is not supported' % method)
                result = func(*params)
                record["result"] = result
                return result
            except Exception as e:
                fault = e if isinstance(e, Fault) else Fault(1, "<class '%s'>:%s" % (type(e).__name__, e))
                record["fault"] = fault.faultString
                LOG.warning("%s%r -> fault: %s", method, tuple(params), fault.faultString)
                raise fault
            finally:
                self.append_json(self.calls_file, record)
                self.write_state()

    def methods(self):
        return {
            "get_connection_string": self.get_connection_string,
            "connect_device_client": self.connect_device_client,
            "init_listeners": self.init_listeners,
            "send_message": self.send_message,
            "disconnect_device_client": self.disconnect_device_client,
            "send_allow_access_response": self.send_allow_access_response,
            "create_tunnel": self.create_tunnel,
            "close_remote_access_session": self.close_remote_access_session,
            "send_remote_access_client_connected_event": self.send_remote_access_client_connected_event,
            "start_software_update": self.start_software_update,
            "upload_urcap_logs": self.upload_urcap_logs,
            "upload_service_file": self.upload_service_file,
            "generate_service_file_for_usb": self.generate_service_file_for_usb,
        }

    def serial(self):
        return self.paired["serialNumber"] if self.paired else None

    # ----- pairing and the hub connection -----

    def get_connection_string(self, url):
        """String url (ApplicationSettings.getFleetAPIConnectURL) -> String: connection string or error text."""
        parts = urlsplit(url)
        if parts.scheme not in ("http", "https"):
            raise Fault(1, URLOPEN_ERROR % ("unknown url type: %s" % (parts.scheme or url)))
        if not parts.hostname:
            raise Fault(1, URLOPEN_ERROR % "no host given")
        # /api/robots/[{softwareVersion}/]{urcapVersion}/{serialNumber}{pin}/deviceConnectionString
        segments = parts.path.split("/")
        if (len(segments) not in (6, 7) or segments[1:3] != ["api", "robots"]
                or segments[-1] != "deviceConnectionString"):
            raise Fault(1, "<class 'urllib2.HTTPError'>:HTTP Error 404: Not Found")
        software_version = unquote(segments[3]) if len(segments) == 7 else None
        urcap_version = unquote(segments[-3])
        device_id = unquote(segments[-2])

        serial_number = device_id[:-len(self.pin)] if device_id.endswith(self.pin) else ""
        self.paired = None  # a refused request leaves nothing to connect with
        self.connected = False
        if not serial_number:
            LOG.info("pairing refused for device id %r: PIN does not match", device_id)
            return INCORRECT_PIN_CODE
        if software_version is not None:
            version = parse_version(software_version)
            if version is None or (self.min_polyscope and version < self.min_polyscope):
                LOG.info("pairing refused for %s: PolyScope %s is not supported", serial_number, software_version)
                return INCOMPATIBLE_SOFTWARE_VERSION

        key = base64.b64encode(hmac.new(self.pin.encode(), device_id.encode(), hashlib.sha256).digest()).decode()
        hub = parts.hostname
        self.paired = {
            "serialNumber": serial_number,
            "deviceId": device_id,
            "softwareVersion": software_version,
            "urcapVersion": urcap_version,
            "fleetHost": hub,
            "pairedAt": now_iso(),
        }
        LOG.info("paired %s (PolyScope %s, URCap %s)", serial_number, software_version, urcap_version)
        return "HostName=%s;DeviceId=%s;SharedAccessKey=%s" % (hub, device_id, key)

    def connect_device_client(self, product_info):
        """String productInfo -> Boolean: True once connected with the credential of the last pairing."""
        if not self.paired:
            LOG.info("connect refused: no connection string was handed out")
            return False
        info = parse_product_info(product_info)
        zone_id, offset = info.get("timeZoneID"), info.get("timeZoneOffset")
        if zone_id and offset:
            expected = zone_offset(zone_id, datetime.datetime.now(datetime.timezone.utc))
            if expected is not None and expected != offset:
                # the robot's clock is read in the wrong zone: its access token is dated wrongly
                self.connected = False
                raise Fault(1, "<class 'ConnectionFailedError'>:%s (time zone %s is %s, robot says %s)"
                            % (NOT_AUTHORISED, zone_id, expected, offset))
        self.product_info = info
        self.connected = True
        self.session_key = str(uuid.uuid4())
        LOG.info("device client %s connected (%s)", self.paired["deviceId"], product_info)
        return True

    def init_listeners(self, base_url):
        """String URCap-update URL -> Boolean (Java ignores it): listeners are up on a connected client."""
        if not self.connected:
            raise Fault(1, "<class 'ClientError'>:device client is not connected")
        self.listeners_url = base_url
        LOG.info("listeners initialised, URCap update check URL %s", base_url)
        return True

    def disconnect_device_client(self):
        """() -> Boolean: True when a connected client was disconnected."""
        was_connected = self.connected
        self.connected = False
        self.session_key = None
        self.listeners_url = None
        LOG.info("device client disconnected" if was_connected else "disconnect: client was not connected")
        return was_connected

    def send_message(self, message):
        """String JSON batch (IotChannelSink) -> Boolean (Java only waits for it): delivered to the hub."""
        if not self.connected:
            raise Fault(1, "<class 'ClientError'>:device client is not connected")
        try:
            payload = json.loads(message)
        except ValueError as e:
            raise Fault(1, "<class 'ValueError'>:message is not JSON: %s" % e)
        self.messages_sent += 1
        self.append_json(self.messages_file, {
            "seq": self.messages_sent,
            "receivedAt": now_iso(),
            "deviceId": self.paired["deviceId"],
            "bytes": len(message.encode("utf-8")),
            "message": payload,
        })
        keys = sorted(payload) if isinstance(payload, dict) else type(payload).__name__
        LOG.info("message %d delivered (%d bytes): %s", self.messages_sent, len(message.encode("utf-8")), keys)
        return True

    # ----- remote access -----

    def send_allow_access_response(self, correlation_id, accepted):
        """String correlationId, String "true"/"false" -> Boolean (Java ignores it): the user's answer."""
        correlation_id = parse_uuid(correlation_id)
        if accepted not in ("true", "false"):
            raise Fault(1, "<class 'ValueError'>:accepted must be true or false, not %r" % (accepted,))
        self.access_answers[correlation_id] = accepted == "true"
        LOG.info("remote access %s %s", correlation_id, "accepted" if accepted == "true" else "rejected")
        return True

    def create_tunnel(self, correlation_id, domain):
        """String correlationId, String domain -> Boolean: tunnel is open.

        A tunnel opens only for a request the user accepted; the remote port is the lowest free one."""
        correlation_id = parse_uuid(correlation_id)
        if not self.access_answers.get(correlation_id):
            LOG.info("tunnel %s refused: the request was not accepted", correlation_id)
            return False
        if not re.fullmatch(r"[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:\d+)?", domain or ""):
            LOG.info("tunnel %s refused: bad domain %r", correlation_id, domain)
            return False
        tunnel = self.tunnels.get(correlation_id)
        if tunnel and tunnel["open"]:
            return True
        used = set(t["remotePort"] for t in self.tunnels.values() if t["open"])
        port = FIRST_TUNNEL_PORT
        while port in used:
            port += 1
        self.tunnels[correlation_id] = {
            "domain": domain,
            "remotePort": port,
            "localPort": VNC_PORT,
            "open": True,
            "clientConnected": False,
            "openedAt": now_iso(),
        }
        LOG.info("tunnel %s open: %s:%d -> 127.0.0.1:%d", correlation_id, domain, port, VNC_PORT)
        return True

    def close_remote_access_session(self, correlation_id):
        """String correlationId -> Boolean (Java ignores it): True when an open tunnel was closed."""
        correlation_id = parse_uuid(correlation_id)
        tunnel = self.tunnels.get(correlation_id)
        if not tunnel or not tunnel["open"]:
            LOG.info("close %s: no open tunnel", correlation_id)
            return False
        tunnel["open"] = False
        tunnel["closedAt"] = now_iso()
        LOG.info("tunnel %s closed", correlation_id)
        return True

    def send_remote_access_client_connected_event(self, correlation_id):
        """String correlationId -> Boolean (Java ignores it): True when it names an open tunnel."""
        correlation_id = parse_uuid(correlation_id)
        tunnel = self.tunnels.get(correlation_id)
        if not tunnel or not tunnel["open"]:
            LOG.info("client connected event for %s without an open tunnel", correlation_id)
            return False
        tunnel["clientConnected"] = True
        tunnel["clientConnectedAt"] = now_iso()
        LOG.info("remote client connected through tunnel %s", correlation_id)
        return True

    # ----- software update -----

    def start_software_update(self, new_version):
        """String version -> Boolean (Java ignores it; a fault is shown to the user): the update is scheduled."""
        version = parse_version(new_version)
        if version is None:
            raise Fault(1, "<class 'ValueError'>:not a software version: %r" % (new_version,))
        current = parse_version(self.product_info.get("softwareVersion"))
        if current is not None and version <= current:
            raise Fault(1, "<class 'ValueError'>:version %s is not newer than the installed %s"
                        % (new_version, self.product_info.get("softwareVersion")))
        self.software_update = {"version": new_version, "from": self.product_info.get("softwareVersion"),
                                "requestedAt": now_iso(), "status": "scheduled"}
        LOG.info("software update to %s scheduled", new_version)
        return True

    # ----- files -----

    def keep_upload(self, serial, file_name, data):
        folder = os.path.join(self.uploads_dir, re.sub(r"[^A-Za-z0-9._-]", "_", serial or "unknown"))
        os.makedirs(folder, exist_ok=True)
        target = os.path.join(folder, os.path.basename(file_name))
        with open(target, "wb") as f:
            f.write(data)
        return target

    def upload_urcap_logs(self, api_url, file_path):
        """String upload URL (getUploadLinkForFile), String zip path -> Boolean: the zip was uploaded.

        The Java side deletes the zip after the call, so it is read and kept here during the call."""
        query = parse_qs(urlsplit(api_url).query)
        serial = (query.get("serialNumber") or [self.serial()])[0]
        file_name = (query.get("fileName") or [os.path.basename(file_path)])[0]
        if not os.path.isfile(file_path):
            LOG.warning("log upload: %s does not exist", file_path)
            return False
        if not zipfile.is_zipfile(file_path):
            LOG.warning("log upload: %s is not a zip file", file_path)
            return False
        with open(file_path, "rb") as f:
            data = f.read()
        target = self.keep_upload(serial, file_name, data)
        with zipfile.ZipFile(file_path) as z:
            entries = z.namelist()
        LOG.info("log upload of %s (%d bytes, %d entries: %s) kept as %s", file_path, len(data), len(entries),
                 entries, target)
        return True

    def build_service_file(self, serial):
        """The service file's zip bytes: what this daemon knows and what it delivered."""
        buffer = io.BytesIO()
        with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as z:
            z.writestr("service_info.json", json.dumps({
                "serialNumber": serial,
                "generatedAt": now_iso(),
                "state": self.state(),
            }, indent=2, sort_keys=True))
            for name in ("messages.jsonl", "calls.jsonl", "daemon.log"):
                path = os.path.join(self.data_dir, name)
                if os.path.isfile(path):
                    z.write(path, "daemon/" + name)
        return buffer.getvalue()

    def generate_service_file_for_usb(self, name):
        """String name (ExportFileUtility.getServiceFileZipName) -> Boolean: SERVICE_DIR/<name>.zip is written."""
        base = os.path.basename(name or "")
        if not base:
            raise Fault(1, "<class 'ValueError'>:no service file name given")
        match = re.fullmatch(r"ur_service_(.*)_\d{4}-\d{2}-\d{2}_\d{2}-\d{2}-\d{2}", base)
        serial = match.group(1) if match else self.serial()
        data = self.build_service_file(serial)
        os.makedirs(self.service_dir, exist_ok=True)
        free = shutil.disk_usage(self.service_dir).free
        if free < len(data) + SERVICE_FILE_MARGIN:
            raise Fault(1, "<class 'Exception'>:%s: %d bytes needed, %d free in %s"
                        % (INSUFFICIENT_DISK_SPACE, len(data) + SERVICE_FILE_MARGIN, free, self.service_dir))
        target = os.path.join(self.service_dir, base + ".zip")
        with open(target, "wb") as f:
            f.write(data)
        LOG.info("service file written: %s (%d bytes)", target, len(data))
        return True

    def upload_service_file(self):
        """() -> Boolean: a service file is generated and uploaded for the paired robot."""
        serial = self.serial()
        if not serial:
            raise Fault(1, "<class 'ValueError'>:robot is not paired: no serial number to upload for")
        if not self.connected:
            raise Fault(1, "<class 'ClientError'>:device client is not connected")
        file_name = "ur_service_%s_%s.zip" % (serial, datetime.datetime.now().strftime("%Y-%m-%d_%H-%M-%S"))
        data = self.build_service_file(serial)
        target = self.keep_upload(serial, file_name, data)
        LOG.info("service file uploaded: %s (%d bytes)", target, len(data))
        return True


class RequestHandler(SimpleXMLRPCRequestHandler):
    rpc_paths = ("/RPC2",)

    def log_message(self, fmt, *args):
        LOG.debug("%s %s", self.address_string(), fmt % args)


class Server(socketserver.ThreadingMixIn, SimpleXMLRPCServer):
    daemon_threads = True


def main(argv=None):
    parser = argparse.ArgumentParser(description="Stand-in for the myUR daemon (XML-RPC on 127.0.0.1/RPC2).")
    parser.add_argument("--pin", default=os.environ.get("MYUR_PIN", DEFAULT_PIN),
                        help="the pairing PIN the cloud accepts (env MYUR_PIN, default %s)" % DEFAULT_PIN)
    parser.add_argument("--port", type=int, default=int(os.environ.get("MYUR_DAEMON_PORT", DEFAULT_PORT)))
    parser.add_argument("--data-dir", default=default_data_dir(),
                        help="where messages.jsonl, calls.jsonl, state.json, daemon.log and uploads/ go")
    parser.add_argument("--service-dir", default=default_service_dir(),
                        help="where generate_service_file_for_usb writes <name>.zip (env MYUR_SERVICE_DIR)")
    parser.add_argument("--min-polyscope", default=os.environ.get("MYUR_MIN_POLYSCOPE"),
                        help="lowest PolyScope version X.Y.Z the cloud pairs (default: any)")
    args = parser.parse_args(argv)
    if not args.pin:
        parser.error("the PIN must not be empty")
    min_polyscope = None
    if args.min_polyscope:
        min_polyscope = parse_version(args.min_polyscope)
        if min_polyscope is None:
            parser.error("--min-polyscope must be X.Y.Z")

    os.makedirs(args.data_dir, exist_ok=True)
    formatter = logging.Formatter("%(asctime)s %(levelname)s %(message)s")
    for handler in (logging.FileHandler(os.path.join(args.data_dir, "daemon.log"), encoding="utf-8"),
                    logging.StreamHandler(sys.stderr)):
        handler.setFormatter(formatter)
        LOG.addHandler(handler)
    LOG.setLevel(logging.INFO)

    daemon = Daemon(args.pin, args.data_dir, args.service_dir, min_polyscope)
    server = Server(("127.0.0.1", args.port), requestHandler=RequestHandler, logRequests=False,
                    allow_none=True, use_builtin_types=False)
    server.register_instance(daemon)

    stop = threading.Event()
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda signum, frame: stop.set())
    thread = threading.Thread(target=server.serve_forever, name="xmlrpc", daemon=True)
    thread.start()
    port = server.server_address[1]
    LOG.info("PIN %s, data in %s, service files in %s", args.pin, args.data_dir, args.service_dir)
    print("myUR daemon stand-in listening on 127.0.0.1:%d" % port, flush=True)
    while not stop.wait(1.0):
        pass
    LOG.info("stopping")
    server.shutdown()
    server.server_close()
    return 0

if __name__ == "__main__":
    sys.exit(main())
