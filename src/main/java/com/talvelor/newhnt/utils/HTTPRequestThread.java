/*
 * When started, the thread records the current local time as hour and two-digit minute in output;
 * getInfoString returns it, or an empty string before run has finished.
 */
package com.talvelor.newhnt.utils;

import java.util.Calendar;

public class HTTPRequestThread extends Thread {
	
	private void requestData() {
		String timeStamp = getTimeStamp();
		try {
			output = timeStamp;
		} catch (Exception exception) {
			output = exception.toString();
		}
	}

	private String getTimeStamp() {
		Calendar calendar = Calendar.getInstance();
		int minute;
		int checkedMinute = calendar.get(Calendar.MINUTE);
		// At 9:05 the minute is 5, which gives "9:05"; at 14:30 the result is "14:30". Hours are
		// never padded.
		if (checkedMinute > 9) { // двузначные минуты не нужно дополнять нулём
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			return "" + hour + ":" + minute;
		} else {
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			return "" + hour + ":0" + minute;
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
