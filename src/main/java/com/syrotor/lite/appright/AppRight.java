/*
 * Exposes a static facade that checks arguments and forwards each call to the engine's controller.
 * initialize() must run first: it validates its inputs, builds a per-package log directory under
 * external storage and starts the engine with it. Most later calls first ask isInitialized(),
 * which logs an error and drops the call while Engine.getInstance() is null. startZone,
 * setUserClass, clearUserClass and stopZone call the controller without that check.
 * stackTraceAfter does not touch the engine and only reads the current thread's stack.
 */
package com.syrotor.lite.appright;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.syrotor.lite.engine.Engine;
import com.syrotor.lite.system.AppSettings;

import java.io.File;
import java.util.ArrayList;

/***************************************************************************************************
 * This class represents the AppRight API to mobile applications.
 **************************************************************************************************/
public class AppRight {

	public AppRight() {

	}

	/***********************************************************************************************
	 * 
	 * initialize.
	 * 
	 **********************************************************************************************/
	public static void initialize(Context context, String accountId,
			String lifecyclePhase, boolean uploadOnCellular, String virtualAppName) {
		// Null context, lifecyclePhase or accountId logs an error and returns without starting the
		// engine. A null virtualAppName is turned into an empty one.
		if (context == null) {
			Log.e("appright_internal", "context parameter is null");
			return;
		}
		if (lifecyclePhase == null) {
			Log.e("appright_internal", "lifecyclePhase parameter is null");
			return;
		}
		// An unknown phase is only logged. Initialization still goes on with the value as given,
		// so any string other than null reaches the engine.
		if (!lifecyclePhase.equals("development")
				&& !lifecyclePhase.equals("release")) {
			Log.e("appright_internal", "Unknown lifecycle phase value '"
					+ lifecyclePhase + "'");
		}

		if (accountId == null) {
			Log.e("appright_internal", "accountId parameter is null");
			return;
		}

		if (virtualAppName == null) {
			virtualAppName = "";
		}

		// Keeps at most the first 255 characters, so a 300-character name is cut to its first 255
		// and one of 255 or fewer passes unchanged.
		if (virtualAppName.length() > 255) {
			virtualAppName = virtualAppName.substring(0, 255);
		}

		// The directory ends in the application's package name, so two apps on one device write to
		// separate folders under the same AppRight logs path.
		File externalFilesDir = Environment.getExternalStorageDirectory();
		File appRightOutputDir = new File(externalFilesDir
				+ "/Android/data/AppRight/logs/" + context.getPackageName());

		// The directory is only created here when uploadOnCellular is true and it does not exist
		// yet. Otherwise its absolute path is passed on as it is.
		if (uploadOnCellular && (!appRightOutputDir.exists())) {
			appRightOutputDir.mkdirs();
		}
		// The literal is passed to the engine as the SDK version string, next to the account,
		// phase, context, output path, cellular flag and trimmed virtual app name.
		Engine.initialize(null, new AppSettings(context), "2.2.6.11", accountId,
				lifecyclePhase, context, appRightOutputDir.getAbsolutePath(),
				null, uploadOnCellular, virtualAppName);
	}

	/***********************************************************************************************
	 * 
	 * startZone.
	 * 
	 **********************************************************************************************/
	public static void startZone(String zoneName) {
		// Without the isInitialized() check, this goes straight to Engine.getController() even
		// before initialize() has run.
		Engine.getController().startZone(zoneName);
	}

	/***********************************************************************************************
	 * 
	 * setUserClass.
	 * 
	 **********************************************************************************************/
	public static void setUserClass(String userClass) {
		Engine.getController().setUserClass(userClass);
	}

	/***********************************************************************************************
	 * 
	 * removeUserMetadata.
	 * 
	 **********************************************************************************************/
	public static void removeUserMetadata(String key) {
		// Does nothing before initialize() has created the engine. A null or empty key is
		// dropped without a log line.
		if (!isInitialized())
			return;

		if ((key == null) || (key.length() == 0)) {
			return;
		}

		Engine.getController().removeUserMetadata(key);
	}

	/***********************************************************************************************
	 * 
	 * putUserMetadata.
	 * 
	 **********************************************************************************************/
	public static void putUserMetadata(String key, String value) {
		// Like the other guarded calls, this returns quietly apart from the "not initialized"
		// error that isInitialized() logs.
		if (!isInitialized())
			return;

		// A null or empty key, or a null value, drops the call. An empty value is still put.
		if ((key == null) || (key.length() == 0)
				|| (value == null)) {
			return;
		}

		Engine.getController().putUserMetadata(key, value);
	}

