/*
 * Shows a two-choice dialog for picking the system player or the inner player, and stores the
 * choice as the boolean "use_system_player" in the private preferences file
 * "PlayerSettingsDialog". The constructor selects the stored choice, which is true when nothing
 * has been stored yet. Each later change rewrites the preference, updates the cached flag that
 * getUseSystemPlayer returns, and calls the registered OnPlayerSwitch if one is set.
 */
package com.callaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import b00li.widget.CustomDialog;

public class PlayerSettingsDialog extends CustomDialog implements RadioGroup.OnCheckedChangeListener {

	 /**
	  * Receives true when the system player is chosen and false for the inner one, and runs only
	  * after the choice has been saved.
	  */
	 public interface OnPlayerSwitch
	 {
		 public void onPlayerSwitch(boolean systemPlayer);	
	 };
	 
     private OnPlayerSwitch _onPlayerSwitch;	
     private boolean _useSystem;
	 private RadioButton _systemPlayer;
	 private RadioButton _innerPlayer;
	 private Context _ctx;
	   
	 public PlayerSettingsDialog(Context context)
	 {
		super(context, R.layout.player_settings, true);
		_ctx = context;
		SharedPreferences sp = context.getSharedPreferences("PlayerSettingsDialog", Context.MODE_PRIVATE);
		RadioGroup rg = (RadioGroup)((ViewGroup)getContentView()).findViewById(R.id.player_select);
		_systemPlayer = (RadioButton)rg.findViewById(R.id.player_system);
		_innerPlayer = (RadioButton)rg.findViewById(R.id.player_innner);
		boolean use_system = sp.getBoolean("use_system_player", true);
		if (use_system) {
			_useSystem = true;
			_systemPlayer.setChecked(true);
	    } else {
	    	_innerPlayer.setChecked(true);
	    	_useSystem = false;
	    }
        // The listener is registered only after the initial setChecked, so restoring the saved
        // choice neither rewrites the preference nor fires the callback.
        rg.setOnCheckedChangeListener(this);
        setTitle(R.string.player_settings_title);
     }
	 
	 void setOnPlayerSwitchListener(OnPlayerSwitch listener)
	 {
		 _onPlayerSwitch = listener;
	 }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	    SharedPreferences sp = _ctx.getSharedPreferences("PlayerSettingsDialog", Context.MODE_PRIVATE);
	    SharedPreferences.Editor e = sp.edit();
	    // Any id other than player_system counts as the inner player, including -1, which
	    // RadioGroup passes when the group is cleared.
	    boolean use_system = (checkedId == R.id.player_system);
	    _useSystem = use_system;
	    e.putBoolean("use_system_player", use_system);
	    // commit writes synchronously, so the new value is stored before the listener runs.
	    e.commit();
	    if (_onPlayerSwitch != null) _onPlayerSwitch.onPlayerSwitch(use_system);
	}


	public boolean getUseSystemPlayer()
	{
		return _useSystem;
	}
}
