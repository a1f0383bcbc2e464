package com.dorsatix.application.services;

import com.dorsatix.application.models.LoadedProgramModel;
import com.dorsatix.domain.exceptions.SourceNotConnectedException;

public interface IDashboardServerService
{
    public String getProgramName();
    public boolean isConnected();
    public LoadedProgramModel getLoadedProgram()
            throws SourceNotConnectedException;
    public String getRobotState();
    public String getProgramState();
    public boolean isProgramPlayingOrPaused();
}
