package com.lorleria.jcap;

import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;
import se.dradedex.util.httpClient.ModuleException;

/**
 * MarkersUploader uploads pm's to a server page. Conditions to meet upload:
 * - current image contains longitude/latitude.
 * - a pm hasn't already been saved. Pm will be saved only if longitude/latitude differ from all other already saved pm.
 * Handle progress bar with updateProgressBar method. The message/different tasks reported to the progress bar are:
 * - Preparing position points: 0-50%
 * - Upload and result: 50-100%
 * - Done: 100%
 */
public class MarkersUploader implements Interruptible
{
	private List errors;
	private JProgressPanel progressPanel;
	private double progress;
	private double progressStep;
	private boolean hasBegun = false;
	private boolean cancel = false;
	private Component caller;
	private int nbOfThreads;
	private boolean hasMarkers;

	private static final String SAVE_MARKERS_URL = "http://site.example/GoogleMaps/saveMarkers.php";


	/**
	 * Collects positions in all current images to an XML structure and posts it to a server page.
	 * @param callerComp - Component which called this class.
	 */
	public MarkersUploader(Component callerComp)
	{
		// Set while the constructor runs, so isWorking() reports true before the upload thread has
		// raised nbOfThreads.
		hasBegun = true;
		cancel = false;
		hasMarkers = false;
		progress = 0;
		nbOfThreads = 0;
		caller = callerComp;
		// Synchronized because the upload thread adds errors while the reporting thread reads
		// them.
		errors = Collections.synchronizedList(new ArrayList());
		if ((JCap.images != null) && (JCap.images.length > 0))
		{
			// Init progress bar
			progressPanel = new JProgressPanel(caller.getBounds(), this, "Preparing position points");
			updateProgressBar(0);

			// Get markers
			StringBuffer markers = new StringBuffer();
			HashSet uniqueMarker = new HashSet();
			// Progress is 0 here, so the image loop shares out the first 50%. With 4 images each
			// step is 12.5, and the bar reaches 50 after the loop. Null images still advance the
			// bar.
			progressStep = (100 - progress - 50d) / JCap.images.length;
			for (int n=0; n<JCap.images.length; n++)
			{
				updateProgressBar(progressStep);
				// Get coordinates if image not null
				if (JCap.images[n]!=null)
				{
					// An image without both lat and lon, or with an unreadable map info file,
					// yields an empty string and appends nothing.
					String currentMarker = readLonLat(Util.getMapInfoFile(JCap.images[n])).toString();
					// Duplicates are judged on the whole pm element text. Two images with the same
					// lat/lon but different secondary pairs are both kept.
					if (uniqueMarker.add(currentMarker))
						markers.append(currentMarker);
				}
			}
			uniqueMarker = null;

			// Collect infos
			if (markers.length() > 0)
			{
				hasMarkers = true;
				// Delimitate markers
				markers.insert(0, "<pms>");
				markers.append("</pms>");
				// Upload to server
				uploadPage(SAVE_MARKERS_URL, markers);
			}
			else
			{
				updateProgressBar(100);
				progressPanel.close();
			}
		}
		hasBegun = false;
	}


	/**
	 * Read lon/lat pairs of mapInfos and build a pm XML element.
	 * @param file - mapInfos
	 */
	private StringBuffer readLonLat(File file)
	{
		// Stays empty when the file cannot be read or the primary lat/lon pair is absent. The
		// caller treats that as no marker.
		StringBuffer result = new StringBuffer();
		try
		{
			Properties mapInfos = new Properties();
			try (FileInputStream in = new FileInputStream(file))
			{
				mapInfos.load(in);
			}
			Latitude lat = Latitude.getInstance(mapInfos.getProperty("lat"));
			Longitude lon = Longitude.getInstance(mapInfos.getProperty("lon"));
			if ((lat != null) && (lon != null))
			{
				result.append("<pm").
					   append(" lat=\"").append(lat.getDecWithSign()).append("\"").
					   append(" lon=\"").append(lon.getDecWithSign()).append("\"");
				// Each secondary pair is written only when both of its coordinates parse.
				lat = Latitude.getInstance(mapInfos.getProperty("lat2"));
				lon = Longitude.getInstance(mapInfos.getProperty("lon2"));
				if ((lat != null) && (lon != null))
				{
					result.append(" lat2=\"").append(lat.getDecWithSign()).append("\"").
						   append(" lon2=\"").append(lon.getDecWithSign()).append("\"");
				}
				lat = Latitude.getInstance(mapInfos.getProperty("latV"));
				lon = Longitude.getInstance(mapInfos.getProperty("lonV"));
				if ((lat != null) && (lon != null))
				{
					result.append(" latV=\"").append(lat.getDecWithSign()).append("\"").
						   append(" lonV=\"").append(lon.getDecWithSign()).append("\"");
				}
				lat = Latitude.getInstance(mapInfos.getProperty("latV2"));
				lon = Longitude.getInstance(mapInfos.getProperty("lonV2"));
				if ((lat != null) && (lon != null))
				{
					result.append(" latV2=\"").append(lat.getDecWithSign()).append("\"").
						   append(" lonV2=\"").append(lon.getDecWithSign()).append("\"");
				}
				result.append("/>");
			}
		}
		catch (IOException e)
		{
		}
		return result;
	}


