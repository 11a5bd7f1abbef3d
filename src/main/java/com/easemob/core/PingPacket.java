/*
 * A packet whose XML is a single space, sent as the heartbeat ping.
 */
package com.easemob.core;

import org.jivesoftware.smack.packet.Packet;

public class PingPacket extends Packet {
	@Override
	public String toXML() {
		return " ";
	}
}
