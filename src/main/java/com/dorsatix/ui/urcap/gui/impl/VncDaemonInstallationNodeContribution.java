/*
 * Backs an installation node that installs, uninstalls, enables and disables a VNC server through
 * VncInstaller and manages its password. Once the view opens, a daemon timer posts updateUI to the
 * Swing event queue every second; updateUI refreshes the status label and progress bar, picks the
 * install, password or enable panel, and sets which buttons are enabled. Button handlers lock the
 * installer and run installer calls on new threads, which write the volatile flags that the next
 * tick reads. The enabled choice is stored in the DataModel and applied when the enable panel
 * first appears. updateUI uses the copy utility that getCopyVNCLogFilesToUSBPanel creates, so that
 * call must come before the first tick.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.ui.urcap.gui.installers.InstallationHelper;
import com.dorsatix.ui.urcap.gui.installers.VncInstaller;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.installation.CreationContext;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

public class VncDaemonInstallationNodeContribution implements InstallationNodeContribution {

	/**
	 * Data model key for whether the user wants VNC on; shouldVncBeEnabled reads it with
	 * DEFAULT_VALUE as the fallback.
	 */
	private static final String ENABLED_KEY = "enabled"; //$NON-NLS-1$
	private static final boolean DEFAULT_VALUE = false;

	private final DataModel model;
    private final KeyboardInputFactory keyboardFactory;
	
    private final VncDaemonInstallationNodeView view;
	private final VncInstaller installManager;

	/**
	 * Created in openView and cancelled in closeView; its thread is a daemon, so it does not keep
	 * the JVM alive.
	 */
	private Timer uiTimer;
	


	private final boolean pauseTimer = false;
	
	/**
	 * Forces the password panel even when a password already exists; saving or cancelling clears
	 * it.
	 */
	private boolean requestChangePassword = false; 
	
	private boolean passwordHasBeenSet;
	/**
	 * Volatile because worker threads write these flags while the event thread reads them on each
	 * refresh.
	 */
	private volatile boolean vncIsInstalled;
	private volatile boolean vncIsEnabled = false;
 
	private final boolean isRealRobot  ;

	/**
	 * Starts as UNINITIALIZED, which matches no computed state, so the first refresh always tries
	 * to show a panel.
	 */
	private VNC_VIEW_STATE state;

	private CopyFilesToUSBUtility copyFilesToUSBUtility;

	public VncDaemonInstallationNodeContribution(InstallationAPIProvider apiProvider,  
			VncDaemonInstallationNodeView view, DataModel model, VncInstaller installManager, CreationContext context) {
		this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();		
		this.view = view;
		this.installManager = installManager;

		SoftwareVersion softwareVersion = apiProvider.getSystemAPI().getSoftwareVersion();
		// For example, major 5, minor 11 and bugfix 0 give "5.11.0".
		this.installManager.setSoftwareVersion(getSoftwareVersionString(softwareVersion));
		this.model = model;  
		// Must be set before hasPasswordBeenSet runs, because that method branches on it.
		this.isRealRobot = checkIsRealRobot();
		
		this.passwordHasBeenSet = hasPasswordBeenSet();
		this.state = VNC_VIEW_STATE.UNINITIALIZED;
		// Queried once here so the first refresh can choose a panel; after that, only the install
		// and uninstall threads update it.
		updateIsVncInstalled();
	}
	
	private String getSoftwareVersionString(SoftwareVersion softwareVersion) {
		return String.format("%s.%s.%s", softwareVersion.getMajorVersion(),softwareVersion.getMinorVersion(), softwareVersion.getBugfixVersion());//$NON-NLS-1$
	}
	
	@Override
	public void openView() {         	
		//Initialize the UI refresh task
		uiTimer = new Timer(true);
		// First run has delay 0, then the task repeats every 1000 ms. The work goes to the event
		// queue because Swing components are only touched on the event dispatch thread.
		uiTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateUI();						
					}
				});
			}
		}, 0, 1000 );

	}	
	
	@Override
	public void closeView() {
		if(uiTimer != null) {
			uiTimer.cancel();
		}
	} 
	
    @Override
    public void generateScript(ScriptWriter writer) {
    }    
	
	private void updateUI(){
		updateStatus();		
		updateViewState();  
		updateCopyToLogFileAvailable();
		updateInstallButtons();
	}
	
	enum VNC_VIEW_STATE{CHANGE_PASSWORD, INSTALL_PANEL, ENABLE_PANEL, UNINITIALIZED};

	
	/**
	 * A status of "IDLE" hides the progress bar and blanks the label; any other status text is
	 * shown alongside its progress value.
	 */
	private void updateStatus( )
	{		
		InstallationHelper.JobState installationJobState = installManager.getVncJobState();
		String text = "";
		if(installationJobState.status.equals("IDLE")){			
			view.disableProgressBar();
		}
		else{
			view.setProgressBar(installationJobState.progress);
			text = installationJobState.status;
		}

		view.setStatusLabel( text );
	}
 
	/**
	 * Recomputes the buttons right after locking instead of waiting up to a second for the next
	 * tick.
	 */
	private void lockInstallManager(){
		installManager.lock();
		updateInstallButtons();
	}
	
	/**
	 * When the installer is ready, exactly one button of each pair is on. For example, installed
	 * and not enabled turns on Uninstall and Enable. When it is not ready, all four are off.
	 */
	private void updateInstallButtons(){
		boolean installManagerReady =  installManager.isReadyToInstall();		

		view.setInstallButtonEnabled(installManagerReady && !vncIsInstalled);
		view.setUninstallButtonEnabled(installManagerReady && vncIsInstalled);
		view.setDisableButtonEnabled(installManagerReady && vncIsEnabled);
		view.setEnableButtonEnabled(installManagerReady && !vncIsEnabled);
	}
	
	/**
	 * Not installed gives INSTALL_PANEL. Installed with a change requested or no password gives
	 * CHANGE_PASSWORD. Otherwise it gives ENABLE_PANEL. The view is reconfigured only when the
	 * state changes.
	 */
	private void updateViewState() 
	{ 
		VNC_VIEW_STATE newState;						
		boolean notSetPassword = requestChangePassword || !passwordHasBeenSet;

		if ( vncIsInstalled ) {
			if ( notSetPassword ) {								
				newState = VNC_VIEW_STATE.CHANGE_PASSWORD; 
			} else {
				newState = VNC_VIEW_STATE.ENABLE_PANEL;
			}
		} else {											
			newState = VNC_VIEW_STATE.INSTALL_PANEL;
		}

		if ( newState != this.state ) {
			

			switch ( newState ) {
				case CHANGE_PASSWORD:
					view.setPasswordBoxVisible(passwordHasBeenSet);
					break;
				case ENABLE_PANEL: 					

					// Returning here skips the state update, so the switch to ENABLE_PANEL is
					// retried on each tick until the installer is ready.
					if ( !installManager.isReadyToInstall() ) { 				  
						return;
					}

					view.setEnableBoxVisible();
					// Applies the stored enabled choice only when the panel is entered, not on
					// every tick.
					initializeVncFromModel();
					break;
				case INSTALL_PANEL:
					view.setInstallBoxVisible(); 
					break;
				case UNINITIALIZED:
				default:
					break;									  
			}
			this.state = newState;
		}
	}	
	
	 
	public JPanel getCopyVNCLogFilesToUSBPanel()
    {     
    	copyFilesToUSBUtility = new CopyFilesToUSBUtility(getSource());
    	
    	return copyFilesToUSBUtility.getViewPanel();
    }
	
	/**
	 * Each gather reads the installer's log path at that moment and returns it as a one-element
	 * list.
	 */
	private CopyableSource<String> getSource()
    { 
    	return new CopyableSource<String>() {    
		   
			public ArrayList<String> gatherSource() {	
				String vncInstallationLogPath = installManager.getVncLogFilePath();
				ArrayList<String> filesToCopyList = new ArrayList<String>(); 
				filesToCopyList.add(vncInstallationLogPath);
				return filesToCopyList;
			}
    	};
    }
	
	private void updateCopyToLogFileAvailable() 
	{  
		copyFilesToUSBUtility.updateCopyToLogFileAvailable();  
		copyFilesToUSBUtility.setCopyLogFileStatusLabel("");//Setting this blank
	}
	 
	private boolean updateIsVncInstalled()
	{
		vncIsInstalled = installManager.isVncInstalled(); 
		return vncIsInstalled;
	}
	

	/**
	 * Does nothing without a password. Enables only when the model says true and VNC is not
	 * already enabled. Disables whenever the model says false, even if VNC is already off.
	 */
	private void initializeVncFromModel() 
	{  
		if( !passwordHasBeenSet)
			return;
		boolean enable = VncDaemonInstallationNodeContribution.this.shouldVncBeEnabled();

		if( enable && !vncIsEnabled){
			enableVnc(); 
		}
		if( !enable ){
			disableVnc();
		}
	}

	public void onInstallClick() 
	{
		lockInstallManager();
		// Runs off the event thread; the refreshed install flag lets a later tick switch panels.
		new Thread(new Runnable() {
			@Override
			public void run() {	
				installManager.installVnc();			
				updateIsVncInstalled();
			}
		}).start();
		
	}

	public void onUninstallClick()
	{
		lockInstallManager();
		new Thread(new Runnable() {
			@Override
			public void run() {	
				// Disables before uninstalling and clears the enabled flag so the buttons stay
				// consistent.
				installManager.disableVnc();
				vncIsEnabled = false;
				installManager.uninstallVnc();		
				updateIsVncInstalled();
			}
		}).start();
	}

	public void onEnableClick() 
	{
		model.set(ENABLED_KEY, true);
		enableVnc();
	}
	
	private void enableVnc() { 
		// The lock is taken even on the early return below.
		lockInstallManager();
		if( vncIsEnabled )
			return;		
		new Thread(new Runnable() {
			@Override
			public void run() {	
				installManager.enableVnc("", "");
				// Set once the installer call returns, so the Disable button turns on at the next
				// refresh.
				vncIsEnabled = true;
			}
		}).start();
		
	}
 
	public void onDisableClick()
	{
		model.set(ENABLED_KEY, false);  
		disableVnc();		
		
	}
	
	private void disableVnc() {
		lockInstallManager();
		new Thread(new Runnable() {
			@Override
			public void run() {	 
				installManager.disableVnc();
				vncIsEnabled=false;
			}
		}).start();
		
	}

	
	
	private boolean checkIsRealRobot( )
	{
		return installManager.isRealRobot();
	}
	
	/**
	 * On a real robot, true only if /root/.vnc/passwd exists and is not a directory. Otherwise it
	 * returns the field, which is still false during construction.
	 */
	private boolean hasPasswordBeenSet()
	{	
		if ( isRealRobot) {  
			File passwordFile = new File("/root/.vnc/passwd");	 
			return passwordFile.exists() && !passwordFile.isDirectory();		
		}
		else{
			return passwordHasBeenSet;
		}
	}	
	

	private boolean validPassword( String password )
	{
		// indexOf returns -1 when there is no space. "abc" passes, while "a b" and "" fail.
		return password.indexOf( kInvalidCharacter ) == kInvalidCharIndex && password.length() != 0;
	}
	
	private static final String kInvalidCharacter = " ";
	private static final int kInvalidCharIndex = -1;
	
	
	public void onSavePasswordClick( final String password ) 
	{    
		if ( !validPassword( password ) ) 
		{
			view.highlightPasswordInstructions( true );		
		}
		else 
		{
			view.highlightPasswordInstructions( false );	
			requestChangePassword = false;
			// The save runs on its own thread, so the updateViewState call below may still see the
			// old flag; later timer ticks pick up the new value.
			new Thread(new Runnable() {
				@Override
				public void run() {		
					if(isRealRobot){
						passwordHasBeenSet = savePassword(password);
					}
					else{   
						passwordHasBeenSet = true;
					}
				}
			}).start();
			updateViewState();
		}
	}
	

	/**
	 * Creates /root/.vnc if it is missing, then runs x11vnc -storepasswd to write the password
	 * file. The result only reports whether exec threw an IOException.
	 */
	private boolean savePassword( String password )
	{ 
		String folder = "/root/.vnc";
		String filepath = folder+"/passwd"; 
		// Arguments passed separately so the password stays a single argument
		String[] command = { "x11vnc", "-storepasswd", password, filepath };

		boolean success = false;

		File directory = new File(folder);
		if ( !directory.exists() ) {
			directory.mkdir();
		} 

		try { 			
			Runtime.getRuntime().exec( command ); 
			success = true;
		} catch ( IOException e ) { 
		}
		return success;
	}
	
	 	
	public void onCancelChangePasswordClick() 
	{
		requestChangePassword = false;
		updateViewState();
	}

	/**
	 * Shows the password panel at once, without waiting for the timer tick.
	 */
	public void onRequestChangePasswordClick()
	{
		requestChangePassword = true;
		updateViewState();
	}
 
	private boolean shouldVncBeEnabled()
	{
		return model.get( ENABLED_KEY, DEFAULT_VALUE );
	}
	
	public KeyboardTextInput getInputForPasswordField() 
	{
	   KeyboardTextInput keyboardInput = keyboardFactory.createPasswordKeyboardInput();
	   return keyboardInput;
	}
	
	/**
	 * On OK, the typed text is written into the view's password field.
	 */
	public KeyboardInputCallback<String> getCallbackForChangePasswordField() {
		return new KeyboardInputCallback<String>() {
			
			public void onOk(String value) { 
				view.setPasswordValue(value);
			}
		};
	}

 
	
	
}
