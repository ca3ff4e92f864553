/*
 * Checks that restartAllRentazoRemoteRouterServices stops, then starts, only the running services
 * that match its filter. Each service is a file in SERVICES_DIR named by its key name, holding its
 * state on the first line and its display name on the second. The commands append each state
 * change, in order, to the log file beside that directory. Before each test, the directory is
 * emptied and the log is deleted, so events from earlier tests cannot leak into the counts.
 */
package com.rentazo.remoteRouterRestarter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the restart against the stand-ins for Windows' net and sc in stubs/, which Surefire puts
 * first on PATH, with their services in SERVICES_DIR.
 */
public class RemoteRouterRestarterTest {
	// Key names, which sc takes; net start lists the display names.
	private static final String FIRST = "RouterA";
	private static final String SECOND = "RouterB";
	/**
	 * SERVICES_DIR must be set in the environment, since new File(null) throws
	 * NullPointerException.
	 */
	private final File services = new File(System.getenv("SERVICES_DIR"));
	/**
	 * The log sits next to the directory, at its path plus ".log".
	 */
	private final File eventLog = new File(services + ".log");

	@Before
	public void noServices() {
		services.mkdirs();
		// Deletes only plain files left by earlier tests; the directory itself is kept.
		for (File service : services.listFiles())
			service.delete();
		eventLog.delete();
	}

	private void service(String keyName, String displayName, String state) throws IOException {
		Files.writeString(new File(services, keyName).toPath(), state + "\n" + displayName + "\n");
	}

	private String state(String keyName) throws IOException {
		return Files.readAllLines(new File(services, keyName).toPath()).get(0);
	}

	@Test
	public void restartsTheRunningServicesThatHoldTheDefaultFilter() throws IOException {
		service(FIRST, "Rentazo Remote Router Service A", "RUNNING");
		service(SECOND, "Rentazo Remote Router Service B", "RUNNING");
		// Neither the stopped RouterC nor the Spooler, whose display name lacks the default
		// filter, may log anything, which is why exactly four events are expected.
		service("RouterC", "Rentazo Remote Router Service C", "STOPPED");
		service("Spooler", "Print Spooler", "RUNNING");

		new RemoteRouterRestarter("N/A", "config/config.txt").restartAllRentazoRemoteRouterServices();

		assertEquals("RUNNING", state(FIRST));
		assertEquals("RUNNING", state(SECOND));
		List<String> events = Files.readAllLines(eventLog.toPath());
		assertEquals(events.toString(), 4, events.size());
		// The order of the two stops is not fixed, so they are compared as a set; both stops must
		// still come before both starts, and the starts follow in FIRST, SECOND order.
		assertEquals(Set.of(FIRST + " entered the stopped state", SECOND + " entered the stopped state"),
				new HashSet<String>(events.subList(0, 2)));
		assertEquals(List.of(FIRST + " entered the running state", SECOND + " entered the running state"),
				events.subList(2, 4));
	}

	@Test
	public void oneArgumentIsTakenAsTheFilter() throws IOException {
		service(FIRST, "Rentazo Remote Router Service A", "RUNNING");
		service("Spooler", "Print Spooler", "RUNNING");

		// Only Spooler gets restarted, while the running router service is left alone, showing
		// that the single argument replaces the default filter.
		new RemoteRouterRestarter("Spooler").restartAllRentazoRemoteRouterServices();

		assertEquals(List.of("Spooler entered the stopped state", "Spooler entered the running state"),
				Files.readAllLines(eventLog.toPath()));
	}
}
