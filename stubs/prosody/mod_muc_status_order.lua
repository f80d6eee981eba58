-- Part of the XMPP stand-in (stubs/prosody): Smack 3.2.1, the app's XMPP library, keeps only the last
-- status code of a MUC presence, and prosody puts 110 (own presence) last, so the app would never see
-- 201 (room created) and its MultiUserChat.create fails. This moves the other status codes after 110.
module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if not x then return; end
	local moved = {};
	x:maptags(function(tag)
		if tag.name == "status" and tag.attr.code ~= "110" then
			moved[#moved + 1] = tag;
			return nil;
		end
		return tag;
	end);
	for _, tag in ipairs(moved) do
		x:add_direct_child(tag);
	end
end, 10);
