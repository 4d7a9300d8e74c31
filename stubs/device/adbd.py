#!/usr/bin/env python3
# Stand-in for the car's head unit as the app reaches it: the unit's adbd on 127.0.0.1:5555.
# It speaks ADB's wire protocol as the dadb 1.2.10 client expects (CNXN with
# features=shell_v2,cmd; shell v2 streams whose exit packet always comes before CLSE; `sync:`
# push answered with an 8-byte OKAY; stdin packets fed to the command) and runs every shell
# command in a real shell inside a sandbox that plays the unit: Debian's busybox-static as
# /bin/sh in a chroot of its own (--root), in its own pid, mount and network namespaces (one
# `unshare` at start, `nsenter` per command). /system/bin there holds small stand-ins for the
# unit's tools (stubs/device/system/bin), answering from state files (stubs/device/state, kept
# in /data/device inside the unit). Needs root (unshare/nsenter/chroot); Python 3 stdlib only.
#
#   start: python3 stubs/device/adbd.py [--port 5555] [--root /tmp/wolfos-device] [--reset] &
#   stop:  python3 stubs/device/adbd.py --stop [--root /tmp/wolfos-device]   (or kill its pid)
import argparse
import os
import shutil
import signal
import socket
import struct
import subprocess
import sys
import threading
import time

HERE = os.path.dirname(os.path.abspath(__file__))

A_CNXN = 0x4E584E43
A_OPEN = 0x4E45504F
A_OKAY = 0x59414B4F
A_CLSE = 0x45534C43
A_WRTE = 0x45545257
A_AUTH = 0x48545541

VERSION = 0x01000001
MAX_DATA = 1024 * 1024
CHUNK = 64 * 1024
BANNER = b"device::ro.product.name=wolfos_unit;ro.product.model=HeadUnit;ro.product.device=unit;features=shell_v2,cmd\0"

# shell protocol v2 packet ids
ID_STDIN, ID_STDOUT, ID_STDERR, ID_EXIT, ID_CLOSE_STDIN, ID_WINDOW = 0, 1, 2, 3, 3, 5

DEVICE_PATH = "/system/bin:/system/xbin:/bin"
DEVICE_ENV = {
    "PATH": DEVICE_PATH,
    "HOME": "/",
    "USER": "shell",
    "TMPDIR": "/data/local/tmp",
    "ANDROID_DATA": "/data",
    "ANDROID_ROOT": "/system",
    "EXTERNAL_STORAGE": "/sdcard",
}

LOG_LOCK = threading.Lock()
ROOT = None
PID1 = None


def log(msg):
    line = time.strftime("%H:%M:%S ") + msg
    with LOG_LOCK:
        with open(os.path.join(ROOT, "adbd.log"), "a") as f:
            f.write(line + "\n")


# ---------------------------------------------------------------- the unit's file system

INIT = """# pid 1 of the unit: starts adbd's own process (for `pidof adbd`) and reaps orphans.
trap '' TERM HUP INT
ip link set lo up 2>/dev/null
/sbin/adbd </dev/null >/dev/null 2>&1 &
[ -x /data/device/boot.sh ] && /data/device/boot.sh </dev/null >/dev/null 2>&1 &
while :; do sleep 5 & wait; done
"""

ADBD_PROC = """#!/bin/sh
# The unit's adbd as a process: only here so that `pidof adbd` finds it.
while :; do sleep 3600; done
"""


