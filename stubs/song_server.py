#!/usr/bin/env python3
"""Stand-in for the song server, the one that the app's setting song_server_url points at
(http://127.0.0.1:8765/, this machine).

It serves this folder with Python's own http.server. On start it generates, where missing, a few
small tones in songs/, named like the track files of the placeholder playlist
(src/main/res/values/arrays.xml).

Run: python3 stubs/song_server.py
"""
import functools
import http.server
import math
import os
import wave

HERE = os.path.dirname(os.path.abspath(__file__))
TONES = {"morning_tone.wav": 440, "noon_tone.wav": 554, "evening_tone.wav": 659}
RATE = 8000


def make_songs():
    os.makedirs(os.path.join(HERE, "songs"), exist_ok=True)
    for name, hz in TONES.items():
        path = os.path.join(HERE, "songs", name)
        if not os.path.exists(path):
            with wave.open(path, "wb") as song:
                song.setnchannels(1)
                song.setsampwidth(1)
                song.setframerate(RATE)
                song.writeframes(bytes(int(128 + 100 * math.sin(2 * math.pi * hz * i / RATE))
                                       for i in range(RATE // 2)))


if __name__ == "__main__":
    make_songs()
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=HERE)
    http.server.ThreadingHTTPServer(("127.0.0.1", 8765), handler).serve_forever()
