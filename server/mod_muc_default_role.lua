-- On the MUC component: occupants without an affiliation speak in moderated rooms too (Prosody
-- makes them visitors there), as joinGroup cannot make its user a member: only an owner may.
-- Runs after members_only.lib (2), which keeps them out of members-only rooms.
module:hook("muc-get-default-role", function(event)
	if event.affiliation == nil then
		return "participant";
	end
end, 1.5);
