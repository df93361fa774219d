import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.swing.JLabel;

public class LiveImage extends Applet {

	public void init() {
		// set background to white
		setBackground(Color.white);

		initDefaultSettings();

		// create empty image
		img = null;

		// load logo
		URL url_logo = getClass().getClassLoader().getResource("Logo.gif");
		trace(url_logo.toString());
		imgLogo = Toolkit.getDefaultToolkit().getImage(url_logo);

		buffer = null;

		// create buffer for image data
		maxImgLen = 0;
		imgData = null;

		// create new sychronization object
		runSync = new Object();
		repaintCountSync = new Object();

		// run receiving thread
		readerThread = new ReaderThread(this);
		readerThread.start();

		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		// Only a family named exactly "MetaPlusLF" is used; if none matches, font stays null and
		// every setFont call below receives null.
		String[] strFontFamilies = ge.getAvailableFontFamilyNames();
		font = null;
		for (int i = 0; i < strFontFamilies.length; i++) {
			if (strFontFamilies[i].equals("MetaPlusLF")) {
				font = new Font(strFontFamilies[i], Font.PLAIN, 16);
				trace(font.toString());
				break;
			} else {
				trace(strFontFamilies[i]);
			}
		}
	}

	// applet start
	public void start() {
		trace("start");
		initialStart();
	}

	/**
	 * Runs its body once per applet lifetime; init_started is set only at the end, so repeated
	 * start() calls after a stop do not reconnect or rebuild the controls.
	 */
	protected void initialStart()
	{
		if (!init_started) {
			trace("initialStart");

			// The connection and camera query must come before initLayout, because the size and
			// gain lists depend on geom read from the server.
			resize(960, 750);

			// open socket connection
			openSocketConnection();

			// get camera info
			readCameraInfo();

			// add controls
			initLayout();

			// The applet size follows the camera geometry, which is 960x750 for 640, 1072x750 for
			// 752, and 1600x1294 for everything else.
			if(geom == 640)
				resize(960,750);
			else if(geom == 752)
				resize(1072, 750);
			else
				resize(1600, 1294);

			// reset image
			prepareImage();

			init_started = true;
		}
	}
	
	// applet stop
	public void stop() {
		trace("stop");
	}

	// applet destroy
	public void destroy() {
		trace("destroy");
		stopLiveStream();
		try {
			if (sock != null)
				sock.close();
		} catch (IOException e) {
		}
	}

	// button callbacks
	public boolean action(Event evt, Object arg) {
		if ("Set".equals(arg)) {
			// get info from form; text that is no number leaves every setting as it was
			int exp, delay, timeout;
			try {
				exp = Integer.parseInt(fieldExp.getText());
				delay = Integer.parseInt(fieldTd.getText());
				timeout = Integer.parseInt(fieldTo.getText());
			} catch (NumberFormatException ex) {
				return true;
			}
			e = exp;
			if (fieldSize.getSelectedItem().equals("1280x1024")) {
				x = 1280;
				y = 1024;
			}
			if (fieldSize.getSelectedItem().equals("1024x768")) {
				x = 1024;
				y = 768;
			}
			if (fieldSize.getSelectedItem().equals("800x600")) {
				x = 800;
				y = 600;
			}

			if (fieldSize.getSelectedItem().equals("752x480")) {
				x = 752;
				y = 480;
			}

			if (fieldSize.getSelectedItem().equals("640x480")) {
				x = 640;
				y = 480;
			}
			if (fieldSize.getSelectedItem().equals("320x240")) {
				x = 320;
				y = 240;
			}
			if (fieldSize.getSelectedItem().equals("256x256")) {
				x = 256;
				y = 256;
			}
			// reset image
			prepareImage();
			g = Integer.parseInt(fieldG.getSelectedItem());
			if (fieldTrig.getSelectedItem().equals("software"))
				trig = 0;
			else
				trig = 1;
			td = delay;
			if (fieldIllum.getSelectedItem().equals("off"))
				illum = 0;
			if (fieldIllum.getSelectedItem().equals("normal"))
				illum = 1;
			if (fieldIllum.getSelectedItem().equals("pulsed"))
				illum = 2;
			to = timeout;

			trace("############Set pressed!!###############");

			// set flag to notify reader thread
			updateSettings = true;

			return true;
		}
		if ("Start".equals(arg)) {
			startLiveStream();
			buttStart.setLabel("Stop");
		}
		if ("Stop".equals(arg)) {
			stopLiveStream();
			buttStart.setLabel("Start");
		}
		return false;
	}

