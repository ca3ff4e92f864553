/*
 * Checks that building a RemoteRouterRestarter with a config path logs the weekly restart slot
 * taken from that config, uses Saturday 23:55 when the file is absent, and fails with
 * NumberFormatException when the hour is not a number. slotFor attaches a log4j appender to
 * ConfigurableTimer.LOGGER only while the constructor runs, then pulls the day and time out of the
 * captured text.
 */
package com.rentazo.remoteRouterRestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurableTimerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Starts the program as main does with the given config (null for a missing file) and returns
	 * the slot it logs, as day of week and time, e.g. "Sat 23:55".
	 */
	private String slotFor(String config) throws IOException {
		// This file is never created, so a null config exercises the missing-file case; any other
		// config replaces it with a new temp file.
		File configFile = new File(folder.getRoot(), "missing.txt");
		if (config != null)
			Files.writeString((configFile = folder.newFile()).toPath(), config);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		ConfigurableTimer.LOGGER.addAppender(appender);
		try {
			new RemoteRouterRestarter("N/A", configFile.getPath());
		} finally {
			ConfigurableTimer.LOGGER.removeAppender(appender);
		}
		// Captures the first word as the day and the HH:mm before the seconds' colon, skipping the
		// word and number between them.
		Matcher slot = Pattern.compile("restart time for (\\w+) \\w+ \\d+ (\\d\\d:\\d\\d):").matcher(log.toString());
		assertTrue(log.toString(), slot.find());
		return slot.group(1) + " " + slot.group(2);
	}

	@Test
	public void logsTheSlotOfTheConfigOrSaturdayWithoutOne() throws IOException {
		assertEquals("Wed 10:30", slotFor("{\n\"day\": \"Wednesday\",\n\"hour\": 10,\n\"minute\": 30\n}\n"));
		// The day may also be a number; 2 yields Mon here.
		assertEquals("Mon 06:05", slotFor("{\n\"day\": 2,\n\"hour\": 6,\n\"minute\": 5\n}\n"));
		assertEquals("Sat 23:55", slotFor(null));
	}

	@Test(expected = NumberFormatException.class)
	public void hourThatIsNotANumberEndsTheStart() throws IOException {
		slotFor("{\n\"day\": \"Monday\",\n\"hour\": \"noon\",\n\"minute\": 0\n}\n");
	}
}
