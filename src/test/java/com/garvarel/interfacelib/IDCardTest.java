/*
 * Tests the ID-card path of ZAZ_api against a SimulatedSamReader built from a UTF-8 properties
 * file of card fields, plus nation-code names and the user database. reader writes the card fields
 * and one 512-byte fingerprint file per name in its comma-separated list, and api opens the
 * reader's serial line on the reader's terminal path through reflection. The card tests check
 * every decoded field, the fingerprint data for one and two fingers, and what mode 2 returns when
 * no reader exists.
 */
package com.garvarel.interfacelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android_serialport_api.SerialPort;
import android_serialport_api.sample.IDCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.idcard.SimulatedSamReader;

/** The ID-card reader through ZAZ_api on the simulated SAM reader; nation names; the user database. */
@RunWith(RobolectricTestRunner.class)
public class IDCardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * fingerprints is a comma-separated list of file names, and each file holds 512 copies of its
	 * name's first character.
	 */
	private SimulatedSamReader reader(String fingerprints) throws Exception {
		Properties card = new Properties();
		card.setProperty("name", "张三");
		card.setProperty("sex", "1");
		// Nation code "03" must come back as "回" and sex "1" as "男" in the decoded card.
		card.setProperty("nation", "03");
		card.setProperty("birthday", "19900101");
		card.setProperty("address", "北京市东城区示例路1号");
		card.setProperty("idcardno", "11010119900101123X");
		card.setProperty("grantdept", "北京市公安局东城分局");
		card.setProperty("userlifebegin", "20200101");
		card.setProperty("userlifeend", "20400101");
		card.setProperty("phyid", "01800256");
		card.setProperty("samid", "05.01-0000000123-0000000456-0000000789");
		card.setProperty("fp", fingerprints);
		for (String f : fingerprints.split(","))
			Files.write(new File(tmp.getRoot(), f).toPath(), fill(f.charAt(0)));
		File file = tmp.newFile();
		// Written through a UTF-8 writer so that the Chinese values reach the reader unchanged.
		try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			card.store(w, null);
		}
		return new SimulatedSamReader(file);
	}

	private static byte[] fill(char c) {
		byte[] b = new byte[512];
		Arrays.fill(b, (byte) c);
		return b;
	}

	/** ZAZ_api in mode 1 with its serial line opened on the simulated reader's terminal. */
	private ZAZ_api api(SimulatedSamReader reader) throws Exception {
		// Mode 1 is the only mode in which InitIDCardDevice succeeds, as noReaderUnlessModeOne
		// shows.
		ZAZ_api api = new ZAZ_api(activity, new int[] { 2 }, 1);
		assertTrue(api.InitIDCardDevice(activity));
		// idCardReader and openDevice are private, so both are reached by reflection to point the
		// serial port at reader.getPath() with the arguments 115200 and 0.
		Field f = ZAZ_api.class.getDeclaredField("idCardReader");
		f.setAccessible(true);
		Method open = SerialPort.class.getDeclaredMethod("openDevice", File.class, int.class, int.class);
		open.setAccessible(true);
		open.invoke(((IDCardReader) f.get(api)).serialPort, new File(reader.getPath()), 115200, 0);
		return api;
	}

	@Test
	public void readsCardWithOneFingerprint() throws Exception {
		// try-with-resources closes the reader when the test ends.
		try (SimulatedSamReader reader = reader("a")) {
			ZAZ_api api = api(reader);
			IDCard card = api.ReadCard();
			assertEquals("张三", card.name);
			// The raw codes from reader are mapped to names by ZAZ_api.
			assertEquals("男", card.sex);
			assertEquals("回", card.nation);
			assertEquals("19900101", card.birthday);
			assertEquals("北京市东城区示例路1号", card.address);
			assertEquals("11010119900101123X", card.idcardno);
			assertEquals("北京市公安局东城分局", card.grantdept);
			assertEquals("20200101", card.userlifebegin);
			assertEquals("20400101", card.userlifeend);
			assertTrue(card.fpflag);
			// Only the first 512 bytes are compared, since one fingerprint fills exactly that
			// much.
			assertArrayEquals(fill('a'), Arrays.copyOf(card.fpdata, 512));
			// the photo decoder has no licence: no photo
			assertEquals(0, card.decodeResult);
			assertNull(api.getPhotoBmp());
			// Both physical-id readers return the card's phyid, and Softmodulenumber returns the
			// samid.
			assertEquals("01800256", api.Read_SFZ_PHYIDNumber());
			assertEquals("01800256", api.Read_ICSFZ_PHYIDNumber());
			assertEquals("05.01-0000000123-0000000456-0000000789", api.Softmodulenumber());
		}
	}

	@Test
	public void readsCardWithTwoFingerprints() throws Exception {
		try (SimulatedSamReader reader = reader("a,b")) {
			ZAZ_api api = api(reader);
			// Finds and selects the card in separate steps before reading with the lowercase
			// readCard.
			assertTrue(api.FindIDCard());
			assertTrue(api.SelectCard());
			IDCard card = api.readCard();
			// Expected fpdata is 1024 bytes: finger a in bytes 0..511 and finger b in 512..1023.
			byte[] both = Arrays.copyOf(fill('a'), 1024);
			System.arraycopy(fill('b'), 0, both, 512, 512);
			assertArrayEquals(both, card.fpdata);
		}
	}

	@Test
	public void noReaderUnlessModeOne() {
		ZAZ_api api = new ZAZ_api(activity, new int[] { 2 }, 2);
		// With mode 2 no reader is set up, so every card query gives null or an empty string.
		assertFalse(api.InitIDCardDevice(activity));
		assertNull(api.ReadCard());
		assertNull(api.Read_SFZ_PHYIDNumber());
		assertNull(api.Read_ICSFZ_PHYIDNumber());
		assertEquals("", api.Softmodulenumber());
		// no power nodes here: the missing-node answers
		assertEquals(1, api.card_power_on());
		assertEquals(0, api.hubrest_on());
	}

	@Test
	public void nationNames() {
		IDCard card = new IDCard();
		assertEquals("汉", card.getNationName("01"));
		// Codes 01 to 56 are the named nations, and 97 maps to "其他".
		assertEquals("基诺", card.getNationName("56"));
		assertEquals("其他", card.getNationName("97"));
		// An unknown code is returned unchanged.
		assertEquals("99", card.getNationName("99"));
	}

	@Test
	public void userDatabase() {
		// Removes the database file first so the test starts with no users.
		new File("/mnt/sdcard/ZAZDB/LDDATA.db").delete();
		ZAZ_api api = new ZAZ_api(activity, new int[] { 2 }, 2);
		// Arguments run from fingerprint hex and flag to the name, the reverse of the card's field
		// order; "0A1B" is stored as the bytes 0x0A, 0x1B and "有" sets fpflag.
		assertEquals(0, api.DB_Add_user("0A1B", "有", "20400101", "20200101", "北京市公安局东城分局",
				"11010119900101123X", "北京市东城区示例路1号", "19900101", "汉", "男", "张三"));
		assertTrue(api.DB_Find_User("张三"));
		assertFalse(api.DB_Find_User("李四"));
		IDCard nobody = new IDCard();
		nobody.name = "李四";
		// For a name that is not in the database, the card's fields stay unset.
		api.DB_Get_User(nobody);
		assertNull(nobody.idcardno);
		IDCard card = new IDCard();
		card.name = "张三";
		api.DB_Get_User(card);
		assertArrayEquals(new byte[] { 0x0A, 0x1B }, card.fpdata);
		assertTrue(card.fpflag);
		assertEquals("11010119900101123X", card.idcardno);
		assertEquals("20400101", card.userlifeend);
		assertEquals("男", card.sex);
		// Deleting the user by name removes it, and DB_DLLALL_User later clears every user,
		// including the one added with empty fields.
		assertTrue(api.DB_Dll_User("张三"));
		assertFalse(api.DB_Find_User("张三"));
		api.DB_Add_user("", "无", "", "", "", "", "", "", "", "", "李四");
		assertTrue(api.DB_DLLALL_User());
		assertFalse(api.DB_Find_User("李四"));
	}
}
