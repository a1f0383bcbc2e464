# Simulated state of the robot's operating system, shared by the OS command stand-ins in
# stubs/bin (date, hwclock, timedatectl, dpkg, x11vnc, ...) and the install script stand-ins in
# stubs/daemon. Not a command itself. Nothing here touches this machine's clock, time zone,
# network or packages: the state lives in JSON files under $MYUR_RUN_DIR/os/
# (MYUR_RUN_DIR defaults to <project root>/run), and every call is recorded in
# $MYUR_RUN_DIR/os-commands.log as one line "<name> <args>".
#
#   os/clock.json  system clock offset to the real clock (seconds), hardware clock offset,
#                  NTP on/off, the applied time zone (what /etc/localtime would hold)
#   os/etc/timezone  the simulated /etc/timezone file
#   os/dpkg.json   installed Debian packages and their files
#   os/pip.json    installed Python (pip2.7) packages
#   os/vnc.json    x11vnc: running, auto-start, view-only, connected clients
#   os/usb.json    USB Ethernet adapter (always attached): driver installed, MAC and address

import contextlib
import datetime
import fcntl
import hashlib
import json
import os
import re
import shlex
import signal
import sys
import time
import zoneinfo

BIN_DIR = os.path.dirname(os.path.realpath(__file__))
PROJECT_ROOT = os.path.dirname(os.path.dirname(BIN_DIR))
RUN_DIR = os.environ.get("MYUR_RUN_DIR") or os.path.join(PROJECT_ROOT, "run")
OS_DIR = os.path.join(RUN_DIR, "os")
TIMEZONE_FILE = os.path.join(OS_DIR, "etc", "timezone")

# Behave like the commands they stand for when the reader goes away (`timedatectl | head`).
signal.signal(signal.SIGPIPE, signal.SIG_DFL)

DEFAULTS = {
    "clock": {"offset": 0.0, "rtc_offset": 0.0, "ntp": False, "zone": None},
    "dpkg": {"packages": {"tzdata": {"version": "2021a-0+deb9u1",
                                     "files": ["/usr/share/zoneinfo", "/usr/sbin/tzconfig"]}}},
    "pip": {"packages": {}},
    "vnc": {"running": False, "autostart": False, "pid": None, "viewonly": False, "clients": []},
    "usb": {"driver_installed": False, "module": None, "mac": None, "address": None},
}


def log_command(name, args):
    """Appends what a stand-in was asked to $MYUR_RUN_DIR/os-commands.log."""
    os.makedirs(RUN_DIR, exist_ok=True)
    line = (name + " " + shlex.join(args)).rstrip() + "\n"
    with open(os.path.join(RUN_DIR, "os-commands.log"), "a") as log:
        log.write(line)


def fail(name, message, status=1):
    sys.stderr.write("%s: %s\n" % (name, message))
    sys.exit(status)


@contextlib.contextmanager
def _locked():
    os.makedirs(OS_DIR, exist_ok=True)
    with open(os.path.join(OS_DIR, ".lock"), "a") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        yield


def _read(name):
    data = json.loads(json.dumps(DEFAULTS[name]))
    try:
        with open(os.path.join(OS_DIR, name + ".json")) as f:
            data.update(json.load(f))
    except FileNotFoundError:
        pass
    return data


def write_file(path, text):
    """Writes a file atomically (readers never see half of it)."""
    os.makedirs(os.path.dirname(path) or ".", exist_ok=True)
    tmp = "%s.%d.tmp" % (path, os.getpid())
    with open(tmp, "w") as f:
        f.write(text)
    os.replace(tmp, path)


def read_state(name):
    with _locked():
        return _read(name)


@contextlib.contextmanager
def state(name):
    """Read-modify-write of one state file under the lock: `with state("vnc") as vnc: ...`."""
    with _locked():
        data = _read(name)
        yield data
        write_file(os.path.join(OS_DIR, name + ".json"), json.dumps(data, indent=1, sort_keys=True) + "\n")


