/*
 * Stands in for the Flutter UI (the Dart side) and for the user at the device, on a terminal: the
 * launcher of the start command. It is a Robolectric test class run by JUnitCore (its name does not
 * end in Test, so surefire skips it); its one test starts MainActivity through host.Host and reads
 * stdin until EOF, one command a line:
 *   device <method> [json]          call soltavex/device from Dart and print the reply
 *   updates <method> [json]         the same on soltavex/updates
 *       json: objects become Maps, arrays of numbers byte[], "@path" the file's bytes; none: null
 *   launch [json-intent]            relaunch MainActivity (with this launch intent)
 *   launch <tag-or-id>              close the app and open it from this notification
 *   installer <package|null>        who installed the app (com.android.vending: Play); then launch
 *   intent <json-intent>            deliver a new intent to MainActivity
 *   tap <tag-or-id>                 tap a posted notification
 *   action <tag-or-id> <index>      tap one of its action buttons
 *   notifications                   list the posted notifications
 *   activities                      list the activities the app started since the last listing
 *   job <id>                        run the scheduled job with this id
 *   background | foreground         leave the app / come back to it
 *   grant <requestCode> <permission> <true|false>   answer the permission prompt
 *   permission <permission> <true|false>            set a permission in settings
 *   location <lat> <lon> [minutes-old]              the network provider's fix, taken then (0)
 *   result <requestCode> <resultCode> [json-intent] deliver an activity result
 *   broadcast <json-intent>         send a broadcast
 *   sms <json>                      SMS_RETRIEVED: {"message":..} or {"consent":<intent>}, "status" (0)
 *   installs <true|false>           whether the user lets the app install packages
 *   install <status> [json-intent]  the package installer reports on the last session: success,
 *                                   pending (with the confirmation intent), failure, aborted, ...
 *   wait <ms>                       let time pass (the main looper's clock)
 *   sleep <ms>                      pause in real time (the live service polls on its own thread)
 *   server key <key> | server events <path|json> | server release <apk> <versionCode> <versionName>
 *   server notes <text> | server cut <bytes>        set the alerts/update server's state
 * json-intent: {"action":..,"data":..,"component":..,"flags":..,"extras":{..}}; an object extra is
 * an Intent. Every call the app makes to Dart is printed as it happens ("dart ...").
 */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallSessionShadow.class)
public final class Console {
    private final PrintStream out = System.out;
    /** Replies still pending when their call returned; printed when they arrive. */
    private final Set<Host.Reply> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    private Host host;

