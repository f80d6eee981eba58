-- Part of the XMPP stand-in (stubs/prosody): the unified-communications server keeps its users' rosters (the
-- PAUC requests AddToRoster and DeleteFromRoster). Its bot (stubs/scs-server, the JID scs_roster_manager) asks
-- for each change with
--   <iq type="set" to="localhost"><roster xmlns="urn:x-scs-stand-in:roster" user="alice" jid="bob@localhost"
--       name="Bob Baker" remove="true"/></iq>
-- Added, the user receives the contact's presence (the user's item gets "to", the contact's "from"); removed,
-- both lose it. Both rosters are pushed to their sessions, and the user hears the contact's presence.
local rostermanager = require "core.rostermanager";
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;
local presence = module:depends("presence");
local manager = module:get_option_string("scs_roster_manager");
local host = module.host;

-- sets or clears one direction ("to" or "from") of the subscription to jid in username's roster
local function change(username, jid, direction, set, name)
	local roster = rostermanager.load_roster(username, host);
	local item = roster[jid] or { subscription = "none", groups = {} };
	local to = item.subscription == "to" or item.subscription == "both";
	local from = item.subscription == "from" or item.subscription == "both";
	if direction == "to" then to = set; item.name = name or item.name; else from = set; end
	item.subscription = to and from and "both" or to and "to" or from and "from" or "none";
	roster[jid] = item.subscription ~= "none" and item or nil;
	rostermanager.save_roster(username, host, roster, jid);
	rostermanager.roster_push(username, host, jid);
end

module:hook("iq-set/host/urn:x-scs-stand-in:roster:roster", function(event)
	local origin, stanza = event.origin, event.stanza;
	if jid_bare(stanza.attr.from) ~= manager then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local request = stanza.tags[1].attr;
	local user_jid, contact = request.user .. "@" .. host, jid_split(request.jid);
	local add = request.remove ~= "true";
	change(request.user, request.jid, "to", add, request.name);
	change(contact, user_jid, "from", add);
	presence.send_presence_of_available_resources(contact, host, user_jid, nil, not add and st.presence({ type = "unavailable" }) or nil);
	origin.send(st.reply(stanza));
	return true;
end);
