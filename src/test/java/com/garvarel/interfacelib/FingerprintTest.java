/*
 * Runs ZAZ_api through each fingerprint device type, feeding finger images through the system
 * property fingerprint.image. setUp writes two synthetic 256×360 PGM fingers, A as rings and B as
 * straight ridges, and the helpers capture an image, check its size and turn it into a template.
 * Types 3 and 5 cover capture, matching and the enrolled library; types 4, 6 and 7 cover matching
 * and image quality without a library; type 1 compares images only; types 2 and 0 fail to
 * initialise. noFinger clears the property after each test so that no finger leaks into the next.
 */
package com.garvarel.interfacelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each fingerprint type through ZAZ_api, on the stand-in sensors (finger image from fingerprint.image). */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private String fingerA, fingerB;

	@Before
	public void setUp() throws Exception {
		// A real Activity from Robolectric, used as the context for each ZAZ_api.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		fingerA = finger("a.pgm", true);
		fingerB = finger("b.pgm", false);
	}

	@After
	public void noFinger() {
		// Without this, a later test would still see the last finger as pressed.
		System.clearProperty("fingerprint.image");
	}

	/** 256 x 360 grey ridges: rings (finger a) or straight lines (finger b). */
	private String finger(String name, boolean rings) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Binary PGM header: 256 wide, 360 high, maximum grey 255, followed by one byte per pixel.
		b.write("P5 256 360 255\n".getBytes());
		for (int y = 0; y < 360; y++)
			for (int x = 0; x < 256; x++)
				b.write((int) (128 + 100 * Math.sin((rings ? Math.hypot(x - 128, y - 180) : y + x / 3) / 1.3)));
		File f = tmp.newFile(name);
		Files.write(f.toPath(), b.toByteArray());
		return f.getPath();
	}

	private byte[] capture(ZAZ_api api, String finger, int expectedHeight) {
		// Selects which finger the device reads on its next capture.
		System.setProperty("fingerprint.image", finger);
		// The buffer always holds 256×360 bytes, even when the device reports a shorter image.
		byte[] image = new byte[256 * 360];
		int[] w = new int[1], h = new int[1];
		assertEquals(1, api.UpFpimage(image, w, h));
		assertEquals(256, w[0]);
		assertEquals(expectedHeight, h[0]);
		Bitmap[] bmp = new Bitmap[1];
		api.showimg(image, w, h, bmp);
		// The preview bitmap must have the same height that the capture reported.
		assertEquals(expectedHeight, bmp[0].getHeight());
		return image;
	}

	private byte[] template(ZAZ_api api, byte[] image, int height) {
		byte[] t = new byte[1024];
		// CreateTemplate returns 1 on success and fills the 1024-byte buffer.
		assertEquals(1, api.CreateTemplate(image, 256, height, t));
		return t;
	}

	private static void assertNoFinger(ZAZ_api api) {
		System.clearProperty("fingerprint.image");
		// With no finger image set, capture returns zero or a negative code.
		assertTrue(api.UpFpimage(new byte[256 * 360], new int[1], new int[1]) <= 0);
	}

	@Test
	public void mb1000CapturesMatchesAndEnrols() {
		for (int type : new int[] { 3, 5 }) {
			// Type 5 reports 288 rows, while type 3 reports the full 360.
			int height = type == 5 ? 288 : 360;
			ZAZ_api api = new ZAZ_api(activity, new int[] { type }, 2);
			assertTrue(api.Init_Fp());
			assertEquals("MB-1000", api.ZAZ_Version());
			assertEquals(1, api.EmptyFp());
			byte[] a = template(api, capture(api, fingerA, height), height);
			byte[] a2 = template(api, capture(api, fingerA, height), height);
			byte[] b = template(api, capture(api, fingerB, height), height);
			int[] score = new int[1];
			// Two captures of finger A score 100 and return 100; A against B returns 0.
			assertEquals(100, api.Match(a, a2, score));
			assertEquals(0, api.Match(a, b, score));

			int[] index = new int[1], slot = { 7 };
			// The stored entry goes to the requested slot 7, and index reports it.
			assertEquals(1, api.SaveFP(a, a2, null, index, slot));
			assertEquals(7, index[0]);
			// Enrolling two templates from different fingers is refused with -9.
			assertEquals(-9, api.SaveFP(a, b, null, index, slot));
			int[] valid = new int[1], matched = new int[1];
			assertEquals(1, api.Search(a2, null, null, valid, matched));
			assertEquals(7, matched[0]);
			assertEquals(0, api.Search(b, null, null, valid, matched));

			int[] count = new int[1], enrolled = new int[1], empty = new int[1];
			// As asserted: 1000 slots in total, one enrolled, and an empty count of 0.
			assertEquals(1, api.GetFBdata(new byte[250], count, enrolled, empty));
			assertEquals(1000, count[0]);
			assertEquals(1, enrolled[0]);
			assertEquals(0, empty[0]);
			assertTrue(api.ReadParameters().startsWith("指纹库大小:1000"));

			// After deleting slot 7 the search finds nothing; a second enrolment followed by
			// EmptyFp shows the library empties as well.
			assertEquals(1, api.DelFp(7));
			assertEquals(0, api.Search(a2, null, null, valid, matched));
			assertEquals(1, api.SaveFP(a, a2, null, index, slot));
			assertEquals(1, api.EmptyFp());
			assertEquals(0, api.Search(a2, null, null, valid, matched));

			// The property still names finger B here, so a finger counts as pressed until
			// assertNoFinger clears it.
			assertTrue(api.IsFingerPress());
			assertNoFinger(api);
			assertFalse(api.IsFingerPress());
			assertTrue(api.UnInit_Fp());
		}
	}

	@Test
	public void sfzCapturesAndMatches() {
		for (int type : new int[] { 4, 6, 7 }) {
			ZAZ_api api = new ZAZ_api(activity, new int[] { type }, 2);
			assertTrue(api.Init_Fp());
			assertEquals("ID-SF", api.ZAZ_Version());
			byte[] imageA = capture(api, fingerA, 360);
			// The ring image must score above 30, while the all-zero buffer further down scores 0.
			assertTrue(api.ImageQuality(imageA, new int[] { 256 }, new int[] { 360 }) > 30);
			byte[] a = template(api, imageA, 360);
			byte[] a2 = template(api, capture(api, fingerA, 360), 360);
			byte[] imageB = capture(api, fingerB, 360);
			byte[] b = template(api, imageB, 360);
			// A null score array is accepted by Match on these types.
			assertEquals(100, api.Match(a, a2, null));
			assertTrue(api.Match(a, b, null) < 50);
			int[] score = new int[1];
			// ImgMatch compares a raw image with a template: same finger returns 1 with score 100,
			// a different finger returns 0.
			assertEquals(1, api.ImgMatch(imageA, a2, score));
			assertEquals(100, score[0]);
			assertEquals(0, api.ImgMatch(imageB, a, score));
			// These types keep no fingerprint library, so search and enrolment both return 0.
			assertEquals(0, api.Search(a, null, null, new int[1], new int[1]));
			assertEquals(0, api.SaveFP(a, a2, null, new int[1], new int[1]));
			assertTrue(api.ReadParameters().contains("LD8800"));
			assertEquals(0, api.ImageQuality(new byte[256 * 360], new int[] { 256 }, new int[] { 360 }));
			assertNoFinger(api);
			assertTrue(api.UnInit_Fp());
		}
	}

	@Test
	public void id10000MatchesImages() {
		// Type 1 reports "MB-10000" and works on raw images only.
		ZAZ_api api = new ZAZ_api(activity, new int[] { 1 }, 2);
		assertTrue(api.Init_Fp());
		assertEquals("MB-10000", api.ZAZ_Version());
		byte[] a = capture(api, fingerA, 360);
		byte[] a2 = capture(api, fingerA, 360);
		byte[] b = capture(api, fingerB, 360);
		int[] score = new int[1];
		assertEquals(1, api.ImgMatch(a, a2, score));
		assertEquals(100, score[0]);
		assertEquals(0, api.ImgMatch(a, b, score));
		assertTrue(score[0] < 50);
		// Template creation is refused with 0 on this type.
		assertEquals(0, api.CreateTemplate(a, 256, 360, new byte[1024]));
		assertNoFinger(api);
		assertTrue(api.UnInit_Fp());
	}

	@Test
	public void nullDeviceAndNoDevice() {
		// Type 2 reports its version "ID-10000" but fails to initialise as a fingerprint device.
		ZAZ_api api = new ZAZ_api(activity, new int[] { 2 }, 2);
		assertFalse(api.Init_Fp());
		assertEquals("ID-10000", api.ZAZ_Version());
		// Type 0 has no device: initialisation fails and both text queries give empty strings.
		ZAZ_api none = new ZAZ_api(activity, new int[] { 0 }, 2);
		assertFalse(none.Init_Fp());
		assertEquals("", none.ZAZ_Version());
		assertEquals("", none.ReadParameters());
	}
}
