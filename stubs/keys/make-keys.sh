#!/bin/bash
# Stands in for the real PKI: the health insurance's CA, its server certificate and CRL, and the
# practitioner's CPS card. (Re)creates the test key stores, certificates and CRL in stubs/keys/.
# Passwords: changeit for ca-truststore.p12, server.p12, server-revoked.p12; 1234 (the PIN) for
# cps.p12 and cps-expired.p12.
set -euo pipefail

OUT="$(cd "$(dirname "$0")" && pwd)"
TMP="$(mktemp -d)"
trap 'rm -rf "$TMP"' EXIT
cd "$TMP"

DAYS=7300

# Minimal throwaway CA configuration, used to sign certificates and to produce the CRL.
mkdir newcerts
touch index.txt
echo 1000 > serial
echo 1000 > crlnumber
cat > ca.cnf <<CNF
[ ca ]
default_ca = stand_in_ca

[ stand_in_ca ]
dir = $TMP
database = \$dir/index.txt
new_certs_dir = \$dir/newcerts
serial = \$dir/serial
crlnumber = \$dir/crlnumber
certificate = \$dir/ca.pem
private_key = \$dir/ca.key
default_md = sha256
default_days = $DAYS
default_crl_days = $DAYS
policy = policy_any
unique_subject = no
copy_extensions = none

[ policy_any ]
commonName = supplied

[ ca_ext ]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash

[ server_ext ]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, keyEncipherment
extendedKeyUsage = serverAuth
subjectAltName = DNS:localhost, IP:127.0.0.1
authorityKeyIdentifier = keyid

[ cps_ext ]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, keyEncipherment
extendedKeyUsage = clientAuth
authorityKeyIdentifier = keyid
CNF

# CA: self-signed, a little longer than the certificates it signs.
openssl req -x509 -new -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days $((DAYS + 30)) \
	-subj "/CN=ATMP Stand-in CA" -config ca.cnf -extensions ca_ext 2>/dev/null

# issue NAME CN EXTENSIONS PASSWORD [STARTDATE ENDDATE]: key + certificate signed by the CA,
# exported with the CA chain as NAME.p12, alias NAME.
issue() {
	local name=$1 cn=$2 ext=$3 pass=$4 dates=()
	if [ $# -ge 6 ]; then
		dates=(-startdate "$5" -enddate "$6")
	fi
	openssl req -new -newkey rsa:2048 -nodes -keyout "$name.key" -out "$name.csr" -subj "/CN=$cn" 2>/dev/null
	openssl ca -batch -notext -config ca.cnf -extensions "$ext" "${dates[@]}" -in "$name.csr" -out "$name.pem" 2>/dev/null
	openssl pkcs12 -export -name "$name" -inkey "$name.key" -in "$name.pem" -certfile ca.pem \
		-passout "pass:$pass" -out "$name.p12"
}

issue server localhost server_ext changeit
issue server-revoked localhost server_ext changeit
issue cps 810001234567 cps_ext 1234
issue cps-expired 810001234567 cps_ext 1234 \
	"$(date -u -d '-2 years' +%Y%m%d%H%M%SZ)" "$(date -u -d '-2 years +30 days' +%Y%m%d%H%M%SZ)"

# CRL listing server-revoked.
openssl ca -config ca.cnf -revoke server-revoked.pem -crl_reason keyCompromise 2>/dev/null
openssl ca -config ca.cnf -gencrl -out ca-crl.pem 2>/dev/null
openssl crl -in ca-crl.pem -outform DER -out ca.crl

# Trust store holding only the CA certificate (trusted entry for Java).
rm -f ca-truststore.p12
keytool -importcert -noprompt -alias ca -file ca.pem -keystore ca-truststore.p12 \
	-storetype PKCS12 -storepass changeit >/dev/null 2>&1

chmod 644 ca-truststore.p12 server.p12 server-revoked.p12 cps.p12 cps-expired.p12 ca.crl
mv ca-truststore.p12 server.p12 server-revoked.p12 cps.p12 cps-expired.p12 ca.crl "$OUT/"
echo "Keys written to $OUT"
