#!/usr/bin/env python3
# Stand-in for myUR's handle_vnc.py (shipped in the URCap's daemon folder on the robot, where it
# installs, removes, starts and stops the x11vnc VNC server). Run by VncInstaller as
#   handle_vnc.py <install dir> <progress file> <log file> <indicator file> <robot generation g3|g5>
#                 install_vnc|uninstall_vnc|enable_vnc|disable_vnc
# It writes the progress file (status line, fraction line; "IDLE" when done), appends to the log,
# creates (install_vnc) or removes (uninstall_vnc) the indicator file, and does the VNC work on the
# simulated robot: the x11vnc/libvncclient/libvncserver packages in $MYUR_RUN_DIR/os/dpkg.json (what
# `dpkg -S` answers from) and the server state in $MYUR_RUN_DIR/os/vnc.json (what the `x11vnc` and
# `pgrep` stand-ins answer from). Exit 0 on success, 1 on failure (enable_vnc before install_vnc),
# 2 on bad arguments. Touches nothing else.
import os
import sys


sys.dont_write_bytecode = True
# the simulated robot's state is kept by the OS command stand-ins beside this folder (stubs/bin)
sys.path.insert(0, os.path.join(os.path.dirname(os.path.dirname(os.path.realpath(__file__))), "bin"))
import _simos as sim

LIB = "/usr/lib/x86_64-linux-gnu/"
PACKAGES = {
    "libvncclient1": {"version": "0.9.11+dfsg-1.3", "files": [LIB + "libvncclient.so.1", LIB + "libvncclient.so.0.9.11"]},
    "libvncserver1": {"version": "0.9.11+dfsg-1.3", "files": [LIB + "libvncserver.so.1", LIB + "libvncserver.so.0.9.11"]},
    "x11vnc": {"version": "0.9.13-2", "files": ["/usr/bin/x11vnc", "/usr/share/man/man1/x11vnc.1.gz"]},
}
ACTIONS = ("install_vnc", "uninstall_vnc", "enable_vnc", "disable_vnc")


def stop_server():
    with sim.state("vnc") as vnc:
        vnc.update(running=False, autostart=False, pid=None, clients=[], viewonly=False)


def main(args):
    sim.log_command("handle_vnc.py", args)
    if len(args) != 6 or args[5] not in ACTIONS:
        sys.stderr.write("usage: handle_vnc.py <install dir> <progress file> <log file> <indicator file> "
                         "<generation> %s\n" % "|".join(ACTIONS))
        sys.exit(2)
    install_dir, progress_file, log_file, indicator, generation, action = args
    indicator_path = os.path.join(install_dir, indicator)
    job = sim.Job("handle_vnc", install_dir, progress_file, log_file)
    if generation not in ("g3", "g5"):
        job.failed("unknown robot generation '%s'" % generation)

    if action == "install_vnc":
        for n, name in enumerate(sorted(PACKAGES), 1):
            job.step("Installing %s" % name, 0.9 * n / len(PACKAGES))
            with sim.state("dpkg") as dpkg:
                dpkg["packages"][name] = PACKAGES[name]
        job.step("Writing installation indicator", 0.95)
        sim.write_file(indicator_path, "x11vnc %s\n" % PACKAGES["x11vnc"]["version"])
        job.done("VNC server installed")

    elif action == "uninstall_vnc":
        job.step("Stopping x11vnc", 0.1)
        stop_server()
        for n, name in enumerate(sorted(PACKAGES), 1):
            job.step("Removing %s" % name, 0.1 + 0.8 * n / len(PACKAGES))
            with sim.state("dpkg") as dpkg:
                dpkg["packages"].pop(name, None)
        if os.path.exists(indicator_path):
            os.remove(indicator_path)
        job.done("VNC server removed")

    elif action == "enable_vnc":
        job.step("Starting x11vnc", 0.5)
        if "x11vnc" not in sim.read_state("dpkg")["packages"]:
            job.failed("x11vnc is not installed", 0.5)
        with sim.state("vnc") as vnc:
            if not vnc["running"]:
                vnc.update(running=True, pid=os.getpid(), clients=[], viewonly=False)
            vnc["autostart"] = True
        job.done("x11vnc running on display :0, port 5900")

    else:
        job.step("Stopping x11vnc", 0.5)
        stop_server()
        job.done("x11vnc stopped")


main(sys.argv[1:])
