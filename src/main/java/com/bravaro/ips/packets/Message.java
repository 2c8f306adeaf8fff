/*
 * Text message packet of type "M" whose data is the text itself, optionally compressed.
 */
package com.bravaro.ips.packets;

import com.bravaro.ips.BravaroIpsClient;

import naga.NIOSocket;

public class Message extends Packet
{

	static final String packetType = "M";

	public Message(NIOSocket socket, BravaroIpsClient.PacketHandler handler, String text, boolean useCompression)
	{
		super(socket, handler, packetType, text, useCompression);
	}

}
