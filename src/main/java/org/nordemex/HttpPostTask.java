package org.nordemex;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Posts to a service off the UI thread: execute(activity, url, body). A String body is the
 * portal's request, and the answer updates NmgPortal. A byte[] body is the gzip-compressed
 * metrics file that NmgMetrics.s_currentHTTPPostFileIndex names, and the answer updates
 * NmgMetrics. The result is the response text, or null when no 200 response came.
 */
class HttpPostTask extends AsyncTask<Object, Void, String> {
	private boolean metrics;

	@Override
	protected String doInBackground(Object... params) {
		URL url = (URL) params[1];
		metrics = params[2] instanceof byte[];
		byte[] body = metrics ? (byte[]) params[2] : ((String) params[2]).getBytes();
		int timeoutMillis = (metrics ? NmgMetrics.s_httpTimeoutSeconds : NmgPortal.s_httpTimeoutSeconds) * 1000;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (metrics) {
				connection.setRequestProperty("Content-Encoding", "gzip");
			}
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			if (connection.getResponseCode() != 200) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				response.write(buffer, 0, n);
			}
			in.close();
			return response.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String response) {
		if (metrics) {
			metricsPosted(response);
		} else {
			portalPosted(response);
		}
	}

	private void portalPosted(String response) {
		NmgPortal.s_httpPostDelegate = null;
		JSONObject portalData = response != null ? NmgPortal.ValidateAndSanitizePortalResponse(response) : null;
		if (portalData == null) {
			NmgPortal.s_portalStatus = response == null ? NmgPortal.STATUS_FAILED_TO_CONNECT : NmgPortal.STATUS_CONNECTED_WITH_ERROR;
			NmgPortal.TriggerRetryConnect(NmgPortal.s_retryConnectTime);
			return;
		}
		NmgPortal.SavePortalResponse(portalData);
		NmgPortal.SetPortalResponse(portalData);
		NmgPortal.SetSystemPropertiesFromPortalResponse();
		NmgPortal.s_lastConnectTime = System.currentTimeMillis() / 1000L;
		NmgPortal.s_portalStatus = NmgPortal.STATUS_CONNECTED_SUCCESS;
		if (NmgPortal.s_requestedNewPortalInfo) {
			NmgPortal.s_requestedNewPortalInfo = false;
			NmgPortal.s_receivedNewPortalInfo = true;
		}
	}

	/**
	 * A file the service took is deleted, and any other pending file is queued for the next
	 * Update. Otherwise the pending files are released and automatic flushes wait for the retry
	 * time.
	 */
	private void metricsPosted(String response) {
		int index = NmgMetrics.s_currentHTTPPostFileIndex;
		NmgMetrics.s_httpPostDelegate = null;
		if (index < 0) {
			return;
		}
		NmgMetrics.s_currentHTTPPostFileIndex = -1;
		NmgMetrics.s_storedFilesPendingServerFlush[index] = false;
		MetricsValidation validation = response != null ? NmgMetrics.ValidateMetricsResponse(response) : null;
		if (validation != null && validation.dataReceived) {
			NmgMetrics.s_storedFileSizes[index] = 0;
			NmgMetrics.s_storedFileFull[index] = false;
			NmgMetrics.s_storedFileCount--;
			NmgMetrics.DeleteFile(NmgMetrics.GetFilenameFromIndex(index));
			if (NmgMetrics.GetNumberOfFilesPendingServerFlush() > 0) {
				NmgMetrics.s_queuedServerFlush = true;
				NmgMetrics.SignalServerFlush();
				return;
			}
		} else {
			Arrays.fill(NmgMetrics.s_storedFilesPendingServerFlush, false);
			NmgMetrics.s_serverFlushTimer = NmgMetrics.s_serverFlushRetryTime;
		}
		NmgMetrics.s_queuedServerFlush = false;
	}
}