def build_root(base, reset):
    root = fs_of(base)
    if reset and os.path.isdir(root):
        kill_stale(base)
        shutil.rmtree(root)
    for d in ("bin", "sbin", "system/bin", "system/lib", "system/xbin", "sdcard", "data/local/tmp",
              "data/device/names", "dev", "proc", "tmp", "etc", "storage"):
        os.makedirs(os.path.join(root, d), exist_ok=True)
    os.chmod(os.path.join(root, "tmp"), 0o1777)
    os.chmod(os.path.join(root, "data/local/tmp"), 0o1777)
    busybox = os.path.join(root, "bin/busybox")
    shutil.copy2("/bin/busybox", busybox)
    applets = subprocess.run(["/bin/busybox", "--list"], capture_output=True, text=True).stdout.split()
    for a in applets:
        if a == "busybox":
            continue
        link = os.path.join(root, "bin", a)
        if not os.path.lexists(link):
            os.symlink("busybox", link)
    # The tool stand-ins: stubs/device/system/** -> /system/** (bin, lib, app), all executable.
    src_system = os.path.join(HERE, "system")
    for folder, _dirs, files in os.walk(src_system):
        target = os.path.join(root, "system", os.path.relpath(folder, src_system))
        os.makedirs(target, exist_ok=True)
        for name in files:
            dst = os.path.join(target, name)
            shutil.copyfile(os.path.join(folder, name), dst)
            os.chmod(dst, 0o755)
    state = os.path.join(HERE, "state")
    if os.path.isdir(state):
        for name in os.listdir(state):
            dst = os.path.join(root, "data/device", name)
            if not os.path.exists(dst):
                shutil.copyfile(os.path.join(state, name), dst)
                if name.endswith(".sh"):
                    os.chmod(dst, 0o755)
    # The unit's shared storage: stubs/device/sdcard/** -> /sdcard/**, files already there are kept.
    src_sdcard = os.path.join(HERE, "sdcard")
    for folder, _dirs, files in os.walk(src_sdcard):
        target = os.path.join(root, "sdcard", os.path.relpath(folder, src_sdcard))
        os.makedirs(target, exist_ok=True)
        for name in files:
            dst = os.path.join(target, name)
            if not os.path.exists(dst):
                shutil.copy2(os.path.join(folder, name), dst)
    for dev in ("null", "zero", "urandom", "random"):
        p = os.path.join(root, "dev", dev)
        if not os.path.exists(p):
            open(p, "a").close()
    with open(os.path.join(root, "sbin/adbd"), "w") as f:
        f.write(ADBD_PROC)
    os.chmod(os.path.join(root, "sbin/adbd"), 0o755)
    with open(os.path.join(root, "init.sh"), "w") as f:
        f.write(INIT)
    if not os.path.lexists(os.path.join(root, "system/bin/sh")):
        os.symlink("/bin/busybox", os.path.join(root, "system/bin/sh"))
    with open(os.path.join(root, "etc/passwd"), "w") as f:
        f.write("root:x:0:0:root:/:/bin/sh\nshell:x:2000:2000:shell:/:/bin/sh\n")
    open(os.path.join(root, "data/local/tmp/device.log"), "a").close()
    return root


def fs_of(base):
    """The unit's own file system (the chroot) inside --root; the server's files sit beside it."""
    return os.path.join(base, "fs")


def kill_stale(root):
    """A sandbox left by a server that died without stopping it."""
    try:
        with open(os.path.join(root, "sandbox.pid")) as f:
            pid = int(f.read().strip())
        with open("/proc/%d/cmdline" % pid, "rb") as f:
            if b"init.sh" in f.read():
                os.kill(pid, signal.SIGKILL)
    except (OSError, ValueError):
        pass


def start_sandbox(base):
    root = fs_of(base)
    mounts = "mount -t proc proc '{r}/proc'".format(r=root)
    for dev in ("null", "zero", "urandom", "random"):
        mounts += " && mount --bind /dev/{d} '{r}/dev/{d}'".format(d=dev, r=root)
    script = mounts + " && exec chroot '{r}' /bin/sh /init.sh".format(r=root)
    unshare = subprocess.Popen(["unshare", "--pid", "--mount", "--net", "--fork", "/bin/sh", "-c", script],
                               stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE,
                               start_new_session=True)
    deadline = time.time() + 5
    while time.time() < deadline:
        try:
            with open("/proc/%d/task/%d/children" % (unshare.pid, unshare.pid)) as f:
                kids = f.read().split()
            if kids:
                pid = int(kids[0])
                with open("/proc/%d/cmdline" % pid, "rb") as f:
                    if b"init.sh" in f.read():
                        with open(os.path.join(base, "sandbox.pid"), "w") as f2:
                            f2.write(str(pid))
                        return unshare, pid
        except OSError:
            pass
        if unshare.poll() is not None:
            break
        time.sleep(0.05)
    err = unshare.stderr.read().decode(errors="replace") if unshare.poll() is not None else ""
    raise SystemExit("adbd.py: the sandbox did not start (needs root: unshare/nsenter/chroot): " + err)


