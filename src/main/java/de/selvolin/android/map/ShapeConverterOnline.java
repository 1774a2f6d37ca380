/*
 * Converts the vector layers stored in the current project's map settings into GeoJSON files by
 * uploading each layer to an online conversion service. loadProjectShapeFiles reads the settings
 * XML from the content provider in chunks on a worker thread. For each layer that carries a
 * VectorFile it writes a .zip temp file and a .shapedata JSON file and queues a job.
 * processNextJob then runs on the main thread, hands one job at a time to uploadData, and the
 * upload callbacks post processNextJob again, so jobs run one after another. The job queue, the
 * current job and the job count are shared across these threads, and a notification tracks
 * progress until the empty queue ends the run with a broadcast.
 */
package de.selvolin.android.map;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.google.gson.Gson;

import de.selvolin.android.Constants;
import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.project.ProjectDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ShapeConverterOnline {
	
	/**
	 * Broadcast action sent by processNextJob once the queue is empty, whether jobs succeeded,
	 * failed or none were queued.
	 */
	public static final String ACTION_SHAPE_FILES_CONVERTED = "de.selvolin.android.map.action.ACTION_SHAPE_FILES_CONVERTED";
	
	/**
	 * Default conversion endpoint; uploadData uses it unless the system property ogre.url is set.
	 */
	private static final String OGRE_URL = "https://ogre.adc4gis.com/convert";

	/**
	 * Process-wide instance, created by the first getInstance call.
	 */
	private static ShapeConverterOnline m_instance = null;
	
	public ShapeConverterOnline(Context ctx) {
		m_context = new WeakReference<Context>(ctx);
	}

	/**
	 * Only the first call creates the instance and its notification channel; the Context passed on
	 * later calls is ignored, so the instance keeps a weak reference to the first one.
	 */
	public static ShapeConverterOnline getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new ShapeConverterOnline(context);
			m_instance.createNotificationChannel();
		}
		return m_instance;
	}

	/**
	 * Pending jobs in upload order, filled on the worker thread by loadProjectShapeFiles and
	 * drained from the head by processNextJob on the main thread.
	 */
	ArrayList<ShapeConverterData> m_jobs = new ArrayList<>();
	/**
	 * Per-layer job description; Gson serializes all of its fields into the .shapedata file, so
	 * renaming a field changes that file's format.
	 */
	public static class ShapeConverterData {
		public int m_fillColor;
		public String m_outputFile;
		public String m_uploadFile;
		public String m_uploadEPSG;
		public String m_shapeDataFile;
		public int m_strokeColor;
		/**
		 * Fill opacity in percent; stays 100 when the layer has no parseable FillOpacity.
		 */
		public int m_fillOpacity = 100;
		/**
		 * One-based position of the layer in the settings XML, used for the progress value and,
		 * negated, as the failure value in the notification.
		 */
		public int m_index = 1;
		public ShapeConverterData() {
			
		}
	}
	/**
	 * get() returns null once the Context has been collected, and the methods here use it without
	 * a null check.
	 */
	public WeakReference<Context> m_context;
	/**
	 * Job being uploaded; null while idle and after the queue is drained, which also switches
	 * updateNotification to the title-only form.
	 */
	ShapeConverterData m_currentJob = null;
	Notification notification;
	Integer notificationID = 28101971;

	/**
	 * Number of queued vector jobs, used as the divisor for upload progress in processNextJob.
	 */
	int m_sumNofJobs = 0;
	String NOTIFICATION_CHANNEL_NAME = "ISIDroid";
	String NOTIFICATION_CHANNEL_ID = "ISIDroid";
	
	/**
	 * Does nothing when any file in files/shapes already starts with the project id, so conversion
	 * runs once per project until those files are removed. The settings read, XML parsing and file
	 * writes happen on a new single-thread executor, and the method returns at once.
	 */
	public void loadProjectShapeFiles() {
		File dir = new File(m_context.get().getFilesDir().getAbsolutePath(), "shapes");
		dir.mkdirs();
		String[] files = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(ProjectDao.sProjectId);
			}
		});
		if (files.length > 0) {
			return;
		}
		m_sumNofJobs = 0;
		updateNotification(0);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			try {
				updateNotification(10);
				// Chunk size in characters for each substr read.
				int MAX_SQLITE_COLUMN_SIZE = 500000;
				String sql = "SELECT LENGTH(MapSettings) AS MapSettingLength FROM D_ProjectSettings WHERE "
						+ NLSearchSupport.Is("Guid", ProjectDao.sProjectId);
				Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/$rawquery");
				Cursor cursor1 = m_context.get().getContentResolver().query(uri, null, sql, null, null);
				// Returning here skips the post below, so no job runs and no completion broadcast
				// is sent.
				if (cursor1 == null) {
					return;
				}
				int mapSettingsLength = 0;
				// With several matching rows the last row's length wins.
				while (cursor1.moveToNext()) {
					mapSettingsLength = cursor1.getInt(cursor1.getColumnIndex("MapSettingLength"));
				}
				cursor1.close();
				// SQLite substr positions are 1-based, so reading starts at 1.
				int offset = 1;
				int length= MAX_SQLITE_COLUMN_SIZE;
				if (length>mapSettingsLength) length = mapSettingsLength;
				StringBuilder result = new StringBuilder();
				// read the settings in chunks to stay below the SQLite column size limit
				do {
					sql = "SELECT substr(MapSettings," + offset + "," + length + ") FROM D_ProjectSettings WHERE " + NLSearchSupport.Is("Guid", ProjectDao.sProjectId);
					Log.d("TAG", "sql: '" + sql + "'");
					cursor1 = m_context.get().getContentResolver().query(uri, null, sql, null, null);
					if (cursor1.moveToNext()) {
						String dat = cursor1.getString(0);
						result.append(cursor1.getString(0));
					}
					cursor1.close();
					offset += MAX_SQLITE_COLUMN_SIZE;
					// The last chunk is shortened to what remains. For example, 1,200,000
					// characters are read as 1–500000, then 500001–1000000, then length 200000
					// from offset 1000001. For a length of zero the loop still runs once with an
					// empty read.
					if (offset + MAX_SQLITE_COLUMN_SIZE > mapSettingsLength) {
						length = mapSettingsLength - offset + 1;
					}
				} while (offset<mapSettingsLength);
				updateNotification(20);
	
				String temp = result.toString();
				Log.d("TAG", "Data: "+result.length()+"  '" + temp + "'");
	
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			    Document doc = dBuilder.parse(new InputSource(new StringReader(result.toString())));
			    // Each ShapefileLayer element becomes one candidate job, and its position i names
			    // that layer's output files.
			    NodeList nList = doc.getElementsByTagName("ShapefileLayer");
			    for (int i=0;i<nList.getLength();i++) {
			    	ShapeConverterData data = new ShapeConverterData();
			    	data.m_index = i + 1; // fuer Fortschritts-Berechnung
			    	File outputfile = new File(dir, ProjectDao.sProjectId + "_" + i + ".geojson");
			    	File shapefile = new File(dir, ProjectDao.sProjectId + "_" + i + ".shapedata");
			    	// A temp file is created in the cache dir for every layer, including layers
			    	// without VectorFile, which are not queued.
			    	File uploadfile = File.createTempFile("prefix", ".zip", m_context.get().getCacheDir());
			    	data.m_outputFile = outputfile.getAbsolutePath();
			    	data.m_uploadFile = uploadfile.getAbsolutePath();
			    	data.m_shapeDataFile = shapefile.getAbsolutePath();
			    	data.m_uploadEPSG = getNodeValue(nList.item(i), "Crs");
			    	data.m_strokeColor = getNodeColor(nList.item(i), "StrokeColor");
			    	data.m_fillColor = getNodeColor(nList.item(i), "FillColor");
			    	int fillopactity = getNodeValueInt(nList.item(i), "FillOpacity");
			    	if (fillopactity>=0) {
			    		data.m_fillOpacity = fillopactity;
			    	}
			    	// The VectorFile text is Base64, and its decoded bytes become the upload file.
			    	String text = getNodeValue(nList.item(i), "VectorFile");
			    	if (!TextUtils.isEmpty(text)) {
						if (uploadfile.exists()) {
							uploadfile.delete();
						}
						if (!uploadfile.exists()) {
							uploadfile.createNewFile();
						}
						uploadfile.deleteOnExit();
						Gson gson = new Gson();
						// This is serialized before the job is queued, so the .shapedata file
						// records the paths, CRS, colors and index of this layer.
						String shapeDataJson = gson.toJson(data);

						FileOutputStream fos = new FileOutputStream(data.m_uploadFile);
						fos.write(Base64.decode(text, Base64.DEFAULT));
						fos.flush();
						fos.close();

						FileOutputStream fos2 = new FileOutputStream(new File(dir, ProjectDao.sProjectId + "_" + i + ".shapedata"));
						fos2.write(shapeDataJson.getBytes(StandardCharsets.UTF_8));

						fos2.flush();
						fos2.close();

						m_jobs.add(data);
					}
			    }
				m_sumNofJobs = m_jobs.size(); // zählt nur die Vektor-Daten! 
				updateNotification(30);
			} catch (Exception e) {
				Log.e("Exception", "File write failed: " + e.toString());
				m_sumNofJobs = m_jobs.size();
			}
			// processNextJob runs on the main thread after the worker is done, so it sees the
			// complete queue.
			handler.post(() -> {
				processNextJob();
			});
		});
		return;
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = NOTIFICATION_CHANNEL_NAME;
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
			channel.setDescription(m_context.get().getString(R.string.notification_convert_shapes_description));
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(m_context.get());
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Posts the progress notification under one fixed id, so each call replaces the previous one.
	 * Values of 100 or more post it and then cancel it, and uploadData passes negative values
	 * after a failure.
	 */
	public void updateNotification(int progress) {
		Log.d("ShapeConverter", "Notification: " + progress);

		// Get NotificationManager reference
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(m_context.get());
		// Instantiate the Builder
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(m_context.get(), NOTIFICATION_CHANNEL_ID);
		// Define the notification settings.
		try {
			if (m_currentJob != null) {
				notificationBuilder.setContentTitle(m_context.get().getString(R.string.notification_convert_shapes_description))
						.setContentText(progress + "%")
						.setSmallIcon(R.drawable.app_icon_riwabaum)
						.setPriority(Notification.PRIORITY_LOW);
			} else {
				notificationBuilder.setContentTitle(m_context.get().getString(R.string.notification_convert_shapes_description))
						.setSmallIcon(R.drawable.app_icon_riwabaum)
						.setPriority(Notification.PRIORITY_LOW);
			}
			notificationBuilder.setProgress(100, progress, false);
			notification = notificationBuilder.build();
			notificationManager.notify(notificationID, notification);
			if(progress>=100) {
				notificationManager.cancel(notificationID);
			}
		} catch (Exception e) {
			Log.e("Error...Notification.", e.getMessage() + ".....");
			e.printStackTrace();
		}
	}


	/**
	 * Deletes the previous job's upload file before moving on. An empty queue ends the run: the
	 * notification is set to 100 and cancelled, a toast is shown only if jobs were queued, and the
	 * completion broadcast is sent.
	 */
	void processNextJob() {
		if (m_currentJob != null) {
			File file = new File(m_currentJob.m_uploadFile);
			file.delete();
		}
		if (m_jobs.size() == 0) {
			m_currentJob = null;
			updateNotification(100);

			if(m_sumNofJobs>0) {
				Toast.makeText(m_context.get(), R.string.shapefille_convertion_done, Toast.LENGTH_SHORT).show();
			}
			Intent it = new Intent();
			it.setAction(ACTION_SHAPE_FILES_CONVERTED);
			m_context.get().sendBroadcast(it);

			return;
		}
		m_currentJob = m_jobs.get(0);
		// Progress spans 30 to 100 with integer division. For example, 3 jobs give 70/3 = 23 per
		// job, so the values are 53, 76 and 99, then 100 when the queue empties.
		updateNotification(30 + ((70/m_sumNofJobs)*m_currentJob.m_index));
		// The head is removed only after m_currentJob holds it, because uploadData reads the job
		// from that field.
		m_jobs.remove(0);
		uploadData();
	}
	
	/**
	 * Returns the text of the first direct child element whose tag matches case-insensitively, or
	 * an empty string when there is none.
	 */
	String getNodeValue(Node node, String nodename) {
		NodeList nList = node.getChildNodes();
		for (int i=0;i<nList.getLength();i++) {
			if (nList.item(i) instanceof Element) {
				String childName = ((Element)(nList.item(i))).getTagName();
				if (childName!=null) {
	   				if (childName.equalsIgnoreCase(nodename)) {
						String val = nList.item(i).getTextContent();
						return val;
	    			}
				}
    		}
	    }		
		return "";		
	}
	
	/**
	 * Returns -1 both when the child is missing and when its text is not an integer, so a stored
	 * -1 cannot be told apart from those cases.
	 */
	int getNodeValueInt(Node node, String nodename) {
		NodeList nList = node.getChildNodes();
		for (int i=0;i<nList.getLength();i++) {
			if (nList.item(i) instanceof Element) {
				String childName = ((Element)(nList.item(i))).getTagName();
				if (childName!=null) {
	   				if (childName.equalsIgnoreCase(nodename)) {
						String val = nList.item(i).getTextContent();
						try {
							int ival = Integer.parseInt(val);
							return ival;
						}
						catch (Exception e) {
							return -1;
						}
	    			}
				}
    		}
	    }		
		return -1;		
	}
	
	/**
	 * Builds an ARGB int from the integer channels a, r, g and b, each multiplied by its Sc factor
	 * and truncated; for example, r 200 with ScR 0.5 gives 100. Returns 0 if the child element is
	 * missing. A missing or non-numeric channel throws NumberFormatException, which the catch in
	 * loadProjectShapeFiles handles.
	 */
	private int getNodeColor(Node node, String nodename) {
		NodeList nList = node.getChildNodes();
		int color = 0;
		for (int i=0;i<nList.getLength();i++) {
			if (nList.item(i) instanceof Element) {
				String childName = ((Element)(nList.item(i))).getTagName();
				if (childName!=null) {
	   				if (childName.equalsIgnoreCase(nodename)) {
	   					int a = Integer.parseInt(getNodeValue(nList.item(i), "a"), 10);
	   					int r = Integer.parseInt(getNodeValue(nList.item(i), "r"), 10);
	   					int g = Integer.parseInt(getNodeValue(nList.item(i), "g"), 10);
	   					int b = Integer.parseInt(getNodeValue(nList.item(i), "b"), 10);
	   					double scA = Double.parseDouble(getNodeValue(nList.item(i), "ScA"));
	   					double scR = Double.parseDouble(getNodeValue(nList.item(i), "ScR"));
	   					double scG = Double.parseDouble(getNodeValue(nList.item(i), "ScG"));
	   					double scB = Double.parseDouble(getNodeValue(nList.item(i), "ScB"));
	   					int col = Color.argb((int)(a * scA),(int) (r * scR),(int) (g * scG),(int)(b * scB));
	   					return col;
	    			}
				}
    		}
	    }		
		return color;
	}

	/**
	 * Uploads the current job's file as multipart form data with its CRS as source and EPSG:4326
	 * as target, and handles the reply asynchronously. Returns without scheduling another job when
	 * there is no current job or its upload file is gone.
	 */
	void uploadData() {
		if (m_currentJob==null) {
			return;
		}
		File file = new File(m_currentJob.m_uploadFile);
		if (!file.exists()) {
			return;
		}
		long size = file.length();
		// Connect, read and write timeouts are 320 seconds each.
		OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(320, TimeUnit.SECONDS).readTimeout(320, TimeUnit.SECONDS).writeTimeout(320, TimeUnit.SECONDS).build();
		AndroidNetworking.upload(System.getProperty("ogre.url", OGRE_URL))
				.addMultipartParameter("sourceSrs", "EPSG:" + m_currentJob.m_uploadEPSG)
				.addMultipartParameter("targetSrs", "EPSG:4326")
				.addMultipartParameter("rfc7946", "true")
				.addMultipartFile("upload", new File(m_currentJob.m_uploadFile))
				.setOkHttpClient(client)
				.setPriority(Priority.HIGH)
				.build()
				.setUploadProgressListener(new UploadProgressListener() {
					@Override
					public void onProgress(long bytesUploaded, long totalBytes) {
						Log.d("TAG", "Progress: "+bytesUploaded + "/"+totalBytes);
					}
				})
				.getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject response) {
						// The reply JSON is written on a worker thread, and the next job is posted
						// to the main thread afterwards; if the output path is null, no next job
						// is scheduled.
						if (m_currentJob.m_outputFile != null) {
							ExecutorService executor = Executors.newSingleThreadExecutor();
							Handler handler = new Handler(Looper.getMainLooper());
							executor.execute(() -> {
								try {
									if (!new File(m_currentJob.m_outputFile).exists()) {
										new File(m_currentJob.m_outputFile).createNewFile();
									}
									FileOutputStream fileOutputStream = new FileOutputStream(m_currentJob.m_outputFile);
									OutputStreamWriter osw = new OutputStreamWriter(fileOutputStream);
									osw.write(response.toString());
									osw.flush();
									osw.close();
								} catch (Exception e) {
									Log.e("Exception", "File write failed: " + e.toString());
									// Negative progress marks a failed write, using the job's
									// index.
									updateNotification(-m_currentJob.m_index);
								}
								handler.post(() -> {
									processNextJob();
								});
							});
						}
						Log.d("TAG", response.toString());
					}

					@Override
					public void onError(ANError error) {
						// handle error
						Log.d("TAG", error.toString());
						// The failure value is minus the index times 100, for example -200 for the
						// second layer. All three files of the layer are then removed, and each
						// deletion fails on its own without stopping the others.
						updateNotification(-m_currentJob.m_index * 100);
						try {
							FileUtils.forceDelete(new File(m_currentJob.m_uploadFile));
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							FileUtils.forceDelete(new File(m_currentJob.m_outputFile));
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							FileUtils.forceDelete(new File(m_currentJob.m_shapeDataFile));
						} catch (IOException e) {
							e.printStackTrace();
						}

						// The next job is posted even after a failure, so one failed layer does
						// not stop the rest.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> {
							processNextJob();
						});
					}
				});
	}

}
