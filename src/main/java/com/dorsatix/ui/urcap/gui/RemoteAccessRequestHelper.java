/*
 * Base for the callbacks a remote access request gives its UI. Subclasses supply session closing
 * and error display, while the methods here read and change VNC view-only mode and robot state
 * through RemoteSessionController and the dashboard server.
 */
package com.dorsatix.ui.urcap.gui;

import com.dorsatix.infrastructure.IoT.DashboardServer;

import java.awt.Container;

import javax.swing.JButton;

public abstract class RemoteAccessRequestHelper {
    public abstract void closeRemoteSession();

    public abstract void showErrorMessage(String message);

    public boolean enableViewOnlyModeVNC(boolean isEnable) {
        if(isEnable) {
            return RemoteSessionController.enableViewOnlyMode();
        }
        else{
            return RemoteSessionController.disableViewOnlyMode();
        }
    }

    public boolean isViewOnlyEnabled() {
        return RemoteSessionController.checkViewOnlyMode();
    }

    /**
     * An unconnected dashboard counts as powered off; otherwise the robotmode reply must contain
     * POWER_OFF.
     */
    public boolean isRobotPowerOff() {
        DashboardServer dashboardServer = DashboardServer.getInstance();
        if(dashboardServer.isConnected()){
            String output = dashboardServer.execute("robotmode");
            return output.contains("POWER_OFF");
        }
        else{
            return true;
        }
    }

    /**
     * Needs a visible application frame, since Optional.get throws otherwise. The named button is
     * clicked only if it is found and showing.
     */
    public void exitInitScreenIfBeingShown() {
        final String OK_BUTTON_NAME = "okOrExitButton.RobotInitializationPanel";
        JButton okButton = (JButton) AWTHelper.getChildComponentByName(
                (Container) JFrameUtils.getApplicationFrame().get(), OK_BUTTON_NAME);
        if (okButton != null && okButton.isShowing() && okButton.isVisible()) {
            okButton.doClick();
        }
    }
}