def device_command(argv):
    return ["nsenter", "-t", str(PID1), "-p", "-m", "-n", "-r", "-w"] + argv


# busybox sh runs its applets before PATH; /system/lib/applets.sh defines a function for each
# /system/bin stand-in named like an applet, so the stand-in wins in the command's own shell.
PRELUDE = "[ -r /system/lib/applets.sh ] && . /system/lib/applets.sh\n"


def spawn(cmd, stdin=subprocess.PIPE):
    return subprocess.Popen(device_command(["/bin/sh", "-c", PRELUDE + cmd]), stdin=stdin, stdout=subprocess.PIPE,
                            stderr=subprocess.PIPE, env=DEVICE_ENV, start_new_session=True)


# ---------------------------------------------------------------- wire protocol

class Connection:
    def __init__(self, sock):
        self.sock = sock
        self.send_lock = threading.Lock()
        self.streams = {}
        self.next_id = 1
        self.lock = threading.Lock()

    def send(self, cmd, arg0, arg1, data=b""):
        header = struct.pack("<6I", cmd, arg0, arg1, len(data), sum(data) & 0xFFFFFFFF, cmd ^ 0xFFFFFFFF)
        with self.send_lock:
            self.sock.sendall(header + data)

    def recv_exact(self, n):
        buf = b""
        while len(buf) < n:
            part = self.sock.recv(n - len(buf))
            if not part:
                raise EOFError()
            buf += part
        return buf

    def read_packet(self):
        cmd, arg0, arg1, length, _sum, _magic = struct.unpack("<6I", self.recv_exact(24))
        data = self.recv_exact(length) if length else b""
        return cmd, arg0, arg1, data

    def serve(self):
        try:
            while True:
                cmd, arg0, arg1, data = self.read_packet()
                if cmd == A_CNXN:
                    self.send(A_CNXN, VERSION, MAX_DATA, BANNER)
                elif cmd == A_AUTH:
                    # Never asked for; accept whatever comes.
                    self.send(A_CNXN, VERSION, MAX_DATA, BANNER)
                elif cmd == A_OPEN:
                    self.open(arg0, data.rstrip(b"\0").decode("utf-8", "replace"))
                elif cmd == A_WRTE:
                    stream = self.streams.get(arg1)
                    self.send(A_OKAY, arg1, arg0)
                    if stream:
                        stream.on_data(data)
                elif cmd == A_CLSE:
                    stream = self.streams.pop(arg1, None)
                    if stream:
                        stream.on_close()
                # OKAY from the client: no flow control here.
        except (EOFError, OSError):
            pass
        finally:
            for stream in list(self.streams.values()):
                stream.on_close()
            self.streams.clear()
            try:
                self.sock.close()
            except OSError:
                pass

    def open(self, remote_id, service):
        with self.lock:
            local_id = self.next_id
            self.next_id += 1
        if service.startswith("shell,v2,raw:") or service.startswith("shell,v2:"):
            stream = ShellStream(self, local_id, remote_id, service.split(":", 1)[1], v2=True)
        elif service.startswith("shell:"):
            stream = ShellStream(self, local_id, remote_id, service[len("shell:"):], v2=False)
        elif service == "sync:":
            stream = SyncStream(self, local_id, remote_id)
        else:
            log("refused service " + service)
            self.send(A_CLSE, 0, remote_id)
            return
        self.streams[local_id] = stream
        self.send(A_OKAY, local_id, remote_id)
        stream.start()

    def write(self, local_id, remote_id, data):
        if local_id in self.streams:
            self.send(A_WRTE, local_id, remote_id, data)

    def close(self, local_id, remote_id):
        if self.streams.pop(local_id, None) is not None:
            self.send(A_CLSE, local_id, remote_id)


