/*
 * Works out the first weekly restart time, either from a small config file of day, hour and minute
 * entries or from a Saturday 23:55 fallback, and schedules a task that calls back into the
 * restarter once a week from then on. The constructor fills in the date. start() must come after
 * the constructor and be called only once.
 */
package com.rentazo.remoteRouterRestarter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ConfigurableTimer {
	static Logger LOGGER = Logger.getLogger(ConfigurableTimer.class.getName());
	private RemoteRouterRestarter remoteRestarter;
	/**
	 * First run time; the constructor sets it before start() can use it.
	 */
	private Date date;
	private ActivateRemoteRestarterTask timerTask;
	
	public ConfigurableTimer (RemoteRouterRestarter restarter, String configFileLocation){
		remoteRestarter = restarter;
		
		timerTask = new ActivateRemoteRestarterTask();
		
		File configFile = new File(configFileLocation);
		//defaults...in case can't read config file
		date = new Date();
		
		// Fallback slot is Saturday 23:55 in the current week; seconds and
		// milliseconds keep the current time's values.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 55);
		
		// If this week's slot has already passed, move it to next week so the first run is in the
		// future.
		if (cal.before(Calendar.getInstance())){
			cal.add(Calendar.DAY_OF_MONTH, 7);
		}
		date = cal.getTime();
		
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(configFile));
			StringBuilder file = new StringBuilder();
			String nextLine = reader.readLine();
			
			while(nextLine != null){
				file.append(nextLine);
				nextLine = reader.readLine();
			}
			
			// Replaces the fallback only when the whole file was read.
			date = getDateFromConfig(file.toString());
			
			reader.close();
		} catch (FileNotFoundException e) {
			LOGGER.warn("Unable to find config file at " + configFileLocation + "\n"
				+"Will default to restarting Saturday at 23:55");	
			e.printStackTrace();
		} catch (IOException e) {
			LOGGER.warn("Able to find but unable to read config file at "+ configFileLocation + "\n"
					+ "Will default to restarting Saturday at 23:55");
			e.printStackTrace();
		}
		
		LOGGER.info("Set up recurring restart time for "+date.toString());
	}
	
	/**
	 * 
	 * @param file - contents of the config file, with all lines joined together.
	 * @return A date when the router restarter is meant to be reactivated.
	 */
	private Date getDateFromConfig(String file){
		// Strips braces and splits on commas, so {"day":"Sunday","hour":3,"minute":0} gives the
		// pieces "day":"Sunday", "hour":3 and "minute":0.
		String[] pieces = file.replace("{", "").replace("}", "").split(","); //splits out elements into individual strings 
		int day;
		int hour;
		int minute;
		
		day = hour = minute = -1;
		
		for (int i = 0; i < pieces.length; i++){
			String piece = pieces[i].trim();
			// A piece containing "day" is read as the day even if it also names hour or minute.
			if (piece.contains("day")){
				String secondHalf = piece.split(":")[1];
				if (secondHalf.contains("\"")){
					// Saturday is tested before Tuesday because "Saturday" also contains "tu".
					if (secondHalf.matches(".*?[s|S]a.*")){
						day = Calendar.SATURDAY;
					} else if (secondHalf.matches(".*?[s|S]u.*")){
						day = Calendar.SUNDAY;
					} else if (secondHalf.matches(".*?[f|F]r.*")){
						day = Calendar.FRIDAY;
					} else if (secondHalf.matches(".*?[t|T]h.*")){
						day = Calendar.THURSDAY;
					} else if (secondHalf.matches(".*?[w|W]e.*")){
						day = Calendar.WEDNESDAY;
					} else if (secondHalf.matches(".*?[t|T]u.*")){
						day = Calendar.TUESDAY;
					} else if (secondHalf.matches(".*?[m|M]o.*")){
						day = Calendar.MONDAY;
					} 
				} else {
				// An unquoted day is taken as the Calendar constant, 1 for Sunday to 7 for
				// Saturday.
				day = Integer.parseInt(secondHalf.trim());
				}
			} else if (piece.contains("hour")){
				hour = Integer.parseInt(piece.split(":")[1].trim());
			} else if (piece.contains("minute")){
				minute = Integer.parseInt(piece.split(":")[1].trim());
			}else {
				LOGGER.info("unidentified config element " + piece);
			}
		}
		
		// Starts from now, so seconds and milliseconds keep the current time's values.
		Calendar result = Calendar.getInstance(TimeZone.getDefault());
		result.set(Calendar.DAY_OF_WEEK, day);
		result.set(Calendar.HOUR_OF_DAY, hour);
		result.set(Calendar.MINUTE, minute);
		
		if (result.before(Calendar.getInstance())){
			result.add(Calendar.DAY_OF_MONTH, 7);
		}
		
		return result.getTime();
	}
	
	/**
	 * A TimerTask can be scheduled only once, so a second call throws. The new Timer's thread is
	 * not a daemon, so it keeps the JVM running.
	 */
	public void start(){
		Timer timer = new Timer();
		//1 week in milliseconds = (1000 ms/s *...
		//60s/min *...
		//60min/hr *...
		//24hr/day *...
		//7day/week = 604800000)
		timer.scheduleAtFixedRate(timerTask, date, 604800000L);
	}
	
	/**
	 * Uses the enclosing instance's restarter.
	 */
	private class ActivateRemoteRestarterTask extends TimerTask{
		public void run(){
			remoteRestarter.restartAllRentazoRemoteRouterServices();
		}
	}
}