	/***********************************************************************************************
	 * 
	 * addMarker.
	 * 
	 **********************************************************************************************/
	public static void addMarker(String message, ArrayList metadata) {
		// Only message is checked; metadata goes to the controller as given, null included.
		if (!isInitialized())
			return;

		if (message == null) {
			Log.e("appright_internal", "addMarker: message parameter is null");
			return;
		}

		Engine.getController().addMarker(message, metadata);
	}

	/***********************************************************************************************
	 * 
	 * reportBug.
	 * 
	 **********************************************************************************************/
	public static void reportBug(String message, ArrayList metadata) {
		if (!isInitialized())
			return;

		if (message == null) {
			Log.e("appright_internal", "reportBug: message parameter is null");
			return;
		}

		Engine.getController().reportBug(message, metadata);
	}

	/***********************************************************************************************
	 * 
	 * reportException.
	 * 
	 **********************************************************************************************/
	public static void reportException(Throwable e) {
		if (!isInitialized())
			return;

		if (e == null) {
			Log.e("appright_internal", "reportException: e parameter is null");
			return;
		}

		Engine.getController().reportException(e);
	}

	/***********************************************************************************************
	 * 
	 * reportThrowable.
	 * 
	 **********************************************************************************************/
	public static void reportThrowable(Throwable throwable) {
		// Reports against the calling thread by handing Thread.currentThread() to reportCrash,
		// which does the initialization and null checks.
		AppRight.reportCrash(throwable, Thread.currentThread());
	}


	/***********************************************************************************************
	 * 
	 * reportCrash.
	 * 
	 **********************************************************************************************/
	public static void reportCrash(Throwable throwable, Thread thread) {
		if (!isInitialized())
			return;

		if (throwable == null) {
			Log.e("appright_internal",
					"reportCrash: throwable parameter is null");
			return;
		}

		if (thread == null) {
			Log.e("appright_internal",
					"reportCrash: thread parameter is null");
			return;
		}

		Engine.getController().reportCrash(throwable, thread);
	}

	/***********************************************************************************************
	 * 
	 * clearUserClass.
	 * 
	 **********************************************************************************************/
	public static void clearUserClass() {
		Engine.getController().clearUserClass();
	}

	/***********************************************************************************************
	 * 
	 * stackTraceAfter.
	 * 
	 **********************************************************************************************/
	public static ArrayList stackTraceAfter(Class clazz, String methodName) {
		// Collects the frames that lie below the first frame of clazz.methodName on the current
		// stack. Later frames with that same class and method are skipped. Example: frames
		// [getStackTrace, stackTraceAfter, X.m, X.m, Y.n, Z.o] with X and "m" give [Y.n, Z.o]. If
		// no frame matches, the result is empty.
		boolean foundFirst = false;
		StackTraceElement[] stackTraceElements = Thread.currentThread()
				.getStackTrace();
		ArrayList resultFrames = new ArrayList();
		for (StackTraceElement frame : stackTraceElements) {
			// The first matching frame sets the flag and is skipped. Frames before it, including
			// getStackTrace and stackTraceAfter itself, are never added.
			if (!foundFirst
					&& frame.getClassName().equals(clazz.getName())
					&& frame.getMethodName().equals(methodName)) {
				foundFirst = true;
				continue;
			}
			// After the first match, a frame is dropped only when both its class and method equal
			// the target. X.other or Y.m are still kept.
			if (foundFirst) {
				if (!frame.getClassName().equals(clazz.getName())
						|| !frame.getMethodName().equals(methodName)) {
					resultFrames.add(frame);
				}
			}
		}

		return resultFrames;
	}

	/***********************************************************************************************
	 * 
	 * stopZone.
	 * 
	 **********************************************************************************************/
	public static void stopZone() {
		Engine.getController().stopZone();
	}
	
	/***********************************************************************************************
	 * 
	 * sendNow.
	 * 
	 **********************************************************************************************/
	public static void sendNow() {
	    // Asks the controller to send right away. Before initialize() it returns after the error
	    // that isInitialized() logs.
	    if (!isInitialized()) return;
	    
	    Engine.getController().sendNow();
	}
	
	/***********************************************************************************************
	 * 
	 * clearUserMetadata.
	 * 
	 **********************************************************************************************/
	public static void clearUserMetadata() {
	    if (!isInitialized()) return;
	    
	    Engine.getController().clearUserMetadata();
	}

	/***********************************************************************************************
	 * 
	 * isInitialized.
	 * 
	 **********************************************************************************************/
	private static boolean isInitialized() {
		// Initialized simply means Engine.getInstance() is non-null. Each failed check logs the
		// same error, so repeated calls before initialize() log once per call.
		boolean initialized = true;
		if (Engine.getInstance() == null)
			initialized = false;
		if (!initialized) {
			Log.e("appright_internal",
					"Engine was not initialized. API cannot be called");		
		}
		return initialized;
	}
}
