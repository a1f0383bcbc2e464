#!/usr/bin/env python3
"""Stand-in for the Universal Robots robot controller (a device: URControl and the servers it runs).

The URCap runs inside PolyScope next to the robot controller and reads the robot through three of the
controller's servers. Nothing of the controller is rebuilt here: this is a plain stand-in that lets the
project's code run on a machine with no robot. It simulates one small robot and serves, on 127.0.0.1 only:
- the primary interface (30001): a version message on connect, then 10 times a second a robot state message
  (robot mode, joint, tool, masterboard, cartesian, kinematics, configuration, force mode, additional info and
  calibration data), robot messages when the state changes (error codes, safety mode, runtime exceptions, key
  messages) and program state messages (global variables setup and update) for the running program's
  variables; the byte layouts are the ones read by infrastructure/sources/urcontrol/io/decoder;
- RTDE (30004): what RTDEDataStream sends: protocol version, output setup (answers the type of each field asked,
  or NOT_FOUND; the outputs served are those the repository asks for: timestamp, robot_mode, actual_q,
  actual_digital_input_bits, runtime_state) and start, then data packages of the set-up fields at the asked
  frequency;
- the dashboard server (29999): the text commands the project sends (robotmode, programstate, get loaded
  program, isProgramSaved) and those the tests send (power on/off, brake release, play, stop, unlock protective
  stop), answered in the controller's formats.
Every value is computed from the simulated state: while the program plays, the joints follow a slow periodic
path (the TCP pose is their forward kinematics), currents, voltages and temperatures follow the motion, the
IO bits follow the program's cycle and the program's variables change with each cycle and waypoint. Every
--fault-every cycles the program meets a fault, alternately a protective stop (released after 3 s) and a
runtime exception (the program is started again after 3 s). The loaded program is a real .urp file (gzip XML)
written under the run folder, with the installation's .variables file next to it.

    python3 stubs/controller/robot_controller.py [--ports-offset N] [--primary-port P] [--rtde-port P]
        [--dashboard-port P] [--run-dir DIR] [--start playing|stopped|power_off] [--cycle-seconds S]
        [--fault-every N]

A port given as 0 takes a free port. When all servers listen it prints one line and flushes:
    robot_controller ready primary=30001 rtde=30004 dashboard=29999 run_dir=...
SIGTERM (or SIGINT) stops it. Python 3, standard library only.
"""

import argparse
import collections
import gzip
import math
import os
import select
import signal
import socket
import socketserver
import struct
import sys
import threading
import time

HOST = "127.0.0.1"
PRIMARY_PORT, RTDE_PORT, DASHBOARD_PORT = 30001, 30004, 29999

VERSION = (5, 11, 0, 108249)  # major, minor, bugfix, build: the software the stand-in claims to be
BUILD_DATE = "12-11-2021, 09:43:10"

# primary interface message and package types
MESSAGE_TYPE_ROBOT_STATE = 16
MESSAGE_TYPE_ROBOT_MESSAGE = 20
MESSAGE_TYPE_PROGRAM_STATE_MESSAGE = 25
ROBOT_MODE_DATA, JOINT_DATA, TOOL_DATA, MASTERBOARD_DATA, CARTESIAN_INFO = 0, 1, 2, 3, 4
KINEMATICS_INFO, CONFIGURATION_DATA, FORCE_MODE_DATA, ADDITIONAL_INFO, CALIBRATION_DATA = 5, 6, 7, 8, 9
ROBOT_MESSAGE_VERSION, ROBOT_MESSAGE_SAFETY_MODE, ROBOT_MESSAGE_ERROR_CODE = 3, 5, 6
ROBOT_MESSAGE_KEY, ROBOT_MESSAGE_RUNTIME_EXCEPTION = 7, 10
GLOBAL_VARIABLES_SETUP, GLOBAL_VARIABLES_UPDATE = 0, 1
SOURCE_CONTROLLER = -2

# robot modes, safety modes, report levels, data types of message data
ROBOT_MODES = {-1: "NO_CONTROLLER", 0: "DISCONNECTED", 1: "CONFIRM_SAFETY", 2: "BOOTING", 3: "POWER_OFF",
               4: "POWER_ON", 5: "IDLE", 6: "BACKDRIVE", 7: "RUNNING"}
POWER_OFF, IDLE, RUNNING = 3, 5, 7
NORMAL, PROTECTIVE_STOP = 1, 3
LEVEL_INFO, LEVEL_WARNING, LEVEL_VIOLATION = 1, 2, 3
DATA_NONE, DATA_UNSIGNED = 0, 1
JOINT_RUNNING, JOINT_IDLE, JOINT_POWER_OFF = 253, 255, 239

