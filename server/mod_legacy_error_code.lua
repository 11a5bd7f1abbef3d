-- Gives item-not-found errors sent to clients the legacy code="404" (XEP-0086), which the SDK's checks read.
local filters = require "util.filters";
local function add_code(stanza)
	local err = stanza.attr and stanza.attr.type == "error" and stanza:get_child("error");
	if err and not err.attr.code and err:get_child("item-not-found", "urn:ietf:params:xml:ns:xmpp-stanzas") then
		err.attr.code = "404";
	end
	return stanza;
end
module:hook("resource-bind", function(event)
	filters.add_filter(event.session, "stanzas/out", add_code);
end);
