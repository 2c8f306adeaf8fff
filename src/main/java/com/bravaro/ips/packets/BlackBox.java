/*
 * Packet of type "B" that sends many records at once. Success needs the server to echo the record
 * count.
 */
package com.bravaro.ips.packets;

import com.bravaro.ips.BravaroIpsClient;

import naga.NIOSocket;

public class BlackBox extends Packet
{

	static final String packetType = "B";

	private int count;

	public BlackBox(NIOSocket socket, BravaroIpsClient.PacketHandler handler, String data,
			int count, boolean useCompression)
	{
		super(socket, handler, packetType, data, useCompression);
		this.count = count;
	}

	@Override
	protected boolean answerIsSuccess()
	{
		// An answer like "#AB#3" splits into "", "AB" and "3", so it needs exactly three parts,
		// the last equal to count.
		String[] serverAnswerArray = serverAnswer.split("#");
		return serverAnswerArray.length == 3
				&& Integer.valueOf(serverAnswerArray[2]) == count;
	}

}
