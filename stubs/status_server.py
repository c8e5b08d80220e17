#!/usr/bin/env python3
"""Stand-in for the status server that the app reads, which can't be had here.

Serves this machine's live readings on 127.0.0.1 in the JSON that the app parses:
  /status.json, /status    the current reading (ServerStatus.fromJson's keys)
  /history.json, /history  the samples taken since start, per range (RangeHistory.fromJson's keys)
  /<name>.apk              the update file, when --apk is given
Anything else is 404. The query string is ignored.

Usage: status_server.py PORT [--interval S] [--version-code N --version-name V --notes T --apk FILE]
"""
import argparse
import json
import os
import socket
import threading
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RANGES = {"1h": 3600, "6h": 6 * 3600, "24h": 24 * 3600, "7d": 7 * 24 * 3600}
SERIES = ["cpu", "cpu_temp", "gpu", "gpu_mem", "ram", "swap", "rx_mbps", "tx_mbps"]


def human(size):
    for unit in ["B", "KB", "MB", "GB", "TB"]:
        if size < 1024 or unit == "TB":
            return "%.1f %s" % (size, unit) if unit != "B" else "%d B" % size
        size /= 1024.0


def cpu_times():
    fields = [int(v) for v in open("/proc/stat").readline().split()[1:]]
    idle = fields[3] + (fields[4] if len(fields) > 4 else 0)
    return sum(fields), idle


def net_totals():
    rx = tx = 0
    for line in open("/proc/net/dev").readlines()[2:]:
        name, data = line.split(":", 1)
        if name.strip() != "lo":
            values = data.split()
            rx, tx = rx + int(values[0]), tx + int(values[8])
    return rx, tx


def meminfo():
    info = {}
    for line in open("/proc/meminfo"):
        key, value = line.split(":", 1)
        info[key] = int(value.split()[0]) * 1024
    return info


def temperature():
    for zone in sorted(os.listdir("/sys/class/thermal")) if os.path.isdir("/sys/class/thermal") else []:
        try:
            return int(open("/sys/class/thermal/%s/temp" % zone).read()) / 1000.0
        except (OSError, ValueError):
            continue
    return None


def disk_usage(mount):
    st = os.statvfs(mount)
    total, free = st.f_blocks * st.f_frsize, st.f_bavail * st.f_frsize
    used = total - st.f_bfree * st.f_frsize
    return total, used, free


def real_mounts():
    seen, mounts = set(), []
    for line in open("/proc/mounts"):
        device, mount = line.split()[:2]
        if device.startswith("/dev/") and device not in seen:
            seen.add(device)
            mounts.append((mount, device))
    return mounts or [("/", "rootfs")]