def exec_real(name, args):
    """Runs the machine's own command `name` (the next one on PATH after stubs/bin)."""
    for folder in os.environ.get("PATH", "").split(os.pathsep):
        if not folder or os.path.realpath(folder) == BIN_DIR:
            continue
        path = os.path.join(folder, name)
        if os.path.isfile(path) and os.access(path, os.X_OK):
            os.execv(path, [name] + args)
    fail(name, "command not found", 127)


# ---- time -----------------------------------------------------------------------------------

def _machine_zone():
    """The zone this machine runs in (read only), used to seed the simulated robot's zone."""
    try:
        with open("/etc/timezone") as f:
            name = f.read().strip()
        zoneinfo.ZoneInfo(name)
        return name
    except (OSError, ValueError, zoneinfo.ZoneInfoNotFoundError):
        return "Etc/UTC"


def valid_zone(name):
    if not name or name.startswith("/") or ".." in name:
        return False
    try:
        zoneinfo.ZoneInfo(name)
        return True
    except (ValueError, zoneinfo.ZoneInfoNotFoundError, IsADirectoryError, OSError):
        return False


def ensure_timezone_file():
    """Creates the simulated /etc/timezone on first use (a copy of this machine's zone)."""
    if not os.path.exists(TIMEZONE_FILE):
        write_file(TIMEZONE_FILE, _machine_zone() + "\n")
    return TIMEZONE_FILE


def clock():
    """The clock state, with the applied zone filled in."""
    with state("clock") as c:
        if not c["zone"]:
            with open(ensure_timezone_file()) as f:
                name = f.read().strip()
            c["zone"] = name if valid_zone(name) else "Etc/UTC"
        return dict(c)


def zone(c=None):
    return zoneinfo.ZoneInfo((c or clock())["zone"])


def now(c=None):
    """The simulated system time, in the simulated zone."""
    c = c or clock()
    return datetime.datetime.fromtimestamp(time.time() + c["offset"], zone(c))


def rtc_now(c=None):
    """The simulated hardware clock (kept in UTC, as on the robot)."""
    c = c or clock()
    return datetime.datetime.fromtimestamp(time.time() + c["rtc_offset"], datetime.timezone.utc)


