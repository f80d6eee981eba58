-- Stand-in for the XMPP service of the unified-communications server: Debian's prosody, started by
-- stubs/server.sh with its data, log, certificate and groups file under $SCS_RUN. Presence, messages
-- and IQs between clients (in-band bytestreams) are routed by prosody's core modules.
local run = ENV_SCS_RUN

run_as_root = true
data_path = run .. "/data"
log = { info = run .. "/prosody.log" }
interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
modules_disabled = { "s2s" }

-- The app turns SASL off and logs in with jabber:iq:auth after STARTTLS.
plugin_paths = { ENV_SCS_PROSODY }
modules_enabled = { "roster"; "legacyauth"; "saslauth"; "tls"; "disco"; "vcard"; "private"; "ping"; "groups"; "muc_status_order"; "scs_roster" }
authentication = "internal_plain"
-- Logging in with jabber:iq:auth leaves a session at the limit for stanzas before authentication (10000
-- bytes), so that limit is raised to the one for authenticated sessions (a call log list is longer).
c2s_unauthed_stanza_size_limit = 1024 * 256
c2s_require_encryption = true
certificates = run
ssl = { key = run .. "/localhost.key", certificate = run .. "/localhost.crt" }
-- One group per user with the bot mybuddy@localhost: each user has the bot in the roster, the bot every user.
groups_file = run .. "/groups.txt"
-- The bot keeps the users' rosters (mod_scs_roster).
scs_roster_manager = ENV_SCS_BOT

VirtualHost "localhost"

Component "conference.localhost" "muc"
-- An invitation names the inviter by its own JID (mod_muc_real_inviter).
modules_enabled = { "muc_real_inviter" }