class Sampler:
    """Samples CPU, memory and network every few seconds and keeps the history."""

    def __init__(self, interval):
        self.interval = interval
        self.lock = threading.Lock()
        self.samples = []  # (unix seconds, {series: value})
        self.cpu_percent = 0.0
        self.rates = (0, 0)
        self.last_cpu, self.last_net, self.last_time = cpu_times(), net_totals(), time.time()
        self.sample()
        threading.Thread(target=self.run, daemon=True).start()

    def run(self):
        while True:
            time.sleep(self.interval)
            self.sample()

    def sample(self):
        now, cpu, net = time.time(), cpu_times(), net_totals()
        total, idle = cpu[0] - self.last_cpu[0], cpu[1] - self.last_cpu[1]
        elapsed = max(now - self.last_time, 1e-3)
        mem = meminfo()
        with self.lock:
            if total > 0:
                self.cpu_percent = round(100.0 * (total - idle) / total, 1)
            if now > self.last_time:
                self.rates = (int((net[0] - self.last_net[0]) / elapsed), int((net[1] - self.last_net[1]) / elapsed))
            self.last_cpu, self.last_net, self.last_time = cpu, net, now
            swap_total = mem.get("SwapTotal", 0)
            values = {
                "cpu": self.cpu_percent,
                "cpu_temp": temperature(),
                "ram": round(100.0 * (mem["MemTotal"] - mem["MemAvailable"]) / mem["MemTotal"], 1),
                "swap": round(100.0 * (swap_total - mem.get("SwapFree", 0)) / swap_total, 1) if swap_total else 0.0,
                "rx_mbps": round(self.rates[0] * 8 / 1e6, 3),
                "tx_mbps": round(self.rates[1] * 8 / 1e6, 3),
            }
            self.samples.append((int(now), values))
            cutoff = now - RANGES["7d"]
            while self.samples and self.samples[0][0] < cutoff:
                self.samples.pop(0)

    def history(self):
        now = time.time()
        with self.lock:
            ranges = {}
            for name, seconds in RANGES.items():
                recent = [s for s in self.samples if s[0] >= now - seconds]
                ranges[name] = {key: [[ts, v[key]] for ts, v in recent if v.get(key) is not None] for key in SERIES}
        return {"status": "online", "hostname": socket.gethostname(),
                "updated_at": datetime.now().isoformat(timespec="seconds"), "ranges": ranges}

    def status(self, app):
        mem = meminfo()
        used = mem["MemTotal"] - mem["MemAvailable"]
        swap_total = mem.get("SwapTotal", 0)
        swap_used = swap_total - mem.get("SwapFree", 0)
        rx_total, tx_total = net_totals()
        with self.lock:
            cpu, (rx, tx) = self.cpu_percent, self.rates
        disks = []
        for mount, device in real_mounts():
            try:
                total, used_bytes, free = disk_usage(mount)
            except OSError:
                continue
            if total:
                disks.append({"mount": mount, "device": device, "total_bytes": total, "used_bytes": used_bytes,
                              "free_bytes": free, "percent": round(100.0 * used_bytes / total, 1),
                              "formatted": "%s / %s" % (human(used_bytes), human(total))})
        root_total, root_used, _ = disk_usage("/")
        combined = [sum(d[k] for d in disks) for k in ("total_bytes", "used_bytes", "free_bytes")]
        uptime = int(float(open("/proc/uptime").read().split()[0]))
        status = {
            "status": "online",
            "hostname": socket.gethostname(),
            "timestamp": datetime.now().isoformat(timespec="seconds"),
            "cpu": {"percent": cpu, "cores": os.cpu_count(), "load_1m": round(os.getloadavg()[0], 2)},
            "gpu": {"available": False},
            "memory": {"total_bytes": mem["MemTotal"], "used_bytes": used,
                       "percent": round(100.0 * used / mem["MemTotal"], 1),
                       "formatted": "%s / %s" % (human(used), human(mem["MemTotal"]))},
            "swap": {"total_bytes": swap_total, "used_bytes": swap_used,
                     "percent": round(100.0 * swap_used / swap_total, 1) if swap_total else 0.0,
                     "formatted": "%s / %s" % (human(swap_used), human(swap_total)) if swap_total else ""},
            "network": {"rx_rate_bytes_sec": rx, "tx_rate_bytes_sec": tx,
                        "rx_rate_formatted": human(rx) + "/s", "tx_rate_formatted": human(tx) + "/s",
                        "total_rx_formatted": human(rx_total), "total_tx_formatted": human(tx_total)},
            "disk": {"mount": "/", "percent": round(100.0 * root_used / root_total, 1) if root_total else 0.0,
                     "formatted": "%s / %s" % (human(root_used), human(root_total))},
            "disks": disks,
            "combined_disk": {"total_bytes": combined[0], "used_bytes": combined[1], "free_bytes": combined[2],
                              "percent": round(100.0 * combined[1] / combined[0], 1) if combined[0] else 0.0,
                              "formatted": "%s / %s" % (human(combined[1]), human(combined[0])),
                              "free_formatted": human(combined[2]) + " free", "count": len(disks)},
            "uptime": {"seconds": uptime,
                       "formatted": "%dd %dh %dm" % (uptime // 86400, uptime % 86400 // 3600, uptime % 3600 // 60)},
        }
        temp = temperature()
        if temp is not None:
            status["cpu"]["temperature_c"] = temp
        if app:
            status["app"] = app
        return status


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("port", type=int)
    parser.add_argument("--interval", type=float, default=5.0, help="seconds between samples")
    parser.add_argument("--version-code", type=int)
    parser.add_argument("--version-name", default="")
    parser.add_argument("--notes", default="")
    parser.add_argument("--apk", help="the update's .apk file, served by this server")
    args = parser.parse_args()
    sampler = Sampler(args.interval)
    apk_path = "/" + os.path.basename(args.apk) if args.apk else None

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            path = self.path.split("?", 1)[0]
            if path in ("/status.json", "/status"):
                app = None
                if args.version_code is not None:
                    app = {"version_code": args.version_code, "version_name": args.version_name,
                           "release_notes": args.notes,
                           "download_url": "http://%s%s" % (self.headers.get("Host"), apk_path) if apk_path else ""}
                self.reply(200, json.dumps(sampler.status(app)).encode(), "application/json")
            elif path in ("/history.json", "/history"):
                self.reply(200, json.dumps(sampler.history()).encode(), "application/json")
            elif apk_path and path == apk_path:
                self.reply(200, open(args.apk, "rb").read(), "application/vnd.android.package-archive")
            else:
                self.reply(404, b"not found", "text/plain")

        def reply(self, code, body, content_type):
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *_):
            pass

    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
