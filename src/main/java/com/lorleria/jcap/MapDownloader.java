/*
 * Fetches a generated map from the map server and saves it as a JPEG in the folder of the current
 * images. It also writes a map info file holding the map's geographic bounds. The constructor
 * picks the output file, asks before overwriting, and starts a page thread that posts the session
 * id and parses the XML reply. That thread spawns tile threads that draw into one shared
 * BufferedImage. It then starts a save thread that waits for every load thread to end before
 * encoding the image and refreshing the position map. The thread counters, the cancel flag,
 * progress and the errors list are shared across threads, and a reporter thread shows errors once
 * both counters reach zero.
 */
package com.lorleria.jcap;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.lorleria.jcap.geo.Latitude;
import com.lorleria.jcap.geo.Longitude;
import com.lorleria.jcap.geo.MapLonLat;
import com.lorleria.jcap.geo.NauticalMile;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;
import se.dradedex.util.httpClient.ModuleException;

/**
 * Class to download generated maps from the map server
 */
public class MapDownloader implements Interruptible{

	/**
	 * Drawn into by several tile threads, always while holding the lock on this downloader.
	 */
	private Graphics2D mapG2D = null;
	private BufferedImage mapBuffImg;
	/**
	 * Running page and tile threads; the page thread counts as one.
	 */
	private int nbOfLoadThreads;
	/**
	 * Pending save threads; the reporter waits for this and nbOfLoadThreads to both reach zero.
	 */
	private int nbOfSaveThreads;
	private PositionMap pm;
	private File outDir;
	private File outFile;
	/**
	 * Synchronized list because page, tile and save threads add to it concurrently.
	 */
	private List errors;
	private JProgressPanel progressPanel;
	private double progress;
	private double progressStep;
	/**
	 * True only while the constructor runs, so isWorking reports busy before any thread starts.
	 */
	private boolean hasBegun = false;
	private boolean cancel = false;
	private Component caller;
	/**
	 * Includes the page thread itself, so at most three tile downloads run beside it.
	 */
	private static final int MAX_NB_OF_LOAD_THREADS = 4;

	private static final String DOWNLOAD_PAGE = "http://maps.example/GoogleMaps/downloadMap.php";

