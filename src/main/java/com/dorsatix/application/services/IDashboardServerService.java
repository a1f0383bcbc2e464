/*
 * Read-only view of a dashboard server source: program name and path, connection status, robot and
 * program states, and the loaded program, whose getter declares SourceNotConnectedException.
 */
package com.dorsatix.application.services;

import com.dorsatix.application.models.LoadedProgramModel;
import com.dorsatix.domain.exceptions.SourceNotConnectedException;

public interface IDashboardServerService {
    String getProgramName();
    String getProgramPath();
    boolean isConnected();
    LoadedProgramModel getLoadedProgram() throws SourceNotConnectedException;
    String getRobotState();
    String getProgramState();
    boolean isProgramPlayingOrPaused();
}
