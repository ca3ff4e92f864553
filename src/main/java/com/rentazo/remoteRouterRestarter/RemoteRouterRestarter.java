package com.rentazo.remoteRouterRestarter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parameters
 * PARAMETER 1 - (REQUIRED IF SETTING PARAMETER 2) Identifier for services present on system that should be affected.
 * 					Default: remote router services
 * 					MUST write "N/A" to use default value
 * PARAMETER 2 - Path to config file. 
 * 					Default: "config/config.txt"
 *
 */
public class RemoteRouterRestarter {
	static Logger LOGGER = Logger.getLogger(RemoteRouterRestarter.class.getName());
	private String filterString;
	private ConfigurableTimer timer;
	
	/**
	 * With one argument it is used as the filter as given, with no "N/A" check.
	 */
	public static void main(String[] args){
		LOGGER.info("Started Program");
		
		if (args.length > 1){
			new RemoteRouterRestarter(args[0], args[1]);
		} else if (args.length > 0){
			new RemoteRouterRestarter(args[0]);
		} else {
			new RemoteRouterRestarter();
		}
	}
	
	public RemoteRouterRestarter(String filterString, String configFileLocation){
		// Any filter containing "N/A" anywhere selects the default service name.
		if (!filterString.contains("N/A"))
			this.filterString = filterString;
		else
			this.filterString = "Rentazo Remote Router Service";
			
		setupTimer(configFileLocation);
	}
	
	public RemoteRouterRestarter(String filterString){
		this.filterString = filterString;
		setupTimer("config/config.txt");
	}
	
	public RemoteRouterRestarter(){
		this.filterString = "Rentazo Remote Router Service";
		setupTimer("config/config.txt");
	}
	
	private void setupTimer(String configFileLocation){
		timer = new ConfigurableTimer(this, configFileLocation);
		timer.start();
	}

	/**
	 * Stops every matching service first, waits until none reports STOP_PENDING, then starts them
	 * one at a time.
	 */
	public void restartAllRentazoRemoteRouterServices(){
		LOGGER.info("Starting restart process all services");
		ArrayList<String> allServices = new ArrayList<String>();
		try {
			// If listing fails the list stays empty, so nothing is stopped or started.
			allServices = this.sendAndRead("net start");
		} catch (IOException e) {
			LOGGER.warn("Cannot read service names. Command that failed was 'net start'");
			e.printStackTrace();
		}
		List<String> matchingServices = new ArrayList<String>();
		
		for (int i = 0; i < allServices.size(); i++){
			// Only lines from "net start", which lists running services, are matched, so
			// already-stopped services are not restarted.
			if (allServices.get(i).contains(filterString))
				matchingServices.add(allServices.get(i).trim());
		}
		
		LOGGER.info("Detected these RemoteRouters: " + matchingServices.toString());
	
		//stop the Routers
		for (String service : matchingServices){
			try {
				sendAndRead("sc stop "+this.getWindowsStyleServiceName(service));
			} catch (IOException e) {
				LOGGER.warn("Could not send 'sc stop' command for "+service);
				e.printStackTrace();
			}
		}
		
		//wait for them to stop
		try {
			// Polls every 50 ms with no upper bound; a service stuck in STOP_PENDING blocks the
			// whole restart.
			while (this.notEveryServerIsDoneStopping(matchingServices)){
				Thread.sleep(50);
			}
		} catch (IOException e) {
			LOGGER.warn("Could not query information for servers. Command was 'sc query ____'");
			e.printStackTrace();
		} catch (InterruptedException e) {
			LOGGER.warn("Could not query information for servers. Command was 'sc query ____'");
			e.printStackTrace();
		}
		
		//start them up again
		for (String service : matchingServices){
			try {
				this.startServiceWithPatientWait(service);
			} catch (IOException e) {
				LOGGER.warn("Could not send sc command (start xor query) for "+service);
				e.printStackTrace();
			} catch (InterruptedException e) {
				LOGGER.warn("Could not sleep Thread after starting following service: " + service);
				e.printStackTrace();
			}
		}
			
		LOGGER.info("Finished restarting process");
	}
	
	private void startServiceWithPatientWait(String service) throws IOException, InterruptedException{
		int waitedCount = 0;
		boolean done = false;
		
		sendAndRead("sc start "+this.getWindowsStyleServiceName(service));
		
		while (!done){
			Thread.sleep(500);
			// 1000 polls at 500 ms each gives the 500-second limit in the log message.
			if (waitedCount == 1000){
				LOGGER.warn("Service " + service + " did not start after 500 seconds.");
				break;
			}
			// Any state other than START_PENDING counts as done, including a failed start that
			// reports STOPPED.
			done = !this.sendAndReadToString("sc query "+this.getWindowsStyleServiceName(service)).contains("START_PENDING");
			++waitedCount;
		}
	}
	
	private boolean notEveryServerIsDoneStopping(List<String> matchingServices) throws IOException{
		//nothing to wait for when no services matched
		if (matchingServices.size() == 0)
			return false;
		for (String service : matchingServices){
			if (this.sendAndReadToString("sc query "+getWindowsStyleServiceName(service))
				.contains("STOP_PENDING")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Only standard output is read; error output is never drained, and the process is not waited
	 * on.
	 */
	private ArrayList<String> sendAndRead(String command) throws IOException{
		Process p = Runtime.getRuntime().exec(command);
    	BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    	ArrayList<String> results = new ArrayList<String>();
    	
    	String nextLine = reader.readLine();
    	while (nextLine != null){
    		results.add(nextLine);
    		nextLine = reader.readLine();
    	}
		reader.close();
		
		return results;
	}
	
	/**
	 * @return the command's output lines joined into one string. Basically, returns result of sendAndRead(String) as one big string
	 */
	private String sendAndReadToString(String command) throws IOException{
		Process p = Runtime.getRuntime().exec(command);
    	BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    	StringBuilder results = new StringBuilder();
    	
    	String nextLine = reader.readLine();
    	while (nextLine != null){
    		results.append(nextLine);
    		nextLine = reader.readLine();
    	}
		reader.close();
		
		return results.toString();
	}
	
	/**
	 * Looks up the key name that sc takes for the display name that net start lists, and quotes it
	 * so names with spaces stay one argument to sc. A failed lookup leaves the name as given.
	 */
	private String getWindowsStyleServiceName(String name) throws IOException{
		String lookup = sendAndReadToString("sc getkeyname \""+name+"\"");
		int start = lookup.indexOf("Name = ");
		return "\""+(start < 0 ? name : lookup.substring(start + 7).trim())+"\"";
	}
}