def gmt_offset(dt):
    minutes = int(dt.utcoffset().total_seconds() // 60)
    sign = "+" if minutes >= 0 else "-"
    return "%s%02d%02d" % (sign, abs(minutes) // 60, abs(minutes) % 60)


_MONTHS = ["jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"]


def _zone_for_abbreviation(abbreviation, naive, zone_name):
    if abbreviation.upper() in ("UTC", "GMT", "UT", "Z"):
        return datetime.timezone.utc
    m = re.fullmatch(r"(?:GMT|UTC)?([+-])(\d{1,2}):?(\d{2})?", abbreviation)
    if m:
        delta = datetime.timedelta(hours=int(m.group(2)), minutes=int(m.group(3) or 0))
        return datetime.timezone(-delta if m.group(1) == "-" else delta)
    # The JVM writes the abbreviation of its default zone, which is the simulated zone;
    # other zones are tried in case the two differ.
    for name in [zone_name] + sorted(zoneinfo.available_timezones()):
        try:
            z = zoneinfo.ZoneInfo(name)
        except (ValueError, zoneinfo.ZoneInfoNotFoundError, OSError):
            continue
        for fold in (0, 1):
            dt = naive.replace(tzinfo=z, fold=fold)
            if dt.tzname() == abbreviation:
                return datetime.timezone(dt.utcoffset())
    return zoneinfo.ZoneInfo(zone_name)


def parse_date(text, c=None):
    """Parses the date form `date --set` is given: Java's Date.toString() ("Tue Mar 05 14:23:11 CET 2024").
    Returns an aware datetime; raises ValueError."""
    c = c or clock()
    s = text.strip()
    m = re.fullmatch(r"(?:[A-Za-z]{3},?\s+)?([A-Za-z]{3})[a-z]*\s+(\d{1,2})\s+(\d{1,2}):(\d{2}):(\d{2})"
                     r"\s+(\S+)\s+(\d{4})", s)
    if m:
        if m.group(1).lower() not in _MONTHS:
            raise ValueError(text)
        naive = datetime.datetime(int(m.group(7)), _MONTHS.index(m.group(1).lower()) + 1, int(m.group(2)),
                                  int(m.group(3)), int(m.group(4)), int(m.group(5)))
        return naive.replace(tzinfo=_zone_for_abbreviation(m.group(6), naive, c["zone"]))
    raise ValueError(text)


def set_system_time(dt):
    with state("clock") as c:
        c["offset"] = dt.timestamp() - time.time()


# ---- network ----------------------------------------------------------------------------------

def interfaces():
    """The robot's network interfaces: loopback, the controller's eth0 and, when the driver of the USB
    Ethernet adapter is installed, usb_remote0 (address from the simulated DHCP)."""
    result = [
        {"name": "lo", "flags": "UP,LOOPBACK,RUNNING", "flag_bits": 73, "mtu": 65536, "mac": None,
         "address": "127.0.0.1", "prefix": 8},
        {"name": "eth0", "flags": "UP,BROADCAST,RUNNING,MULTICAST", "flag_bits": 4163, "mtu": 1500,
         "mac": "00:30:d6:24:1c:5a", "address": "192.168.56.101", "prefix": 24},
    ]
    usb = read_state("usb")
    if usb["driver_installed"]:
        result.append({"name": "usb_remote0", "flags": "UP,BROADCAST,RUNNING,MULTICAST", "flag_bits": 4163,
                       "mtu": 1500, "mac": usb["mac"], "address": usb["address"], "prefix": 24})
    return result


def usb_adapter_identity(seed):
    """MAC and DHCP address of the USB Ethernet adapter, derived from a seed (stable per install)."""
    h = hashlib.sha256(seed.encode()).digest()
    mac = "00:0e:c6:%02x:%02x:%02x" % (h[0], h[1], h[2])
    return mac, "192.168.100.%d" % (2 + h[3] % 250)


def network_address(address, prefix):
    parts = [int(p) for p in address.split(".")]
    value = (parts[0] << 24 | parts[1] << 16 | parts[2] << 8 | parts[3]) & (0xffffffff << (32 - prefix))
    return ".".join(str(value >> s & 255) for s in (24, 16, 8, 0))


def netmask(prefix):
    value = 0xffffffff << (32 - prefix) & 0xffffffff
    return ".".join(str(value >> s & 255) for s in (24, 16, 8, 0))


def broadcast(address, prefix):
    parts = [int(p) for p in network_address(address, prefix).split(".")]
    value = (parts[0] << 24 | parts[1] << 16 | parts[2] << 8 | parts[3]) | (0xffffffff >> prefix)
    return ".".join(str(value >> s & 255) for s in (24, 16, 8, 0))


# ---- the install scripts' file protocol (stubs/daemon) -----------------------------------------

class Job:
    """Progress file and log of an install script run. The progress file holds two lines, a status
    and the progress as a fraction 0..1 (InstallationHelper.getJobState); "IDLE" means no job runs.
    The log is appended to <install dir>/<log file>."""

    def __init__(self, name, install_dir, progress_file, log_file):
        self.name = name
        self.progress_path = os.path.join(install_dir, progress_file)
        self.log_path = os.path.join(install_dir, log_file)
        self.step_seconds = float(os.environ.get("MYUR_STUB_STEP_SECONDS", "0.2"))
        os.makedirs(install_dir, exist_ok=True)

    def log(self, message):
        with open(self.log_path, "a") as f:
            f.write("%s %s: %s\n" % (datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S"), self.name, message))

    def step(self, status, fraction):
        write_file(self.progress_path, "%s\n%.2f\n" % (status, fraction))
        self.log(status)
        time.sleep(self.step_seconds)

    def done(self, message):
        self.log(message)
        write_file(self.progress_path, "IDLE\n1.00\n")
        sys.exit(0)

    def failed(self, message, fraction=0.0):
        self.log("FAILED: " + message)
        write_file(self.progress_path, "FAILED: %s\n%.2f\n" % (message, fraction))
        sys.exit(1)
