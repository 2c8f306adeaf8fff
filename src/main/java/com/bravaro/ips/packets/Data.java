/*
 * Formats a full data packet of type "D". A main part of time, position, speed, course, height and
 * satellites comes first. An additional part of HDOP, input and output masks, ADC values, iButton
 * and parameters follows. All fields are joined by ';' and a null value becomes "NA". The main and
 * additional formatters are package-level, so BlackBoxEntity builds its records with them.
 */
package com.bravaro.ips.packets;

import com.bravaro.ips.BravaroIpsClient;

import java.util.Date;
import java.util.Locale;

import naga.NIOSocket;

public class Data extends Packet
{
	static final String packetType = "D";
	static final String packetArraySeparator = ",";
	/**
	 * Whole degrees are zero-padded to three digits for longitude and two for latitude. Minutes
	 * take seven characters with four decimals, and the hemisphere letter follows after ';'.
	 */
	private static final String longitudePattern = "%03d%07.4f;%s";
	private static final String latitudePattern = "%02d%07.4f;%s";
	private static final String latN = "N";
	private static final String latS = "S";
	private static final String lonE = "E";
	private static final String lonW = "W";

	public Data(NIOSocket socket, BravaroIpsClient.PacketHandler handler, Date date,
				Double lat, Double lon, Integer speed, Integer course, Integer height,
				Integer sats, Double hdop, Integer inputs, Integer outputs,
				Double[] adc, String ibutton, String[] params, boolean useCompression)
	{

		super(socket, handler, packetType,
				getFormattedMainData(date, lat, lon, speed, course, height, sats)
						+ ";"
						+ getFormattedAdditionalData(hdop, inputs, outputs, adc,
						ibutton, params), useCompression);
	}

	static String getFormattedMainData(Date date, Double lat, Double lon, Integer speed,
									   Integer course, Integer height, Integer sats)
	{
		return getFormattedDateTime(date)
				+ ";"
				+ getFormattedLat(lat)
				+ ";"
				+ getFormattedLon(lon)
				+ ";"
				+ ((speed == null) ? "NA" : speed)
				+ ";"
				+ ((course == null) ? "NA" : course)
				+ ";"
				+ ((height == null) ? "NA" : height)
				+ ";"
				+ ((sats == null) ? "NA" : sats);

	}

	static String getFormattedAdditionalData(Double hdop, Integer inputs,
											 Integer outputs, Double[] adc, String ibutton, String[] params)
	{
		return ((hdop == null) ? "NA" : hdop)
				+ ";"
				+ ((inputs == null) ? "NA" : inputs)
				+ ";"
				+ ((outputs == null) ? "NA" : outputs)
				+ ";"
				+ getFormattedArray(adc)
				+ ";"
				+ ((ibutton == null) ? "NA" : ibutton)
				+ ";"
				+ getFormattedArray(params);
	}

	private static String getFormattedArray(Object[] array)
	{
		return (array == null) ? "NA" : getArrayString(array);
	}

	/**
	 * Elements are joined with ',' and no trailing separator, so {1.5, null} gives "1.5,null". An
	 * empty array gives an empty string.
	 */
	private static String getArrayString(Object[] array)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < array.length; i++)
		{
			result.append(String.valueOf(array[i]));
			if (i != array.length - 1)
			{
				result.append(packetArraySeparator);
			}
		}
		return result.toString();
	}

	private static String getFormattedLat(Double degrees)
	{
		if (degrees == null)
		{
			return "NA;NA";
		}

		int d = (int) Math.abs(degrees);
		// Minutes come from the fractional degrees: -33.5 gives d 33 and m 30.0, so "3330.0000;S".
		// Locale.US keeps the decimal mark a dot.
		double m = 60 * (Math.abs(degrees) - d);
		return String.format(Locale.US,latitudePattern, d, m, (degrees < 0 ? latS : latN));
	}

	private static String getFormattedLon(Double degrees)
	{
		if (degrees == null)
		{
			return "NA;NA";
		}

		int d = (int) Math.abs(degrees);
		double m = 60 * (Math.abs(degrees) - d);
		return String.format(Locale.US,longitudePattern, d, m, (degrees < 0 ? lonW : lonE));
	}
}