	/**
	 * constructor
	 */
	public MapDownloader(PositionMap pm, Component caller) {
		hasBegun = true;
		cancel = false;
		nbOfLoadThreads = 0;
		nbOfSaveThreads = 0;
		progress = 0;
		this.pm = pm;
		this.caller = caller;
		errors = Collections.synchronizedList(new ArrayList());

		if (JCap.images != null && JCap.images.length > 0) {
			outDir = JCap.images[JCap.imageIndex].getParentFile();
			// When JCap reports the current file as a map, the output goes one directory higher.
			if (JCap.isCurrentFileIsMap()) {
				outDir = outDir.getParentFile();
			}
			outFile = new File(outDir, Util.getMapFileName());

			// Short-circuit: the dialog appears only when the file exists; declining starts no
			// thread.
			if (!outFile.exists() || JOptionPane.showConfirmDialog(caller, new StringBuffer("Do you want to overwrite the existing map image:\n").append(outFile.getAbsolutePath()).toString(), "Overwrite existing map", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				progressPanel = new JProgressPanel(caller.getBounds(), this, "Downloading");
				this.updateProgressBar(0);
				this.loadPage(DOWNLOAD_PAGE);
			}
		} else {
			JOptionPane.showMessageDialog(caller, "Download impossible.\nPlease navigate first to a folder.\nJCapPM is then able to download a map into this folder.", "Info", JOptionPane.INFORMATION_MESSAGE);
		}
		hasBegun = false;
	}

	/**
	 * loads url in a thread
	 */
	private void loadPage(final String url) {
		// Counted before the thread starts so the polling save and reporter threads cannot see
		// zero too early.
		synchronized (this) {
			nbOfLoadThreads++;
		}
		new Thread() {
			public void run() {
				// The reporter sleeps until both counters reach zero, then closes the panel and
				// lists errors.
				reportErrors();

				HttpResponse resp = null;
				try {
					updateProgressBar(10.0);
					if (!cancel) {
						URL _url = new URL(url);
						HttpConnection post = new HttpConnection(_url);
						Map data = new HashMap();
						data.put("sid", JCap.getJCapSessionId());

						resp = post.Post(data);
					}
				} catch (IOException ex) {
					errors.add(ex.toString());
				} catch (ModuleException ex) {
					errors.add(ex.toString());
				} catch (RuntimeException ex) {
					errors.add(ex.toString());
				}

				// Null when the request failed or cancel was set; any failure is already recorded.
				if (resp != null && !cancel) {
					try {
						int resultCode = resp.getStatusCode();
						if (resultCode == HttpURLConnection.HTTP_OK) {
							updateProgressBar(10.0);

							String result = resp.getContentAsString().trim();
							SAXBuilder builder = new SAXBuilder(false);
							Document doc = builder.build(new StringReader(result));
							Element map = doc.getRootElement();

							// An error root carries the server message as text; throwing routes it
							// into the errors list.
							if (map.getName().equals("error")) {
								throw new Exception(map.getText());
							} else {
								int mapWidth = Integer.parseInt(map.getChildText("mapWidth"));
								int mapHeight = Integer.parseInt(map.getChildText("mapHeight"));
								//save last map parameters
								if (Util.isPropValue("PosMapRememberLastMap", "1", false)) {
									// Only when remembering the last map is enabled are centre,
									// zoom, type and size stored in JCap.prop.
									JCap.prop.setProperty("PosMapLMlon", map.getChildText("mapCenterLon"));
									JCap.prop.setProperty("PosMapLMlat", map.getChildText("mapCenterLat"));
									JCap.prop.setProperty("PosMapLMzoom", map.getChildText("mapZoom"));
									JCap.prop.setProperty("PosMapLMmapType", map.getChildText("mapTypeIndex"));
									JCap.prop.setProperty("PosMapLMmapWidth", new StringBuffer().append(mapWidth).toString());
									JCap.prop.setProperty("PosMapLMmapHeight", new StringBuffer().append(mapHeight).toString());
								}
								//generate and save map info file (saves map lon/lat geo info as nautical miles...)
								File mapInfoFile = Util.getMapInfoFile(outFile);
								MapLonLat mapLonLat = new MapLonLat();
								mapLonLat.setCLatitude(Latitude.getInstance(Double.parseDouble(map.getChildText("mapCenterLat"))));
								mapLonLat.setCLongitude(Longitude.getInstance(Double.parseDouble(map.getChildText("mapCenterLon"))));
								// Integer division: an 801 by 601 map is centred at pixel 400,
								// 300.
								mapLonLat.setCx(mapWidth / 2);
								mapLonLat.setCy(mapHeight / 2);
								// Scale: mapDst, converted from meters by NauticalMile, divided by
								// the pixel diagonal; an 800 by 600 map has diagonal sqrt(640000 +
								// 360000) = 1000.
								mapLonLat.setDst(NauticalMile.getFromMeters(Double.parseDouble(map.getChildText("mapDst"))).getValue() / Math.sqrt(Math.pow(mapWidth, 2) + Math.pow(mapHeight, 2)));
								mapLonLat.setModel("mdl2");
								mapLonLat.setMapInfoFile(mapInfoFile);
								mapLonLat.setLatitude(Latitude.getInstance(Double.parseDouble(map.getChildText("mapNELat"))));
								mapLonLat.setLongitude(Longitude.getInstance(Double.parseDouble(map.getChildText("mapNELon"))));
								mapLonLat.setLatitude2(Latitude.getInstance(Double.parseDouble(map.getChildText("mapSWLat"))));
								mapLonLat.setLongitude2(Longitude.getInstance(Double.parseDouble(map.getChildText("mapSWLon"))));
								mapLonLat.saveInFile();
								//generate empty map BufferedImage
								mapBuffImg = new BufferedImage(mapWidth, mapHeight, BufferedImage.TYPE_INT_RGB);
								mapG2D = mapBuffImg.createGraphics();
								mapG2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); //more quality
								//load images

								List tiles = map.getChild("tiles").getChildren("img");
								updateProgressBar(10.0);
								final int tileCount = tiles.size();
								// Three 10-point steps put progress at 30; tiles share what
								// remains minus 10 kept for saving, so 12 tiles add (100 - 30 -
								// 10) / 12 = 5 each.
								progressStep = (100.0 - progress - 10.0) / tileCount;
								// loadTiles may block until a thread slot frees; cancel stops
								// further tiles.
								for (int i = 0; i < tileCount && !cancel; i++) {
									Element img = (Element)tiles.get(i);
									int left = Integer.parseInt(img.getChildText("left"));
									int top = Integer.parseInt(img.getChildText("top"));
									String src = img.getChildText("src");
									loadTiles(src, left, top);
								}
								// Called before this thread decrements its count, so the reporter
								// never sees both counters at zero in between.
								waitAndSaveImage();
							}
						} else {
							errors.add("Error while downloading");
						}
					} catch (OutOfMemoryError ex) {
						errors.add(ex.toString());
					} catch (IOException ex) {
						errors.add(ex.toString());
					} catch (JDOMException ex) {
						errors.add(ex.toString());
					} catch (Exception ex) {
						errors.add(ex.toString());
					}
				}
				synchronized (MapDownloader.this) {
					nbOfLoadThreads--;
				}
			}
		}.start();
	}