    @Test
    public void run() throws Exception {
        host = Host.start();
        for (Host.DartCall call : host.dartCalls) {
            out.println("dart " + call);
        }
        host.onDartCall = call -> out.println("dart " + call);
        host.onReply = reply -> {
            if (pending.remove(reply)) {
                out.println(reply.channel.substring(reply.channel.indexOf('/') + 1) + "." + reply.method + " -> " + reply);
            }
        };
        out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                execute(line);
            } catch (Throwable e) {
                out.println("failed: " + e);
            }
            out.flush();
        }
        host.close();
    }

    private void execute(String line) throws Exception {
        String[] word = line.split("\\s+", 2);
        String rest = word.length > 1 ? word[1].trim() : "";
        String[] parts = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (word[0]) {
            case "device":
            case "updates": {
                String[] call = rest.split("\\s+", 2);
                Object args = call.length > 1 ? parse(call[1]) : null;
                Host.Reply reply = host.call(word[0].equals("device") ? Host.DEVICE : Host.UPDATES, call[0], args);
                if (!reply.answered()) {
                    pending.add(reply);
                }
                out.println(word[0] + "." + call[0] + " -> " + reply);
                break;
            }
            case "installer":
                Host.setInstaller(rest.equals("null") ? null : rest);
                out.println("installer set");
                break;
            case "launch":
                if (rest.isEmpty() || rest.startsWith("{")) {
                    host.launch(rest.isEmpty() ? null : intent(new JSONObject(rest)));
                } else {
                    host.launchFrom(rest);
                }
                out.println("launched");
                break;
            case "intent":
                host.newIntent(intent(new JSONObject(rest)));
                out.println("delivered");
                break;
            case "tap":
                host.tap(rest);
                out.println("tapped " + rest);
                break;
            case "action":
                host.tapAction(parts[0], Integer.parseInt(parts[1]));
                out.println("tapped " + parts[0] + " action " + parts[1]);
                break;
            case "notifications": {
                List<Host.Posted> posted = host.notifications();
                out.println(posted.size() + " notification(s)");
                for (Host.Posted notification : posted) {
                    out.println("  " + notification);
                }
                break;
            }
            case "activities": {
                List<ShadowActivity.IntentForResult> started = host.takeStartedActivities();
                out.println(started.size() + " activit" + (started.size() == 1 ? "y" : "ies"));
                for (ShadowActivity.IntentForResult item : started) {
                    out.println("  requestCode=" + item.requestCode + " " + item.intent.toUri(0));
                }
                break;
            }
            case "job":
                out.println(host.runJob(Integer.parseInt(rest)));
                break;
            case "background":
                host.background();
                out.println("in background");
                break;
            case "foreground":
                host.foreground();
                out.println("in foreground");
                break;
            case "grant":
                host.answerPermission(Integer.parseInt(parts[0]), parts[1], Boolean.parseBoolean(parts[2]));
                out.println("answered " + parts[1] + " " + parts[2]);
                break;
            case "permission":
                host.setPermission(parts[0], Boolean.parseBoolean(parts[1]));
                out.println("set " + parts[0] + " " + parts[1]);
                break;
            case "location":
                host.location(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                        parts.length > 2 ? Long.parseLong(parts[2]) : 0);
                out.println("location set");
                break;
            case "result": {
                String[] result = rest.split("\\s+", 3);
                Intent data = result.length > 2 && !result[2].equals("null") ? intent(new JSONObject(result[2])) : null;
                host.activityResult(Integer.parseInt(result[0]), Integer.parseInt(result[1]), data);
                out.println("result delivered");
                break;
            }
            case "broadcast":
                host.broadcast(intent(new JSONObject(rest)));
                out.println("broadcast sent");
                break;
            case "sms": {
                JSONObject sms = new JSONObject(rest);
                JSONObject consent = sms.optJSONObject("consent");
                host.smsRetrieved(sms.optInt("status", 0), sms.has("message") ? sms.getString("message") : null,
                        consent != null ? intent(consent) : null);
                out.println("sms broadcast sent");
                break;
            }
            case "installs":
                host.allowInstalls(Boolean.parseBoolean(rest));
                out.println("installs " + (Boolean.parseBoolean(rest) ? "allowed" : "not allowed"));
                break;
            case "install": {
                String[] install = rest.split("\\s+", 2);
                Integer status = INSTALL_STATUS.get(install[0]);
                host.installResult(status != null ? status : Integer.parseInt(install[0]),
                        install.length > 1 && !install[1].equals("null") ? intent(new JSONObject(install[1])) : null);
                out.println("installer reported " + install[0]);
                break;
            }
            case "wait":
                host.advance(Long.parseLong(rest));
                out.println("waited " + rest + " ms");
                break;
            case "sleep":
                // Real time, for the live service's polling loop, which sleeps on its own thread.
                Thread.sleep(Long.parseLong(rest));
                host.pump();
                out.println("slept " + rest + " ms");
                break;
            case "server":
                server(rest);
                break;
            default:
                out.println("unknown command: " + word[0]);
        }
    }

    private void server(String rest) throws Exception {
        String[] word = rest.split("\\s+", 2);
        String value = word.length > 1 ? word[1].trim() : "";
        switch (word[0]) {
            case "key":
                AppServer.alertKey = value.isEmpty() || value.equals("null") ? null : value;
                break;
            case "events":
                if (value.startsWith("{") || value.startsWith("[")) {
                    AppServer.eventsText = value;
                } else {
                    AppServer.eventsText = null;
                    AppServer.eventsFile = new File(value);
                }
                break;
            case "release": {
                String[] release = value.split("\\s+");
                host.release(new File(release[0]), Long.parseLong(release[1]), release[2]);
                break;
            }
            case "notes":
                AppServer.notes = value;
                break;
            case "cut":
                AppServer.cutNextAfter = Long.parseLong(value);
                break;
            default:
                out.println("unknown server setting: " + word[0]);
                return;
        }
        out.println("server " + word[0] + " set");
    }

    /** The package installer's outcomes by name (PackageInstaller.STATUS_*). */
    private static final Map<String, Integer> INSTALL_STATUS = Map.of(
            "pending", PackageInstaller.STATUS_PENDING_USER_ACTION,
            "success", PackageInstaller.STATUS_SUCCESS,
            "failure", PackageInstaller.STATUS_FAILURE,
            "blocked", PackageInstaller.STATUS_FAILURE_BLOCKED,
            "aborted", PackageInstaller.STATUS_FAILURE_ABORTED,
            "invalid", PackageInstaller.STATUS_FAILURE_INVALID,
            "conflict", PackageInstaller.STATUS_FAILURE_CONFLICT,
            "storage", PackageInstaller.STATUS_FAILURE_STORAGE,
            "incompatible", PackageInstaller.STATUS_FAILURE_INCOMPATIBLE);

    /** Turns JSON arguments into what Flutter's codec hands the app. */
    static Object parse(String json) throws Exception {
        return convert(new JSONTokener(json).nextValue());
    }

    private static Object convert(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            boolean numbers = array.length() > 0;
            for (int i = 0; i < array.length() && numbers; i++) {
                numbers = array.get(i) instanceof Integer;
            }
            if (numbers) {
                byte[] bytes = new byte[array.length()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) array.getInt(i);
                }
                return bytes;
            }
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value instanceof String && ((String) value).startsWith("@")) {
            return Files.readAllBytes(new File(((String) value).substring(1)).toPath());
        }
        return value;
    }

    /** An Intent from {"action","data","component","flags","extras"}; object extras are Intents. */
    static Intent intent(JSONObject json) throws Exception {
        Intent intent = new Intent();
        if (json.has("action")) {
            intent.setAction(json.getString("action"));
        }
        if (json.has("data")) {
            intent.setData(Uri.parse(json.getString("data")));
        }
        if (json.has("component")) {
            String name = json.getString("component");
            String pkg = "com.soltavex.soltavex";
            intent.setComponent(new ComponentName(pkg, name.contains(".") ? name : pkg + "." + name));
        }
        if (json.has("flags")) {
            intent.addFlags(json.getInt("flags"));
        }
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = extras.get(key);
                if (value instanceof JSONObject) {
                    intent.putExtra(key, intent((JSONObject) value));
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (Long) value);
                } else if (value instanceof Double) {
                    intent.putExtra(key, (Double) value);
                } else {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
        }
        return intent;
    }
}
