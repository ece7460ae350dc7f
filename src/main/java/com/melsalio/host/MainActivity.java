/*
 * Runs the main screen of the host app: it shows recognised speech and its translation, a status
 * banner that merges network, Internet, speech-service and Bluetooth state, and first-run guide
 * prompts. Two reactive streams (system connectivity and an HTTP probe) and three broadcast
 * receivers write state fields, and each of them then calls updateStatusBanner to re-render the
 * banner from all of those fields together. Startup waits for permissions: onCreate requests them,
 * and either onRequestPermissionsResult or onResume then starts the recognition service, shows the
 * guides and marks the view ready. Receivers and the display hookup are paired between onStart and
 * onStop, and the poller and audio recorder are paired between onResume and onPause.
 */
package com.melsalio.host;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.speech.SpeechRecognizerBase;

import com.melsalio.host.audio.BuiltinAudioRecorder;
import com.melsalio.host.model.SpeechFacade;
import com.melsalio.host.settings.SettingsActivity;
import com.melsalio.host.view.AudioInputView;
import com.melsalio.host.view.InputGroupView;
import com.melsalio.host.view.NetworkSpeedView;
import com.melsalio.host.view.NormalSeeView;
import com.melsalio.host.view.TerminalScreenView;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.Preconditions;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingStrategy;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.error.ErrorHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity
		implements NormalSeeView.NormalSeeViewListener {
	private final Logger logger = LoggerFactory.getLogger("MainActivity");

	/**
	 * Starts false, so the banner reads "network lost" until the system connectivity stream emits
	 * its first value.
	 */
	private boolean networkConnected;

	/**
	 * Written by the HTTP probe stream; updateStatusBanner reads it only while networkConnected is
	 * true.
	 */
	private boolean internetConnected;

	/**
	 * Set by lowRateReceiver: a status extra of 1 means true, and any other value or a missing
	 * extra means false.
	 */
	private boolean lowRateNetwork;

	private boolean lowRateBluetooth;

	/**
	 * Epoch milliseconds, set in onCreate and on each clear-screen, and passed to
	 * recognisedResultView.loadHistory on resume.
	 */
	private long lastClearTime;

	/**
	 * True from onCreate until every requested permission is granted; while true, onResume skips
	 * starting the service.
	 */
	private boolean permissionsPending;

	/**
	 * Holds the last status extra from the speech broadcast, 0 by default; only equality with
	 * SpeechRecognizerBase.STATE_DISCONNECT affects the banner.
	 */
	private int speechConnectionStatus;

	private AudioInputController audioInputManager;

	/**
	 * Bound to the main looper, so delayed guide calls and the poller run on the UI thread.
	 */
	private Handler handler;

	/**
	 * applyLocale returns the context it was given, so this is the activity itself with the chosen
	 * locale applied.
	 */
	private Context appContext;

	/**
	 * Display language read in onCreate; onResume compares it with the stored setting to decide
	 * whether to restart.
	 */
	private String uiLanguage;

	private AlertDialog dialog;

	/**
	 * Volatile because it is read in onRequestPermissionsResult to decide whether that callback or
	 * onResume does startup.
	 */
	private volatile boolean resumed;

	private TextView statusBannerView;

	private NetworkSpeedView statusView;

	private TerminalScreenView recognisedResultView;

	private TextView recogniseStatusText;

	private NormalSeeView normalSeeView;

	/**
	 * Created in onCreate, it holds both connectivity streams; onDestroy clears it, which disposes
	 * both.
	 */
	private CompositeDisposable subscriptions;

	/**
	 * Handles three speech actions: a connection status that updates the banner, an error code
	 * that becomes a toast, and a speech-output error that shows a fixed toast.
	 */
	private final BroadcastReceiver speechReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melsalio.cognitive.speech.service.AzureSpeechRecognizer.ACTION_SERVICE_CONNECTION_STATUS"
					.equals(action)) {
				// A missing extra reads as 0. Only STATE_DISCONNECT changes the banner, to "speech
				// service lost".
				speechConnectionStatus = intent.getIntExtra("status", 0);
				logger.info("Speech Service Connection Status: " + speechConnectionStatus);
				updateStatusBanner();
			} else if ("com.melsalio.cognitive.speech.service.AzureSpeechRecognizer.ACTION_SERVICE_ERROR".equals(action)) {
				int error = intent.getIntExtra("error", 0);
				showSpeechServiceError(error);
			} else if ("com.melsalio.cognitive.speech.service.AzureSpeechSynthesizer.ACTION_TTS_ERROR".equals(action)) {
				showWarningToast(getString(R.string.tts_error));
			}
		}
	};

	/**
	 * Carries no data of its own; any device-state broadcast just re-renders the banner, which
	 * reads UiManager for Bluetooth state.
	 */
	private final BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatusBanner();
		}
	};

	/**
	 * Each broadcast replaces one flag and leaves the other unchanged, then re-renders the banner.
	 */
	private final BroadcastReceiver lowRateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_NETWORK".equals(action)) {
				lowRateNetwork = (intent.getIntExtra("status", 0) == 1);
				logger.info("LowRateReceiver: network " + lowRateNetwork);
			} else if ("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_BLUETOOTH".equals(action)) {
				lowRateBluetooth = (intent.getIntExtra("status", 0) == 1);
				logger.info("LowRateReceiver: bluetooth " + lowRateBluetooth);
			}
			updateStatusBanner();
		}
	};

	// Polls until the UI manager is available, then updates the SPP state.
	private final Runnable sppConnectionPoller = new Runnable() {
		// Once UiManager has an instance, this updates the speed view and banner a single time and
		// does not repost; until then it retries every 500 ms.
		@Override
		public void run() {
			UiManager ui = UiManager.getInstance();
			if (ui != null) {
				if (statusView != null) {
					statusView.setSppConnected(ui.isConnected());
				}
				updateStatusBanner();
			} else {
				handler.postDelayed(sppConnectionPoller, 500);
			}
		}
	};

	/**
	 * Always returns true, so the conditions that use it in onResume and
	 * onRequestPermissionsResult depend only on their left operand.
	 */
	private boolean dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		return true;
	}

	/**
	 * Sets the locale on both the activity's and the application's configuration, so strings
	 * loaded through either context use the chosen language.
	 */
	private Context applyLocale(Context context, Locale locale) {
		Resources resources = context.getResources();
		Resources appResources = context.getApplicationContext().getResources();
		Configuration configuration = resources.getConfiguration();
		Configuration appConfiguration = appResources.getConfiguration();

		configuration.setLocale(locale);
		appConfiguration.setLocale(locale);

		// Upgrade UI language on the fly.
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		appResources.updateConfiguration(appConfiguration, appResources.getDisplayMetrics());
		return context;
	}

	/**
	 * Runs on the main thread and receives only changed values, because the probe stream applies
	 * distinctUntilChanged.
	 */
	private void onInternetConnectivityChanged(Boolean connected) {
		logger.info("InternetConnectivity: " + connected);
		internetConnected = connected;
		updateStatusBanner();
	}

	/**
	 * Only connectivity.available() is used; the network type and other details are ignored.
	 */
	private void onNetworkConnectivityChanged(Connectivity connectivity) {
		logger.info("NetworkConnectivity: " + connectivity.available());
		networkConnected = connectivity.available();
		updateStatusBanner();
	}

	/**
	 * Only STATE_DISMISSED and STATE_FINISHED mark the guide as done and move on to the next one.
	 * Any other reason leaves it unmarked, so it shows again on a later showUserGuides call.
	 */
	private void onHistoryGuideDone(MaterialTapTargetPrompt userGuideView, int reason) {
		if ((MaterialTapTargetPrompt.STATE_DISMISSED == reason)
				|| (MaterialTapTargetPrompt.STATE_FINISHED == reason)) {
			SettingsStore.setUserGuideHistoryDone(this);

			runOnUiThread(this::showUserGuides);
		}
	}

	/**
	 * Follows the same rule as the history guide; once this is marked, the next showUserGuides
	 * call moves on to the status guide.
	 */
	private void onMicrophoneGuideDone(MaterialTapTargetPrompt userGuideView, int reason) {
		if ((MaterialTapTargetPrompt.STATE_DISMISSED == reason)
				|| (MaterialTapTargetPrompt.STATE_FINISHED == reason)) {
			SettingsStore.setUserGuideMicrophoneDone(this);

			runOnUiThread(this::showUserGuides);
		}
	}

	/**
	 * The settings guide is last in the chain, so the showUserGuides call it posts shows nothing
	 * once every guide is marked.
	 */
	private void onSettingsGuideDone(MaterialTapTargetPrompt userGuideView, int reason) {
		if ((MaterialTapTargetPrompt.STATE_DISMISSED == reason)
				|| (MaterialTapTargetPrompt.STATE_FINISHED == reason)) {
			SettingsStore.setUserGuideSettingsDone(this);

			runOnUiThread(this::showUserGuides);
		}
	}

	/**
	 * textColor is the colour the status view had before showStatusGuide set a dark text colour
	 * for the guide. It is restored here, but only when the guide is dismissed or finished.
	 */
	private void onStatusGuideDone(int textColor, MaterialTapTargetPrompt userGuideView, int reason) {
		if ((MaterialTapTargetPrompt.STATE_DISMISSED == reason)
				|| (MaterialTapTargetPrompt.STATE_FINISHED == reason)) {
			statusView.setTextColor(textColor);

			SettingsStore.setUserGuideStatusDone(this);

			runOnUiThread(this::showUserGuides);
		}
	}

	// Show speech service error.
	private void showSpeechServiceError(int error) {
		// Code 0 shows nothing, code 5 shows a toast only while the network is up, codes 1 and 4
		// each have their own message, and any other code gets the generic service-error message.
		switch (error) {
			case 1: {
				showWarningToast(appContext.getString(R.string.speech_service_error_auth_fail));
				break;
			}
			case 4: {
				showWarningToast(appContext.getString(R.string.speech_service_error_forbidden));
				break;
			}
			case 5: {
				if (networkConnected) {
					showWarningToast(appContext.getString(R.string.speech_service_error_connection_failure));
				}
				break;
			}
			case 0: {
				break;
			}
			default: {
				showWarningToast(appContext.getString(R.string.speech_service_error_service_error));
				break;
			}
		}
	}

	private boolean showHistoryGuide() {
		// The history guide targets the history menu item, which onPrepareOptionsMenu hides unless
		// history is kept, so the guide is offered only under the same condition.
		if (SettingsStore.isKeepRecognizedHistory(this)
				&& !SettingsStore.isUserGuideHistoryShown(this)) {
			new MaterialTapTargetPrompt.Builder(this)
					.setTarget(R.id.menu_history)
					.setIcon(R.drawable.ic_history)
					.setPrimaryText(appContext.getString(R.string.user_guide_history))
					.setPrimaryTextSize(getResources().getDimension(R.dimen.user_guide_text_size))
					.setAutoDismiss(true)
					.setAutoFinish(true)
					.setBackButtonDismissEnabled(true)
					.setPromptStateChangeListener(this::onHistoryGuideDone)
					.show();
			return true;
		}
		return false;
	}

	/**
	 * The order is microphone, status, history, settings. Each done callback calls this again, so
	 * the prompts appear one after another, and a prompt left unmarked is shown again on the next
	 * call.
	 */
	private void showUserGuides() {
		// Show one dialog per time.
		if (showMicrophoneGuide()) {
			return;
		}
		if (showStatusGuide()) {
			return;
		}
		if (showHistoryGuide()) {
			return;
		}
		if (showSettingsGuide()) {
			return;
		}
	}

	private boolean showMicrophoneGuide() {
		if (!SettingsStore.isUserGuideMicrophoneShown(this)) {
			View microphoneView;
			// The microphone guide points at the result monitor's microphone when the monitor is
			// shown, and at the "listening" panel otherwise. If that view is missing, this guide is
			// skipped for now without being marked, and the next guide is tried.
			if (SettingsStore.isShowResultMonitor(this)) {
				microphoneView = recognisedResultView.getMicrophoneView();
			} else {
				microphoneView = findViewById(R.id.recognise_status_view);
			}
			if (microphoneView != null) {
				new MaterialTapTargetPrompt.Builder(this)
						.setTarget(microphoneView)
						.setPrimaryText(appContext.getString(R.string.user_guide_microphone))
						.setPrimaryTextSize(getResources().getDimension(R.dimen.user_guide_text_size))
						.setAutoDismiss(true)
						.setAutoFinish(true)
						.setBackButtonDismissEnabled(true)
						.setPromptStateChangeListener(this::onMicrophoneGuideDone)
						.show();
				return true;
			}
			logger.error("showUserGuideMicrophone not found MicrophoneView");
		}
		return false;
	}

	/**
	 * Unlike the other guides, auto-dismiss is off here, so a tap outside the target does not
	 * close this prompt.
	 */
	private boolean showSettingsGuide() {
		if (!SettingsStore.isUserGuideSettingsShown(this)) {
			new MaterialTapTargetPrompt.Builder(this)
					.setTarget(R.id.menu_settings)
					.setIcon(R.drawable.ic_settings)
					.setPrimaryText(appContext.getString(R.string.user_guide_setting))
					.setPrimaryTextSize(getResources().getDimension(R.dimen.user_guide_text_size))
					.setAutoDismiss(false)
					.setAutoFinish(true)
					.setBackButtonDismissEnabled(true)
					.setPromptStateChangeListener(this::onSettingsGuideDone)
					.show();
			return true;
		}
		return false;
	}

	/**
	 * The text colour is changed only while this prompt shows, and onStatusGuideDone puts it back.
	 * The focal radius is the view width divided by 1.8; for example, a 192 px wide view gives
	 * about 107 px.
	 */
	private boolean showStatusGuide() {
		if (!SettingsStore.isUserGuideStatusShown(this)) {
			// Remember the current color, restored when the guide is done.
			int textColor = statusView.getCurrentTextColor();
			statusView.setTextColor(0xFF212121);

			new MaterialTapTargetPrompt.Builder(this)
					.setTarget(statusView)
					.setPrimaryText(appContext.getString(R.string.user_guide_status))
					.setPrimaryTextSize(getResources().getDimension(R.dimen.user_guide_text_size))
					.setFocalRadius(statusView.getWidth() / 1.8f)
					.setAutoDismiss(true)
					.setAutoFinish(true)
					.setBackButtonDismissEnabled(true)
					.setPromptStateChangeListener((tipView, reason) -> onStatusGuideDone(textColor, tipView, reason))
					.show();
			return true;
		}
		return false;
	}

	// Show floating toast.
	@SuppressLint("InflateParams")
	private void showWarningToast(String message) {
		// Inflates a custom layout and shows it as a long toast; the layout must contain a
		// TextView with id android.R.id.text1.
		LayoutInflater inflater = LayoutInflater.from(appContext);
		View toastView = inflater.inflate(R.layout.toast_warning, null, false);
		((TextView) toastView.findViewById(android.R.id.text1)).setText(message);

		Toast toast = new Toast(appContext);
		toast.setView(toastView);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	private void startRecognitionService() {
		Intent intent = new Intent(this, RecognitionService.class);
		// From API 26 onward a service started from the background must use
		// startForegroundService; older releases use startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			appContext.startForegroundService(intent);
		} else {
			appContext.startService(intent);
		}
	}

	/**
	 * Builds the "listening" label. Both language ids are turned into strings and looked up in the
	 * values array. If either id is missing, the label is just the listening text and a space.
	 */
	private void updateLanguageLabel() {
		StringBuilder label = new StringBuilder();
		label.append(getString(R.string.listening))
				.append(" ");
		if (SettingsStore.isSpeechEngineDefault(this)) {
			String recognition = Integer.toString(SettingsStore.getSpeechRecognitionLanguage(this));
			String translation = Integer.toString(SettingsStore.getSpeechTranslationLanguage(this));
			String[] values = getResources().getStringArray(R.array.all_support_languages_values);
			int recognitionId = -1;
			int translationId = -1;
			// The loop stops as soon as both indexes are known; if both ids match the same entry,
			// the two indexes are equal.
			for (int i = 0; i < values.length; ++i) {
				if (recognition.equals(values[i])) {
					recognitionId = i;
				}
				if (translation.equals(values[i])) {
					translationId = i;
				}
				if ((recognitionId >= 0)
						&& (translationId >= 0)) {
					break;
				}
			}
			if ((recognitionId >= 0)
					&& (translationId >= 0)) {
				String[] titles = getResources().getStringArray(R.array.all_support_languages);
				// The first five characters of each title are dropped. For example, recognition
				// index 2 and translation index 4 give titles[2] from its sixth character, then a
				// newline, the translate-to text, and titles[4] from its sixth character; equal
				// indexes give the first part only.
				label.append(titles[recognitionId].substring(5));
				if (recognitionId != translationId) {
					label.append(" \n")
							.append(getString(R.string.translate_to))
							.append(" ")
							.append(titles[translationId].substring(5));
				}
			}
		} else {
			// The other engine has only two label choices: the value "zh_cn" picks entry 0, and
			// any other value, including null, picks entry 1.
			if ("zh_cn".equals(SettingsStore.getIflytekRecognitionLanguage(this))) {
				label.append(getResources().getStringArray(R.array.iflytek_support_languages)[0]);
			} else {
				label.append(getResources().getStringArray(R.array.iflytek_support_languages)[1]);
			}
		}
		recogniseStatusText.setText(label.toString());
	}

	/**
	 * Re-renders the banner from all stored state, so every callback can call it without passing
	 * data. In the network part the first match wins: no network, then speech service
	 * disconnected, then no Internet, then low-rate network; the Bluetooth part is then added on a
	 * new line.
	 */
	private void updateStatusBanner() {
		StringBuilder messages = new StringBuilder();
		int backgroundColor;
		if (networkConnected) {
			if (SpeechRecognizerBase.STATE_DISCONNECT == speechConnectionStatus) {
				// Speech service not connected.
				messages.append(appContext.getString(R.string.speech_service_lost));
				backgroundColor = getColor(R.color.banner_color_error);
			} else if (!internetConnected) {
				// No Internet.
				messages.append(appContext.getString(R.string.network_connected_no_internet));
				backgroundColor = getColor(R.color.banner_color_warning);
			} else if (lowRateNetwork) {
				// Low rate network.
				messages.append(appContext.getString(R.string.network_low_rate));
				backgroundColor = getColor(R.color.banner_color_warning);
			} else {
				backgroundColor = getColor(R.color.banner_color_ok);
			}
		} else {
			// Network connection lost.
			messages.append(appContext.getString(R.string.network_lost));
			backgroundColor = getColor(R.color.banner_color_error);
		}

		UiManager ui = UiManager.getInstance();
		// Bluetooth lost always forces the error colour. When UiManager has no instance this check
		// is skipped, but lowRateBluetooth is still checked.
		if ((ui != null) && !ui.isConnected()) {
			// Bluetooth connection lost.
			if (messages.length() != 0) {
				messages.append("\n");
			}
			messages.append(appContext.getString(R.string.bluetooth_lost));
			backgroundColor = getColor(R.color.banner_color_error);
		} else if (lowRateBluetooth) {
			// Bluetooth connection unstable.
			if (messages.length() == 0) {
				messages.append(appContext.getString(R.string.bluetooth_connection_unstable));
				backgroundColor = getColor(R.color.banner_color_warning);
			} else {
				messages.append("\n")
						.append(appContext.getString(R.string.bluetooth_connection_unstable));
			}
		}
		if (messages.length() > 0) {
			statusBannerView.setText(messages.toString());
			statusBannerView.setBackgroundColor(backgroundColor);
			statusBannerView.setVisibility(View.VISIBLE);
		} else {
			// With no messages the banner is hidden, but the background is still set to the ok
			// colour that the network branch chose.
			statusBannerView.setBackgroundColor(backgroundColor);
			statusBannerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStartAudioInput(AudioInputView audioInputView, InputGroupView inputGroupView) {
		logger.info("onStartAudioInput");
		audioInputManager.start(audioInputView, inputGroupView);
	}

	@Override
	public void onCancelAudioInput() {
		logger.info("onCancelAudioInput");
		audioInputManager.release();
	}

	@Override
	public void onStopAudioInput() {
		logger.info("onStopAudioInput");
		// The release happens before the texts are read; bilingual mode appends source and
		// translation and speaks the translation, otherwise the source text is appended and
		// spoken.
		audioInputManager.release();
		String ttsText;
		if (audioInputManager.isBilingual()) {
			normalSeeView.appendBilingualText(audioInputManager.getSourceText(), audioInputManager.getTranslationText());
			ttsText = audioInputManager.getTranslationText();
		} else {
			normalSeeView.appendText(audioInputManager.getSourceText());
			ttsText = audioInputManager.getSourceText();
		}
		SpeechFacade.speak(ttsText);
	}

	@Override
	public void onBackPressed() {
		// Responds to back key by hiding to background.
		moveTaskToBack(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The stored time is used by the next onResume, which passes it to loadHistory for the
		// result monitor.
		if (item.getItemId() == R.id.menu_clear_screen) {
			normalSeeView.clearScreen();
			lastClearTime = Calendar.getInstance().getTimeInMillis();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");

		// The handler is created first because the posted guides, the poller and onPause all use
		// it.
		handler = new Handler(getMainLooper());

		resumed = false;

		uiLanguage = SettingsStore.getDisplayLanguage(this);
		logger.debug("UI Language: " + uiLanguage);

		Locale locale = UiManager.localeFor(uiLanguage);
		// The layout is inflated through the localised context so that its strings load in the
		// chosen display language.
		appContext = applyLocale(this, locale);
		LayoutInflater inflater = LayoutInflater.from(appContext);
		setContentView(inflater.inflate(R.layout.activity_main, null));

		audioInputManager = new AudioInputController(appContext);

		statusBannerView = findViewById(R.id.status_banner_view);

		normalSeeView = findViewById(R.id.normal_see_view);
		normalSeeView.setAudioInputListener(this);

		// Set up ActionBar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			statusView = new NetworkSpeedView(appContext);
			// Size is 32 scaled pixels. For example, at a scaled density of 2 the speed view is 64
			// px tall and 192 px wide, with a 16 px end margin.
			int size = (int) (32 * getResources().getDisplayMetrics().scaledDensity);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					3 * size, size, Gravity.END);
			layout.setMarginEnd(size / 4);
			actionBar.setCustomView(statusView, layout);
			actionBar.setDisplayShowCustomEnabled(true);
			normalSeeView.setStatusView(statusView);
		}

		// Initialize.
		lastClearTime = Calendar.getInstance().getTimeInMillis();

		recognisedResultView = findViewById(R.id.recognised_result_view);
		// The item long-click listener returns true so the list swallows item long-presses, while
		// a long-press on the view itself opens the clear-screen context menu.
		recognisedResultView.setOnItemLongClickListener((parent, view, position, id) -> true);
		recognisedResultView.setOnLongClickListener(view -> {
			view.showContextMenu();
			return true;
		});
		registerForContextMenu(recognisedResultView);

		recogniseStatusText = findViewById(R.id.recognise_status_text);

		subscriptions = new CompositeDisposable();

		// Periodically probe Internet access through an HTTP 204 endpoint.
		Disposable internetSubscription = ReactiveNetwork.observeInternetConnectivity(
				InternetObservingSettings.builder().host("http://connect.rom.miui.com/generate_204")
								  .timeout(5000)
								  .httpResponse(204)
								  .strategy(
									  new InternetObservingStrategy() {

										  // Built once, on the first subscription, with that
										  // call's timeout; later calls reuse it even if they pass
										  // a different timeout.
										  private OkHttpClient client;

										  private void checkArguments(String url, int port, int timeoutInMs, int httpResponse, ErrorHandler errorHandler) {
											  Preconditions.checkNotNullOrEmpty(url, "host is null or empty");
											  Preconditions.checkGreaterThanZero(port, "port is not a positive number");
											  Preconditions.checkGreaterThanZero(timeoutInMs, "timeoutInMs is not a positive number");
											  Preconditions.checkNotNull(errorHandler, "errorHandler is null");
											  Preconditions.checkGreaterThanZero(httpResponse, "httpResponse is not a positive number");
										  }

										  @Override
										  public Observable<Boolean> observeInternetConnectivity(
											  int initialIntervalInMS,
											  int intervalInMS,
											  String url,
											  int port,
											  int timeoutInMs,
											  int httpResponse,
											  ErrorHandler errorHandler) {
											  Preconditions.checkGreaterOrEqualToZero(initialIntervalInMS, "initialIntervalInMs is not a positive number");
											  Preconditions.checkGreaterThanZero(intervalInMS, "intervalInMs is not a positive number");
											  checkArguments(url, port, timeoutInMs, httpResponse, errorHandler);
											  if (client == null)
												 client = new OkHttpClient.Builder()
														  .connectTimeout(timeoutInMs, TimeUnit.MILLISECONDS)
														  .callTimeout(timeoutInMs, TimeUnit.MILLISECONDS)
														  .readTimeout(timeoutInMs, TimeUnit.MILLISECONDS)
														  .build();
											  // Ticks on the io scheduler, and every tick makes a
											  // blocking request. distinctUntilChanged passes the
											  // first result and then only changes in the result.
											  return Observable.interval(initialIntervalInMS, intervalInMS, TimeUnit.MILLISECONDS, Schedulers.io())
														 .map(tick -> checkWithTick(url, port, timeoutInMs, httpResponse, errorHandler, tick))
														 .distinctUntilChanged();
										  }

										  private Boolean checkWithTick(String url, int port, int timeoutInMs, int httpResponse, ErrorHandler errorHandler, Long tick) {
											  return checkInternet(url, port, timeoutInMs, httpResponse, errorHandler);
										  }

										  // Returns false on any other status code and on
										  // IOException, which is also passed to the errorHandler;
										  // the finally block closes the response whenever one was
										  // received.
										  protected Boolean checkInternet(String url, int port, int timeoutInMs, int httpResponse, ErrorHandler errorHandler) {
											  Response res = null;
											  try {
												  Request request = new Request.Builder().url(url).build();
												  res = client.newCall(request).execute();
												  logger.debug("InternetConnectivity Code = " + res.code());
												  return res.code() == httpResponse;
											  } catch (IOException e) {
												  logger.error("InternetConnectivity", e);
												  errorHandler.handleError(e, "Could not establish connection");
												  return false;
											  } finally {
												  if (res != null)
													  res.close();
											  }
										  }

										  // One check on demand: the first tick of the polling stream above.
										  @Override
										  public Single<Boolean> checkInternetConnectivity(String url, int port, int timeoutInMs, int httpResponse, ErrorHandler errorHandler) {
										  	return observeInternetConnectivity(0, timeoutInMs, url, port, timeoutInMs, httpResponse, errorHandler).firstOrError();
										  }

										  @Override
										  public String getDefaultPingHost() {
										  	return "http://connect.rom.miui.com/generate_204";
										  }
									  }
								  )
								  .interval(15000)
								  .build()
		)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onInternetConnectivityChanged);
		subscriptions.add(internetSubscription);

		// Uses the application context so that the system connectivity listener does not hold this
		// activity.
		Disposable networkSubscription = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext())
												.subscribeOn(Schedulers.io())
												.observeOn(AndroidSchedulers.mainThread())
												.subscribe(this::onNetworkConnectivityChanged);
		subscriptions.add(networkSubscription);

		// Permissions check.
		permissionsPending = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Add requested permissions.
			ArrayList<String> permissions = new ArrayList<>();
			permissions.add(Manifest.permission.INTERNET);

			permissions.add(Manifest.permission.BLUETOOTH);
			permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
			permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
			permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

			permissions.add(Manifest.permission.RECORD_AUDIO);
			permissions.add(Manifest.permission.READ_PHONE_STATE);
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
			permissions.add(Manifest.permission.WAKE_LOCK);
			// FOREGROUND_SERVICE exists only from API 28, so it is added to the list only on those
			// releases.
			if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
				permissions.add(Manifest.permission.FOREGROUND_SERVICE);
			}

			// Check permissions.
			String[] requests = permissions.toArray(new String[0]);
			for (String permission : requests) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					permissionsPending = true;
					break;
				}
			}
			if (permissionsPending) {
				// Ask permissions.
				requestPermissions(requests, 1000);
			}
		}
	}

	@Override
	public void onCreateContextMenu(
			ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.clear_screen, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");

		// Clearing disposes both connectivity streams, so neither can call back into this
		// destroyed activity.
		subscriptions.clear();
		subscriptions = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent;
		if (id == R.id.menu_settings) {
			intent = new Intent(this, SettingsActivity.class);
		} else if (id == R.id.menu_history) {
			intent = new Intent(this, HistoryActivity.class);
		} else {
			return super.onOptionsItemSelected(item);
		}

		// 使用上下文启动 intent
		appContext.startActivity(intent);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;

		// Paired with onForeground in onResume, so the shared recorder knows the activity is
		// hidden.
		BuiltinAudioRecorder.getInstance().onBackground();

		// onResume posts the poller again.
		handler.removeCallbacks(sppConnectionPoller);
		normalSeeView.pause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show or hide history menu option.
		menu.findItem(R.id.menu_history).setVisible(SettingsStore.isKeepRecognizedHistory(this));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Check permissions granted. An interrupted request returns no results, which grants none.
		if (grantResults.length == 0) {
			grantResults = new int[] {PackageManager.PERMISSION_DENIED};
		}
		// A single denial shows a toast and closes the activity, so startup never runs without
		// every permission.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				// Permission reject.
				Toast.makeText(appContext, appContext.getString(R.string.app_permission_error),
							   Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		permissionsPending = false;
		// If the result arrives while paused, startup is left to onResume, which now sees
		// permissionsPending as false.
		if (resumed && dismissDialog()) {
			handler.postDelayed(this::showUserGuides, 1000);

			startRecognitionService();

			normalSeeView.setServiceReady(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restart activity if UI language changed.
		if (!TextUtils.equals(uiLanguage, SettingsStore.getDisplayLanguage(this))) {
			logger.debug("Restart");
			// Restart.
			Intent intent = new Intent(this, SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return;
		}

		resumed = true;

		// Upgrade UI language on the fly.
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		// Copies the locale held by appContext onto this activity's resources before any views are
		// refreshed.
		configuration.setLocale(appContext.getResources().getConfiguration().locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());

		// Runs on every resume once permissions are granted, so the service start and
		// setServiceReady are repeated on each return to the foreground.
		if (!permissionsPending && dismissDialog()) {
			handler.postDelayed(this::showUserGuides, 1000);

			startRecognitionService();

			normalSeeView.setServiceReady(true);
		}

		invalidateOptionsMenu();

		normalSeeView.refresh();
		updateStatusBanner();
		// The first poll comes after 300 ms, and later retries every 500 ms; onPause removes any
		// pending run.
		handler.postDelayed(sppConnectionPoller, 300);

		// Only one panel is updated: the result monitor reloads history from lastClearTime,
		// otherwise the listening label is rebuilt from settings.
		if (SettingsStore.isShowResultMonitor(this)) {
			recognisedResultView.loadHistory(lastClearTime);
		} else {
			updateLanguageLabel();
		}
		BuiltinAudioRecorder.getInstance().onForeground();

		normalSeeView.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("onStart");

		// While this screen is in front, the volume keys adjust the music stream that speech
		// playback uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Register speech receiver.
		IntentFilter speech = new IntentFilter();
		speech.addAction("com.melsalio.cognitive.speech.service.AzureSpeechRecognizer.ACTION_SERVICE_CONNECTION_STATUS");
		speech.addAction("com.melsalio.cognitive.speech.service.AzureSpeechRecognizer.ACTION_SERVICE_ERROR");
		speech.addAction("com.melsalio.cognitive.speech.service.AzureSpeechSynthesizer.ACTION_TTS_ERROR");
		// Registered here and unregistered in onStop, so these broadcasts update the banner only
		// while the activity is visible; unregistering a receiver that was not registered throws
		// IllegalArgumentException.
		registerReceiver(speechReceiver, speech);

		// Register device state receiver.
		IntentFilter deviceState = new IntentFilter();
		deviceState.addAction("com.melsalio.host.RecognitionService.ACTION_DEVICE_STATE_CHANGED");
		registerReceiver(deviceStateReceiver, deviceState);

		// Register low rate receiver.
		IntentFilter lowRate = new IntentFilter();
		lowRate.addAction("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_NETWORK");
		lowRate.addAction("com.melsalio.host.RecognitionService.ACTION_LOW_RATE_BLUETOOTH");
		registerReceiver(lowRateReceiver, lowRate);

		// Lets UiManager draw into the view while the activity is started; onStop detaches it in
		// the reverse order.
		normalSeeView.setActiveMainActivity(this);
		UiManager.attachDisplay(normalSeeView);

	}

	@Override
	protected void onStop() {
		super.onStop();
		logger.debug("onStop");

		// Unregister speech receiver.
		unregisterReceiver(speechReceiver);

		// Unregister device state receiver.
		unregisterReceiver(deviceStateReceiver);

		// Unregister low rate receiver.
		unregisterReceiver(lowRateReceiver);

		UiManager.detachDisplay();
		normalSeeView.setActiveMainActivity(null);
	}
}