	/**
	 * loads tiles in different threads
	 */
	private void loadTiles(final String url, final int left, final int top) throws Exception {
		//do not have to many threads at a time
		while (nbOfLoadThreads >= MAX_NB_OF_LOAD_THREADS) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

		}
		// Reached once the 100 ms polling loop sees fewer than MAX_NB_OF_LOAD_THREADS running.
		synchronized (this) {
			nbOfLoadThreads++;
		}
		new Thread() {
			public void run() {
				HttpResponse resp = null;
				try {
					if (!cancel) {
						URL _url = new URL(url);
						HttpConnection post = new HttpConnection(_url);
						resp = post.Post(new HashMap());
					}
				} catch (IOException ex) {
					errors.add(ex.toString());
				} catch (ModuleException ex) {
					errors.add(ex.toString());
				} catch (RuntimeException ex) {
					errors.add(ex.toString());
				}

				if (resp != null && !cancel) {
					try {
						int resultCode = resp.getStatusCode();
						if (resultCode == HttpURLConnection.HTTP_OK) {
							BufferedInputStream bis = new BufferedInputStream(resp.getInputStream());
							BufferedImage bi = ImageIO.read(bis);
							// Serialized on the downloader lock because tile threads share mapG2D.
							synchronized (MapDownloader.this) {
								mapG2D.drawImage(bi, left, top, null);
							}
							bis.close();
						} else {
							errors.add("Error while downloading");
						}
					} catch (OutOfMemoryError ex) {
						errors.add(ex.toString());
					} catch (Exception ex) {
						errors.add(ex.toString());
					}
				}
				synchronized (MapDownloader.this) {
					nbOfLoadThreads--;
				}
				// Each tile advances the bar by progressStep whether it succeeded, failed or was
				// cancelled.
				updateProgressBar(progressStep);
			}
		}.start();
	}

	/**
	 * save image when all threads are finished
	 */
	private void waitAndSaveImage() {
		synchronized (this) {
			nbOfSaveThreads++;
		}
		new Thread() {
			public void run() {
				// Polls every 500 ms until all page and tile threads end, so every drawn tile is
				// in the image.
				while (nbOfLoadThreads > 0) {
					try {
						sleep(500);
					} catch (InterruptedException ex) {
					}

				}
				// Adds the 10 points reserved in progressStep, reaching 100.
				updateProgressBar(10.0); //reach end

				synchronized (MapDownloader.this) {
					if (!cancel) {
						// Writes the JPEG, has the position map reload it, then converts the
						// folder's info files.
						saveImage(mapBuffImg);
						pm.updateImage();
						convertLonLat2XY();
					}
					// Decremented even when cancelled, so the reporter can finish.
					nbOfSaveThreads--;
				}
			}
		}.start();
	}

	/**
	 * reports all errors in a thread
	 */
	private void reportErrors() {
		new Thread() {
			public void run() {
				while (nbOfLoadThreads > 0 || nbOfSaveThreads > 0) {
					try {
						sleep(500);
					} catch (InterruptedException ex) {
					}

				}
				updateProgressBar(100); //reach end
				synchronized (this) {
					if (progressPanel != null) {
						progressPanel.close();
					}
					// Errors are shown only when not cancelled, one per line.
					if (errors.size() > 0 && !cancel) {
						StringBuffer msg = new StringBuffer("Following errors occured:\n");
						for (Iterator iter = errors.iterator(); iter.hasNext(); ) {
							msg.append((String)iter.next());
							msg.append("\n");
						}
						//replace all <br/> by \n
						String toReplace = "<br/>";
						// Each <br/> becomes a newline; the search resumes at the replacement's
						// position.
						for (int idx = msg.indexOf(toReplace); idx != -1; idx = msg.indexOf(toReplace, idx)) {
							msg.replace(idx, idx + toReplace.length(), "\n");
						}
						JOptionPane.showMessageDialog(caller, msg.toString(), "Errors occurred", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}.start();
	}

	/**
	 * Implementing Interruptible interface
	 * @return true if map downloading is working
	 */
	public boolean isWorking() {
		// Busy while the constructor runs or any load or save thread is counted.
		if (!hasBegun && nbOfLoadThreads <= 0 && nbOfSaveThreads <= 0) {
			return false;
		}
		return true;
	}

	public void cancel() {
		// Threads check this before each request and before using a response; when set, nothing is
		// saved and no error dialog appears.
		cancel = true;
		if (progressPanel != null) {
			progressPanel.close();
		}
	}

	/**
	 * Updates the progress bar
	 */
	private synchronized void updateProgressBar(double toAdd) {
		progress += toAdd;
		progressPanel.updateBar(progress);
	}

	/**
	 * Saves an image.
	 * @param image the image to be saved.
	 */
	private void saveImage(BufferedImage image) {
		int i_quality = 75;
		if (image != null) {
			try {
				if (!outDir.exists()) {
					outDir.mkdir();
				}
				try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
					JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
					JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);

					// 75 clamped to 0..100 and scaled gives quality 0.75.
					int quality = Math.max(0, Math.min(i_quality, 100));
					param.setQuality((float)quality / 100.0f, false);
					encoder.setJPEGEncodeParam(param);
					encoder.encode(image);
				}
			} catch (OutOfMemoryError ex) {
				errors.add(ex.toString());
			} catch (FileNotFoundException ex) {
				errors.add(ex.toString());
			} catch (ImageFormatException ex) {
				errors.add(ex.toString());
			} catch (IOException ex) {
				errors.add(ex.toString());
			} catch (RuntimeException ex) {
				errors.add(ex.toString());
			}
		} else {
			errors.add("Nonexisting image.");
		}
	}

	/**
	 * Converts all map info files into x/y
	 */
	private void convertLonLat2XY() {
		// Subdirectories and supported images of the output folder, excluding map images.
		File[] images = outDir.listFiles(new FileFilter() {
					public boolean accept(File f) {
						if ((f != null) &&
								(f.isDirectory() ||
								Util.isSupportedFileType(f.getName()) && !Util.isMapFile(f))) {
							return true;
						} else {
							return false;
						}
					}
				});
		// listFiles gives null when outDir is not a directory or cannot be read.
		if (images != null) {
			int count = 0;
			for (int n = 0; n < images.length; n++) {
				if (images[n] != null) {
					// Counts files whose map info file the position map converted successfully.
					if (pm.convertLonLat2XY(Util.getMapInfoFile(images[n]))) {
						count++;
					}
				}
			}
			// Current points refresh only if some conversion succeeded; the cursor point refreshes
			// regardless.
			if (count > 0) {
				pm.updateCurrentPoints();
				pm.updateCurrentPoint();
			}
			pm.updateCursorPoint();
		}
	}

}
