-- Test chat server. Started by start.sh (sets PROSODY_TMP).
local tmp = os.getenv("PROSODY_TMP") or "/tmp/prosody-test"
run_as_root = true
daemonize = false
pidfile = tmp .. "/prosody.pid"
data_path = tmp
log = { info = "*console" }
certificates = tmp
plugin_paths = { debug.getinfo(1, "S").source:match("^@(.*)/") or "." }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
allow_registration = true
registration_allowlist = { "127.0.0.1", "::1" }
admins = { "pushadmin@localhost" }
modules_enabled = { "roster", "saslauth", "disco", "register", "offline",
  "private", "vcard", "ping", "muc_status_order", "legacy_error_code" }
modules_disabled = { "s2s", "s2s_auth_certs", "tls", "http" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
  restrict_room_creation = false
  modules_enabled = { "muc_default_role" }

Component "pubsub.localhost" "pubsub"
