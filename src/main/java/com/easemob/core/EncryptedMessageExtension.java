/*
 * Marks a message as carrying an encrypted body. It is an empty element with no attributes beyond
 * its namespace. Receivers look it up by ELEMENT and NAMESPACE.
 */
package com.easemob.core;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Marks a message whose body is encrypted with CryptoUtils.
 */
public class EncryptedMessageExtension implements PacketExtension {
	public static final String ELEMENT = "encrypted";
	public static final String NAMESPACE = "easemob:encrypted";

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		// The element has no content, so the result is a self-closing tag in the easemob:encrypted
		// namespace.
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
	}
}