	// Update callback
	public void update(Graphics g) {
		paint(g);
	}

	// implementation of Paint method
	public void paint(Graphics g) {
		// draw image
		if (img != null) {
			// Image area spans at most 1280x1024 starting at 300,130; this clears the right strip
			// and the bottom strip left over from a larger previous frame.
			if(x<1280) { // clear the area around the x by y image at offset 300,130
				g.clearRect(300+x, 130, 1280-x, 1024);
				g.clearRect(300, 130+y, x, 1024-y);
			}

			Graphics bufferGraphics = buffer.getGraphics();
			// Locks the same array that readImage fills, so img is not swapped mid-draw.
			synchronized (imgData) {
				bufferGraphics.drawImage(img, 0, 0, this);
			}
			bufferGraphics.dispose();
						
			// The image is drawn scaled to x by y, so a frame smaller than the buffer is
			// stretched.
			g.drawImage(buffer,300, 130, x, y, this);
			trace("draw x=" + x + " y=" +y);
		}

		// draw logo
		if (imgLogo != null) {
			g.drawImage(imgLogo, 800, 87, 134, 25, this);
		}

		// reduce image counter
		synchronized (repaintCountSync) {
			if (repaintCount > 0)
				repaintCount--;
		}

		cnt++;
		if(cnt > 20)
		{
			System.gc();
			cnt = 0;
		}
	}

	protected void prepareImage() {
		buffer = createImage(x, y);
		// One byte per pixel, so 640x480 gives 307200 bytes; readImage rejects any size greater
		// than or equal to this.
		maxImgLen = x * y;
		imgData = new byte[maxImgLen];
	}

	protected void initDefaultSettings() {
		x = 640;
		y = 480;
		e = 2000;
		g = 3;
		trig = 0;
		td = 150;
		illum = 2;
		to = 5;
		sd = 15;
		sT = 5;
		f = 1;
	}

	// request camera info from the server and read the reply
	protected void readCameraInfo() {
		// set default version
		color = 0;
		geom = 640;
		int rcv = 0;

		// send request for camera info

		trace("CMD_REQ_INFO");
		// Sending code 2222 asks for camera info; a reply with code 9920 carries three
		// words, of which the first is discarded and the next two are color and geom.
		if (sendRequest(2222) == 0) {
			// get data
			try {
				// Skips words until the two magic numbers line up, then keeps reading until the
				// reply code matches; a closed stream throws from read32bit and ends the loop.
				while (true) {
					int i = 0;
					do {
						rcv = read32bit();
						i++;
					} while (rcv != 0x55AA00FF);

					if (i > 1)
						trace("warning: missed magic number for " + i
								+ "times");

					rcv = read32bit();

					if (rcv != 0x4321ABCD) {
						trace("warning: wrong magic number");
						continue;
					}

					rcv = read32bit();

					if (rcv == 9920)
						break;
					else
						trace("warning: wrong reply code, 9920 expected");
				}

				rcv = read32bit();
				color = read32bit();
				geom = read32bit();

				// Any geometry other than 640, 1280 or 752 falls back to the 640 defaults.
				if ((geom != 640) && (geom!= 1280) && (geom!= 752)) {
					geom = 640;
					color = 0;
				}

				trace("received camera info: color=" + color + " geom=" + geom);
			} catch (Exception ex) {
				trace("error reading image from server");
			}
		}

	}

