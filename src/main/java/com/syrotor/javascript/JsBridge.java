/*
 * Receives calls from the JavaScript side and turns them into agent work. onJsEvent acts only on
 * the onReceivedError event, building a message from its JSON fields and queuing a task.
 * handleJsCommand matches the method name, checks the argument count and any required non-empty
 * fields, and queues one task per command on a shared cached thread pool, handing most tasks the
 * caller's delegate. A command returns true once its task is queued; a missing engine, bad
 * arguments or an unknown name give false, while init returns true even without an engine.
 */
package com.syrotor.javascript;

import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.system.logging.LogLevel;

public class JsBridge {
    /**
     * Log tag shared with the task classes in this package, which pass it to the agent's logger.
     */
    static final String TAG = JsBridge.class.getName();

    /**
     * A cached pool reuses idle threads and creates new ones on demand, so tasks from separate
     * commands may run concurrently and in no fixed order relative to each other.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();


    /**
     * Handles event from javascript.
     * @param func event name
     * @param args event arguments
     * @return always null
     */
    public static Object onJsEvent(String func, Object args) {
        // Extract and send javascript errors
        if (func.equals("onReceivedError")) {
            JSONObject jsonError = null;

            // Any other args type leaves jsonError null, and the event is ignored without logging.
            if (args instanceof JSONObject) {
                jsonError = (JSONObject)args;
            }

            if (jsonError != null) {
                try {
                    // getInt and getString throw JSONException when a key is missing, so all three
                    // fields are required; the catch below logs the failure instead of queuing a
                    // task.
                    final int code = jsonError.getInt("errorCode");
                    final String desc = jsonError.getString("description");
                    final String url = jsonError.getString("url");

                    // For example, code -2, description "net failure" and url "page.html" give
                    // "error code: -2 - net failure (page.html)".
                    final String errMsg = "error code: " + code + " - " + desc + " (" + url + ")";

                    // The message is queued only when the engine singleton exists; otherwise it is
                    // discarded.
                    final Engine e = Engine.getInstance();
                    if (e != null) {
                        executor.execute(new ReceivedErrorTask(errMsg));
                    }

                } catch (JSONException e) {
                    final Engine engine = Engine.getInstance();
                    // The parse failure is logged only through a live engine; with none it is
                    // dropped.
                    if (engine != null) {
                        Engine.getInstance().getAgent().logError("Failed to handle javascript error", e);
                    }
                }
            }
        }
        // Every event, handled or not, returns null.
        return null;
    }

