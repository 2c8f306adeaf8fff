package com.bravaro.ips;

import android.util.Log;

import com.bravaro.ips.packets.Login;
import com.bravaro.ips.packets.Packet;

import java.util.concurrent.BlockingQueue;

import naga.NIOSocket;
import naga.SocketObserver;

/**
 * Handles socket events: answer lines go to the packet tagged on the socket, all other text goes
 * to onMessage.
 */
public class BravaroIpsObserver implements SocketObserver
{
	protected final BlockingQueue<Packet> queue;
	protected final BravaroIpsClient.ConnectionObserver connectionObserver;
	protected final String uid;
	protected final String password;
	protected boolean connected = false;
	private String received = "";

	protected BravaroIpsClient.PacketHandler loginHandler = new BravaroIpsClient.PacketHandler()
	{

		@Override
		public void onSuccess(String serverAnswer)
		{
			// connected becomes true only after the server accepts the login, not when the socket
			// opens.
			connected = true;
			connectionObserver.onConnected();
		}

		@Override
		public void onFailure(String serverAnswer,
							  Packet.Error bravaroIpsError, Exception exception)
		{
			connectionObserver.onDisconnected(serverAnswer, bravaroIpsError,
					exception);
		}
	};

	public BravaroIpsObserver(BlockingQueue<Packet> queue, BravaroIpsClient.ConnectionObserver connectionObserver, String uid, String password)
	{
		this.queue = queue;
		this.connectionObserver = connectionObserver;
		this.uid = uid;
		this.password = password;
	}

	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public void connectionOpened(NIOSocket socket)
	{
		Log.d("OtherSocket"," connection opened");
		// Packets left over from an earlier connection are dropped so that Login goes first; each
		// one's handler is told it failed.
		Packet packet;
		while ((packet = queue.poll()) != null)
		{
			packet.disconnected(null);
		}
		login(socket);
	}

	@Override
	public void connectionBroken(NIOSocket socket, Exception exception)
	{
		Log.d("OtherSocket"," connection broken");

		connected = false;
		if (socket.isOpen())
		{
			socket.close();
		}
		if (connectionObserver != null)
		{
			connectionObserver.onDisconnected(null,
					Packet.Error.NO_ERROR, exception);
		}
		// The packet the worker is waiting on is told about the break under its own lock.
		Packet packet = (Packet) socket.getTag();
		if (packet != null)
		{
			synchronized (packet)
			{
				packet.disconnected(exception);
			}
		}
	}

	@Override
	public void packetReceived(NIOSocket socket, byte[] bytePacket)
	{
		Log.d("OtherSocket"," packet received: "+new String(bytePacket));
		// Text from a read that did not end in CRLF is the start of the next one's, since an
		// answer can arrive split across reads.
		String tmp = received + new String(bytePacket);
		received = "";
		// Only data ending in CRLF is split into lines, e.g. "#AP#1\r\n#M#hi\r\n" gives two lines.
		// Anything else waits for the rest of its line.
		if (tmp.endsWith("\r\n"))
		{
			String[] tmpArray = tmp.split("\r\n");
			for (String tmpElement : tmpArray)
			{
				// The tag is read again for each line.
				Packet packet = (Packet) socket.getTag();
				if (packet != null && packet.getAnswerStartsWith() != null
						&& tmpElement.startsWith(packet.getAnswerStartsWith()))
				{
					synchronized (packet)
					{
						packet.serverAnswered(tmpElement);
					}
				}
				else
				{
					connectionObserver.onMessage(tmpElement);
				}
			}
		}
		else
		{
			received = tmp;
		}
	}

	@Override
	public void packetSent(NIOSocket socket, Object tag)
	{
		Log.d("OtherSocket"," packet sent ");
		Log.d("OtherSocket",tag.toString());
	}

	protected void login(NIOSocket socket)
	{
		queue.add(new Login(socket, loginHandler, uid, password));
	}

}
