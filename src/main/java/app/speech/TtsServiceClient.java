/*
 * Turns an SSML document into MP3 audio by POSTing it to the regional Azure text-to-speech
 * endpoint with a bearer token and reading the whole response into memory. synthesize runs each
 * request on a new thread and waits at most ten seconds, returning null if no audio arrived by
 * then. Failures, including a missing token, are reported through an app-wide broadcast rather
 * than an exception, and the caller only sees a null result.
 */
package app.speech;

import android.content.Context;
import android.content.Intent;

import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class TtsServiceClient {

    private final Logger logger = LoggerFactory.getLogger("TTSServiceClient");

    private final Context context;
    private final AccessTokenFetcher tokenClient;

    TtsServiceClient(Context context, String subscriptionKey) {
        this.context = context;
        tokenClient = AccessTokenFetcher.getInstance(subscriptionKey);
    }

    private void sendErrorBroadcast() {
        if (null == context) {
            return;
        }

        Intent intent = new Intent("com.melsalio.cognitive.speech.service.AzureSpeechSynthesizer.ACTION_TTS_ERROR");
        // Only receivers registered at run time get this broadcast, and it is delivered with
        // foreground priority.
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND|Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }

    byte[] synthesize(String ssml) {
        SynthesisThread thread = new SynthesisThread(ssml);
        try {
            thread.start();
            // join returns after ten seconds even if the request is still running; the thread
            // keeps going, but the caller reads audioData as it is at that moment, normally still
            // null.
            thread.join(10000);
        } catch (Exception ex) {
            logger.error(ex);
        }
        return thread.audioData;
    }

    void shutdown() {
        tokenClient.cancelTimer();
    }

    private class SynthesisThread extends Thread {

        private final String text;
        /**
         * Stays null unless a 200 response was read to its end.
         */
        private byte[] audioData = null;

        SynthesisThread(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            String accessToken = tokenClient.getAccessToken();
            // Without a token no request is made: synthesize returns null and the failure is
            // broadcast as for a failed request.
            if (null == accessToken) {
                logger.info("Access Token Not Got");
                sendErrorBroadcast();
                return;
            }

            try {
                // The host name is built by putting the token fetcher's region in place of the
                // placeholder.
                HttpsURLConnection con = (HttpsURLConnection) new URL("https://<REGION>.tts.speech.azure.cn/cognitiveservices/v1".replaceFirst("<REGION>", tokenClient.getRegion())).openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setConnectTimeout(5 * 1000);
                // Together these timeouts exceed the ten-second wait in synthesize, so a slow
                // server can outlast the caller's wait.
                con.setReadTimeout(15 * 1000);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/ssml+xml");
                // This requests mono MP3 at 16 kHz, the only kind of clip Mp3Decoder accepts.
                con.setRequestProperty("X-Microsoft-OutputFormat", "audio-16khz-32kbitrate-mono-mp3");
                con.setRequestProperty("Authorization", "Bearer " + accessToken);
                con.setRequestProperty("User-Agent", "TTS(HEARBYSEE)");
                con.setRequestProperty("Accept", "*/*");

                // getBytes uses the platform default charset, which on Android is UTF-8; the
                // length header is the byte count, not the character count.
                byte[] data = text.getBytes();
                con.setRequestProperty("content-length", String.valueOf(data.length));

                con.connect();
                con.getOutputStream().write(data);

                int code = con.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    InputStream inputStream = con.getInputStream();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] bytes = new byte[2048];
                    int len;
                    // read returns -1 at end of stream, which ends the loop; the 2048-byte array
                    // is only a transfer buffer.
                    while ((len = inputStream.read(bytes)) > 0) {
                        os.write(bytes, 0, len);
                    }
                    logger.info("Audio Data Size: " + os.size());
                    audioData = os.toByteArray();
                } else {
                    // A non-200 reply leaves audioData null, so synthesize returns null and the
                    // failure is broadcast.
                    logger.warn("Http Error: " + code);
                    sendErrorBroadcast();
                }

                con.disconnect();
            }
            catch (Exception ex) {
                logger.error(ex);
                sendErrorBroadcast();
            }
        }
    }
}
