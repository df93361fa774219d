// stand-in for the browser that hosted the applet: a window holding a LiveImage.
// java -cp target/classes stubs/AppletViewer.java [document base, default http://localhost/]
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletViewer extends Frame implements AppletStub {
	public static void main(String[] args) throws Exception {
		new AppletViewer(new URL(args.length > 0 ? args[0] : "http://localhost/"));
	}

	public AppletViewer(URL base) {
		super("LiveImage");
		this.base = base;
		applet = new LiveImage();
		applet.setStub(this);
		add("Center", applet);
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		setSize(960, 750);
		applet.init();
		setVisible(true);
		applet.start();
		validate();
	}

	// window closed: stop the applet and exit (the 1.0 WINDOW_DESTROY stops coming once the
	// input method has added its own window listener, after typing in a field)
	protected void processWindowEvent(WindowEvent evt) {
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			applet.stop();
			applet.destroy();
			System.exit(0);
		}
		super.processWindowEvent(evt);
	}

	public void appletResize(int width, int height) {
		Insets in = getInsets();
		setSize(width + in.left + in.right, height + in.top + in.bottom);
		validate();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	/**
	 * Every parameter gives null here, whereas a browser host returns the page's param value.
	 */
	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	protected URL base;
	protected LiveImage applet;
}