    /**
     * Javascript commands implementations
     * @param method method to call
     * @param args arguments
     * @param delegate runnable delegate to call after result
     * @return true if the command was dispatched
     */
    @SneakyThrows
    public static boolean handleJsCommand(String method, JSONArray args, Runnable delegate) throws JSONException {
        // Stays false unless a task is queued; init is the one branch that sets it without
        // queuing.
        boolean result = false;

        if (method.equals("sendNow")) {
            Engine e = Engine.getInstance();

            if (e != null) {
                executor.execute(new SendNowTask(delegate));
                result = true;
            }
        } else if (method.equals("reportBug")) {
            // Needs at least description and priority, and extra entries are ignored; only the
            // description must be non-empty.
            if (args != null && args.length() > 1) {
                String desc = args.getString(0);
                String priority = args.getString(1);
                if (!TextUtils.isEmpty(desc)) {
                    Engine e = Engine.getInstance();
                    if (e != null) {
                        executor.execute(new ReportBugTask(desc, priority, delegate));
                        result = true;
                    }
                }
            }

        } else if (method.equals("reportException")) {
            // Needs name, description and priority; only the name must be non-empty.
            if (args != null && args.length() > 2) {
                String name = args.getString(0);
                String desc = args.getString(1);
                String priority = args.getString(2);
                if (!TextUtils.isEmpty(name)) {
                    Engine e = Engine.getInstance();
                    if (e != null) {
                        executor.execute(new ReportExceptionTask(name, desc, priority, delegate));
                        result = true;
                    }
                }
            }

        } else if (method.equals("addMarker")) {
            // The title must be non-empty; the text may be empty.
            if (args != null && args.length() > 1) {
                String title = args.getString(0);
                String text = args.getString(1);
                if (!TextUtils.isEmpty(title)) {
                    Engine e = Engine.getInstance();
                    if (e != null) {
                        executor.execute(new AddMarkerTask(title, text, delegate));
                        result = true;
                    }
                }
            }

        } else if (method.equals("reportJsError")) {
            if (args != null && args.length() >= 3) {
                String name = args.getString(0);
                String line = args.getString(1);
                String col = args.getString(2);
                // The fourth entry is optional: optString yields an empty string when it is
                // absent.
                String data = args.optString(3);
                // For example, "app.js", "12" and "5" give "app.js(12:5)".
                String formattedName = name + "(" + line + ":" + col + ")";
                Engine e = Engine.getInstance();
                if (e != null) {
                    executor.execute(new ReportJsErrorTask(formattedName, data, delegate));
                    result = true;
                }
            }
        } else if (method.equals("reportAngularError")) {
            // Requires exactly two entries: the path and the raw error text.
            if (args != null && args.length() == 2 && args.getString(0) != null) {
                String data = args.getString(1);
                // The parsed result's name and version code decorate the path, so path "main" with
                // name "x" and code 3 becomes "main(x:3)".
                DiagnosticsUtils d = AngularErrorParser.parse(data);
                String path = args.getString(0);
                path = path + "(" + d.getName() + ":" + d.getVersionCode() + ")";

                Engine e = Engine.getInstance();
                if (e != null) {
                    // This task is constructed without the caller's delegate, unlike the other
                    // commands.
                    executor.execute(new ReportAngularErrorTask(path, data));
                    result = true;
                }
            }

        } else if (method.equals("init")) {
            Engine e = Engine.getInstance();
            if (e != null) {
                // The log line needs an engine, but the command still counts as handled without
                // one.
                Engine.getInstance().getAgent().getLogger().write(LogLevel.Basic, "Javascript Plugin - init.");
            }
            result = true;

        } else if (method.equals("putUserMetadata")) {
            // Exactly two entries, and both key and value must be non-empty.
            if (args != null && args.length() == 2) {
                String key = args.getString(0);
                String val = args.getString(1);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
                    Engine e = Engine.getInstance();
                    if (e != null) {
                        executor.execute(new PutUserMetadataTask(key, val, delegate));
                        result = true;
                    }
                }
            }

        } else if (method.equals("removeUserMetadata")) {
            // Exactly one entry, the key to remove, which must be non-empty.
            if (args != null && args.length() == 1) {
                String key = args.getString(0);
                if (!TextUtils.isEmpty(key)) {
                    Engine e = Engine.getInstance();
                    if (e != null) {
                        executor.execute(new RemoveUserMetadataTask(key, delegate));
                        result = true;
                    }
                }
            }

        } else if (method.equals("clearUserMetadata")) {
            // Takes no arguments; args is never read here.
            Engine e = Engine.getInstance();
            if (e != null) {
                executor.execute(new ClearUserMetadataTask(delegate));
                result = true;
            }

        } else if (method.equals("setUserClass")) {
            // Exactly one entry, and the class name must be non-empty.
            if (args != null && args.length() == 1) {
                String name = args.getString(0);
                if (!TextUtils.isEmpty(name)) {
                    Engine e = Engine.getInstance();
                    if (e != null) {
                        executor.execute(new SetUserClassTask(name, delegate));
                        result = true;
                    }
                }
            }

        } else if (method.equals("clearUserClass")) {
            Engine e = Engine.getInstance();

            if (e != null) {
                executor.execute(new ClearUserClassTask(delegate));
                result = true;
            }

        } else if (method.equals("startZone")) {
            // Exactly one entry; the zone name is passed on as given, empty included.
            if (args != null && args.length() == 1) {
                String name = args.getString(0);
                Engine e = Engine.getInstance();

                if (e != null) {
                    executor.execute(new StartZoneTask(name, delegate));
                    result = true;
                }
            }

        } else if (method.equals("stopZone")) {
            Engine e = Engine.getInstance();

            if (e != null) {
                executor.execute(new StopZoneTask(delegate));
                result = true;
            }

        } else if (method.equals("addAutoMarker")) {
            // Only the first entry, the marker type, is read, and it must be non-empty.
            if (args != null && args.length() > 0) {
                String type = args.getString(0);
                if (!TextUtils.isEmpty(type)) {
                    Engine e = Engine.getInstance();
                    if (e != null) {
                        executor.execute(new AddAutoMarkerTask(type, delegate));
                        result = true;
                    }


                }
            }

        } else if (method.equals("reportTimer")) {
            // For example, ["load", "350", "5000"] gives elapsed 350, timeout 5000 and an empty
            // pattern.
            if (args != null && args.length() >= 3) {
                String name = args.getString(0);
                // A non-numeric elapsed time or timeout throws NumberFormatException out of this method.
                Integer elapsed = Integer.parseInt(args.getString(1));
                Integer timeout = Integer.parseInt(args.getString(2));
                String url = args.optString(3);
                String urlregexp ="";
                // The text "null" counts as no pattern, just like a missing fourth entry.
                if (!url.equals("")&&!url.equals("null")) {
                    urlregexp = args.getString(3);
                }
                Engine e = Engine.getInstance();
                if (e != null) {
                    executor.execute(new ReportTimerTask(name, elapsed, timeout, urlregexp, delegate));
                    result = true;
                }
            }
        }

        // True means a task was queued, or the command was init.
        return result;
    }
}