class ShellStream:
    def __init__(self, conn, local_id, remote_id, command, v2):
        self.conn, self.local_id, self.remote_id = conn, local_id, remote_id
        self.command, self.v2 = command, v2
        self.pending = b""
        self.proc = None
        self.out_lock = threading.Lock()
        self.finished = False

    def start(self):
        log("shell: " + self.command)
        self.proc = spawn(self.command)
        readers = [threading.Thread(target=self.pump, args=(self.proc.stdout, ID_STDOUT), daemon=True),
                   threading.Thread(target=self.pump, args=(self.proc.stderr, ID_STDERR), daemon=True)]
        for r in readers:
            r.start()
        threading.Thread(target=self.wait, args=(readers,), daemon=True).start()

    def packet(self, kind, data):
        if not self.v2:
            return data if kind in (ID_STDOUT, ID_STDERR) else b""
        return struct.pack("<BI", kind, len(data)) + data

    def pump(self, pipe, kind):
        try:
            while True:
                data = os.read(pipe.fileno(), CHUNK)
                if not data:
                    break
                with self.out_lock:
                    if self.finished:
                        break
                    self.conn.write(self.local_id, self.remote_id, self.packet(kind, data))
        except OSError:
            pass

    def wait(self, readers):
        code = self.proc.wait()
        # A daemon started with `&` may still hold the pipes: give the output a moment, not forever.
        for r in readers:
            r.join(0.5)
        with self.out_lock:
            self.finished = True
            log("exit %d: %s" % (code, self.command))
            try:
                if self.v2:
                    self.conn.write(self.local_id, self.remote_id, self.packet(ID_EXIT, bytes([code & 0xFF])))
                self.conn.close(self.local_id, self.remote_id)
            except OSError:
                pass
        for pipe in (self.proc.stdout, self.proc.stderr):
            try:
                pipe.close()
            except OSError:
                pass

    def on_data(self, data):
        if not self.v2:
            self.feed(data)
            return
        self.pending += data
        while len(self.pending) >= 5:
            kind, length = struct.unpack("<BI", self.pending[:5])
            if len(self.pending) < 5 + length:
                break
            payload, self.pending = self.pending[5:5 + length], self.pending[5 + length:]
            if kind == ID_STDIN:
                self.feed(payload)
            elif kind == ID_CLOSE_STDIN:
                self.close_stdin()

    def feed(self, data):
        try:
            self.proc.stdin.write(data)
            self.proc.stdin.flush()
        except (OSError, ValueError):
            pass

    def close_stdin(self):
        try:
            self.proc.stdin.close()
        except (OSError, ValueError):
            pass

    def on_close(self):
        # The client hung up: a command still running ends with it (its whole process group).
        if self.proc and self.proc.poll() is None:
            log("closed by client, killing: " + self.command)
            try:
                os.killpg(self.proc.pid, signal.SIGKILL)
            except OSError:
                pass
        self.close_stdin()


