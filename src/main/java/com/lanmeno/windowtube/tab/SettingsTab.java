/*
 * Edits app settings through switches and selector rows tied to the AppSettings singleton.
 * inflateLayout finds the views, fills them from settings, and only then attaches listeners, so
 * filling the views does not reach those listeners. Each listener writes its change straight into
 * settings, and the auto-timer controls also start, restart or cancel the window service's
 * AutoTimer. Settings are saved when the window closes and loaded back into the views whenever the
 * tab is selected.
 */
package com.lanmeno.windowtube.tab;

import android.app.Service;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Switch;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.message.AutoTimer;
import com.lanmeno.windowtube.message.AutoTimerController;
import com.lanmeno.windowtube.home.AbstractPlayerView;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.player.SelectorLinearLayout;
import com.lanmeno.windowtube.utils.AppSettings;
import com.lanmeno.windowtube.utils.CommonUtils;

public class SettingsTab extends AbstractPlayerView implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Set in loadSettings, so it stays null until inflateLayout has run; onWindowClosed and every
	 * listener use it.
	 */
	private AppSettings settings;
	
	private Switch defaultTabSwitch, autoTimerSwitch, openInNewTabSwitch, quickAccessSwitch;
	/**
	 * Selector rows that store an index. The default-tab and auto-timer rows are enabled only
	 * while their switch is on.
	 */
	private SelectorLinearLayout defaultTabContainer, autoTimerContainer, miniScreenSizeContainer;

	public SettingsTab(Service service) {
		this(service.getString(R.string.settings), "WindowTab://SettingsTab", service);
	}

	public SettingsTab(String title, String subtitle, Service service) {
		super(title, subtitle, service);
	}

	@Override
	public void handleIntent(Intent intent) {
		// Intents are only logged; nothing changes.
		Log.d("SettingsTab", "onIntent: " + intent);
	}

	@Override
	protected void inflateLayout(LayoutInflater inflater) {
		View rootView = inflater.inflate(R.layout.tab_settings, getWindowService().getWindowView(), false);
		setView(rootView);

		// findViews must come before loadSettings, and loadSettings before setupListeners, so the
		// first setChecked calls reach no listener.
		findViews();

		loadSettings();

		setupSettingsUi();
		
		setupListeners();

		CommonUtils.AnalyticsLogger.logContentType(getWindowService(), "SETTINGS", "NEW TAB");
	}

	@Override
	public ViewGroup getSuggestionContainer() {
		return null;
	}

	@Override
	public void minimize() {

	}

	@Override
	public void restore() {

	}

	@Override
	public String getLabel() {
		return getSubtitle();
	}

	@Override
	public int getIconResId() {
		return R.drawable.ic_settings;
	}

	@Override
	public void onTabSelected() {
		// The listeners are attached by now. Any switch whose stored value differs from what it
		// shows fires onCheckedChanged, which writes the same value back; for the auto-timer
		// switch, that also starts or cancels the timer.
		refreshSettings();
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean hasOptionsMenu() {
		return false;
	}

	@Override
	public void onWindowClosed() {
		settings.save();
	}

	@Override
	public void onWindowHidden() {
		
	}

	@Override
	public void close() {
		
	}

	@Override
	public void goBack() {
		
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void onWindowShown() {
		
	}

	@Override
	public PopupWindow getPopupWindow() {
		return null;
	}

	private void findViews() {
		quickAccessSwitch = getView().findViewById(R.id.settings_quick_access);

		defaultTabSwitch = getView().findViewById(R.id.settings_default_tab);
		autoTimerSwitch = getView().findViewById(R.id.settings_auto_timer);
		openInNewTabSwitch = getView().findViewById(R.id.settings_open_in_new_tab);

		defaultTabContainer = getView().findViewById(R.id.settings_default_tab_container);
		autoTimerContainer = getView().findViewById(R.id.settings_auto_timer_container);
		miniScreenSizeContainer = getView().findViewById(R.id.settings_miniscreensize_container);
	}

	private void setupSettingsUi() {

	}

	private void setupListeners() {
		quickAccessSwitch.setOnCheckedChangeListener(this);

		defaultTabSwitch.setOnCheckedChangeListener(this);
		autoTimerSwitch.setOnCheckedChangeListener(this);
		openInNewTabSwitch.setOnCheckedChangeListener(this);

		defaultTabContainer.setOnSelectionChangedListener(new SelectorLinearLayout.OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(int index, boolean selected) {
				// Only the select event stores the index; the deselect of the previous item is
				// ignored.
				if(selected){
					settings.setDefaultTabIndex(index);
				}
			}
		});
		
		autoTimerContainer.setOnSelectionChangedListener(new SelectorLinearLayout.OnSelectionChangedListener() {	
			@Override
			public void onSelectionChanged(int index, boolean selected) {
				if(selected){
					// The index is stored first so that durationFor reads the new choice. The
					// timer restarts only while auto-timer is on.
					settings.setAutoTimerIndex(index);

					// Restart the running timer with the newly chosen duration
					if(settings.isAutoTimer()) {
						getWindowService().getAutoTimer().startTimer(AutoTimerController.durationFor(settings));
					}
				}
			}
		});

		miniScreenSizeContainer.setOnSelectionChangedListener(new SelectorLinearLayout.OnSelectionChangedListener() {	
			@Override
			public void onSelectionChanged(int index, boolean selected) {
				if(selected){
					settings.setMiniScreenSizeIndex(index);
				}
			}
		});
	}

	private void loadSettings() {
		settings = AppSettings.getInstance(getWindowService());

		quickAccessSwitch.setChecked(settings.isQuickAccess());

		defaultTabSwitch.setChecked(settings.isDefaultTab());
		defaultTabContainer.setSelection(settings.getDefaultTabIndex(), true);
		autoTimerSwitch.setChecked(settings.isAutoTimer());
		autoTimerContainer.setSelection(settings.getAutoTimerIndex(), true);
		openInNewTabSwitch.setChecked(settings.isOpenInNewTab());
		miniScreenSizeContainer.setSelection(settings.getMiniScreenSizeIndex(), true);

		// Only these two rows follow a switch; the mini-screen-size row stays enabled.
		setContainerEnabled(defaultTabContainer, defaultTabSwitch.isChecked());
		setContainerEnabled(autoTimerContainer, autoTimerSwitch.isChecked());
	}

	private void setContainerEnabled(SelectorLinearLayout container, boolean enabled){
		// Each child is disabled on its own, and the parent row is both disabled and faded to 20%
		// opacity.
		for(int i = 0; i < container.getChildCount(); i++){
			container.getChildAt(i).setEnabled(enabled);
		}
		
		((ViewGroup)container.getParent()).setAlpha(enabled ? 1f : 0.2f);
		((ViewGroup)container.getParent()).setEnabled(enabled);
	}

	public WindowViewService getWindowService(){
		return (WindowViewService) getService();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Chooses by switch id. Each case writes its switch's value, and the default-tab and
		// auto-timer cases also enable or disable their selector row.
		switch(buttonView.getId()){
			case R.id.settings_default_tab:
				settings.setDefaultTab(isChecked);
				setContainerEnabled(defaultTabContainer, isChecked);
				break;

			case R.id.settings_auto_timer:
				settings.setAutoTimer(isChecked);
				setContainerEnabled(autoTimerContainer, isChecked);

				AutoTimer autoTimer = getWindowService().getAutoTimer();

				// Turning the switch on starts the timer with the duration for the stored index;
				// turning it off cancels the timer.
				if(isChecked) {
					autoTimer.startTimer(AutoTimerController.durationFor(settings));
				} else {
					autoTimer.cancelTimer();
				}

				break;

			case R.id.settings_open_in_new_tab:
				settings.setOpenInNewTab(isChecked);
				break;

			case R.id.settings_quick_access:
				settings.setQuickAccess(isChecked);
				break;
		}
	}
	
	/**
	 * Reloads every switch, selection and row state from settings.
	 */
	public void refreshSettings() {
		loadSettings();
	}

	@Override
	public EditText getSearchField() {
		return null;
	}
}
