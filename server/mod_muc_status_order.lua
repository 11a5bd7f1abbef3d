-- Smack 3.2.1 keeps only the last MUC <status/>; move 201 (created) and 307 (kicked) after 110.
-- A destroyed room's presence carries its item as XEP-0045 shows it: affiliation and role none.
local NS = "http://jabber.org/protocol/muc#user";
module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", NS);
	if not x then return; end
	local item = x:get_child("item");
	if item and x:get_child("destroy") then
		item.attr = { affiliation = "none", role = "none" };
	end
	for i, tag in ipairs(x.tags) do
		if tag.name == "status" and (tag.attr.code == "201" or tag.attr.code == "307") then
			x:maptags(function(t) if t ~= tag then return t; end end);
			x:add_direct_child(tag);
			return;
		end
	end
end, 1000);
