import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// the applet in a shown frame, as its host runs it, against a scripted image server on port 711
public class LiveImageTest implements AppletStub {
	/**
	 * Every request and reply starts with this pair of words; expect() checks that they come
	 * before each command code the applet sends.
	 */
	static final int MAGIC1 = 0x55AA00FF, MAGIC2 = 0x4321ABCD;

	/**
	 * The connection fields are replaced by each accept(), so after a reconnect in and out refer
	 * to the new socket.
	 */
	ServerSocket server;
	Socket peer;
	DataInputStream in;
	OutputStream out;
	Frame frame;
	LiveImage applet;

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@Test
	public void opensTheFormForTheCameraGeometry() throws Exception {
		open(1280);
		assertForm(6, "1280x1024", 1600, 1294);
		// each label shares its row with its field
		applet.validate();
		// The panel's components alternate between label and field, so each pair sits at indices i
		// and i+1.
		Component[] c = applet.ctrlPanel.getComponents();
		for (int i = 0; i < c.length; i += 2)
			assertEquals(c[i].getY(), c[i + 1].getY());
		// The server must be closed before open() binds port 711 again, because a second bind to a
		// port that is still open fails.
		close();
		open(752);
		assertForm(4, "752x480", 1072, 750);
		close();
		// Geometry code 999 matches none of the known cameras, so the form falls back to 640x480
		// with three sizes.
		open(999);
		assertForm(3, "640x480", 960, 750);
	}

