#!/usr/bin/env python3
# Stand-in for myUR's installUSBEthernetDriver.py (shipped in the URCap's daemon folder on the robot,
# where it installs or removes the kernel driver of the USB Ethernet adapter that becomes the
# usb_remote0 interface). Run by USBEthernetDriverInstaller as
#   installUSBEthernetDriver.py INSTALL|UNINSTALL <install dir> <progress file> <log file>
# It writes the progress file (status line, fraction line; "IDLE" when done), appends to the log and
# records the driver in the simulated robot ($MYUR_RUN_DIR/os/usb.json: with the driver installed (the
# adapter is always attached), the `ifconfig`/`ip` stand-ins show usb_remote0 with a DHCP address).
# Exit 0 on success, 2 on bad arguments. Touches nothing else.
import os
import sys


sys.dont_write_bytecode = True
# the simulated robot's state is kept by the OS command stand-ins beside this folder (stubs/bin)
sys.path.insert(0, os.path.join(os.path.dirname(os.path.dirname(os.path.realpath(__file__))), "bin"))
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
