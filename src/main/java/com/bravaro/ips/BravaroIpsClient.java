package com.bravaro.ips;

import com.bravaro.ips.packets.BlackBox;
import com.bravaro.ips.packets.BlackBoxEntity;
import com.bravaro.ips.packets.Data;
import com.bravaro.ips.packets.Image;
import com.bravaro.ips.packets.Message;
import com.bravaro.ips.packets.Packet;
import com.bravaro.ips.packets.Ping;
import com.bravaro.ips.packets.ShortData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import naga.NIOService;
import naga.NIOSocket;
import naga.eventmachine.EventMachine;

/**
 * Runs one worker thread that sends queued packets one at a time and waits up to 10 s for each
 * answer, so at most one packet is awaiting an answer at a time.
 */
public class BravaroIpsClient implements Runnable
{
	private NIOService service;
	private NIOSocket socket;

	private String host;
	private int port;

	private EventMachine eventMachine;
	private BravaroIpsObserver bravaroIpsObserver;
	private ExecutorService executor;
	private BlockingQueue<Packet> queue;
	private ConnectionObserver connectionObserver;


	public interface ConnectionObserver
	{
		/**
		 * Is Called when connected to the server
		 */
		void onConnected();

		/**
		 * Is Called when disconnected from server
		 *
		 * @param serverAnswer
		 *            answer that server sent us
		 * @param bravaroIpsError
		 *            BravaroIpsError that happened
		 * @param exception
		 *            exception that has happened,
		 */
		void onDisconnected(String serverAnswer,
				Packet.Error bravaroIpsError, Exception exception);

		/**
		 * Is called when server sends message to client
		 *
		 * @param text
		 *            text of message
		 */
		void onMessage(String text);
	}

	public interface PacketHandler
	{
		/**
		 * Is Called when packet was delivered with success
		 *
		 * @param serverAnswer
		 *            answer that server sent us
		 */
		void onSuccess(String serverAnswer);

		/**
		 * Is called when server's answer was not successful or even was
		 * not received at all or some exception happened during sending packet,
		 * disconnecting etc.
		 *
		 * @param serverAnswer
		 *            answer that server sent us
		 * @param bravaroIpsError
		 *            BravaroIpsError that happened
		 * @param exception
		 *            exception that has happened
		 */
		void onFailure(String serverAnswer,
				Packet.Error bravaroIpsError, Exception exception);
	}

