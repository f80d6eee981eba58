-- Part of the XMPP stand-in (stubs/prosody), loaded on the group chat component: an invitation names the inviter
-- by its own JID, which the app keeps as the room's creator (MultiUserChatInfoScreen: "Created by", Exit or
-- Remove). In a semi-anonymous room prosody would name the inviter's nick in the room, room@service/nick.
module:hook("muc-invite", function(event)
	event.stanza:get_child("x", "http://jabber.org/protocol/muc#user"):get_child("invite").attr.from = event.incoming.attr.from;
end, 10);
