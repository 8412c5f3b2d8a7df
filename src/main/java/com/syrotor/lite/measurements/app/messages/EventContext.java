/*
 * Defines what a context attached to a message event must supply: a name, description, item id,
 * action and localized name. The base class adds a shared fallback label and a toString built from
 * those values.
 */
package com.syrotor.lite.measurements.app.messages;

/**
 * EventContext abstract class.
 */
public abstract class EventContext {
	/**
	 * Static, so every subclass shares this one label, and getDefaultLabel returns it unchanged.
	 */
	private static String DEFAULT_LABEL = "Other";

	public abstract String getContextName();
	public abstract String getDescription();
	public abstract int getItemId();
	public abstract String getAction();
	public abstract String getLocalizedContextName(boolean autotracking);

	/**
	  * Returns the default label.
	  */
	public String getDefaultLabel() {
		return DEFAULT_LABEL;
	}

	/*
	 * Helper method returns string representation of the context with all fields.
	 */
	@Override
	public String toString()
	{
		// Values are appended with no separator and null strings are skipped, while the id always
		// appears; a context named "Main" with id 3 and only the action "click" gives
		// "Main3click".
		StringBuilder result = new StringBuilder();
		if(getContextName() != null) {
			result.append(getContextName());
		}
		
		if(getDescription() != null) {
			result.append(getDescription());
		}
		
		result.append(getItemId());
		
		if(getAction() != null) {
			result.append(getAction());
		}

		if(getLocalizedContextName(false) != null) {
			result.append(getLocalizedContextName(false));
		}
        
		return result.toString();
	}
}
