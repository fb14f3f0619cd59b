/*
 * Sends byte-array packets over one UDP socket, one at a time with a pause between them, until the
 * range is done or stop() is called. stopped and closed are volatile, so another thread can stop a
 * running send. Once stopped, the socket is closed and later sends do nothing.
 */
package net.altevel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP数据包发送器
 * 可通过stop()主动停止发送
 */
public class UdpSender {

	public volatile boolean stopped;
	public DatagramSocket socket;
	public volatile boolean closed;


	public UdpSender() {

		try {
			socket = new DatagramSocket();
			stopped = false;
			closed = false;
		} catch (SocketException e) {
			e.printStackTrace();
			// Without a socket the sender counts as stopped and closed: it sends and closes nothing.
			stopped = true;
			closed = true;
		}
	}

	/**
	 * Synchronized with the closed flag so that the socket is closed only once, even when called
	 * from finalize.
	 */
	public synchronized void close() {
		if(!closed) {
			socket.close();
			closed = true;
		}
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * 发送packets中部分分片数据包
	 * packets为数据包分片数组
	 * startIndex为待发送部分起始下标
	 * packetCount为待发送部分的数量
	 * ip 目标ip地址
	 * port 目标端口号
	 * sendDelayMillis 每次发包间的延时
	 * */
	public void sendPackets(byte[][] packets, int startIndex, int packetCount, String ip, int port, long sendDelayMillis){

		// Null or empty input sends nothing and leaves the socket open.
		if(packets == null || packets.length <= 0) {
			return;
		}

		// 发包直到被停止或发包完毕
		for(int i = startIndex; !stopped  && i < startIndex + packetCount; i++) {

			// Empty packets are skipped without a delay.
			if(packets[i].length == 0){
				continue;
			}

			try {
				// An unknown host stops the sender and closes the socket; other send errors only
				// skip that packet.
				InetAddress address = InetAddress.getByName(ip);
				DatagramPacket packet = new DatagramPacket(packets[i], packets[i].length, address, port);

				socket.send(packet);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				stopped = true;
				break;
			} catch (IOException e) {
				// 发送异常时忽略，继续发送下一个
			}

			// An interrupt during the pause also stops and closes the sender.
			try {
				// 每次发包之间稍微延时
				Thread.sleep(sendDelayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();

				stopped = true;
				break;
			}
		}

		// A send that simply finished keeps the socket open for further calls.
		if(stopped) {	// 主动停止了则关闭socket
			close();
		}
	}

	/**
	 * 发送全部数据包
	 * 参数见sendPackets方法说明
	 * */
	public void sendAll(byte[][] packets, String ip, int port, long sendDelayMillis){
		sendPackets(packets, 0, packets.length, ip, port, sendDelayMillis);
	}

	@Override
	public void finalize() throws Throwable {
		close();
		super.finalize();
	}

}
