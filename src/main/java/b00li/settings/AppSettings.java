/*
 * Wraps a named private SharedPreferences file as a typed settings store with per-name defaults
 * and change notification. Defaults registered in memory are returned when a name has no stored
 * value, or when a stored number cannot be parsed. Each put method writes through with a
 * synchronous commit. It then calls the update listeners with the setting name only if the new
 * value differs from what the getter returned before the write.
 */
package b00li.settings;

import android.content.Context;
import android.content.SharedPreferences;

import b00li.listener.IListener1;
import b00li.listener.ListenerHelper1;

import java.util.HashMap;
import java.util.Map;

public class AppSettings {
     public AppSettings(Context ctx, String name) {
        _settings = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void registerDefaultValue(String name, int value) {
        _defaultValues.put(name, value);
    }

    public void registerDefaultValue(String name, double value) {
        _defaultValues.put(name, value);
    }

    public void registerDefaultValue(String name, String value) {
        _defaultValues.put(name, value);
    }

    public void registerDefaultValue(String name, boolean value) {
        _defaultValues.put(name, value);
    }

    public boolean getDefaultValueBoolean(String name) {

        Object defaultValue = _defaultValues.get(name);
        if (defaultValue == null)
            return false;
        else if (defaultValue instanceof Boolean)
            return (Boolean) defaultValue;
        else
            return false;
    }

    /**
     * Integer and Double defaults are both widened to double. An unregistered name, or a default
     * of another type, yields 0.0.
     */
    public double getDefaultValueNumber(String name) {

        Object defaultValue = _defaultValues.get(name);
        if (defaultValue == null)
            return 0.0;
        else if (defaultValue instanceof Integer)
            return (int) defaultValue;
        else if (defaultValue instanceof Double)
            return (double) defaultValue;
        else
            return 0.0;
    }

    /**
     * Non-string defaults are turned into text, so a registered int 5 reads as "5" and a boolean
     * true as "true". Unregistered names give the empty string.
     */
    public String getDefaultValueString(String name) {

        Object defaultValue = _defaultValues.get(name);
        if (defaultValue == null)
            return "";
        else if (defaultValue instanceof String)
            return (String) defaultValue;
        else
            return defaultValue.toString();
    }

    public void putBoolean(String name, boolean value) {
        boolean oldValue = getBoolean(name);
        // The old value comes from getBoolean, so it may be the registered default. Writing a
        // value equal to that default still stores it but notifies nobody.
        boolean bnewValue = oldValue != value;

        String qName = formatQulifiedName(name);
        SharedPreferences.Editor editor = _settings.edit();
        editor.putBoolean(qName, value);
        editor.commit();
        if (bnewValue)
            _updateListeners.call(name);
    }

    public void putNumber(String name, double value) {
        double oldValue = getNumber(name);
        boolean bnewValue = oldValue != value;

        String qName = formatQulifiedName(name);
        SharedPreferences.Editor editor = _settings.edit();
        // Numbers are stored as their Double.toString text, so 3 becomes "3.0", and getNumber
        // parses them back.
        editor.putString(qName, Double.toString(value));
        editor.commit();
        if (bnewValue)
            _updateListeners.call(name);
    }

    public void putString(String name, String value) {
        // A null string is stored as empty, so the equals comparison below always has a non-null
        // argument.
        if (value == null)
            value = "";
        String oldValue = getString(name);
        boolean bnewValue = !oldValue.equals(value);

        String qName = formatQulifiedName(name);
        SharedPreferences.Editor editor = _settings.edit();
        editor.putString(qName, value);
        editor.commit();

        if (bnewValue)
            _updateListeners.call(name);
    }

    public boolean getBoolean(String name) {
        boolean defaultValue = getDefaultValueBoolean(name);
        String qName = formatQulifiedName(name);
        if (!_settings.contains(qName))
            return defaultValue;

        return _settings.getBoolean(qName, defaultValue);
    }

    public double getNumber(String name) {
        double defaultValue = getDefaultValueNumber(name);
        String qName = formatQulifiedName(name);
        if (!_settings.contains(qName))
            return defaultValue;

        String str = _settings.getString(qName, "0");
        try {
            // Unparsable text or NaN falls back to the registered default, so a corrupted entry
            // reads the same as a missing one.
            double value = Double.parseDouble(str);
            if (Double.isNaN(value))
                value = defaultValue;
            return value;
        } catch (Throwable e) {
        }
        return defaultValue;
    }

    public String getString(String name) {
        String defaultValue = getDefaultValueString(name);

        String qName = formatQulifiedName(name);
        // A missing key yields the registered default, already converted to text by
        // getDefaultValueString.
        String value = _settings.getString(qName, defaultValue);
        if (value == null)
            value = "";

        return value;
    }

    /**
     * Returns the id that removeUpdateListener needs. Each listener receives the name of a setting
     * whose value changed.
     */
    public int addUpdateListener(IListener1<String> listener) {
        return _updateListeners.addHandler(listener);
    }

    public boolean removeUpdateListener(int handlerID) {
        return _updateListeners.removeHandler(handlerID);
    }

    public void destroy() {
        _updateListeners.removeHandler(-1);
    }

    private SharedPreferences _settings;
    private ListenerHelper1<String> _updateListeners = new ListenerHelper1<String>();
    private Map<String, Object> _defaultValues = new HashMap<String, Object>();

    /**
     * Keys are used unchanged, so stored names equal the names callers pass.
     */
    private static String formatQulifiedName(String name) {
        return name;
    }

}