	/**
	 * Upload page & get result.
	 * @param url - URL to post to.
	 * @param markers - XML Structure to post
	 */
	private void uploadPage(final String url, final StringBuffer markers)
	{
		// The upload runs on its own thread, so the constructor returns before it ends. Callers
		// poll isWorking().
		// One more thread
		synchronized (this)
		{
			// Raised before the thread starts, so isWorking() stays true until the upload ended,
			// and before reportErrors() starts its watcher, so the watcher waits for this upload.
			nbOfThreads++;
		}
		new Thread()
		{
			public void run()
			{
				// Report errors if any
				reportErrors();
				// Send/receive request
				HttpResponse resp = null;
				try
				{
					URL endpoint = new URL(url);
					HttpConnection post = new HttpConnection(endpoint);
					// On success the steps here add 20 + 20 + 10, taking the bar from 50 to 100.
					updateProgressBar(20);
					// Checked again after the connection is built, so a cancel issued meanwhile
					// skips the post.
					if (!cancel)
					{
						Map data = new HashMap();
						data.put("sid", JCap.getJCapSessionId());
						data.put("markers", markers.toString());
						resp = post.Post(data);
					}
				}
				catch (IOException ex) {errors.add(ex.toString());}
				catch (ModuleException ex) {errors.add(ex.toString());}
				catch (RuntimeException ex) {errors.add(ex.toString());}
				// Analyse result
				if ((resp != null) && (!cancel))
				{
					try
					{
						int resultCode = resp.getStatusCode();
						if (resultCode == HttpURLConnection.HTTP_OK)
						{
							updateProgressBar(20);
							String result = resp.getContentAsString().trim();
							updateProgressBar(10);
							// Only the exact reply "OK", after trimming, counts as success. Any
							// other body is reported as the error text.
							if (!result.equals("OK"))
								errors.add(new StringBuffer("Error while uploading: ").append(result).toString());
						}
						else
						{
							errors.add(new StringBuffer("Error while uploading. Error code: ").append(resultCode).toString());
						}
					}
					catch (OutOfMemoryError ex) {errors.add(ex.toString());}
					catch (Exception ex) {errors.add(ex.toString());}
				}
				// One thread less
				synchronized (this)
				{
					nbOfThreads--;
				}
			}
		}.start();
	}


	/**
	 * Reports errors.
	 */
	private void reportErrors()
	{
		new Thread()
		{
			public void run()
			{
				// Wait until all threads done...
				while (nbOfThreads > 0)
				{
					// Polls every 500 ms until no upload thread is counted.
					try {sleep(500);} catch (InterruptedException e) {}
				}
				// ...then do remaing job
				updateProgressBar(100);
				synchronized(this)
				{
					if (progressPanel != null)
						progressPanel.close();
					// Errors are not shown when the user cancelled.
					if ((errors.size() > 0) && (!cancel))
					{
						StringBuffer msg = new StringBuffer("Following errors occured:\n");
						Iterator iter = errors.iterator();
						while (iter.hasNext())
						{
							msg.append((String)iter.next()).append("\n");
						}
						// If HTML format, then introduce new lines
						String toReplace = "<br/>";
						// The search resumes at idx because the inserted "\n" cannot form a new
						// "<br/>".
						for (int idx=msg.indexOf(toReplace); idx!=-1; idx=msg.indexOf(toReplace, idx))
						{
							msg.replace(idx, idx+toReplace.length(), "\n");
						}
						JOptionPane.showMessageDialog(caller, msg.toString(), "Errors occurred", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}.start();
	}


	/**
	 * Is uploader still working?
	 * @return true if uploader is working.
	 */
	public boolean isWorking()
	{
		// True while the constructor runs or while an upload thread is counted.
		if (hasBegun || (nbOfThreads>0))
			return true;
		return false;
	}


	/**
	 * Interrupt this thread.
	 */
	public void cancel()
	{
		// The upload thread checks this flag before posting and before reading the reply. A post
		// already in progress is not aborted.
		cancel = true;
		if (progressPanel != null)
			progressPanel.close();
	}


	/**
	 * Update JProgressBar
	 * @param percentage - Percentage to add.
	 */
	private synchronized void updateProgressBar(double percentage)
	{
		// The argument is an increment, not an absolute percentage.
		progress += percentage;
		progressPanel.updateBar(progress);
	}


	/**
	 * Did uploader report errors?
	 * @return true if errors have been found.
	 */
	public boolean isErrors()
	{
		if (errors.size() > 0)
			return true;
		return false;
	}


	/**
	 * Markers were found?
	 * @return true if at least one marker was found.
	 */
	public boolean hasMarkers()
	{
		return hasMarkers;
	}
}