class SyncStream:
    """`sync:` SEND/DATA/DONE (push) and QUIT."""

    def __init__(self, conn, local_id, remote_id):
        self.conn, self.local_id, self.remote_id = conn, local_id, remote_id
        self.buf = b""
        self.writer = None
        self.path = None

    def start(self):
        pass

    def reply(self, status, message=b""):
        self.conn.write(self.local_id, self.remote_id, status + struct.pack("<I", len(message)) + message)

    def on_data(self, data):
        self.buf += data
        while len(self.buf) >= 8:
            ident, length = self.buf[:4], struct.unpack("<I", self.buf[4:8])[0]
            if ident == b"DONE":
                self.buf = self.buf[8:]
                self.done()
                continue
            if ident == b"QUIT":
                self.buf = self.buf[8:]
                self.conn.close(self.local_id, self.remote_id)
                continue
            if len(self.buf) < 8 + length:
                break
            payload, self.buf = self.buf[8:8 + length], self.buf[8 + length:]
            if ident == b"SEND":
                self.send(payload.decode("utf-8", "replace"))
            elif ident == b"DATA":
                if self.writer:
                    try:
                        self.writer.stdin.write(payload)
                    except OSError:
                        pass
            else:
                self.reply(b"FAIL", b"unsupported sync request " + ident)

    def send(self, spec):
        path, _, mode = spec.rpartition(",")
        if not path:
            path, mode = spec, "33188"
        self.path = path
        perm = "%o" % (int(mode) & 0o7777) if mode.isdigit() else "644"
        log("push: %s (mode %s)" % (path, perm))
        script = 'mkdir -p "$(dirname "$1")" && cat > "$1" && chmod %s "$1"' % perm
        self.writer = subprocess.Popen(device_command(["/bin/sh", "-c", script, "sh", path]),
                                       stdin=subprocess.PIPE, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE,
                                       env=DEVICE_ENV, start_new_session=True)

    def done(self):
        if not self.writer:
            self.reply(b"FAIL", b"DONE without SEND")
            return
        self.writer.stdin.close()
        code = self.writer.wait()
        err = self.writer.stderr.read()
        self.writer = None
        if code == 0:
            self.reply(b"OKAY")
        else:
            self.reply(b"FAIL", err.strip() or ("cannot write " + self.path).encode())

    def on_close(self):
        if self.writer and self.writer.poll() is None:
            try:
                os.killpg(self.writer.pid, signal.SIGKILL)
            except OSError:
                pass


# ---------------------------------------------------------------- main

def stop(root):
    try:
        with open(os.path.join(root, "adbd.pid")) as f:
            pid = int(f.read().strip())
        os.kill(pid, signal.SIGTERM)
        for _ in range(50):
            os.kill(pid, 0)
            time.sleep(0.1)
    except (OSError, ValueError):
        pass
    kill_stale(root)


def main():
    global ROOT, PID1
    p = argparse.ArgumentParser(description="the car's head unit (its adbd) for the app")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=5555)
    p.add_argument("--root", default="/tmp/wolfos-device")
    p.add_argument("--reset", action="store_true", help="start from the seeded state")
    p.add_argument("--stop", action="store_true", help="stop a running stand-in of --root")
    p.add_argument("--exit-on-eof", action="store_true", help="stop when stdin closes (its starter died)")
    a = p.parse_args()
    ROOT = os.path.abspath(a.root)
    if a.stop:
        stop(ROOT)
        return
    os.makedirs(ROOT, exist_ok=True)
    build_root(ROOT, a.reset)
    kill_stale(ROOT)
    unshare, PID1 = start_sandbox(ROOT)

    def shutdown(*_):
        try:
            os.kill(PID1, signal.SIGKILL)
        except OSError:
            pass
        try:
            os.remove(os.path.join(ROOT, "adbd.pid"))
        except OSError:
            pass
        os._exit(0)

    signal.signal(signal.SIGTERM, shutdown)
    signal.signal(signal.SIGINT, shutdown)
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    try:
        server.bind((a.host, a.port))
    except OSError as e:
        print("adbd.py: cannot listen on %s:%d: %s" % (a.host, a.port, e), file=sys.stderr)
        shutdown()
    server.listen(16)
    with open(os.path.join(ROOT, "adbd.pid"), "w") as f:
        f.write(str(os.getpid()))
    log("listening on %s:%d, unit pid 1 = host pid %d" % (a.host, a.port, PID1))
    print("READY port=%d root=%s pid1=%d" % (a.port, ROOT, PID1), flush=True)
    threading.Thread(target=lambda: (unshare.wait(), log("the unit's pid 1 ended"), shutdown()),
                     daemon=True).start()
    if a.exit_on_eof:
        threading.Thread(target=lambda: (sys.stdin.buffer.read(), log("stdin closed"), shutdown()),
                         daemon=True).start()
    while True:
        sock, _ = server.accept()
        sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        threading.Thread(target=Connection(sock).serve, daemon=True).start()


if __name__ == "__main__":
    main()