	@Test
	public void streamsLiveImages() throws Exception {
		startStream();
		assertEquals(64, new ImageIcon(applet.img).getIconWidth());
		assertEquals("Stop", applet.buttStart.getLabel());
		assertTrue(applet.getRunState());

		// stop while a request waits for its frame: no request follows it
		press(applet.buttStart);
		sendFrame();
		assertEquals("Start", applet.buttStart.getLabel());
		assertFalse(applet.getRunState());
		peer.setSoTimeout(500);
		try {
			in.read();
			fail("request after Stop");
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void setSendsTheFormValues() throws Exception {
		startStream();
		EventQueue.invokeAndWait(() -> {
			applet.fieldExp.setText("1000");
			applet.fieldSize.select("320x240");
			applet.fieldG.select("5");
			applet.fieldTrig.select("hardware");
			applet.fieldTd.setText("10");
			applet.fieldIllum.select("off");
			applet.fieldTo.setText("2");
		});
		press(applet.buttSet);
		sendFrame();
		expect(1234);
		// The nine words go in this order: width, height, exposure, gain, trigger (hardware is 1),
		// delay, illumination (off is 0), timeout and rate.
		assertArrayEquals(new int[] { 320, 240, 1000, 5, 1, 10, 0, 2, 1 }, words(9));
		assertEquals(320, applet.buffer.getWidth(null));
		assertEquals(320 * 240, applet.imgData.length);
	}

	@Test
	public void readImageSkipsBadRepliesAndRejectsErrors() throws Exception {
		open(640);
		// a stray word, a wrong second magic number and a wrong reply code before the frame
		send(7, MAGIC1, 0x1111, MAGIC1, MAGIC2, 0x1234);
		sendFrame();
		assertEquals(0, applet.getNextImage());
		assertNotNull(applet.img);

		applet.img = null;
		// Each of these replies gives -1 and leaves img null: a 911 server error, a frame length
		// of 0, and a length of 640*480 with no data after it.
		send(MAGIC1, MAGIC2, 911);
		assertEquals(-1, applet.getNextImage());
		send(MAGIC1, MAGIC2, 8910, 0);
		assertEquals(-1, applet.getNextImage());
		send(MAGIC1, MAGIC2, 8910, 640 * 480);
		assertEquals(-1, applet.getNextImage());
		assertNull(applet.img);
		// The four getNextImage calls above left four 4567 requests waiting in the stream.
		for (int i = 0; i < 4; i++)
			expect(4567);

		peer.close();
		// When the server drops the connection, getNextImage returns -2 instead of -1.
		assertEquals(-2, applet.getNextImage());
	}

	@Test
	public void readerRestartsTheConnection() throws Exception {
		open(640);
		press(applet.buttStart);
		// more than ten server errors
		for (int i = 0; i < 11; i++) {
			expect(1234);
			words(9);
			send(MAGIC1, MAGIC2, 911);
		}
		DataInputStream old = in;
		accept();
		expect(1234);
		assertEquals(-1, old.read());

		// a dropped connection
		words(9);
		peer.close();
		accept();
		expect(1234);
	}

	@Test
	public void destroyStopsTheStreamAndClosesTheSocket() throws Exception {
		open(640);
		press(applet.buttStart);
		expect(1234);
		words(9);
		applet.destroy();
		assertFalse(applet.getRunState());
		assertEquals(-1, in.read());
	}

	// the host's part: init(), a shown frame and start(); the peer answers the camera info request
	void open(int geom) throws Exception {
		server = new ServerSocket(711);
		// The 5 s accept timeout makes the test fail if the applet never connects, rather than
		// hang.
		server.setSoTimeout(5000);
		applet = new LiveImage();
		applet.setStub(this);
		frame = new Frame();
		// With a null layout the applet keeps the size it sets for itself, which assertForm then
		// checks.
		frame.setLayout(null);
		frame.add(applet);
		frame.setSize(300, 200);
		applet.init();
		frame.setVisible(true);
		// start() blocks until the camera info exchange is done, so it runs on its own thread
		// while this thread plays the server.
		Thread starter = new Thread(applet::start);
		starter.start();
		accept();
		expect(2222);
		// The 9920 reply carries the words 0, 0 and the geometry code.
		send(MAGIC1, MAGIC2, 9920, 0, 0, geom);
		starter.join(5000);
	}

	// Start pressed: the first frame answers 1234 with the default settings, 4567 asks for the next
	void startStream() throws Exception {
		open(640);
		press(applet.buttStart);
		expect(1234);
		assertArrayEquals(new int[] { 640, 480, 2000, 3, 0, 150, 2, 5, 1 }, words(9));
		sendFrame();
		expect(4567);
	}

	void assertForm(int sizes, String selected, int width, int height) {
		assertEquals(sizes, applet.fieldSize.getItemCount());
		assertEquals(selected, applet.fieldSize.getSelectedItem());
		assertEquals(new Dimension(width, height), applet.getSize());
	}

	@After
	public void close() throws Exception {
		applet.destroy();
		frame.dispose();
		// a reader that lost its request reconnects after a second: let it reach this server
		Thread.sleep(1200);
		server.close();
	}

	void accept() throws Exception {
		peer = server.accept();
		peer.setSoTimeout(5000);
		in = new DataInputStream(new BufferedInputStream(peer.getInputStream()));
		out = peer.getOutputStream();
	}

	void press(Button b) throws Exception {
		// invokeAndWait returns only after the button's handler has finished on the event thread.
		EventQueue.invokeAndWait(() -> b.dispatchEvent(
				new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
	}

	void expect(int cmd) throws Exception {
		assertArrayEquals(new int[] { MAGIC1, MAGIC2, cmd }, words(3));
	}

	int[] words(int n) throws Exception {
		int[] w = new int[n];
		for (int i = 0; i < n; i++)
			w[i] = Integer.reverseBytes(in.readInt());
		return w;
	}

	void send(int... words) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(4 * words.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int w : words)
			b.putInt(w);
		out.write(b.array());
		out.flush();
	}

	void sendFrame() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY), "jpg", jpeg);
		// The frame header gives the JPEG length in bytes, and the image bytes follow it with
		// nothing in between.
		send(MAGIC1, MAGIC2, 8910, jpeg.size());
		jpeg.writeTo(out);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			// new URL throws a checked MalformedURLException, so it has to be caught even for this
			// fixed address.
			return new URL("http://localhost/");
		} catch (Exception e) {
			return null;
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	/**
	 * Nothing happens on resize, so the frame keeps its 300x200 size while the applet sets its own
	 * size.
	 */
	public void appletResize(int width, int height) {
	}
}