# robot message codes the stand-in emits (their texts: channel/errorcodes-polyscope-messagecodes_translation)
CODE_PROTECTIVE_STOP = 209  # argument 1: collision, data: the joint
CODE_PROTECTIVE_STOP_RELEASED = 210
CODE_SAFETY_MODE_NORMAL = 211

# program variable type ids from protocol 5.9 on (the stand-in claims 5.11)
VAR_NONE, VAR_STRING, VAR_POSE, VAR_BOOL, VAR_INT, VAR_FLOAT, VAR_LIST = 0x00, 0x04, 0x0C, 0x0D, 0x0F, 0x10, 0x11
VAR_SEPARATOR = b"\n"

# UR5e kinematics (standard DH)
DH_A = [0.0, -0.425, -0.3922, 0.0, 0.0, 0.0]
DH_D = [0.1625, 0.0, 0.0, 0.1333, 0.0997, 0.0996]
DH_ALPHA = [math.pi / 2, 0.0, 0.0, math.pi / 2, -math.pi / 2, 0.0]
DH_THETA = [0.0] * 6

# the program's path: each joint swings around HOME
HOME = [0.0, -1.5708, 1.5708, -1.5708, -1.5708, 0.0]
AMPLITUDE = [0.45, 0.2, 0.3, 0.25, 0.3, 0.6]
PHASE = [0.0, 0.6, 1.2, 1.8, 2.4, 3.0]
AMBIENT = 28.0
HOLD_SECONDS = 3.0  # how long a protective stop or a stopped program lasts before the stand-in goes on


def forward_kinematics(q):
    """Returns the TCP pose (x, y, z, rx, ry, rz; rotation vector) of the joint positions q."""
    t = [[1.0, 0.0, 0.0, 0.0], [0.0, 1.0, 0.0, 0.0], [0.0, 0.0, 1.0, 0.0], [0.0, 0.0, 0.0, 1.0]]
    for i in range(6):
        ct, st = math.cos(q[i] + DH_THETA[i]), math.sin(q[i] + DH_THETA[i])
        ca, sa = math.cos(DH_ALPHA[i]), math.sin(DH_ALPHA[i])
        a = [[ct, -st * ca, st * sa, DH_A[i] * ct],
             [st, ct * ca, -ct * sa, DH_A[i] * st],
             [0.0, sa, ca, DH_D[i]],
             [0.0, 0.0, 0.0, 1.0]]
        t = [[sum(t[r][k] * a[k][c] for k in range(4)) for c in range(4)] for r in range(4)]
    return [t[0][3], t[1][3], t[2][3]] + rotation_vector(t)


def rotation_vector(r):
    cos_angle = max(-1.0, min(1.0, (r[0][0] + r[1][1] + r[2][2] - 1.0) / 2.0))
    angle = math.acos(cos_angle)
    if angle < 1e-9:
        return [0.0, 0.0, 0.0]
    if math.pi - angle < 1e-6:
        axis = [math.sqrt(max(0.0, (r[i][i] + 1.0) / 2.0)) for i in range(3)]
        if axis[0] > 1e-6:
            axis[1] = math.copysign(axis[1], r[0][1])
            axis[2] = math.copysign(axis[2], r[0][2])
        elif axis[1] > 1e-6:
            axis[2] = math.copysign(axis[2], r[1][2])
        return [angle * a for a in axis]
    s = 2.0 * math.sin(angle)
    return [angle * (r[2][1] - r[1][2]) / s, angle * (r[0][2] - r[2][0]) / s, angle * (r[1][0] - r[0][1]) / s]


def char_array(text):
    return text.encode("utf-8")


def package(package_type, body):
    return struct.pack(">iB", 5 + len(body), package_type) + body


def message(message_type, body):
    return struct.pack(">iB", 5 + len(body), message_type) + body


class EventLog:
    """Messages emitted on state changes; each primary client sends those after the sequence it has seen."""

    def __init__(self):
        self.lock = threading.Lock()
        self.events = collections.deque(maxlen=1000)
        self.seq = 0

    def add(self, data):
        with self.lock:
            self.seq += 1
            self.events.append((self.seq, data))

    def last(self):
        with self.lock:
            return self.seq

    def since(self, seq):
        with self.lock:
            return [(s, d) for s, d in self.events if s > seq]


