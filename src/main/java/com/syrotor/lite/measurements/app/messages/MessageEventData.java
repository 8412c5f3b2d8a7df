/*
 * Holds a flat description of one message: class names for its target, callback and object, its
 * what and two int arguments, and an optional EventContext. The constructor and the setters store
 * null strings as empty ones, so the three string fields are never null. toJson copies these
 * values into a JSONObject, optionally hashing the strings through StringHasher, and wraps any
 * JSONException in JsonFailureException.
 */
package com.syrotor.lite.measurements.app.messages;

import com.syrotor.lite.threading.JsonFailureException;
import com.syrotor.lite.threading.hashing.StringHasher;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageEventData {

	private String target = "";
	private String callback = "";
	private String object = "";
	private int what = 0;
    private int arg1 = 0;
    private int arg2 = 0;

    /**
     * When null, toJson leaves out the context, item_description, itemID and action keys.
     */
    private EventContext context = null;

    public MessageEventData() {
    };
    
  /**
  * c-tor. Null strings become empty, as with the setters.
  */
  public MessageEventData(String target, String callback, String object,
    int what, int arg1, int arg2, EventContext context) {
    // Going through the setters applies their null-to-empty rule, while the context is stored
    // exactly as given, null included.
    setTarget(target);
    setCallback(callback);
    setObject(object);
    this.what = what;
    this.arg1 = arg1;
    this.arg2 = arg2;
    this.context = context;
  }

  /*
   * Converts the event data to JSON.
   */
  public final JSONObject toJson(boolean hash) {
    JSONObject tmp = new JSONObject();
    try {
      // With hash true, only the three strings and the context name and description are hashed;
      // what, arg1, arg2, itemID and action are written unchanged.
      if (hash) {
        tmp.put("target", StringHasher.hash(target));
        tmp.put("callback", StringHasher.hash(callback));
        tmp.put("object", StringHasher.hash(object));
      } else {
        tmp.put("target", target);
        tmp.put("callback", callback);
        tmp.put("object", object);
      }
      tmp.put("what", what);
      tmp.put("arg1", arg1);
      tmp.put("arg2", arg2);
      /* Put the EventContext data if available */
      if (context != null) {
        if (hash) {
          tmp.put("context", StringHasher.hash(context.getContextName()));
          tmp.put("item_description", StringHasher.hash(context.getDescription()));
        } else {
          tmp.put("context", context.getContextName());
          tmp.put("item_description", context.getDescription());
        }
        tmp.put("itemID", context.getItemId());
        tmp.put("action", context.getAction());
      }
    } catch (JSONException je) {
      // Callers get an unchecked exception instead of the checked JSONException, which is kept as
      // the cause.
      throw new JsonFailureException("Failed to convert MessageEventData to JSON",
        je);
    }
    return tmp;
  }
	
  /**
    * Returns the what of the event. Analog of android.os.Message.what.
    * 
    * @return what of the event
   */
  public final int getWhat() {
    return what;
  }

  public final void setArg1(int arg1) {
    this.arg1 = arg1;
  }

  public final void setArg2(int arg2) {
    this.arg2 = arg2;
  }

  public final void setWhat(int what) {
    this.what = what;
  }
	
  /** 
   * Return target of the event.
   * @return target of the event
   */
  public final String getTarget() {
    return target;
  }

  public final void setTarget(String target) {
    if (target == null)
      this.target = "";
    else
      this.target = target;
  }

  public final void setCallback(String callback) {
    if (callback == null)
      this.callback = "";
    else
      this.callback = callback;
  }

  /*
   * Return callback of the event.
   */
  public final String getCallback() {
    return callback;
  }

  public final void setObject(String object) {
    if (object == null)
      this.object = "";
    else
      this.object = object;
  }

  /*
   * Returns object of the event.
   */
  public final String getObject() {
    return object;
  }
	
  public final void setContext(EventContext context) {
    this.context = context;
  }
  
  /**
   * @return the context
   */
  public final EventContext getContext() {
    return context;
  }
	
};
