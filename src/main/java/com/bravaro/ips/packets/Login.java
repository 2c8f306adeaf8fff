/*
 * Login packet of type "L" that sends "uid;password", with "NA" for a null password, uncompressed.
 */
package com.bravaro.ips.packets;

import com.bravaro.ips.BravaroIpsClient;

import naga.NIOSocket;

public class Login extends Packet
{

	static final String packetType = "L";

	public Login(NIOSocket socket, BravaroIpsClient.PacketHandler handler, String uid,
			String password)
	{
		super(socket, handler, packetType, uid + ";"
				+ ((password == null )? "NA":password), false);
	}
}
