#!/usr/bin/env python3
"""Stand-in for the app's radio stations (Shoutcast v1 servers), which can't be had here.

Streams an MP3 file in a loop at its own bitrate (audio/mpeg, one continuous body) from any path,
and serves /7.html, the Shoutcast status page the app reads:
"current listeners,status,peak,max,unique listeners,bitrate,song title". The song title names the
file and the loop now playing, so it changes each time the file starts over.

    python3 stubs/shoutcast_station.py --port 8000 [audio.mp3]
"""
import argparse
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Layer III bitrates (kbit/s) by the header's index: MPEG-1, then MPEG-2 and 2.5.
BITRATES = ([0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320],
            [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160])


def mp3_bitrate(data):
    """The bitrate of the first Layer III frame, after any ID3v2 tag."""
    i = 0
    if data[:3] == b"ID3":
        i = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | data[9] & 0x7F)
    for i in range(i, len(data) - 2):
        if data[i] == 0xFF and data[i + 1] & 0xE6 == 0xE2 and 0 < data[i + 2] >> 4 < 15:
            return BITRATES[0 if data[i + 1] & 0x08 else 1][data[i + 2] >> 4]
    raise SystemExit("not an MP3 file")


class Station:
    def __init__(self, audio, title, max_listeners):
        self.audio, self.title, self.max_listeners = audio, title, max_listeners
        self.bitrate = mp3_bitrate(audio)
        self.start = time.monotonic()
        self.lock = threading.Lock()
        self.listeners = self.peak = 0
        self.addresses = set()

    def played(self):
        """Bytes of the looped file played on the air since the station started."""
        return int((time.monotonic() - self.start) * self.bitrate * 125)

    def song_title(self):
        return "%s #%d" % (self.title, self.played() // len(self.audio) + 1)

    def status_page(self):
        with self.lock:
            values = (self.listeners, 1, self.peak, self.max_listeners, len(self.addresses), self.bitrate)
        return "<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>" % (values + (self.song_title(),))


class Handler(BaseHTTPRequestHandler):
    station = None

    def do_GET(self):
        station = self.station
        if self.path.split("?")[0] == "/7.html":
            body = station.status_page().encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
            return
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("icy-br", str(station.bitrate))
        self.send_header("icy-name", station.title)
        self.end_headers()
        with station.lock:
            station.listeners += 1
            station.peak = max(station.peak, station.listeners)
            station.addresses.add(self.client_address[0])
        audio, sent = station.audio, station.played()
        try:
            while True:
                # Keeps one second ahead of the air, as a player's buffer wants.
                ahead = station.played() + station.bitrate * 125
                while sent < ahead:
                    start = sent % len(audio)
                    chunk = audio[start:min(len(audio), start + ahead - sent)]
                    self.wfile.write(chunk)
                    sent += len(chunk)
                self.wfile.flush()
                time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with station.lock:
                station.listeners -= 1


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in Shoutcast station")
    parser.add_argument("audio", nargs="?", default=os.path.join(here, "station.mp3"), help="MP3 file to loop")
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--title", help="song title before the loop number (default: the file's name)")
    parser.add_argument("--max-listeners", type=int, default=32)
    args = parser.parse_args()
    with open(args.audio, "rb") as f:
        audio = f.read()
    title = args.title or os.path.splitext(os.path.basename(args.audio))[0]
    Handler.station = Station(audio, title, args.max_listeners)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print("Stand-in station on http://%s:%d/ (%d kbit/s), status at /7.html" % (args.host, args.port, Handler.station.bitrate))
    server.serve_forever()


if __name__ == "__main__":
    main()
