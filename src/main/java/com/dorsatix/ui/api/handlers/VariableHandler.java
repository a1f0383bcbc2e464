/*
 * Builds the two variable lists that the API controller returns. Global variables are read from a
 * text file of name=value lines. The file is the loaded program's installation file when the
 * dashboard service reports a loaded program; otherwise it is default.variables in the programs
 * directory. Program variables come from two parallel lists held in the assembly facilities
 * context, which are paired by index.
 */
package com.dorsatix.ui.api.handlers;

import com.dorsatix.application.models.LoadedProgramModel;
import com.dorsatix.application.services.IDashboardServerService;
import com.dorsatix.application.utils.Supplier;
import com.dorsatix.domain.exceptions.SourceNotConnectedException;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilitiesCreator;
import com.dorsatix.infrastructure.services.DashboardServerService;
import com.dorsatix.ui.api.responses.VariableModel;
import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VariableHandler {


    private final AssemblyFacilities assemblyFacilities;
    private final IDashboardServerService dashboardServerService;

    /**
     * Each handler owns its own default assembly facilities and a new dashboard service.
     */
    public VariableHandler(){
        this.assemblyFacilities = AssemblyFacilitiesCreator.createDefault();
        this.dashboardServerService = new DashboardServerService();
    }

    public VariableModel[] getGlobalVariables() {
        LoadedProgramModel loadedProgram = null;
        // If the source is not connected, the exception is swallowed and loadedProgram stays null,
        // so the default.variables path below is used.
        try {
            loadedProgram = dashboardServerService.getLoadedProgram();
        } catch (SourceNotConnectedException ignored) {
        }
        String pathToInstallationFile = loadedProgram != null ? loadedProgram.getInstallationFileFilePath() : Directories.programs().getAbsolutePath() + "/default.variables";
        ArrayList<VariableModel> resp = new ArrayList<>();
        File variablesFile = new File(pathToInstallationFile);
        // A missing file gives an empty array, not an error.
        if (variablesFile.exists()) {
            try{
                FileReader fr = new FileReader(variablesFile);
                BufferedReader br=new BufferedReader(fr);
                String line;
                while((line = br.readLine()) != null)
                {
                    // Lines starting with # are comments and are skipped.
                    if(line.startsWith("#")) continue;
                    // The line is split at every '=' and only the first two parts are kept, so
                    // "a=b=c" yields name "a" and value "b".
                    String[] split = line.split("=");
                    if (split.length < 2) continue; // a blank line or one without a value
                    resp.add(new VariableModel(split[0],split[1]));
                }
                br.close();
            }catch (IOException e) {
                // After a read error, the variables parsed before the failure are still returned.
                System.out.println("Error while reading default.variables");
            }
        }
        return resp.toArray(new VariableModel[resp.size()]);
    }

    public VariableModel[] getProgramVariables() {
        // Both lookups pass a supplier that yields an empty list.
        List<String> declaration = assemblyFacilities.getContext("programVariables.DeclarationList", new Supplier<List<String>>() {
            @Override
            public List<String> get() {
                return Collections.emptyList();
            }
        });
        List<String> values = assemblyFacilities.getContext("programVariables.ValueList", new Supplier<List<String>>() {
            @Override
            public List<String> get() {
                return Collections.emptyList();
            }
        });
        // When the two lists differ in length they cannot be paired safely, so no variables are
        // returned.
        if(values.size() != declaration.size()){
            return new VariableModel[]{};
        }
        ArrayList<VariableModel> arr = new ArrayList<>();
        for (int i = 0; i < declaration.size(); i++) {
            String varName = declaration.get(i);
            // Null or empty names are skipped, but index i still pairs with value i. For example,
            // declarations [a, "", b] with values [1, 2, 3] give a=1 and b=3.
            if (varName != null && varName.length() > 0) {
                arr.add(new VariableModel(varName, values.get(i)));
            }
        }
        return arr.toArray(new VariableModel[arr.size()]);
    }
}
