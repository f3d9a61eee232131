package com.talvelor.newhnt.utils;

import java.util.Calendar;

/**
 * Holds "" until run completes, then an hour:minute string from the device clock.
 */
public class HTTPRequestThread extends Thread {
	
	private void requestData() {
		String sss = getTimeStamp();
		try {
			output = sss;
		} catch (Exception exception) {
			output = exception.toString();
		}
	}

	private String getTimeStamp() {
		Calendar calendar = Calendar.getInstance();
		int month;
		int time2 = calendar.get(Calendar.MINUTE);
		// Only minutes get padded: 9 h 5 min gives "9:05", never "09:05".
		if (time2 > 9) { // двузначные минуты не нужно дополнять нулём
			int time = calendar.get(Calendar.HOUR_OF_DAY);
			month = calendar.get(Calendar.MINUTE);
			return "" + time + ":" + month;
		} else {
			int time = calendar.get(Calendar.HOUR_OF_DAY);
			month = calendar.get(Calendar.MINUTE);
			return "" + time + ":0" + month;
		}
	}
	
	private String output = "";
	
	public String getInfoString() {
		return output;
	}
	
	public void run() {
		requestData();
	}
}
