/*
 * Fetches an access token for the speech service by POSTing the subscription key to the region's
 * token endpoint, and keeps it refreshed. getInstance builds one shared instance. Its constructor
 * starts a first request on a new thread and schedules a Timer task every nine minutes.
 * refreshToken serializes requests on the instance monitor and, after a failed request, schedules
 * a retry one second later while the retry budget lasts. getAccessToken returns whatever token is
 * held, possibly null, and may queue a refresh on the same timer; cancelTimer ends all
 * timer-driven refreshes.
 */
package app.speech;

import android.text.TextUtils;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

class AccessTokenFetcher {
	private final Logger log = LoggerFactory.getLogger("Authentication");

	private final static String FETCH_TOKEN_URL = "https://<REGION>.api.cognitive.azure.cn/sts/v1.0/issuetoken";
	private final SpeechCredentials credentials;
	/**
	 * Null before the first success and during each request, since requestToken clears it first;
	 * otherwise the whole response body of the last successful request.
	 */
	private String accessToken;
	/**
	 * Retries left after a failure; refreshToken tests retryCount-- > 0, so a value of 10 permits
	 * ten retries, and each success resets it to 10.
	 */
	private int retryCount;
    /**
     * Milliseconds of the last successful fetch; while it is 0, getAccessToken sees the token as
     * expired.
     */
    private long tokenTimestamp;
	private Timer timer;
	TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			log.info("Nine minutes fetch access token");
			refreshToken();
		}
	};
	private static AccessTokenFetcher instance;

	private AccessTokenFetcher(String apiKey) {
		// Example: "A = B" splits at the first " = " into "A" and "B"; splitter + 3 skips the
		// three-character separator.
		if (TextUtils.isEmpty(apiKey) || !apiKey.contains(" = ")) {
			throw new IllegalArgumentException("Illegal Key");
		}
		int splitter = apiKey.indexOf(" = ");
		credentials = new SpeechCredentials(apiKey.substring(0, splitter), apiKey.substring(splitter + 3));

		// Fetch token when creating
		log.info("Init try fetch access token");
		retryCount = 10;
		// The first request runs on its own thread so construction does not wait on the network.
		Thread th = new Thread(this::refreshToken);
		try {
			th.start();
		} catch (Exception e) {
			log.error(e);
		}

		// Refresh the token every 9 minutes
		timer = new Timer();
		// Fixed-delay schedule: the first run comes nine minutes after construction, then about
		// every nine minutes, each measured from when the previous run actually ran.
		timer.schedule(refreshTask, TOKEN_REFRESH_INTERVAL, TOKEN_REFRESH_INTERVAL);
	}

    private void requestToken() {
        // Cleared first so any exception below leaves it null, which refreshToken reads as a
        // failure.
        this.accessToken = null;
        try {
            final URL url = new URL(FETCH_TOKEN_URL.replaceFirst("<REGION>", credentials.region));
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Connect and read each give up after 5 s; the timeout exception lands in the catch
            // and counts as a failed request.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Ocp-Apim-Subscription-Key", credentials.subscriptionKey);
            connection.setRequestMethod("POST");

            // body
            String parameter = "";
            byte[] bytes = parameter.getBytes();
            connection.setRequestProperty("content-length", String.valueOf(bytes.length));
            connection.connect();
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            output.write(bytes);
            output.flush();
            output.close();
            InputStream inputStream = connection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder token = new StringBuilder();
            String line;
            // Lines are joined without separators, so the token is the body with its line breaks
            // removed.
            while ((line = bufferedReader.readLine()) != null) {
                token.append(line);
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
            connection.disconnect();
            this.accessToken = token.toString();
            retryCount = 10;
            tokenTimestamp = System.currentTimeMillis();
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Only the first call's apiKey is used; later calls ignore it and just call getAccessToken,
     * which may queue a refresh.
     */
    static AccessTokenFetcher getInstance(String apiKey) {
		if (instance == null) {
			instance = new AccessTokenFetcher(apiKey);
		} else {
			instance.getAccessToken();
		}
		return instance;
	}

	private void refreshToken() {
		// The startup thread, the periodic task and retries all enter here; the monitor makes a
		// second request wait for the first.
		synchronized (this) {
			requestToken();
			if (!TextUtils.isEmpty(accessToken)) {
				log.info("Got Access Token");
			} else {
				log.info("Retry ...");
				// Retries stop once the budget is spent or cancelTimer has nulled the timer; the
				// nine-minute task does not depend on the budget.
				if (retryCount-- > 0 && timer != null) {
					// retry after 1 second
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							refreshToken();
						}
					}, 1000);
				}
			}
		}
	}

	String getAccessToken() {
        // Example: fetched at T and asked at T + 600000 ms gives 600000 > 540000, so the token
        // counts as expired.
        boolean tokenExpired = (System.currentTimeMillis() - tokenTimestamp) > TOKEN_REFRESH_INTERVAL;
		if (timer != null && (TextUtils.isEmpty(accessToken) || tokenExpired)) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The queued task refreshes only if the token is still empty when it runs 100
					// ms later.
					if (TextUtils.isEmpty(accessToken)) {
						refreshToken();
					}
				}
			}, 100);
		}
		return accessToken;
	}

	String getRegion() {
		return credentials.region;
	}

	/**
	 * A cancelled Timer drops its tasks and cannot be reused; with timer null, refreshToken
	 * schedules no retries and getAccessToken queues nothing.
	 */
	void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * 9 × 60 × 1000 = 540000 ms.
	 */
	private static long TOKEN_REFRESH_INTERVAL = 9 * 60 * 1000;
}
