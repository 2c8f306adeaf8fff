/*
 * Position packet of type "SD" whose data string holds the date, coordinates, speed, course,
 * height and satellite count as formatted by Data.getFormattedMainData, optionally compressed;
 * success is checked against "#ASD#1".
 */
package com.bravaro.ips.packets;

import com.bravaro.ips.BravaroIpsClient;

import java.util.Date;

import naga.NIOSocket;

public class ShortData extends Packet {

    static final String packetType = "SD";

    public ShortData (NIOSocket socket, BravaroIpsClient.PacketHandler handler, Date date, Double latitude, Double longitude, Integer speed, Integer course, Integer height, Integer amountOfSatellites, boolean useCompression) {
        super(
                socket,
                handler,
                packetType,
                Data.getFormattedMainData(date, latitude, longitude, speed, course, height, amountOfSatellites),
                useCompression
        );
    }
}
