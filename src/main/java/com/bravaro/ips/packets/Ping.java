/*
 * Keep-alive packet of type "P" with empty data, never compressed; success means the reply is
 * exactly "#AP#" with no trailing code.
 */
package com.bravaro.ips.packets;

import com.bravaro.ips.BravaroIpsClient;

import naga.NIOSocket;

public class Ping extends Packet {

    static final String packetType = "P";

    public Ping(NIOSocket socket, BravaroIpsClient.PacketHandler handler) {
        super(socket, handler, packetType, "", false);
    }

    @Override
    protected boolean answerIsSuccess() {
        return this.serverAnswer.equals(String.format(ANSWER_STARTS_WITH, packetType));
    }
}
