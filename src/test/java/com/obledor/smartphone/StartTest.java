/*
 * Checks that AppStart.launch(), run against the harness's starting state, ends on
 * CountryActivity.
 */
package com.obledor.smartphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.obledor.smartphone.activity.CountryActivity;

public class StartTest extends AppHarness {

	@Test
	public void firstRunGoesFromTheLauncherToTheCountryScreen() throws Exception {
		assertEquals(CountryActivity.class, AppStart.launch().getClass());
	}
}
