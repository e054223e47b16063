-- Stand-in piece of the app's XMPP service: XEP-0013 (Flexible Offline Message Retrieval) for
-- prosody 0.12, which has none. The app (Smack's OfflineMessageManager) reads its offline messages
-- with <fetch/> and removes them with <purge/> BEFORE its first available presence. This module
-- serves those requests from mod_offline's store and, once a session used it, stops mod_offline
-- from pushing the same messages again at that session's first presence (as XEP-0013 asks).
local st = require "util.stanza";
local datetime = require "util.datetime";
local dataforms = require "util.dataforms";
local jid_bare = require "util.jid".bare;

local xmlns_offline = "http://jabber.org/protocol/offline";
local offline_messages = module:open_store("offline", "archive");

module:add_feature(xmlns_offline);

local count_form = dataforms.new {
	{ name = "FORM_TYPE", type = "hidden", value = xmlns_offline };
	{ name = "number_of_messages", type = "text-single", label = "Number of Offline Messages" };
};

local function is_own_account(event)
	local to = event.stanza.attr.to;
	return not to or jid_bare(to) == event.origin.username .. "@" .. event.origin.host;
end

local function each_message(username)
	local iter = offline_messages:find(username);
	return iter or function() return nil; end;
end

local function offline_copy(origin, key, stanza, when)
	local copy = st.clone(stanza);
	copy:tag("delay", { xmlns = "urn:xmpp:delay", from = origin.host, stamp = datetime.datetime(when) }):up();
	copy:tag("offline", { xmlns = xmlns_offline }):tag("item", { node = key }):up():up();
	return copy;
end

-- disco#info on node xmlns_offline: the message count
module:hook("account-disco-info-node", function(event)
	if event.node ~= xmlns_offline or not is_own_account(event) then return; end
	local n = 0;
	for _ in each_message(event.origin.username) do n = n + 1; end
	event.exists = true;
	event.reply:tag("identity", { category = "automation", type = "message-list" }):up()
		:tag("feature", { var = xmlns_offline }):up()
		:add_child(count_form:form({ number_of_messages = tostring(n) }, "result"));
	event.origin.flex_offline = true;
end);

-- disco#items on node xmlns_offline: the message headers
module:hook("account-disco-items-node", function(event)
	if event.node ~= xmlns_offline or not is_own_account(event) then return; end
	local origin = event.origin;
	event.exists = true;
	for key, stanza in each_message(origin.username) do
		event.reply:tag("item", { jid = origin.username .. "@" .. origin.host, node = key, name = stanza.attr.from }):up();
	end
	origin.flex_offline = true;
end);

local function handle(event)
	local origin, stanza = event.origin, event.stanza;
	local offline = stanza.tags[1];
	local username = origin.username;
	origin.flex_offline = true;
	if stanza.attr.type == "get" and offline:get_child("fetch") then
		for key, message, when in each_message(username) do
			origin.send(offline_copy(origin, key, message, when));
		end
	elseif stanza.attr.type == "set" and offline:get_child("purge") then
		offline_messages:delete(username);
	elseif offline:get_child("item") then
		for item in offline:childtags("item") do
			local node, action = item.attr.node, item.attr.action;
			if stanza.attr.type == "get" and action == "view" then
				local message, when = offline_messages:get(username, node);
				if not message then
					origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
					return true;
				end
				origin.send(offline_copy(origin, node, message, when));
			elseif stanza.attr.type == "set" and action == "remove" then
				offline_messages:delete(username, { key = node });
			else
				origin.send(st.error_reply(stanza, "modify", "bad-request"));
				return true;
			end
		end
	else
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	origin.send(st.reply(stanza)); -- after the messages, so a client sees them before the result
	return true;
end
module:hook("iq-get/self/" .. xmlns_offline .. ":offline", handle);
module:hook("iq-set/self/" .. xmlns_offline .. ":offline", handle);

-- A session that retrieved its messages itself gets no offline flood at its first presence.
module:hook("message/offline/broadcast", function(event)
	if event.origin.flex_offline then
		return true;
	end
end, 1);
