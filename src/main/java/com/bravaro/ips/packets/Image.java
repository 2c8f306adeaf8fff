/*
 * Image block packet of type "I" that carries raw bytes besides its text and is always sent
 * uncompressed.
 */
package com.bravaro.ips.packets;

import com.bravaro.ips.BravaroIpsClient;

import naga.NIOSocket;

public class Image extends Packet
{

	public static final String packetType = "I";

	private int blockNumber;
	private boolean isLastBlock;

	public Image(NIOSocket socket, BravaroIpsClient.PacketHandler handler, byte[] imageBlock,
			String data, int blockNumber, boolean isLastBlock)
	{
		super(socket, handler, packetType, data, false, imageBlock);
		this.blockNumber = blockNumber;
		this.isLastBlock = isLastBlock;
	}

	@Override
	protected boolean answerIsSuccess()
	{
		// The server acknowledges this block as "#AI#<blockNumber>;1", or the base rule accepts
		// the answer.
		return serverAnswer.equals(String.format("#A%s#" + blockNumber + ";1",
				packetType)) || super.answerIsSuccess();
	}

	@Override
	public void returnResult()
	{
		super.returnResult();
		if (isLastBlock)
		{
			try
			{
				// After the last block's result, a further answer is awaited. Clearing the flag
				// first makes the recursive returnResult report once more and then stop.
				isLastBlock = false;
				synchronized (this)
				{
					wait(10000L);  // wait for timeout if
					// we don't receive
					// answer from server
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			returnResult();
		}
	}

}
