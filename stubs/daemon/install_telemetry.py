#!/usr/bin/env python3
# Stand-in for myUR's install_telemetry.py (shipped in the URCap's daemon folder on the robot, where it
# installs the Python 2.7 packages the myUR daemon needs). Run by TelemetryInstaller.installTelemetry as
#   install_telemetry.py INSTALL <install dir> <progress file> <log file> <indicator file>
#                        <reboot indicator path> <robot generation g3|g5> <PolyScope version>
# It writes the progress file (status line, fraction line; "IDLE" when done), appends to the log,
# records the packages in the simulated robot ($MYUR_RUN_DIR/os/pip.json, what `pip2.7 show`
# answers from) and creates the indicator file (a Java properties file with Software-Version).
# Exit 0 on success, 1 on failure, 2 on bad arguments. The simulated robot needs no OS reboot, so
# the reboot indicator is never written. Touches nothing else.
import os
import re
import sys


sys.dont_write_bytecode = True
# the simulated robot's state is kept by the OS command stand-ins beside this folder (stubs/bin)
sys.path.insert(0, os.path.join(os.path.dirname(os.path.dirname(os.path.realpath(__file__))), "bin"))
import _simos as sim

PACKAGES = [("azure-iot-device", "2.3.0"), ("azure-storage-blob", "12.7.1"),
            ("watchdog", "0.10.7"), ("pathtools", "0.1.2")]


def main(args):
    sim.log_command("install_telemetry.py", args)
    if len(args) != 8 or args[0] != "INSTALL":
        sys.stderr.write("usage: install_telemetry.py INSTALL <install dir> <progress file> <log file> "
                         "<indicator file> <reboot indicator> <generation> <software version>\n")
        sys.exit(2)
    _, install_dir, progress_file, log_file, indicator, _reboot_indicator, generation, version = args
    job = sim.Job("install_telemetry", install_dir, progress_file, log_file)
    job.step("Preparing installation", 0.05)
    if generation not in ("g3", "g5"):
        job.failed("unknown robot generation '%s'" % generation, 0.05)
    if not re.fullmatch(r"\d+\.\d+\.\d+", version):
        job.failed("unknown PolyScope version '%s'" % version, 0.05)

    for n, (package, package_version) in enumerate(PACKAGES, 1):
        job.step("Installing %s %s" % (package, package_version), 0.05 + 0.85 * n / len(PACKAGES))
        with sim.state("pip") as pip:
            pip["packages"][package] = package_version

    job.step("Writing installation indicator", 0.95)
    sim.write_file(os.path.join(install_dir, indicator),
                   "#myUR telemetry installed for %s, PolyScope %s\nSoftware-Version=%s\n" % (generation, version, version))
    job.done("myUR telemetry prerequisites installed")


main(sys.argv[1:])
