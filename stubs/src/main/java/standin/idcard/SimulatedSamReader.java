// Stand-in for the ID-card (SAM) module on the serial line (see the class comment).
package standin.idcard;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the ID-card (SAM) module on the serial line: a simulated reader on a pseudo
 * terminal, whose slave path is given to the serial port. It answers the frames that
 * android_serialport_api.SerialPort sends (find, select, read, module number, physical card
 * numbers) from a card data file in properties form: name, sex (code), nation (code), birthday,
 * address, idcardno, grantdept, userlifebegin, userlifeend, photo and fp (paths, fp comma
 * separated, at most two), phyid (3 + 5 digits) and samid (as Softmodulenumber prints it).
 * Replies are paced like a serial line, a few bytes at a time.
 */
public class SimulatedSamReader implements Closeable {
	static {
		System.loadLibrary("serial_port");
	}

	/** Opens a raw pseudo terminal; returns its master and puts the slave path in slavePath[0]. */
	private static native FileDescriptor openPty(String[] slavePath);

	private final Properties card = new Properties();
	private final File dir;
	private final String path;
	private final FileInputStream in;
	private final FileOutputStream out;
	private volatile boolean open = true;

	public SimulatedSamReader(File cardFile) throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(cardFile), StandardCharsets.UTF_8)) {
			card.load(r);
		}
		dir = cardFile.getAbsoluteFile().getParentFile();
		String[] slave = new String[1];
		FileDescriptor master = openPty(slave);
		if (master == null)
			throw new IOException("no pseudo terminal");
		path = slave[0];
		in = new FileInputStream(master);
		out = new FileOutputStream(master);
		Thread t = new Thread(this::serve, "sam-reader");
		t.setDaemon(true);
		t.start();
	}

	/** The serial line to open. */
	public String getPath() {
		return path;
	}

	@Override
	public void close() throws IOException {
		open = false;
		in.close();
	}

	private void serve() {
		byte[] buf = new byte[64];
		try {
			while (open) {
				int n = in.read(buf);
				if (n <= 0)
					break;
				byte[] reply = answer(Arrays.copyOf(buf, n));
				for (int i = 0; reply != null && i < reply.length; i += 16) {
					out.write(reply, i, Math.min(16, reply.length - i));
					Thread.sleep(1);
				}
			}
		} catch (IOException | InterruptedException e) {
			// closed
		}
	}

	private byte[] answer(byte[] cmd) throws IOException {
		if (cmd.length >= 9 && (cmd[0] & 0xff) == 0xaa && (cmd[4] & 0xff) == 0x69) {
			switch (((cmd[7] & 0xff) << 8) | (cmd[8] & 0xff)) {
			case 0x2001: // find card
				return frame(new byte[] { 0, 0, (byte) 0x9f, 0, 0, 0, 0 });
			case 0x2002: // select card
				return frame(new byte[11], 0x90);
			case 0x3010: // read text, photo and fingerprints
				return frame(readCard(), 0x90);
			case 0x12ff: { // module number
				String[] v = card.getProperty("samid", "0.0-0-0-0").split("[.-]");
				byte[] p = new byte[19];
				putLe(p, 3, Long.parseLong(v[0]), 2);
				putLe(p, 5, Long.parseLong(v[1]), 2);
				for (int i = 0; i < 3; i++)
					putLe(p, 7 + 4 * i, Long.parseLong(v[2 + i]), 4);
				return frame(p, 0x90);
			}
			case 0x9001: { // physical card number
				byte[] p = new byte[11];
				int[] id = phyid();
				p[8] = (byte) id[0];
				p[9] = (byte) (id[1] >> 8);
				p[10] = (byte) id[1];
				return frame(p, 0x90);
			}
			default:
				return null;
			}
		}
		if (cmd.length >= 5 && cmd[0] == 0x02 && cmd[3] == '0' && cmd[4] == '4') {
			// STX frame in ASCII nibbles: the physical number from the logical address area
			int[] id = phyid();
			byte[] data = { 0, 0, 0x0a, 0, (byte) id[1], (byte) (id[1] >> 8), (byte) id[0] };
			byte[] r = new byte[data.length * 2 + 8];
			byte chk = 0;
			r[0] = 0x02;
			r[1] = r[2] = '0';
			r[3] = (byte) ('0' + (data.length >> 4));
			r[4] = (byte) ('0' + (data.length & 15));
			for (int i = 0; i < data.length; i++) {
				r[5 + 2 * i] = (byte) ('0' + ((data[i] >> 4) & 15));
				r[6 + 2 * i] = (byte) ('0' + (data[i] & 15));
				chk ^= data[i];
			}
			r[r.length - 3] = (byte) ('0' + ((chk >> 4) & 15));
			r[r.length - 2] = (byte) ('0' + (chk & 15));
			r[r.length - 1] = 0x03;
			return r;
		}
		return null;
	}

	private int[] phyid() {
		String id = card.getProperty("phyid", "00000000");
		return new int[] { Integer.parseInt(id.substring(0, 3)), Integer.parseInt(id.substring(3)) };
	}

	private byte[] readCard() throws IOException {
		String fps = card.getProperty("fp", "").trim();
		String[] fp = fps.isEmpty() ? new String[0] : fps.split(",");
		byte[] p = new byte[3 + 6 + 256 + 1024 + 512 * fp.length];
		p[3] = 0x01; // text 256
		p[5] = 0x04; // photo 1024
		p[7] = (byte) (fp.length * 2); // fingerprints 512 each
		int off = 9;
		String[][] fields = { { "name", "15" }, { "sex", "1" }, { "nation", "2" }, { "birthday", "8" },
				{ "address", "35" }, { "idcardno", "18" }, { "grantdept", "15" }, { "userlifebegin", "8" },
				{ "userlifeend", "8" }, { "", "18" } };
		for (String[] f : fields) {
			int len = Integer.parseInt(f[1]) * 2;
			byte[] t = pad(card.getProperty(f[0], ""), Integer.parseInt(f[1])).getBytes(StandardCharsets.UTF_16LE);
			System.arraycopy(t, 0, p, off, len);
			off += len;
		}
		off = part(p, off, card.getProperty("photo"), 1024);
		for (String f : fp)
			off = part(p, off, f.trim(), 512);
		return p;
	}

	private int part(byte[] p, int off, String file, int len) throws IOException {
		if (file != null) {
			byte[] b = Files.readAllBytes(new File(dir, file).toPath());
			System.arraycopy(b, 0, p, off, Math.min(len, b.length));
		}
		return off + len;
	}

	private static String pad(String s, int n) {
		StringBuilder b = new StringBuilder(s.length() > n ? s.substring(0, n) : s);
		while (b.length() < n)
			b.append(' ');
		return b.toString();
	}

	private static void putLe(byte[] p, int off, long v, int n) {
		for (int i = 0; i < n; i++)
			p[off + i] = (byte) (v >> (8 * i));
	}

	/** AA AA AA 96 69, length, payload (status 00 00 sw3 first), XOR check over length and payload. */
	private static byte[] frame(byte[] payload, int sw3) {
		payload[2] = (byte) sw3;
		return frame(payload);
	}

	private static byte[] frame(byte[] payload) {
		int len = payload.length + 1;
		byte[] r = new byte[7 + len];
		r[0] = r[1] = r[2] = (byte) 0xaa;
		r[3] = (byte) 0x96;
		r[4] = 0x69;
		r[5] = (byte) (len >> 8);
		r[6] = (byte) len;
		System.arraycopy(payload, 0, r, 7, payload.length);
		byte chk = 0;
		for (int i = 5; i < r.length - 1; i++)
			chk ^= r[i];
		r[r.length - 1] = chk;
		return r;
	}
}
