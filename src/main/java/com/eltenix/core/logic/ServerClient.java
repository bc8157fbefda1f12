/*
 * Talks to the backend in two stages: it asks a balancer URL for a worker server and its settings,
 * then posts queued metrics storages to that worker one at a time. The balancer reply is merged
 * into a NetworkStorage, which is handed to NetworkManager.onStorageReady. sendMetricsData looks
 * up device ids, builds a MetricsRequestData and starts a chain in which each successful send
 * through dispatchMetrics triggers the next. Storages that cannot be sent are handed back to the
 * users' storage through saveMetrics. customBaseUrl and urlSuffix are static, so one setting
 * applies to every URL built here.
 */
package com.eltenix.core.logic;

import android.content.Context;
import android.os.Handler;

import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.NetworkManager;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.AdvertiserIdCallback;
import com.eltenix.core.utils.ApplicationUtils;
import com.eltenix.core.utils.DeviceIdsCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.metrics.MetricsRequestData;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {
    public final static String TAG = "a";

	private static String customBaseUrl = "";
	private static String urlSuffix = "";

	/**
	 * The advertiser id result is ignored; the callback only delays the worker lookup until the
	 * advertiser id lookup reports back.
	 */
	public static void fetchServerUrlWithAdId(final Context context, final NetworkManager manager) {
		DeviceUtils.getAdvertiserID(context, new AdvertiserIdCallback() {
			@Override
			public void onResult(String advertiserId, boolean limited) {
				fetchWorkerServer(context, manager);
			}
		});
	}

	public static void setBaseUrl(String baseUrl) {
		customBaseUrl = baseUrl;
	}

	public static void setUrlSuffix(String suffix) {
		urlSuffix = suffix;
	}

	/**
	 * A null or empty base URL falls back to the built-in balancer address, and a null suffix
	 * counts as empty; e.g. base B and suffix /s give B/s/web.
	 */
	public static String getServerUrl() {
		String baseUrl = (null == customBaseUrl || customBaseUrl.length() == 0) ? "https://balancer.eltenix.com" : customBaseUrl;
		String localUrlSuffix = null == urlSuffix ? "" : urlSuffix;
		return baseUrl + localUrlSuffix + "/web";
	}

	private static void requestWorkerServer(final Context context, final NetworkManager manager) {
		// May be null on first run. It supplies the config version sent to the server, and it is
		// reused when the reply's result is 0 or 2.
		final NetworkStorage networkStorage = IOUtils.loadStorage(context, NetworkStorage.class,
				NetworkStorage.NAME, true);
		final Request request = new Request(getServerUrl());
		request.addParameter("f", "get_worker_server_url_v3");
		request.addParameter("id", SDKClient.getInstance().getApplicationKey());
		request.setNeedSigned(true);
		String configVersion = null;
		if (networkStorage != null) {
			configVersion = networkStorage.getConfigVersion();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appVersion", ApplicationUtils.getAppVersion(context));
		// A missing or empty config version is left out of the JSON body entirely rather than sent
		// blank.
		if (configVersion != null && !configVersion.equals("")) {
			params.put("configVersion", configVersion);
		}
		JSONObject jObject = new JSONObject();
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				jObject.put(entry.getKey(), entry.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The parameters travel as a JSON POST body, encoded with the platform default charset by
		// getBytes.
		request.setPostData(jObject.toString().getBytes());

		CoreAsyncTask worker = new CoreAsyncTask(new OnRequestSend() {
			@Override
			public void OnSend(Response response) {
				NetworkStorage newNetworkStorage = null;
				try {
					String responseMessage = response.getResponseMessage();
					if (responseMessage != null && !responseMessage.equals("")) {
						JSONObject jsonObject = new JSONObject(response.getResponseMessage());
						// result defaults to -1 when absent. That takes the negative branch, which
						// builds a whole new storage from the reply and skips the setters below.
						int result = jsonObject.optInt("result", -1);
						String node = jsonObject.optString("worker");
						int timeForRequest = jsonObject.optInt("timeForRequest");
						int countForRequest = jsonObject.optInt("countForRequest");
						int eventParamsCount = jsonObject.optInt("eventParamsCount");

						if (result < 0) {
							newNetworkStorage = new NetworkStorage(jsonObject);
						} else {
							// 0 keeps the saved storage, 1 rebuilds it from the reply, and 2 keeps
							// it but clears its excluded values and config version. Any other
							// value, or a null saved storage, leads to a new empty storage below.
							switch (result) {
								case 0: {
									newNetworkStorage = networkStorage;
									break;
								}
								case 1: {
									newNetworkStorage = new NetworkStorage(jsonObject);
									break;
								}
								case 2: {
									newNetworkStorage = networkStorage;
									if (newNetworkStorage != null) {
										newNetworkStorage.clearExcludedValues();
										newNetworkStorage.clearConfigVersion();
									}
									break;
								}
								default:
									break;
							}
							if (newNetworkStorage == null)
								newNetworkStorage = new NetworkStorage();

							// For results of 0 and up, the worker URL and limits from the reply
							// overwrite what the chosen storage held; optInt turns a missing field
							// into 0 and optString into an empty string.
							newNetworkStorage.setWorker(node);
							newNetworkStorage.setTimeForRequest(timeForRequest);
							newNetworkStorage.setSendCount(countForRequest);
							newNetworkStorage.setCustomEventParamsCount(eventParamsCount);
							newNetworkStorage.setCustomUdid(jsonObject.optBoolean("useCustomUDID", false));
						}
					}
				}
				catch (JSONException e) {
					CoreLog.e("ElteNix", "", e);
				}

				// Without a usable response the previously saved storage is kept.
				NetworkStorage local = networkStorage;
				// With neither a new nor a saved storage, an empty one is delivered, so
				// onStorageReady never receives null.
				if (newNetworkStorage == null) {
					if (local == null)
						local = new NetworkStorage();
				}
				else
					local = newNetworkStorage;

				if (manager != null)
					notifyWorkerServer(context, manager, local);
			}
		});
		worker.execute(request);
	}

	private static void postStorageToCallback(Context context, final NetworkManager manager, final NetworkStorage storage) {
		// Posted to the main looper, so onStorageReady always runs on the main thread.
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				manager.onStorageReady(storage);
			}
		});
	}

	public static void sendMetricsData(Context context, final NetworkStorage networkStorage, final ArrayList<MetricsStorage> metricsStorages) {
		// An empty worker means no node has been assigned yet, so the batches are queued back
		// instead of being sent.
		if (networkStorage == null || networkStorage.getWorker().length() == 0) {
			CoreLog.i(TAG, "Not active node server. Save ...");
			saveMetrics(metricsStorages);
		}
		else {
			DeviceIdsCallback deviceIdsCallback = new DeviceIdsCallback() {
				@Override
				public void onResult(String advertisingId, String otherUdids) {
					MetricsRequestData requestData = new MetricsRequestData();
					requestData.setUserId(advertisingId);
					requestData.setPrevUserId(otherUdids);
					requestData.setNetworkStorage(networkStorage);
					requestData.setMetricsStorages(metricsStorages);
					requestData.propagateUserIds();
					requestData.mergeMetrics();
					// Starts the send chain; each successful request calls dispatchMetrics again
					// until pollMetrics returns null.
					dispatchMetrics(requestData);
				}
			};
			DeviceUtils.getDeviceIDs(context, deviceIdsCallback);
		}
	}

	// Sends one metrics storage; on success continues with the next, on failure saves the rest.
	private static void sendMetricsRequest(final MetricsRequestData requestData) {
		// pollMetrics takes the next storage off the request; null means the queue is empty, so
		// the chain ends without a request.
		final MetricsStorage metricsStorage = requestData.pollMetrics();
		final NetworkStorage networkStorage = requestData.getNetworkStorage();
		if (metricsStorage != null) {
			final boolean hasCustomUdid = networkStorage.isCustomUdid();
			final String data = metricsStorage.toJSON().toString();
			final Request request = new Request(buildServerUrl(networkStorage) + "/core");
			request.addParameter("id", SDKClient.getInstance().getApplicationKey());
			request.addParameter("uid", requestData.getUserId());
			request.addParameter("prev", requestData.getPrevUserId());
			// The ids stored in the storage itself are added only when the balancer reply enabled
			// useCustomUDID.
			if (hasCustomUdid) {
				request.addParameter("cuid", metricsStorage.getUserId());
				request.addParameter("pcuid", metricsStorage.getPrevUserId());
			}
			request.setNeedSigned(true);
			request.setPostData(data.getBytes());

			CoreAsyncTask worker = new CoreAsyncTask(new OnRequestSend() {
				@Override
				public void OnSend(Response response) {
					if (response.getResponseCode() == Response.CODE_OK) {
						CoreLog.i("ElteNix", "Metric storage has been send successfully");
						dispatchMetrics(requestData);
					} else {
						// On failure, the storage just polled is put back at the head of the
						// remaining list, so the saved list keeps the send order.
						ArrayList<MetricsStorage> metrics = requestData.getMetricsStorages();
						metrics.add(0, metricsStorage);
						saveMetrics(metrics);
					}
				}
			});
			worker.execute(request);
		}
	}

	private static String buildServerUrl(NetworkStorage networkStorage) {
		// The worker URL from the balancer reply gets the same suffix as the balancer URL; e.g.
		// worker W and suffix /s give W/s, and the caller then appends /core.
		return networkStorage.getWorker() + (null == urlSuffix ? "" : urlSuffix);
	}

	/**
	 * Unsent storages go to whichever user is active at that moment, then the SDK client is
	 * flushed.
	 */
	private static void persistMetrics(ArrayList<MetricsStorage> metricsStorages) {
		SDKClient.getInstance().getUsersStorages().addPendingMetrics(metricsStorages);
		SDKClient.getInstance().flush();
	}

	public static void fetchWorkerServer(Context context, NetworkManager manager) {
		requestWorkerServer(context, manager);
	}

	public static void notifyWorkerServer(Context context, NetworkManager manager, NetworkStorage storage) {
		postStorageToCallback(context, manager, storage);
	}

	public static void dispatchMetrics(MetricsRequestData requestData) {
		sendMetricsRequest(requestData);
	}

	public static void saveMetrics(ArrayList metricsStorages) {
		persistMetrics(metricsStorages);
	}
}
