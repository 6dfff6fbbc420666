package com.rentevio.smartclass;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.rentevio.reg.Reg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Registers this device with the licence server. The server's address is a setting: the system
 * property {@value #SERVER_PROPERTY}, else the application meta-data of the same name.
 * <p>
 * The auth code and the product code are posted as a form; a 200 answer carries the licence,
 * which is stored through {@link Reg}. Any other answer is a refusal, and its text is the error
 * message.
 */
public final class RegisterManager {
    private static final String TAG = "RegisterManager";

    public static final String SERVER_PROPERTY = "com.rentevio.reg.LICENCE_SERVER";

    private static RegisterManager instance;

    private final Context context;

    private RegisterManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The first call must pass a context; later calls may pass null.
     */
    public static synchronized RegisterManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegisterManager(context);
        }
        return instance;
    }

    /**
     * Posts the code on a background thread; the callback is called on that thread.
     */
    public void register(String authCode, Callback callback) {
        new Thread(() -> {
            try {
                String licence = post(authCode);
                store(Reg.getLicenceFile(context), licence);
                store(Reg.getAuthCodeFile(context), authCode);
                callback.onSuccess();
            } catch (RefusedException e) {
                callback.onFail(new Error(e.getMessage()));
            } catch (IOException e) {
                Log.e(TAG, "register failed", e);
                callback.onFail(new Error(String.valueOf(e.getMessage())));
            }
        }, TAG).start();
    }

    private String getServerAddress() {
        String address = System.getProperty(SERVER_PROPERTY);
        if (address == null) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                address = metaData != null ? metaData.getString(SERVER_PROPERTY) : null;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "no application info", e);
            }
        }
        return address;
    }

    private String post(String authCode) throws IOException, RefusedException {
        String address = getServerAddress();
        if (address == null) {
            throw new IOException("No licence server is set (" + SERVER_PROPERTY + ")");
        }
        byte[] body = ("product=" + URLEncoder.encode(String.valueOf(Reg.getProductCode()), "UTF-8")
                + "&code=" + URLEncoder.encode(authCode, "UTF-8")).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            String text = in != null ? read(in) : "";
            if (status != HttpURLConnection.HTTP_OK) {
                throw new RefusedException(text.isEmpty() ? "HTTP " + status : text);
            }
            if (text.isEmpty()) {
                throw new RefusedException("The licence server granted no licence");
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }

    private static void store(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static class RefusedException extends Exception {
        RefusedException(String message) {
            super(message);
        }
    }

    public interface Callback {
        void onSuccess();

        void onFail(Error error);
    }

    /**
     * Why a registration failed: the licence server's refusal text, or the network error.
     */
    public static class Error {
        private final String message;

        public Error(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
