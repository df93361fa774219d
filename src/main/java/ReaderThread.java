public class ReaderThread extends Thread {
	public ReaderThread(LiveImage main) {
		mLive = main;
	}

	public void run() {
		boolean run = false; // stores state of 'run' flag
		int err_count = 0; // to handle many error messages

		while (true) {
			// wait a little...
			doSleep(100);

			// get state of run flag
			synchronized (mLive.runSync) {
				run = mLive.run;
			}

			// if run flag set...
			if (run) {
				// The flag is read once, so a Set pressed during this request is cleared after
				// success without being sent.
				boolean fUpdateSett = mLive.updateSettings;

				// get image
				int res;
				if (fUpdateSett) {
					res = mLive.getImage();
				} else {
					res = mLive.getNextImage();
				}

				// check result
				// -1 = error from image server
				// -2 = error from network

				// retry up to 10 times on image server error
				if (res == -1) {
					err_count++;
					if (err_count > 10) {
						// restart connection
						err_count = 0;
						mLive.restartConnection();
					} else {
						continue;
					}
				}

				// Also reached after the eleventh -1, though the connection has already been
				// restarted.
				if (res <= -2) {
					// error reading image
					// wait a little
					doSleep(1000);
					// and try to reconnect
					mLive.restartConnection();

					continue;
				}

				if (res == 0) {
					err_count = 0;
					// repaint image
					// use counter for repaints
					synchronized (mLive.repaintCountSync) {
						mLive.repaintCount++;
					}
					mLive.repaint();
					if (fUpdateSett) {
						mLive.updateSettings = false;
					}

					// sleep until repaint done
					while (mLive.repaintCount > 0) {
						doSleep(10);
					}
				}
			}
		}
	}

	private void doSleep(int mseconds) {
		try {
			sleep(mseconds);
		} catch (InterruptedException ex) {
		}
	}

	protected LiveImage mLive;

}