class Robot:
    """The simulated robot, its loaded program and the program's variables."""

    def __init__(self, run_dir, start, cycle_seconds, fault_every):
        self.lock = threading.RLock()
        self.log = EventLog()
        self.started = time.monotonic()
        self.cycle_seconds = cycle_seconds
        self.fault_every = fault_every
        self.run_dir = run_dir
        self.programs_dir = os.path.join(run_dir, "programs")
        self.program_path = None
        self.program_saved = True
        self.robot_mode = POWER_OFF if start == "power_off" else RUNNING
        self.program_state = "PLAYING" if start == "playing" else "STOPPED"
        self.safety_mode = NORMAL
        self.speed_fraction = 1.0
        self.hold_until = None  # end of a protective stop or of the stop after a runtime exception
        self.program_time = 0.0
        self.run_cycles = 0
        self.cycles = 0
        self.good = 0
        self.bad = 0
        self.faults = 0
        self.protective_stops = 0
        self.step = 0
        self.last_ok = True
        self.cycle_pose = [0.0] * 6
        self.variables_defined = False
        self.q = [HOME[i] + AMPLITUDE[i] * math.sin(PHASE[i]) for i in range(6)]
        self.qd = [0.0] * 6
        self.qdd = [0.0] * 6
        self.q_target = list(self.q)
        self.current = [0.0] * 6
        self.t_motor = [AMBIENT + 0.4 * i for i in range(6)]
        self.board_temperature = 31.0
        self.tool_temperature = AMBIENT + 1.0
        self.write_program_files()
        self.load(os.path.join(self.programs_dir, "demo.urp"))
        if self.program_state == "PLAYING":
            self.start_program()

    # --- files of the loaded program ---------------------------------------------------------------------

    def write_program_files(self):
        os.makedirs(self.programs_dir, exist_ok=True)
        xml = ('<?xml version="1.0" encoding="UTF-8"?>\n'
               '<URProgram createdIn="%d.%d.%d" lastSavedIn="%d.%d.%d" name="demo" directory="%s" '
               'installation="default" installationRelativePath="default">\n'
               '  <children>\n'
               '    <MainProgram runOnlyOnce="false">\n'
               '      <children>\n'
               '        <Assignment variable="myur_cycles" expression="myur_cycles + 1"/>\n'
               '        <Move motionType="MoveJ"><children>\n'
               '          <Waypoint name="Pick"/><Waypoint name="Lift"/><Waypoint name="Place"/>'
               '<Waypoint name="Home"/>\n'
               '        </children></Move>\n'
               '      </children>\n'
               '    </MainProgram>\n'
               '  </children>\n'
               '</URProgram>\n') % (VERSION[:3] + VERSION[:3] + (self.programs_dir,))
        with gzip.open(os.path.join(self.programs_dir, "demo.urp"), "wb") as f:
            f.write(xml.encode("utf-8"))
        self.write_installation_variables()

    def write_installation_variables(self):
        path = os.path.join(self.programs_dir, "default.variables")
        tmp = path + ".tmp"
        with open(tmp, "w") as f:
            f.write("#Installation variables of default.installation\n")
            f.write("myur_station=3\n")
            f.write("myur_total_parts=%d\n" % (self.good + self.bad))
            f.write("myur_rejected_parts=%d\n" % self.bad)
        os.replace(tmp, path)

    def load(self, path):
        if not os.path.isfile(path):
            return False
        self.program_path = os.path.abspath(path)
        self.program_saved = True
        return True

    def program_name(self):
        return os.path.basename(self.program_path) if self.program_path else "<unnamed>"

    # --- robot messages ----------------------------------------------------------------------------------

    def timestamp(self):
        return int((time.monotonic() - self.started) * 1e6)

    def robot_message(self, robot_message_type, body):
        return message(MESSAGE_TYPE_ROBOT_MESSAGE,
                       struct.pack(">QbB", self.timestamp(), SOURCE_CONTROLLER, robot_message_type) + body)

    def version_message(self):
        name = b"URControl"
        return self.robot_message(ROBOT_MESSAGE_VERSION,
                                  struct.pack(">B", len(name)) + name
                                  + struct.pack(">BBii", VERSION[0], VERSION[1], VERSION[2], VERSION[3])
                                  + char_array(BUILD_DATE))

    def emit_error_code(self, code, argument, level, data_type, data, text):
        self.log.add(self.robot_message(ROBOT_MESSAGE_ERROR_CODE,
                                        struct.pack(">iiiBI", code, argument, level, data_type, data)
                                        + char_array(text)))

    def emit_safety_mode(self, code, argument, safety_mode, data_type, data):
        self.log.add(self.robot_message(ROBOT_MESSAGE_SAFETY_MODE,
                                        struct.pack(">iiBII", code, argument, safety_mode, data_type, data)))

    def emit_runtime_exception(self, line, column, text):
        self.log.add(self.robot_message(ROBOT_MESSAGE_RUNTIME_EXCEPTION,
                                        struct.pack(">ii", line, column) + char_array(text)))

    def emit_key(self, title, text):
        title = title.encode("utf-8")
        self.log.add(self.robot_message(ROBOT_MESSAGE_KEY,
                                        struct.pack(">iiB", 0, 0, len(title)) + title + char_array(text)))

    # --- program variables -------------------------------------------------------------------------------

    def variables(self):
        """(name, encoded value) of the program's globals, in declaration order."""
        part = "part-%04d" % self.cycles

        def string(s):
            b = s.encode("utf-8")
            return struct.pack(">BH", VAR_STRING, len(b)) + b

        return [
            ("_hidden_verificationVariable", struct.pack(">Bi", VAR_INT, 0)),
            ("myur_cycles", struct.pack(">Bi", VAR_INT, self.cycles)),
            ("myur_step", struct.pack(">Bi", VAR_INT, self.step)),
            ("myur_part", string(part)),
            ("myur_ok", struct.pack(">B?", VAR_BOOL, self.last_ok)),
            ("myur_cycle_time", struct.pack(">Bf", VAR_FLOAT, self.cycle_seconds / max(self.speed_fraction, 0.01))),
            ("myur_counts", struct.pack(">BH", VAR_LIST, 2) + struct.pack(">Bi", VAR_INT, self.good)
             + struct.pack(">Bi", VAR_INT, self.bad)),
            ("myur_pick_pose", struct.pack(">B6f", VAR_POSE, *self.cycle_pose)),
        ]

    def program_state_message(self, message_type, body):
        return message(MESSAGE_TYPE_PROGRAM_STATE_MESSAGE,
                       struct.pack(">QB", self.timestamp(), message_type) + struct.pack(">H", 0) + body)

    def variables_setup_message(self):
        names = "".join(name + "\n" for name, _ in self.variables())
        return self.program_state_message(GLOBAL_VARIABLES_SETUP, char_array(names))

    def variables_update_message(self):
        values = b"".join(value + VAR_SEPARATOR for _, value in self.variables())
        return self.program_state_message(GLOBAL_VARIABLES_UPDATE, values)

    def emit_variables(self, setup=False):
        if setup:
            self.log.add(self.variables_setup_message())
        self.log.add(self.variables_update_message())

    # --- program and power control (dashboard commands and the simulation) ----------------------------------

    def start_program(self):
        self.program_state = "PLAYING"
        self.program_time = 0.0
        self.run_cycles = 0  # cycles of this run; self.cycles counts them all
        self.step = 0
        self.cycle_pose = forward_kinematics(self.q)
        self.variables_defined = True
        self.emit_key("PROGRAM_XXX_STARTED", self.program_name()[:-4] if self.program_path else "")
        self.emit_variables(setup=True)

    def stop_program(self):
        if self.program_state != "STOPPED":
            self.program_state = "STOPPED"
            self.emit_key("PROGRAM_XXX_STOPPED", self.program_name()[:-4] if self.program_path else "")

    def power_on(self):
        if self.robot_mode == POWER_OFF:
            self.robot_mode = IDLE
            self.emit_error_code(0, 0, LEVEL_INFO, DATA_NONE, 0, "Robot powered on")

    def power_off(self):
        self.stop_program()
        self.hold_until = None
        if self.robot_mode != POWER_OFF:
            self.robot_mode = POWER_OFF
            self.emit_error_code(0, 0, LEVEL_INFO, DATA_NONE, 0, "Robot powered off")

    def brake_release(self):
        if self.robot_mode == IDLE:
            self.robot_mode = RUNNING

    def release_protective_stop(self):
        if self.safety_mode == PROTECTIVE_STOP:
            self.safety_mode = NORMAL
            self.hold_until = None
            self.emit_safety_mode(CODE_SAFETY_MODE_NORMAL, 0, NORMAL, DATA_NONE, 0)
            self.emit_error_code(CODE_PROTECTIVE_STOP_RELEASED, 0, LEVEL_WARNING, DATA_UNSIGNED,
                                 self.protective_stops, "Protective stop released")
            if self.program_state == "PAUSED":
                self.program_state = "PLAYING"

    # --- simulation --------------------------------------------------------------------------------------

    def tick(self, dt):
        with self.lock:
            now = time.monotonic()
            if self.hold_until is not None and now >= self.hold_until:
                self.hold_until = None
                if self.safety_mode == PROTECTIVE_STOP:
                    self.release_protective_stop()
                elif self.program_state == "STOPPED" and self.robot_mode == RUNNING:
                    self.start_program()
            moving = (self.robot_mode == RUNNING and self.program_state == "PLAYING"
                      and self.safety_mode == NORMAL)
            if moving:
                self.advance_program(dt * self.speed_fraction)
            old_qd = list(self.qd)
            for i in range(6):
                if moving:
                    nq = self.q[i] + (self.q_target[i] - self.q[i]) * min(1.0, dt * 8.0)
                else:
                    nq = self.q[i] + self.qd[i] * dt * 0.2  # coming to a stop
                self.qd[i] = (nq - self.q[i]) / dt if dt > 0 else 0.0
                self.qdd[i] = (self.qd[i] - old_qd[i]) / dt if dt > 0 else 0.0
                self.q[i] = nq
            self.update_loads(dt)

    def advance_program(self, dt):
        self.program_time += dt
        phase = (self.program_time % self.cycle_seconds) / self.cycle_seconds
        for i in range(6):
            self.q_target[i] = HOME[i] + AMPLITUDE[i] * math.sin(2 * math.pi * phase + PHASE[i])
        step = int(phase * 4)
        run_cycles = int(self.program_time // self.cycle_seconds)
        changed = step != self.step
        self.step = step
        if run_cycles != self.run_cycles:
            self.run_cycles = run_cycles
            self.finish_cycle()
        elif changed:
            self.emit_variables()

    def finish_cycle(self):
        self.cycles += 1
        self.last_ok = (self.cycles % 5) != 0  # every fifth part is rejected
        if self.last_ok:
            self.good += 1
        else:
            self.bad += 1
        self.cycle_pose = forward_kinematics(self.q)
        self.write_installation_variables()
        self.emit_variables()
        if self.fault_every > 0 and self.cycles % self.fault_every == 0:
            self.faults += 1
            if self.faults % 2 == 1:
                self.protective_stops += 1
                joint = self.cycles % 6
                self.safety_mode = PROTECTIVE_STOP
                self.program_state = "PAUSED"
                self.hold_until = time.monotonic() + HOLD_SECONDS
                self.emit_safety_mode(CODE_PROTECTIVE_STOP, 1, PROTECTIVE_STOP, DATA_UNSIGNED, joint)
                self.emit_error_code(CODE_PROTECTIVE_STOP, 1, LEVEL_VIOLATION, DATA_UNSIGNED, joint,
                                     "Protective stop: collision detected by joint %d" % joint)
            else:
                self.emit_runtime_exception(27, 14, "Index out of bounds: myur_counts[%d], the list has 2 elements"
                                            % (2 + self.faults // 2))
                self.stop_program()
                self.hold_until = time.monotonic() + HOLD_SECONDS

    def update_loads(self, dt):
        powered = self.robot_mode != POWER_OFF
        released = self.robot_mode == RUNNING
        q = self.q
        gravity = [0.0,
                   3.2 * math.cos(q[1]) + 1.4 * math.cos(q[1] + q[2]),
                   1.4 * math.cos(q[1] + q[2]),
                   0.3 * math.cos(q[1] + q[2] + q[3]),
                   0.05 * math.sin(q[4]),
                   0.0]
        inertia = [1.1, 1.6, 0.8, 0.25, 0.2, 0.15]
        for i in range(6):
            if released:
                self.current[i] = gravity[i] + inertia[i] * self.qdd[i] * 0.1 + 0.4 * self.qd[i]
            else:
                self.current[i] = 0.0
            heat = AMBIENT + 0.4 * i + (6.0 * self.current[i] ** 2 if powered else 0.0)
            self.t_motor[i] += (heat - self.t_motor[i]) * min(1.0, dt / 90.0)
        self.board_temperature += ((36.0 if powered else 30.0) - self.board_temperature) * min(1.0, dt / 300.0)
        self.tool_temperature += ((AMBIENT + (4.0 if powered else 1.0)) - self.tool_temperature) * min(1.0, dt / 200.0)

    # --- values shared by the primary interface and RTDE -----------------------------------------------------

    def phase(self):
        return (self.program_time % self.cycle_seconds) / self.cycle_seconds

    def playing(self):
        return self.program_state == "PLAYING"

    def digital_output_bits(self):
        powered = self.robot_mode != POWER_OFF
        phase = self.phase()
        gripper = self.playing() and 0.25 <= phase < 0.75
        bits = 0
        bits |= (1 << 0) if gripper else 0  # DO0: gripper
        bits |= (1 << 1) if self.last_ok and self.variables_defined else 0  # DO1: last part good
        bits |= (1 << 2) if self.playing() else 0  # DO2: running lamp
        bits |= (1 << 8) if powered else 0  # CO0: robot powered
        bits |= (1 << 16) if gripper else 0  # TO0: gripper valve on the tool
        return bits

    def digital_input_bits(self):
        phase = self.phase()
        present = self.playing() and phase < 0.5
        closed = self.playing() and 0.3 <= phase < 0.8
        bits = 0
        bits |= (1 << 0) if present else 0  # DI0: part present
        bits |= (1 << 1) if closed else 0  # DI1: gripper closed
        bits |= (1 << 8) | (1 << 9)  # CI0, CI1: safeguard inputs closed
        bits |= (1 << 16) if closed else 0  # TI0: tool gripper sensor
        return bits

    def analog_inputs(self):
        t = time.monotonic() - self.started
        return 4.0 + 4.0 * self.phase() if self.playing() else 4.0, 2.5 + 0.5 * math.sin(t / 10.0)

    def analog_outputs(self):
        return (10.0 * self.speed_fraction if self.playing() else 0.0), 0.0

    def robot_current(self):
        if self.robot_mode == POWER_OFF:
            return 0.0
        return 0.6 + 0.35 * sum(abs(c) for c in self.current)

    def robot_voltage(self):
        return 48.0 - 0.05 * self.robot_current() if self.robot_mode != POWER_OFF else 0.0

    def io_current(self):
        return 0.04 + 0.012 * bin(self.digital_output_bits()).count("1")

    def joint_voltage(self, i):
        return 47.8 - 0.02 * abs(self.current[i]) if self.robot_mode != POWER_OFF else 0.0

    def joint_mode(self):
        return {POWER_OFF: JOINT_POWER_OFF, IDLE: JOINT_IDLE}.get(self.robot_mode, JOINT_RUNNING)

    def wrench(self):
        c = self.current
        return [2.0 * c[3], -2.0 * c[4], 9.81 * 0.2 + 1.5 * c[2], 0.1 * c[3], 0.1 * c[4], 0.1 * c[5]]

    # --- the robot state message ---------------------------------------------------------------------------

    def robot_state_message(self):
        with self.lock:
            powered = self.robot_mode != POWER_OFF
            running = self.playing()
            paused = self.program_state == "PAUSED"
            speed_scaling = 1.0 if running else 0.0
            body = package(ROBOT_MODE_DATA, struct.pack(
                ">Q???????bBdddB", self.timestamp(), True, True, powered, False,
                self.safety_mode == PROTECTIVE_STOP, running, paused, self.robot_mode, 0,
                self.speed_fraction, speed_scaling, 1.0, 0))
            joints = b""
            for i in range(6):
                joints += struct.pack(">dddffffB", self.q[i], self.q_target[i], self.qd[i], self.current[i],
                                      self.joint_voltage(i), self.t_motor[i], self.t_motor[i] + 3.0 + 0.5 * i,
                                      self.joint_mode())
            body += package(JOINT_DATA, joints)
            body += package(TOOL_DATA, struct.pack(
                ">BBddfBffB", 1, 1, 0.2 * self.phase(), 0.0, 24.0 if powered else 0.0, 24 if powered else 0,
                0.08 + (0.3 if self.digital_output_bits() & (1 << 16) else 0.0), self.tool_temperature,
                self.joint_mode()))
            ai0, ai1 = self.analog_inputs()
            ao0, ao1 = self.analog_outputs()
            body += package(MASTERBOARD_DATA, struct.pack(
                ">iiBBddBBddffffBBB", self.digital_input_bits(), self.digital_output_bits(), 1, 1, ai0, ai1,
                1, 1, ao0, ao1, self.board_temperature, self.robot_voltage(), self.robot_current(),
                self.io_current(), self.safety_mode, 0, 0) + struct.pack(">IBBB", 0, 0, 0, 0))
            body += package(CARTESIAN_INFO, struct.pack(">12d", *(forward_kinematics(self.q) + [0.0] * 6)))
            body += package(KINEMATICS_INFO, struct.pack(">6I", *[0x4B1D + i for i in range(6)])
                            + struct.pack(">24d", *(DH_THETA + DH_A + DH_D + DH_ALPHA)) + struct.pack(">I", 2))
            body += package(CONFIGURATION_DATA, self.configuration_data())
            wrench = self.wrench()
            dexterity = abs(math.sin(self.q[2]) * math.sin(self.q[4]))
            body += package(FORCE_MODE_DATA, struct.pack(">7d", *(wrench + [dexterity])))
            body += package(ADDITIONAL_INFO, struct.pack(">B??B", 0, False, False, 0))
            body += package(CALIBRATION_DATA, struct.pack(">6d", *wrench))
            return message(MESSAGE_TYPE_ROBOT_STATE, body)

    @staticmethod
    def configuration_data():
        data = b""
        for _ in range(6):
            data += struct.pack(">dd", -2 * math.pi, 2 * math.pi)
        for _ in range(6):
            data += struct.pack(">dd", math.pi, 40.0)
        data += struct.pack(">5d", 1.05, 1.4, 0.25, 1.2, 0.0)
        data += struct.pack(">24d", *(DH_A + DH_D + DH_ALPHA + DH_THETA))
        data += struct.pack(">iiii", 3, 2, 5, 2)  # masterboard version, controller box type, robot type, subtype
        return data


class PrimaryHandler(socketserver.BaseRequestHandler):
    """Primary interface: version message, then robot state at 10 Hz and the messages of state changes."""

    def handle(self):
        robot = self.server.robot
        conn = self.request
        conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        try:
            with robot.lock:
                seen = robot.log.last()
                greeting = robot.version_message()
                if robot.variables_defined:
                    greeting += robot.variables_setup_message() + robot.variables_update_message()
            conn.sendall(greeting)
            next_time = time.monotonic()
            while not self.server.stopping.is_set():
                data = robot.robot_state_message()
                for seq, event in robot.log.since(seen):
                    data += event
                    seen = seq
                conn.sendall(data)
                next_time += 0.1
                self.server.stopping.wait(max(0.0, next_time - time.monotonic()))
        except OSError:
            pass


# RTDE --------------------------------------------------------------------------------------------------------

RTDE_REQUEST_PROTOCOL_VERSION = 86  # 'V'
RTDE_DATA_PACKAGE = 85  # 'U'
RTDE_CONTROL_PACKAGE_SETUP_OUTPUTS = 79  # 'O'
RTDE_CONTROL_PACKAGE_START = 83  # 'S'

RTDE_PACK = {"INT32": ">i", "UINT32": ">I", "UINT64": ">Q", "DOUBLE": ">d", "VECTOR6D": ">6d"}


def rtde_fields():
    """RTDE output name -> (type, value of the robot), for the outputs the repository asks for
    (RTDEDataStreamTest's fields)."""
    def runtime_state(r):
        return {"PLAYING": 2, "PAUSED": 4}.get(r.program_state, 1)

    return {
        "timestamp": ("DOUBLE", lambda r: time.monotonic() - r.started),
        "actual_q": ("VECTOR6D", lambda r: r.q),
        "actual_digital_input_bits": ("UINT64", lambda r: r.digital_input_bits()),
        "robot_mode": ("INT32", lambda r: r.robot_mode),
        "runtime_state": ("UINT32", runtime_state),
    }


RTDE_FIELDS = rtde_fields()


class RtdeHandler(socketserver.BaseRequestHandler):
    """RTDE: answers the control packages and streams data packages of the set-up outputs."""

    def send(self, package_type, payload=b""):
        self.request.sendall(struct.pack(">HB", 3 + len(payload), package_type) + payload)

    def handle(self):
        robot = self.server.robot
        conn = self.request
        conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        buf = b""
        protocol = 1
        outputs = None  # (recipe id, [names], frequency)
        streaming = False
        next_time = None
        try:
            while not self.server.stopping.is_set():
                timeout = 0.2
                if streaming:
                    timeout = max(0.0, next_time - time.monotonic())
                readable, _, _ = select.select([conn], [], [], timeout)
                if readable:
                    chunk = conn.recv(4096)
                    if not chunk:
                        return
                    buf += chunk
                    while len(buf) >= 3:
                        size, package_type = struct.unpack(">HB", buf[:3])
                        if size < 3:
                            return
                        if len(buf) < size:
                            break
                        payload, buf = buf[3:size], buf[size:]
                        if package_type == RTDE_REQUEST_PROTOCOL_VERSION:
                            asked = struct.unpack(">H", payload[:2])[0]
                            accepted = asked in (1, 2)
                            if accepted:
                                protocol = asked
                            self.send(RTDE_REQUEST_PROTOCOL_VERSION, struct.pack(">B", 1 if accepted else 0))
                        elif package_type == RTDE_CONTROL_PACKAGE_SETUP_OUTPUTS:
                            frequency = 125.0
                            if protocol >= 2:
                                frequency = struct.unpack(">d", payload[:8])[0]
                                payload = payload[8:]
                            names = payload.decode("utf-8").split(",")
                            types = [RTDE_FIELDS[n][0] if n in RTDE_FIELDS else "NOT_FOUND" for n in names]
                            recipe = 0 if "NOT_FOUND" in types else 1
                            if recipe:
                                outputs = (recipe, names, min(max(frequency, 0.1), 500.0))
                            self.send(RTDE_CONTROL_PACKAGE_SETUP_OUTPUTS,
                                      struct.pack(">B", recipe) + ",".join(types).encode("utf-8"))
                        elif package_type == RTDE_CONTROL_PACKAGE_START:
                            streaming = outputs is not None
                            next_time = time.monotonic()
                            self.send(RTDE_CONTROL_PACKAGE_START, struct.pack(">B", 1 if streaming else 0))
                        # other packages are taken without an answer
                if streaming and time.monotonic() >= next_time:
                    recipe, names, frequency = outputs
                    with robot.lock:
                        data = struct.pack(">B", recipe)
                        for n in names:
                            kind, value = RTDE_FIELDS[n]
                            v = value(robot)
                            data += struct.pack(RTDE_PACK[kind], *v) if isinstance(v, list) else \
                                struct.pack(RTDE_PACK[kind], v)
                    self.send(RTDE_DATA_PACKAGE, data)
                    next_time += 1.0 / frequency
                    if next_time < time.monotonic() - 1.0:
                        next_time = time.monotonic()
        except OSError:
            pass


# dashboard server --------------------------------------------------------------------------------------------

class DashboardHandler(socketserver.StreamRequestHandler):
    """Dashboard server: one text command per line, one answer line each."""

    def handle(self):
        try:
            self.wfile.write(b"Connected: Universal Robots Dashboard Server\n")
            self.wfile.flush()
            for raw in self.rfile:
                command = raw.decode("utf-8", "replace").strip()
                if not command:
                    continue
                self.wfile.write((self.server.answer(command) + "\n").encode("utf-8"))
                self.wfile.flush()
                if self.server.stopping.is_set():
                    return
        except OSError:
            pass


def dashboard_answer(robot, command):
    """Returns the answer to a dashboard command."""
    lower = command.lower()
    with robot.lock:
        if lower == "robotmode":
            return "Robotmode: " + ROBOT_MODES[robot.robot_mode]
        if lower == "programstate":
            return "%s %s" % (robot.program_state, robot.program_name())
        if lower == "get loaded program":
            if robot.program_path is None:
                return "No program loaded"
            return "Loaded program: " + robot.program_path
        if lower == "isprogramsaved":
            return "%s %s" % ("true" if robot.program_saved else "false", robot.program_name())
        if lower == "power on":
            robot.power_on()
            return "Powering on"
        if lower == "power off":
            robot.power_off()
            return "Powering off"
        if lower == "brake release":
            robot.brake_release()
            return "Brake releasing"
        if lower == "play":
            if robot.program_path is None or robot.robot_mode != RUNNING or robot.safety_mode != NORMAL:
                return "Failed to execute: play"
            if robot.program_state == "STOPPED":
                robot.hold_until = None
                robot.start_program()
            return "Starting program"
        if lower == "stop":
            if robot.program_state == "STOPPED":
                return "Failed to execute: stop"
            robot.hold_until = None
            robot.stop_program()
            return "Stopped"
        if lower == "unlock protective stop":
            if robot.safety_mode != PROTECTIVE_STOP:
                return "Failed to execute: unlock protective stop"
            robot.release_protective_stop()
            return "Protective stop releasing"
    return "could not understand: '%s'" % command


# servers -----------------------------------------------------------------------------------------------------

class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True

    def __init__(self, port, handler, robot, stopping):
        self.robot = robot
        self.stopping = stopping
        super().__init__((HOST, port), handler)

    def answer(self, command):
        return dashboard_answer(self.robot, command)


def simulate(robot, stopping):
    last = time.monotonic()
    while not stopping.wait(0.02):
        now = time.monotonic()
        robot.tick(now - last)
        last = now


def project_root():
    return os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))


def main(argv=None):
    parser = argparse.ArgumentParser(description="Robot controller stand-in (primary interface, RTDE, dashboard)")
    parser.add_argument("--ports-offset", type=int, default=0, help="added to each default port")
    parser.add_argument("--primary-port", type=int)
    parser.add_argument("--rtde-port", type=int)
    parser.add_argument("--dashboard-port", type=int)
    parser.add_argument("--run-dir", default=os.path.join(os.environ.get("MYUR_RUN_DIR")
                                                          or os.path.join(project_root(), "run"), "controller"),
                        help="where the loaded program and the installation variables are written")
    parser.add_argument("--start", choices=["playing", "stopped", "power_off"], default="playing")
    parser.add_argument("--cycle-seconds", type=float, default=8.0, help="length of one program cycle")
    parser.add_argument("--fault-every", type=int, default=3,
                        help="cycles between faults (protective stop, runtime exception); 0: none")
    args = parser.parse_args(argv)

    stopping = threading.Event()
    robot = Robot(os.path.abspath(args.run_dir), args.start, args.cycle_seconds, args.fault_every)
    ports = [
        args.primary_port if args.primary_port is not None else PRIMARY_PORT + args.ports_offset,
        args.rtde_port if args.rtde_port is not None else RTDE_PORT + args.ports_offset,
        args.dashboard_port if args.dashboard_port is not None else DASHBOARD_PORT + args.ports_offset,
    ]
    servers = [Server(port, handler, robot, stopping)
               for port, handler in zip(ports, [PrimaryHandler, RtdeHandler, DashboardHandler])]

    def stop(signum, frame):
        stopping.set()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    threads = [threading.Thread(target=simulate, args=(robot, stopping), daemon=True)]
    threads += [threading.Thread(target=s.serve_forever, kwargs={"poll_interval": 0.2}, daemon=True)
                for s in servers]
    for t in threads:
        t.start()
    print("robot_controller ready primary=%d rtde=%d dashboard=%d run_dir=%s"
          % (servers[0].server_address[1], servers[1].server_address[1], servers[2].server_address[1],
             robot.run_dir), flush=True)
    while not stopping.wait(0.5):
        pass
    for s in servers:
        s.shutdown()
        s.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
