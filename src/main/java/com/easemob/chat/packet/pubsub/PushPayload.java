/*
 * Models one push item's payload as an XMPP extension whose only content is escaped text. The
 * nested Provider turns the parsed element back into a PushPayload, so toXML and parseExtension
 * carry the same text in both directions.
 */
package com.easemob.chat.packet.pubsub;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The payload of a push item: {@code <entry xmlns='easemob:pubsub'>text</entry>}.
 */
public class PushPayload implements PacketExtension {
	private final String content;

	public PushPayload(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public String getElementName() {
		return "entry";
	}

	public String getNamespace() {
		return "easemob:pubsub";
	}

	/**
	 * The text is escaped for XML so that characters such as < or & in the content cannot break
	 * the surrounding stanza.
	 */
	public String toXML() {
		return "<entry xmlns='easemob:pubsub'>" + StringUtils.escapeForXML(content) + "</entry>";
	}

	public static class Provider implements PacketExtensionProvider {
		/**
		 * The parser is on the start tag, and nextText reads up to and through the matching end
		 * tag, so an entry holding child elements instead of plain text makes it throw.
		 */
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new PushPayload(parser.nextText());
		}
	}
}
