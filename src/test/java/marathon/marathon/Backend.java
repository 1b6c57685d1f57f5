package marathon.marathon;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: runs the backend stand-in (stubs/server.js) on a free local port, one process per
 * distinct set of settings, points the app's "marathon.server" setting at it, and reads the codes
 * it prints instead of sending SMS or email.
 */
public final class Backend {

    private static final Random RANDOM = new Random();

    private Backend() {
    }

    /** Points the app at a stand-in started with these "KEY=VALUE" environment settings. */
    public static void use(String... settings) {
        String key = "marathon.test.server." + String.join(",", settings);
        if (System.getProperty(key) == null) {
            try {
                int port;
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                File log = File.createTempFile("stand-in", ".log");
                ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js", String.valueOf(port))
                        .redirectErrorStream(true).redirectOutput(log);
                for (String setting : settings) {
                    String[] pair = setting.split("=", 2);
                    builder.environment().put(pair[0], pair[1]);
                }
                Process process = builder.start();
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                long end = System.currentTimeMillis() + 10000;
                while (!read(log).contains("stand-in on") && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                System.setProperty(key + ".log", log.getPath());
                System.setProperty(key, "http://127.0.0.1:" + port + "/");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        System.setProperty("marathon.server", System.getProperty(key));
        System.setProperty("marathon.test.log", System.getProperty(key + ".log"));
    }

    /** The last code the stand-in printed for this line, e.g. code("SMS to 09121234567"). */
    public static String code(String line) {
        Matcher matcher = Pattern.compile(Pattern.quote(line) + ": (\\d+)")
                .matcher(read(new File(System.getProperty("marathon.test.log"))));
        String code = null;
        while (matcher.find()) {
            code = matcher.group(1);
        }
        return code;
    }

    /** Posts a JSON body to the current stand-in, as the app's Volley requests do. */
    public static JSONObject post(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(System.getProperty("marathon.server") + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A phone number that no earlier test used. */
    public static String newPhone() {
        return "091" + (10000000 + RANDOM.nextInt(89999999));
    }

    /** Signs a new phone user up on the stand-in and saves the login as the app does. Returns the user name. */
    public static String signUp() {
        String phone = newPhone();
        post("api/User/sendPhoneNumberForLogin", "{\"phoneNumber\":\"" + phone + "\"}");
        post("api/User/sendActivationCode", "{\"phoneNumber\":\"" + phone + "\",\"activationCode\":\""
                + code("SMS to " + phone) + "\"}");
        JSONObject user = post("api/User/registerWithPhoneNumber", "{\"name\":\"علی\",\"lastName\":\"رضایی\","
                + "\"phoneNumber\":\"" + phone + "\",\"userName\":\"" + phone + "\",\"appVersionCode\":1}");
        try {
            Context context = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("userName", user.getString("userName"))
                    .putString("token", user.getString("token")).commit();
            return user.getString("userName");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
