-- Stand-in for the app's XMPP service (srv1.chat.example:34598, XMPP domain chat.example):
-- a private, loopback-only prosody. stubs/servers copies this file into a runtime folder,
-- replacing @RUN@ with that folder and @STUBS@ with the absolute path of stubs/.
-- Accounts are created by the backend stand-in (prosodyctl register, password = API token).

run_as_root = true              -- this machine runs everything as root; stay a plain process
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/data"
plugin_paths = { "@STUBS@/chat/modules" }
certificates = "@STUBS@/certs"    -- explicit ssl below; this only keeps certmanager quiet
log = { { levels = { min = "info" }, to = "file", filename = "@RUN@/prosody.log" } }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 34598 }
c2s_direct_tls_ports = { }
s2s_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = {
	"roster";        -- contact lists (subscribe / subscribed)
	"saslauth";
	"tls";
	"disco";
	"offline";       -- offline message storage
	"flex_offline";  -- XEP-0013 on top of it (stubs/chat/modules/mod_flex_offline.lua)
	"ping";
	"posix";
}
modules_disabled = { "s2s" }

c2s_require_encryption = true
allow_registration = false
authentication = "internal_hashed"
storage = "internal"

VirtualHost "chat.example"
	ssl = {
		certificate = "@STUBS@/certs/chat.fullchain.crt";
		key = "@STUBS@/certs/chat.key";
	}
