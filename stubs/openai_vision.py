#!/usr/bin/env python3
"""Stand-in for OpenAI's vision chat-completions service (no served package does it).

Answers POST .../v1/chat/completions as the app's OpenAiOcrClient sends it: the JPEG is taken out
of the image_url data URL and read with Debian's tesseract-ocr, and the answer comes in the
chat-completions shape, its message content the JSON the app's prompt asks for (extracted_reading,
raw_digits, integer_part, decimal_part, confidence, is_readable, notes). Python 3 standard
library and the tesseract command only.

    python3 stubs/openai_vision.py --port 8090
then point OpenAiOcrClient.endpointUrl at http://127.0.0.1:8090/v1/chat/completions
"""
import argparse, base64, json, os, re, subprocess, tempfile, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SKIP = ("HWID", "S/N", "SERIAL", "MODEL", "METER ID")


def read_counter(jpeg):
    """The counter's digits: the longest number tesseract finds outside label lines."""
    with tempfile.NamedTemporaryFile(suffix=".jpg") as f:
        f.write(jpeg)
        f.flush()
        out = subprocess.run(["tesseract", f.name, "stdout", "--psm", "6", "tsv"],
                             capture_output=True, text=True, check=True).stdout
    lines, confs = {}, {}
    for row in (r.split("\t") for r in out.splitlines()[1:]):
        if len(row) >= 12 and row[0] == "5" and row[11].strip():
            key = tuple(row[2:5])
            lines.setdefault(key, []).append(row[11])
            confs.setdefault(key, []).append(float(row[10]))
    best, conf = None, 0.0
    for key, words in lines.items():
        text = " ".join(words)
        if any(s in text.upper() for s in SKIP):
            continue
        for m in re.finditer(r"\d[\d ,']*(?:\.\d+)?", text):
            number = re.sub(r"[ ,']", "", m.group(0))
            if best is None or len(number.replace(".", "")) > len(best.replace(".", "")):
                best, conf = number, min(confs[key])
    return best, conf


def content_for(jpeg):
    number, conf = read_counter(jpeg)
    if not number:
        return {"extracted_reading": None, "raw_digits": None, "integer_part": None, "decimal_part": None,
                "confidence": "LOW", "is_readable": False, "notes": "Meter counter is unclear or not visible."}
    integer, _, decimal = number.partition(".")
    return {"extracted_reading": number, "raw_digits": number.replace(".", ""), "integer_part": integer,
            "decimal_part": decimal or None, "confidence": "HIGH" if conf >= 85 else "MEDIUM" if conf >= 60 else "LOW",
            "is_readable": True, "notes": f"Read by tesseract (confidence {conf:.0f})"}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, message):
        self.reply(code, {"error": {"message": message, "type": "invalid_request_error"}})

    def do_POST(self):
        if not self.path.rstrip("/").endswith("chat/completions"):
            return self.error(404, "Unknown path")
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.error(401, "Missing API key")
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        urls = [part["image_url"]["url"] for msg in req.get("messages", []) if isinstance(msg.get("content"), list)
                for part in msg["content"] if part.get("type") == "image_url"]
        if not urls or not urls[0].startswith("data:image/") or ";base64," not in urls[0]:
            return self.error(400, "An image_url data URL is required")
        try:
            content = content_for(base64.b64decode(urls[0].split(";base64,", 1)[1]))
        except (ValueError, subprocess.CalledProcessError) as e:
            return self.error(400, f"Image could not be read: {e}")
        self.reply(200, {"id": f"chatcmpl-{int(time.time() * 1000)}", "object": "chat.completion",
                         "created": int(time.time()), "model": req.get("model", "gpt-4o-mini"),
                         "choices": [{"index": 0, "finish_reason": "stop",
                                      "message": {"role": "assistant", "content": json.dumps(content)}}]})

    def log_message(self, fmt, *args):
        print("openai-vision:", fmt % args, flush=True)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8090)
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"OpenAI vision stand-in on http://127.0.0.1:{args.port}/v1/chat/completions", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
