// stand-in for the camera's image server: no camera here, so it computes a grey picture from the
// settings it was sent. java stubs/CameraServer.java [geom] [color], listening on port 711.
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class CameraServer extends Thread {
	public static void main(String[] args) throws IOException {
		int geom = args.length > 0 ? Integer.parseInt(args[0]) : 640;
		int color = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		ServerSocket server = new ServerSocket(711);
		System.out.println("camera server on port 711, geom=" + geom + " color=" + color);
		while (true) {
			new CameraServer(server.accept(), geom, color).start();
		}
	}

	public CameraServer(Socket sock, int geom, int color) {
		this.sock = sock;
		this.geom = geom;
		this.color = color;
	}

	public void run() {
		try {
			in = new BufferedInputStream(sock.getInputStream());
			out = new BufferedOutputStream(sock.getOutputStream());
			while (true) {
				int cmd = readRequest();
				if (cmd == 2222) {
					System.out.println("2222 camera info");
					reply(9920, 0, color, geom);
				} else if (cmd == 1234) {
					// x, y, exposure, gain, trigger source, trigger delay, illumination, timeout, image rate
					sett = new int[9];
					for (int i = 0; i < 9; i++)
						sett[i] = read32bit();
					System.out.println("1234 image: x=" + sett[0] + " y=" + sett[1] + " exposure=" + sett[2]
							+ " gain=" + sett[3] + " trigger=" + sett[4] + " delay=" + sett[5]
							+ " illumination=" + sett[6] + " timeout=" + sett[7] + " rate=" + sett[8]);
					sendFrame();
				} else if (cmd == 4567) {
					System.out.println("4567 next image");
					sendFrame();
				} else {
					System.out.println(cmd + " unknown command");
				}
			}
		} catch (IOException ex) {
			System.out.println("connection closed");
		} catch (InterruptedException ex) {
		}
	}

	// skip words until the magic pair, then read the command
	protected int readRequest() throws IOException {
		while (true) {
			if (read32bit() == 0x55AA00FF && read32bit() == 0x4321ABCD)
				return read32bit();
		}
	}

	protected void sendFrame() throws IOException, InterruptedException {
		if (sett == null) {
			reply(911);
			return;
		}
		// hardware trigger: no trigger line reaches a stand-in, so the timeout (s) runs out
		if (sett[4] == 1) {
			sleep(sett[7] * 1000L);
			reply(911);
			return;
		}
		int w = sett[0], h = sett[1];
		int level = Math.min(255, sett[2] * sett[3] / 40);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		// diagonal stripes move by 8 pixels with every frame
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.getRaster().setSample(x, y, 0, (x + y + 8 * frames) % 64 < 32 ? level : level / 2);
		frames++;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		reply(8910, jpeg.size());
		jpeg.writeTo(out);
		out.flush();
	}

	protected void reply(int... words) throws IOException {
		write32bit(0x55AA00FF);
		write32bit(0x4321ABCD);
		for (int w : words)
			write32bit(w);
		out.flush();
	}

	// little-endian, as the applet reads and writes them
	protected int read32bit() throws IOException {
		int rcv = 0;
		for (int i = 0; i < 4; i++) {
			int val = in.read();
			if (val == -1)
				throw new IOException("end of stream");
			rcv += val << i * 8;
		}
		return rcv;
	}

	protected void write32bit(int val) throws IOException {
		out.write(val);
		out.write(val >> 8);
		out.write(val >> 16);
		out.write(val >> 24);
	}

	protected Socket sock;
	protected InputStream in;
	protected OutputStream out;
	protected int geom;
	protected int color;
	protected int[] sett;
	protected int frames;
}
