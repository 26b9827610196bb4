#!/bin/sh
# Rebuilds src/main/assets/lightvoice.zip (unpacked by LightVoiceActivity/VoicePlayer into files/lightvoice/):
#   lightvoice/voice/voice0.mp3..voice18.mp3  one per line of voice.txt (VoiceFragment grid order)
#   lightvoice/light/light1.mp3..light8.mp3   one per line of light.txt (灯光一..灯光八)
#   lightvoice/light/qa.json                  light Q&A rows (data.ResourceLinks: imageUrl=question,
#                                             audioUrl=image names in img/, videoUrl=answer, thumbUrl=explanation)
#   lightvoice/img/*.png                      placeholder light images named in qa.json
# Needs: apt-get install -y espeak-ng sox lame zip python3
set -e
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../../src/main/assets/lightvoice.zip"
tmp=$(mktemp -d)
mkdir -p "$tmp/lightvoice/voice" "$tmp/lightvoice/light" "$tmp/lightvoice/img"

say() { # text out.mp3: Mandarin speech, silence trimmed, 16 kHz mono, 8 kbit/s
    espeak-ng -v cmn -s 260 -w "$tmp/s.wav" "$1"
    sox "$tmp/s.wav" -r 16000 -c 1 "$tmp/t.wav" silence 1 0.02 1% reverse silence 1 0.02 1% reverse
    lame --quiet -m m -b 8 "$tmp/t.wav" "$2"
}

i=0
while IFS= read -r line; do say "$line" "$tmp/lightvoice/voice/voice$i.mp3"; i=$((i + 1)); done < "$here/voice.txt"
i=1
while IFS= read -r line; do say "$line" "$tmp/lightvoice/light/light$i.mp3"; i=$((i + 1)); done < "$here/light.txt"
cp "$here/qa.json" "$tmp/lightvoice/light/qa.json"

png="$here/png.py"
python3 "$png" "$tmp/lightvoice/img/jinguang.png" circle 7fb3ff
python3 "$png" "$tmp/lightvoice/img/yuanguang.png" circle 1a5fb4
python3 "$png" "$tmp/lightvoice/img/shikuo.png" square 2e8b57
python3 "$png" "$tmp/lightvoice/img/shuangshan.png" triangle d9262b
python3 "$png" "$tmp/lightvoice/img/wudeng.png" diamond f5a400

rm -f "$tmp/s.wav" "$tmp/t.wav" "$out"
(cd "$tmp" && find lightvoice -exec touch -t 202001010000 {} + && find lightvoice | sort | zip -X -q -9 "$out" -@)
rm -rf "$tmp"
ls -l "$out"
