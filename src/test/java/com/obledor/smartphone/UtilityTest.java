/*
 * Checks Utility helpers and the encrypted preference store directly: entity decoding of server
 * payloads, SMS part counts per language, required-field validation, and encryption of stored
 * values. Each test writes the preferences it depends on before it calls the helper.
 */
package com.obledor.smartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilityTest extends AppHarness {

	@Test
	public void decodersUndoOneLevelOfTheServersEscaping() {
		// "success;xml=" payloads: decoded once, so an escaped "&" inside a value stays escaped.
		assertEquals("<Name>A &amp; B</Name>", Utility.decodeXML("&lt;Name&gt;A &amp;amp; B&lt;/Name&gt;"));
		// decodeHtml resolves numeric character references as well as named entities.
		assertEquals("<b>\u05e9</b>", Utility.decodeHtml("&lt;b&gt;&#1513;&lt;/b&gt;"));
		// decodeBasicXML leaves a numeric reference as it is; the next line checks that
		// encodeBasicXML followed by decodeBasicXML gives back &, quotes and angle brackets
		// unchanged.
		assertEquals("&#1513; <x>", Utility.decodeBasicXML("&#1513; &lt;x&gt;"));
		assertEquals("a&b \"c\" <d>", Utility.decodeBasicXML(Utility.encodeBasicXML("a&b \"c\" <d>")));
	}

	@Test
	public void smsPartsFollowTheLanguage() {
		prefs().getPreferences().edit().putString("Language", "en_US").commit();
		// For en_US a part is 160 characters, so 160 characters make one part and 161 make two.
		assertEquals(160, Utility.maxSMSLength(prefs()));
		assertEquals(1, Utility.calcSMSCount(prefs(), 160));
		assertEquals(2, Utility.calcSMSCount(prefs(), 161));
		prefs().getPreferences().edit().putString("Language", "he").commit();
		// For he a part is 70 characters, so 71 characters already need two parts.
		assertEquals(1, Utility.calcSMSCount(prefs(), 70));
		assertEquals(2, Utility.calcSMSCount(prefs(), 71));
	}

	@Test
	public void requiredFieldNeedsMoreThanSpaces() {
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		// An empty field and a spaces-only field both fail; the first non-space character makes it
		// pass, even with surrounding spaces.
		assertFalse(Utility.requiredFieldValid(field));
		field.setText("   ");
		assertFalse(Utility.requiredFieldValid(field));
		field.setText(" a ");
		assertTrue(Utility.requiredFieldValid(field));
	}

	@Test
	public void encryptedValuesRoundTripAndAreNotStoredAsGiven() {
		prefs().putStringEncrypted("serverPassword", "s3cret;=x");
		assertEquals("s3cret;=x", prefs().getStringEncrypted("serverPassword"));
		// The raw preference under the same key must not contain the plain value, while
		// getStringEncrypted must still return it.
		assertFalse(prefs().getPreferences().getString("serverPassword", "").contains("s3cret"));
	}
}
