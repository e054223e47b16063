#!/usr/bin/env bash
# Stand-in for the real service's PKI: one long-lived private CA (the "intermediate CA" the app
# pins) and the server certificates the local stand-ins use (HTTPS backend, XMPP chat server).
# Regenerates everything in this folder and copies the CA certificate into the app
# (res/raw/neearly_intermediate_ca.crt and assets/neearly.ca.crt). Usage: stubs/certs/gen.sh
set -euo pipefail
cd "$(dirname "$0")"
ROOT=../..
DAYS=7300   # 20 years

openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days "$DAYS" \
  -keyout ca.key -out ca.crt -subj "/O=Neearly Stand-in/CN=Neearly Stand-in CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"

issue() { # name cn san
  openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "/O=Neearly Stand-in/CN=$2"
  openssl x509 -req -in "$1.csr" -CA ca.crt -CAkey ca.key -set_serial "0x$(openssl rand -hex 8)" \
    -days "$DAYS" -sha256 -out "$1.crt" -extfile <(printf '%s\n' \
      "basicConstraints=critical,CA:FALSE" "keyUsage=critical,digitalSignature,keyEncipherment" \
      "extendedKeyUsage=serverAuth" "subjectAltName=$3")
  rm -f "$1.csr"
}
issue backend srv1.backend.example "DNS:srv1.backend.example"
issue chat chat.example "DNS:chat.example,DNS:srv1.chat.example"

# PKCS12 for the Java backend (password "changeit"), chain included.
openssl pkcs12 -export -in backend.crt -inkey backend.key -certfile ca.crt -name backend \
  -passout pass:changeit -out backend.p12
# Full chain for the chat server (prosody reads chat.fullchain.crt + chat.key).
cat chat.crt ca.crt > chat.fullchain.crt
rm -f ca.srl
chmod 644 ./*.key   # readable by the chat server whatever user it runs as

cp ca.crt "$ROOT/src/main/res/raw/neearly_intermediate_ca.crt"
cp ca.crt "$ROOT/src/main/assets/neearly.ca.crt"