	// add and initialize controls
	protected void initLayout() {
		trace("initLayout");

		ctrlPanel = new Panel();
		// 25 rows by 2 columns; the blank labels pad the grid so the controls stay near the top.
		ctrlPanel.setLayout(new GridLayout(25, 2));

		// logo
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		Label labelLogo = new Label("");
		ctrlPanel.add(labelLogo);
		ctrlPanel.add(new Label(""));

		// exposure

		JLabel labelExp1 = new JLabel("Exposure (us): ");
		labelExp1.setFont(font);
		ctrlPanel.add(labelExp1);
		fieldExp = new TextField("" + e, 8);
		ctrlPanel.add(fieldExp);

		// image size
		JLabel labelSize = new JLabel("Image Size: ");
		labelSize.setFont(font);
		ctrlPanel.add(labelSize);
		fieldSize = new Choice();
		fieldSize.addItem("256x256");
		fieldSize.addItem("320x240");
		fieldSize.addItem("640x480");
		// The sizes offered depend on geom; action() maps each label back to x and y, so any new
		// entry also needs a branch there.
		if(geom == 1280)
		{
			fieldSize.addItem("800x600");
			fieldSize.addItem("1024x768");
			fieldSize.addItem("1280x1024");
		}
		else if(geom == 752)
			fieldSize.addItem("752x480");
		ctrlPanel.add(fieldSize);

		// gain

		JLabel labelG = new JLabel("Gain: ");
		labelG.setFont(font);
		ctrlPanel.add(labelG);
		fieldG = new Choice();
		fieldG.addItem("1");
		fieldG.addItem("2");
		fieldG.addItem("3");
		fieldG.addItem("4");
		fieldG.addItem("5");
		fieldG.addItem("6");
		fieldG.addItem("7");
		fieldG.addItem("8");
		fieldG.addItem("9");
		fieldG.addItem("10");
		fieldG.addItem("11");
		fieldG.addItem("12");
		fieldG.addItem("13");
		fieldG.addItem("14");
		fieldG.addItem("15");
		if(geom==640 || geom==752)
		{
			fieldG.addItem("16");
			fieldG.addItem("17");
			fieldG.addItem("18");
		}
		if(geom==752)
		{
			fieldG.addItem("19");
			fieldG.addItem("20");
			fieldG.addItem("21");
			fieldG.addItem("22");
			fieldG.addItem("23");
			fieldG.addItem("24");
		}
		ctrlPanel.add(fieldG);

		// trigger source

		JLabel labelTrig = new JLabel("Trigger source: ");
		labelTrig.setFont(font);
		ctrlPanel.add(labelTrig);
		fieldTrig = new Choice();
		fieldTrig.addItem("software");
		fieldTrig.addItem("hardware");
		ctrlPanel.add(fieldTrig);

		// trigger delay

		JLabel labelTd = new JLabel("Trigger delay (us): ");
		labelTd.setFont(font);
		ctrlPanel.add(labelTd);
		fieldTd = new TextField("" + td, 5);
		ctrlPanel.add(fieldTd);

		// illumination

		JLabel labelIllum = new JLabel("Illumination: ");
		labelIllum.setFont(font);
		ctrlPanel.add(labelIllum);
		fieldIllum = new Choice();
		fieldIllum.addItem("off");
		fieldIllum.addItem("normal");
		fieldIllum.addItem("pulsed");
		ctrlPanel.add(fieldIllum);

		// timeout

		JLabel labelTo = new JLabel("Image Timeout: ");
		labelTo.setFont(font);
		ctrlPanel.add(labelTo);
		fieldTo = new TextField("" + to, 5);
		ctrlPanel.add(fieldTo);
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));

		// Button Set
		buttSet = new Button("Set");
		buttSet.setFont(font);
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(buttSet);

		// Button Start/Stop
		buttStart = new Button("Start");
		buttStart.setFont(font);
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(buttStart);

		// blank
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));
		ctrlPanel.add(new Label(""));

		// set layout
		setLayout(new BorderLayout());
		add("West", ctrlPanel);
		
		if(geom==1280)
		{
			// preset combo box to largest possible size
			fieldSize.select(5);
			x = 1280;
			y = 1024;
		}
		else if(geom==752)
		{
			fieldSize.select(3);
			x = 752;
			y = 480;			
		}
		else
		{
			// preset combo box to largest possible size
			fieldSize.select(2);
			x = 640;
			y = 480;
		}

		// preset combo box to see something while start
		fieldG.select(2);
		fieldTrig.select(0);
		fieldIllum.select(2);
		imgPanel = new Panel();

		if(geom==640)
			imgPanel.setSize(640, 480);
		else if (geom==752)
			imgPanel.setSize(752, 480);
		else
			imgPanel.setSize(1280, 1024);
		add("East", imgPanel);
	}

	// open socket connection
	protected boolean openSocketConnection() {
		try {
			// A document loaded without a host gives an empty string, so a fixed address is used
			// instead.
			String host = getDocumentBase().getHost();
			if (host.length() == 0) {
				host = "192.168.2.147";
			}
			// open connection
			trace("connecting to host " + host + "...");
			sock = new Socket(host, 711);
			outStream = new BufferedOutputStream(sock.getOutputStream());
			inStream = new BufferedInputStream(sock.getInputStream());
			// A new connection always starts with a full parameter request.
			updateSettings = true;
			return true;
		} catch (UnknownHostException e) {
			trace("unknown host");
			return false;
		} catch (Exception e) {
			trace("IO error");
			return false;
		}
	}

	public void restartConnection() {
		try {
			sock.close();
			openSocketConnection();
		} catch (Exception ex) {
			trace("error restarting connection");
		}
	}

	// send request to server
	protected int sendRequest(int img_request_code) {
		// check if connection is ok
		if ((sock == null) || (sock.isConnected() == false)
				|| (outStream == null) || (inStream == null)) {
			return -2;
		}

		// send request over socket

		try {
			// Every request begins with the magic pair 0x55AA00FF and 0x4321ABCD, then a command
			// word, all little-endian.
			outStream.write(int2byte(0x55AA00FF)); // Magic Number
			outStream.write(int2byte(0x4321ABCD)); // Magic Number
			outStream.write(int2byte(img_request_code)); // command

			// flush socket
			outStream.flush();

			// reply OK
			return 0;
		} catch (IOException e) {
			trace("error writing to image server");
			return -2;
		}
	}

	// get image through protocol
	protected int getImage() {
		// check if connection is ok
		if ((sock == null) || (sock.isConnected() == false)
				|| (outStream == null) || (inStream == null)) {
			return -2;
		}

		// send request over socket
		// protocol
		// - frame size x,y
		// - exposure time (us)

		try {
			trace("CMD_REQ_IMG");
			// send image parameters
			outStream.write(int2byte(0x55AA00FF)); // Magic Number
			outStream.write(int2byte(0x4321ABCD)); // Magic Number
			// Command 1234 is followed by nine parameter words in this fixed order, which the
			// server reads by position.
			outStream.write(int2byte(1234)); // command
			outStream.write(int2byte(x)); // x - roi size
			outStream.write(int2byte(y)); // y - roi size
			outStream.write(int2byte(e)); // Exposure
			outStream.write(int2byte(g)); // Gain
			outStream.write(int2byte(trig)); // Trig. Source
			outStream.write(int2byte(td)); // Trig. Delay
			outStream.write(int2byte(illum)); // Illumination
			outStream.write(int2byte(to)); // time out
			outStream.write(int2byte(f)); // image rate
			// flush socket
			outStream.flush();

			// read in image and return status
			return readImage();
		} catch (IOException e) {
			trace("error writing to image server");
			return -2;
		}
	}

	// get next image through protocol
	protected int getNextImage() {
		trace("CMD_REQ_NEXTIMG");

		if (sendRequest(4567) == 0) // sent CMD_REQ_NEXTIMG
			return readImage();
		else
			return -1;
	}

	// read image from server
	protected int readImage() {

		int imgSize = 0;
		int rcv = 0;
		int rcvReplyCode = 0;

		// get image
		try {
			while (true) {
				int i = 0;
				do {
					rcv = read32bit();
					i++;
				} while (rcv != 0x55AA00FF);

				if (i > 1)
					trace("warning: missed magic number for " + i + "times");

				rcv = read32bit();

				if (rcv != 0x4321ABCD) {
					trace("warning: wrong magic number");
					continue;
				}

				rcvReplyCode = read32bit();

				// 8910 means an image follows and 911 means the server reported an error; any
				// other code resumes the magic search.
				if (rcvReplyCode == 8910)
					break;
				if (rcvReplyCode == 911)
					break;
				else
					trace("warning: wrong reply code");
			}

			if (rcvReplyCode == 911) {
				trace("Error requesting image (possible timeout?)");
				return -1;
			}

			imgSize = read32bit();

			trace("img size: " + imgSize);

			// Set may swap in a new array meanwhile, so this frame stays in the one it starts in
			byte[] data = imgData;

			// get image data from stream if sizes are correct
			if ((imgSize <= 0) || (imgSize >= data.length)) {
				trace("unusual image size, no image read!");
				return -1;
			} else {
				// receive image
				int bytesLeft = imgSize;
				int bytesOffset = 0;
				int n = 0;

				synchronized (data) {
					// read may return fewer bytes than requested, so the loop continues until
					// imgSize bytes arrive; a -1 at end of stream would move the offset backwards
					// rather than throw.
					while (bytesLeft > 0) {
						n = inStream.read(data, bytesOffset, bytesLeft);
						bytesOffset += n;
						bytesLeft -= n;
					}

					// The data is decoded with the toolkit, so it must be a format the toolkit
					// accepts, such as GIF or JPEG.
					img = Toolkit.getDefaultToolkit().createImage(
							data, 0, imgSize);
				}
			}
			return 0;
		} catch (Exception ex) {
			trace("error reading image from server");
			return -2;
		}
	}

	/**
	 * Reads four bytes least significant first, so bytes 01 02 03 04 give 0x04030201; end of
	 * stream throws.
	 */
	protected int read32bit() throws Exception {
		int rcv = 0;
		int val;

		// get data
		for (int i = 0; i < 4; i++) {
			val = inStream.read();
			if (val == -1)
				throw new Exception();
			rcv += val << i * 8;
		}

		return rcv;
	}

	// utility functions
	protected byte[] int2byte(int val) {
		// Little-endian, matching read32bit; 9920 (0x26C0) becomes C0 26 00 00.
		byte[] data = new byte[4];
		data[3] = (byte) (val >> 24);
		data[2] = (byte) (val >> 16);
		data[1] = (byte) (val >> 8);
		data[0] = (byte) val;
		return data;
	}

	protected int byte2int(byte[] b) {
		return ((b[3] << 24) & 0xFF000000) + ((b[2] << 16) & 0x00FF0000)
				+ ((b[1] << 8) & 0x0000FF00) + (b[0] & 0x000000FF);
	}

	// startup and stop stream

	// thread starter
	protected void startLiveStream() {
		synchronized (runSync) {
			run = true;
		}
	}

	protected void stopLiveStream() {
		synchronized (runSync) {
			run = false;
		}
	}

	public boolean getRunState() {
		synchronized (runSync) {
			return run;
		}
	}

	protected void trace(String text) {
	}

	// fields

	// flag to notify reader thread that settings has been changed
	public boolean updateSettings = true;
	public boolean run = false;
	public Object runSync;

	// button
	protected TextField fieldExp;
	protected TextField fieldSl;
	protected Choice fieldSize;
	protected Choice fieldG;
	protected Choice fieldTrig;
	protected Choice fieldIllum;
	protected TextField fieldTd;
	protected TextField fieldTo;

	protected Button buttSet;
	protected Button buttStart;

	// network
	protected Socket sock;
	protected BufferedOutputStream outStream;
	protected BufferedInputStream inStream;

	// image data
	protected Image img;
	protected byte[] imgData;

	protected Image buffer;

	// thread that receives the data
	protected ReaderThread readerThread;

	protected Panel imgPanel = null;

	protected Panel ctrlPanel = null;

	// current image view properties
	protected int x;
	protected int y;

	// settings for actual image
	protected int e;
	protected int g;
	protected int trig;
	protected int td;
	protected int illum;
	protected int to;
	protected int f;

	protected int color;
	protected int geom;

	public int sd;
	public int sT;

	public Object repaintCountSync;
	public int repaintCount = 0;

	private int maxImgLen;
	private Image imgLogo;
	private int cnt;

	private Font font;
	private boolean init_started = false;
}
