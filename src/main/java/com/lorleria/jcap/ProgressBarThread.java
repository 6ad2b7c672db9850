package com.lorleria.jcap;

import javax.swing.JProgressBar;

/**
 * Provides a simple progress bar object to be used in conjunction with
 * another object. Following methods are provided:
 * - ProgressBarThread - constructor that creates and starts the thread
 * - run - thread implements this to update progress
 * - cancel - triggers cancel
 */

public class ProgressBarThread extends Thread {

	private JProgressBar bar;
	private volatile boolean cancel = false;

	/**
	 * Constructor - runs thread to updates values of progress bar
	 * @param progressBar progress bar, range by default 0 - 100
	 */
	public ProgressBarThread(JProgressBar progressBar) {
		bar = progressBar;
		cancel = false;

		// start the thread straight away
		start();
	}

	/**
	 * Keeps thread running until cancelled or the bar reaches its maximum
	 */
    public void run() {
		
		// actually, run to completion of progress bar if not cancelled
        while ( !cancel && bar.getValue() < bar.getMaximum() ) {
        	try {
            	// Polling interval: a cancel() takes effect within about 100 ms.
            	sleep(100);
         	} catch (InterruptedException e) {
            	// ignored, loop condition is checked again
         	}
			// Writes back the current value unchanged. The loop ends at the maximum only if other
			// code advances the bar; otherwise only cancel() ends it.
			bar.setValue(bar.getValue());
		}
	}

	/**
	 * Triggers cancellation; the run loop exits on its next check.
	 */
	public void cancel() {
		cancel = true;
	}
}
