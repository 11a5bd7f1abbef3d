-- Smack 3.2.1 keeps only the last MUC <status/>; move 201 (created) and 307 (kicked) after 110.
local NS = "http://jabber.org/protocol/muc#user";
module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", NS);
	if not x then return; end
	for i, tag in ipairs(x.tags) do
		if tag.name == "status" and (tag.attr.code == "201" or tag.attr.code == "307") then
			x:maptags(function(t) if t ~= tag then return t; end end);
			x:add_direct_child(tag);
			return;
		end
	end
end, 1000);
