/*
 * Builds a black box payload by appending records in the data packet's text layout and counting
 * them, so the packet can check the count the server echoes.
 */
package com.bravaro.ips.packets;

import java.util.Date;

public class BlackBoxEntity
{
	private static final String SEPARATOR = "|";
	private int count = 0;
	private StringBuilder data = new StringBuilder();

	public String getData()
	{
		return data.toString();
	}

	public int getCount()
	{
		return count;
	}

	/**
	 * Empties blackBoxEntity
	 */
	public void clear()
	{
		count = 0;
		// setLength(0) empties the builder and keeps it for reuse, and count goes back to zero
		// with it.
		data.setLength(0);
	}

	/**
	 * Add short data message to black box
	 */
	public void addShortDataMessage(Date date, Double lat, Double lon,
			Integer speed, Integer course, Integer height, Integer sats)
	{
		insertSeparatorIfNeededAndIncrement();
		data.append(Data.getFormattedMainData(date, lat, lon, speed, course,
				height, sats));
	}

	public void addDataMessage(Date date, Double lat, Double lon,
			Integer speed, Integer course, Integer height, Integer sats,
			Double hdop, Integer inputs, Integer outputs, Double[] adc,
			String ibutton, String[] params)
	{
		insertSeparatorIfNeededAndIncrement();
		data.append(Data.getFormattedMainData(date, lat, lon, speed, course,
				height, sats)).append(";").append(
				Data.getFormattedAdditionalData(hdop, inputs, outputs, adc,
						ibutton, params));
	}

	private void insertSeparatorIfNeededAndIncrement()
	{
		// There is no separator before the first record, so records A and B give "A|B" with count
		// 2.
		if (data.length() > 0)
		{
			data.append(SEPARATOR);
		}
		count++;
	}

}
