#!/usr/bin/env python3
# Stand-in for myUR's installUSBEthernetDriver.py (shipped in the URCap's daemon folder on the robot,
# where it installs or removes the kernel driver of the USB Ethernet adapter that becomes the
# usb_remote0 interface). Run by USBEthernetDriverInstaller as
#   installUSBEthernetDriver.py INSTALL|UNINSTALL <install dir> <progress file> <log file>
# It writes the progress file (status line, fraction line; "IDLE" when done), appends to the log and
# records the driver in the simulated robot ($MYUR_RUN_DIR/os/usb.json: with the driver installed and
# the adapter attached, the `ifconfig`/`ip` stand-ins show usb_remote0 with a DHCP address).
# Exit 0 on success, 2 on bad arguments. Touches nothing else.
import os
import sys


def _find_simos():
    here = os.path.dirname(os.path.realpath(__file__))
    folders = [os.path.join(os.path.dirname(here), "bin")] + os.environ.get("PATH", "").split(os.pathsep)
    for folder in folders:
        if folder and os.path.isfile(os.path.join(folder, "_simos.py")):
            return folder
    sys.stderr.write("stubs/bin/_simos.py not found (put stubs/bin on PATH)\n")
    sys.exit(2)


sys.dont_write_bytecode = True
sys.path.insert(0, _find_simos())
import _simos as sim

MODULE = "ax88179_178a"


def main(args):
    sim.log_command("installUSBEthernetDriver.py", args)
    if len(args) != 4 or args[0] not in ("INSTALL", "UNINSTALL"):
        sys.stderr.write("usage: installUSBEthernetDriver.py INSTALL|UNINSTALL <install dir> <progress file> <log file>\n")
        sys.exit(2)
    action, install_dir, progress_file, log_file = args
    job = sim.Job("installUSBEthernetDriver", install_dir, progress_file, log_file)
    if action == "INSTALL":
        job.step("Installing USB Ethernet driver %s" % MODULE, 0.3)
        job.step("Loading kernel module %s" % MODULE, 0.7)
        with sim.state("usb") as usb:
            mac, address = sim.usb_adapter_identity(sim.RUN_DIR + MODULE)
            usb.update(driver_installed=True, module=MODULE, mac=mac, address=address)
        job.done("USB Ethernet driver installed")
    else:
        job.step("Unloading kernel module %s" % MODULE, 0.3)
        job.step("Removing USB Ethernet driver %s" % MODULE, 0.7)
        with sim.state("usb") as usb:
            usb.update(driver_installed=False, module=None, mac=None, address=None)
        job.done("USB Ethernet driver removed")


main(sys.argv[1:])
