/*
 * Keeps a child-lock password in the private "ChildLock" preferences and decides whether the lock
 * prompt should appear. The prompt shows only while a non-empty password exists and no applied,
 * successful validation happened within the last secondsNoShow seconds.
 */
package b00li.movie;

import android.content.Context;
import android.content.SharedPreferences;

public class ChildLock {
    public ChildLock(Context context, int secondsNoShow){

        _ctx = context;
        _prefs = context.getSharedPreferences("ChildLock", Context.MODE_PRIVATE);
        _password = _prefs.getString("password", "");
        // A negative grace period falls back to 1800 seconds. Zero is kept and makes the prompt
        // appear every time.
        if(secondsNoShow < 0)
            secondsNoShow = 1800;
        _secondsNoShow = secondsNoShow;
    }

    public void setPassword(String password){
        if(password == null)
            password = "";
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString("password", password);
        editor.commit();
        _password = password;
    }

    public String getPassword(){
        return _password;
    }

    public boolean validatePassword(String password, boolean apply){
        if(password == null)
            password = "";
        boolean result = _password.equals(password);
        if(result){
            if(apply) {
                // Only a match against a non-empty password records the time that getShowChildLock
                // measures from.
                if(!password.equals(""))
                    _lastTime = System.nanoTime();
            }
        }
        return result;
    }

    public boolean getShowChildLock(){

        if(_password.length() == 0)
            return false;
        if(_lastTime == 0 || _secondsNoShow == 0)
            return true;

        // Counts whole seconds since the last applied validation. With an 1800 s grace period, 600
        // s later this gives 600 and hides the prompt; 1801 s later the prompt shows again.
        int sec = (int)((System.nanoTime() - _lastTime) / 1000000000L);
        if(sec < 0)
            return true;
        else if(sec > _secondsNoShow)
            return true;
        return false;
    }

    public boolean hasPassword(){
        return _password.length() != 0;
    }

    private String _password;
    private  long _lastTime = 0;
    private int _secondsNoShow;
    private SharedPreferences _prefs;
    private Context _ctx;
}