	/**
	 * Creates BravaroIpsClient that connects to given host and port
	 *
	 * @param host
	 *            domain name or ip address
	 * @param port
	 *            port number
	 */
	public BravaroIpsClient(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public boolean isConnected()
	{
		return bravaroIpsObserver != null && bravaroIpsObserver.isConnected();
	}

	public boolean isConnectionOpened()
	{
		return socket != null && socket.isOpen();
	}

	/**
	 * Initiates connection to server.
	 *
	 * @param uid
	 *            unit identifier used for login
	 * @param password
	 *            password, may be null
	 * @param observer
	 *            implemented ConnectionObserver interface
	 */
	public void connect(String uid, String password, ConnectionObserver observer)
	{
		try
		{
			// connect must run before any send method, because the queue that every send method
			// adds to is created here.
			connectionObserver = observer;
			queue = new LinkedBlockingQueue<Packet>();
			bravaroIpsObserver = initObserver(queue, observer, uid, password);
			eventMachine = new EventMachine();
			service = eventMachine.getNIOService();
			initiateConnection();
		}
		catch (Exception e)
		{
			// Any failure while setting up is reported as a disconnection with NO_ERROR and the
			// exception.
			connectionObserver.onDisconnected(null,
					Packet.Error.NO_ERROR, e);
		}
	}

	protected BravaroIpsObserver initObserver(
			BlockingQueue<Packet> queue, ConnectionObserver observer, String uid,
			String password)
	{
		return new BravaroIpsObserver(queue, observer, uid, password);
	}

	/**
	 * Each call makes a fresh single-thread executor; the previous one is shut down in
	 * closeSocketAndExecutor.
	 */
	private void initiateConnection()
	{
		executor = Executors.newSingleThreadExecutor();
		executor.execute(this);
	}

	/**
	 * Disconnects from server and then connects again.
	 */
	public void reconnect()
	{
		// Does nothing before connect or after shutDown, since eventMachine is null in both cases.
		// The old machine is shut down and connect makes a new one, so the new socket is never
		// registered by the old machine's ending thread.
		if (eventMachine != null)
		{
			shutDown();
			// Packets still queued for the old connection fail, as those dropped on a new one do.
			for (Packet packet : queue)
			{
				packet.disconnected(null);
			}
			connect(bravaroIpsObserver.uid, bravaroIpsObserver.password, connectionObserver);
		}
	}

	/**
	 * Disconnects from server.
	 */
	public void disconnect()
	{
		try
		{
			// An IllegalStateException here is only logged, so the socket and executor are still
			// closed. Before connect and after shutDown there is no machine to stop.
			if (eventMachine != null)
			{
				eventMachine.stop();
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		closeSocketAndExecutor();
	}

	/**
	 * shutdownNow interrupts the worker while it is blocked in take or wait, which ends the run
	 * loop through InterruptedException.
	 */
	private void closeSocketAndExecutor()
	{
		if (socket != null && socket.isOpen())
		{
			socket.close();
		}
		if (socket != null)
		{
			try
			{
				socket.socket().close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (executor != null)
		{
			executor.shutdownNow();
		}
	}

	public void shutDown()
	{
		closeSocketAndExecutor();
		if (eventMachine != null)
		{
			try
			{
				// eventMachine is cleared only if shutdown succeeds; after that, reconnect is a
				// no-op and connect must be called again.
				eventMachine.shutdown();
				eventMachine = null;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run()
	{
		// The executor this worker runs on: reconnect replaces the field before this worker ends.
		final ExecutorService executor = this.executor;
		try
		{
			// The observer is attached before the event machine starts. Its connectionOpened
			// empties the queue and adds Login, so Login is the first packet sent on each
			// connection.
			socket = service.openSocket(host, port);
			socket.listen(bravaroIpsObserver);
			eventMachine.start();
			try
			{
				while (true)
				{
					Packet packet = queue.take();
					// The packet lock is held from tagging the socket until wait releases it. The
					// observer handles answers and breaks under the same lock, so it cannot act on
					// this packet before the worker is waiting.
					synchronized (packet)
					{
						synchronized (packet.getSocket())
						{
							packet.getSocket().setTag(packet);
						}
						eventMachine.asyncExecute(packet);
						// returnResult runs whether the packet was answered, the connection broke,
						// or 10 s passed.
						packet.wait(10000L);  // wait for timeout if we don't
						// receive answer from
						// server
						packet.returnResult();
					}
				}
			}
			catch (InterruptedException e)
			{
				// Interruption from shutdownNow is the normal way this loop ends.
				executor.shutdown();
			}
		}
		catch (Exception e)
		{
			// A socket that cannot be opened, e.g. for a host that cannot be resolved, is reported
			// as a disconnection, as a failure in connect is.
			e.printStackTrace();
			executor.shutdown();
			connectionObserver.onDisconnected(null, Packet.Error.NO_ERROR, e);
		}
	}

	/**
	 * Sends black box packet to server.
	 *
	 * @param handler
	 *            is a handler of success or failure of sending
	 * @param blackBoxEntity
	 *            blackBoxEntity that should be sent to server
	 * @param useCompression
	 *            boolean that tells us if we should compress the message
	 */
	public void sendBlackBoxPacket(PacketHandler handler,
			BlackBoxEntity blackBoxEntity, boolean useCompression)
	{
		// Send methods only queue the packet; the worker thread sends packets in queue order.
		queue.add(new BlackBox(socket, handler, blackBoxEntity.getData(),
				blackBoxEntity.getCount(), useCompression));
	}

	/**
	 * Sends ping packet to server.
	 *
	 * @param handler
	 *            is a handler of success or failure of sending
	 */
	public void sendPingPacket(PacketHandler handler)
	{
		queue.add(new Ping(socket, handler));
	}

	/**
	 * Sends short data packet to server. This
	 * packet is a less version of Data packet.
	 *
	 * @param handler
	 *            is a handler of success or failure of sending
	 * @param date
	 *            date
	 * @param lat
	 *            latitude
	 * @param lon
	 *            longitude
	 * @param speed
	 *            speed
	 * @param course
	 *            course in degrees
	 * @param height
	 *            height
	 * @param sats
	 *            number of satellites visible
	 *
	 * @param useCompression
	 *            boolean that tells us if we should compress the message
	 */
	public void sendShortDataPacket(PacketHandler handler, Date date,
			Double lat, Double lon, Integer speed, Integer course, Integer height,
			Integer sats, boolean useCompression)
	{
		queue.add(new ShortData(socket, handler, date, lat, lon, speed, course,
				height, sats, useCompression));
	}

	/**
	 * Sends data packet to server.
	 *
	 * @param handler
	 *            is a handler of success or failure of sending
	 * @param date
	 *            date
	 * @param lat
	 *            latitude
	 * @param lon
	 *            longitude
	 * @param speed
	 *            speed
	 * @param course
	 *            course in degrees
	 * @param height
	 *            height
	 * @param sats
	 *            number of satellites visible
	 * @param hdop
	 *            HDOP
	 * @param inputs
	 *            inputs bitmask
	 * @param outputs
	 *            outputs bitmask
	 * @param adc
	 *            adc to send, can be null
	 * @param ibutton
	 *            ibutton code, can be null
	 * @param params
	 *            parameters, can be null
	 * @param useCompression
	 *            boolean that tells us if we should compress the message
	 */
	public void sendDataPacket(PacketHandler handler, Date date,
			Double lat, Double lon, Integer speed, Integer course, Integer height,
			Integer sats, Double hdop, Integer inputs, Integer outputs,
			Double[] adc, String ibutton, String[] params, boolean useCompression)
	{
		queue.add(new Data(socket, handler, date, lat, lon, speed, course,
				height, sats, hdop, inputs, outputs, adc, ibutton, params, useCompression));
	}

	/**
	 * Sends message packet to server.
	 *
	 * @param handler
	 *            is a handler of success or failure of sending
	 * @param text
	 *            text of the message to send
	 * @param useCompression
	 *            boolean that tells us if we should compress the message
	 */
	public void sendMessagePacket(PacketHandler handler, String text, boolean useCompression)
	{
		queue.add(new Message(socket, handler, text, useCompression));
	}

	/**
	 * Sends image packet to server.
	 *
	 * @param handler
	 *            is a handler of success or failure of sending
	 * @param date
	 *            date the image was taken
	 * @param image
	 *            byte array with image to send
	 * @param blockSize
	 *            size in bytes of one block of the image
	 * @param imageName
	 *            name of image file
	 */
	public void sendImagePacket(PacketHandler handler, Date date,
			byte[] image, int blockSize, String imageName)
	{
		// Example: 2500 bytes with blockSize 1000 gives numberOfBlocks 2 and blocks 0..2 of 1000,
		// 1000 and 500 bytes. An image shorter than blockSize goes whole as block 0, marked last.
		// blockSize must be positive, or the division throws. An exact multiple, such as 2000,
		// ends with an empty block 2.
		boolean isLastBlock = image.length < blockSize;
		int numberOfBlocks = image.length / blockSize;
		int length = isLastBlock ? image.length : blockSize;
		// Template whose two %d are filled per block with the block length and block number.
		// A '%' in the name is doubled, so the template keeps it as it is.
		String data = "%d;%d;" + numberOfBlocks + ";"
				+ Packet.getFormattedDateTime(date) + ";" + imageName.replace("%", "%%");

		PacketHandler packetHandler = new ImagePacketHandler(handler,
				numberOfBlocks, image, data, blockSize);

		queue.add(new Image(socket, packetHandler, Arrays.copyOfRange(
				image, 0, length), String.format(data, length, 0), 0,
				isLastBlock));
	}

	/**
	 * Sends the remaining image blocks one by one, each only after the server confirms the
	 * previous block.
	 */
	private class ImagePacketHandler implements PacketHandler
	{
		private PacketHandler externalHandler;
		private int numberOfBlocks;
		private byte[] image;
		private String data;
		private int blockSize;
		private int lastBlockSize;

		public ImagePacketHandler(PacketHandler externalHandler,
				int numberOfBlocks, byte[] image, String data, int blockSize)
		{
			this.externalHandler = externalHandler;
			this.numberOfBlocks = numberOfBlocks;
			this.image = image;
			this.data = data;
			this.blockSize = blockSize;
			lastBlockSize = image.length - numberOfBlocks * blockSize;
		}

		@Override
		public void onSuccess(String serverAnswer)
		{
			// "#AI#1" without a block number means the whole image was accepted. Any other answer
			// carries the confirmed block number between the last '#' and ';'.
			if (serverAnswer.equals(String.format("#A%s#1",
					Image.packetType)))
			{
				externalHandler.onSuccess(serverAnswer);
			}
			else  // serverAnswer = "#A" + packetType + "#" + blockNumber + ";"
			// + "1"
			{
				serverAnswer =  serverAnswer.substring(serverAnswer.lastIndexOf("#") + 1, serverAnswer.indexOf(";"));
				int nextBlockNumber = Integer.valueOf(serverAnswer) + 1;
				// A confirmed number at or past numberOfBlocks queues nothing more.
				if (nextBlockNumber <= numberOfBlocks)
				{
					boolean isLastBlock = nextBlockNumber == numberOfBlocks;
					int length = isLastBlock ? lastBlockSize : blockSize;
					int startImageByte = blockSize * nextBlockNumber;
					int endImageByte = startImageByte + length;
					// The next block joins the end of the queue, behind anything queued earlier.
					queue.add(new Image(socket, this, Arrays.copyOfRange(
							image, startImageByte, endImageByte), String
							.format(data, length, nextBlockNumber),
							nextBlockNumber, isLastBlock));
				}
			}
		}

		@Override
		public void onFailure(String serverAnswer,
				Packet.Error bravaroIpsError, Exception exception)
		{
			// A failed block is passed to the caller's handler and no further blocks are queued.
			externalHandler.onFailure(serverAnswer, bravaroIpsError, exception);
		}
	}
}
