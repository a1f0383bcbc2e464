/*
 * Queries the dashboard server singleton with text commands and turns its replies into a program
 * name, program path, states and a LoadedProgramModel. Each path and name query checks isConnected
 * first, and returns the string UNAVAILABLE or null instead of calling out when there is no
 * connection. getLoadedProgram chains three steps: it takes the file path from the reply to get
 * loaded program, reads that gzip file into one string, then parses it as XML and builds the model
 * from the root element's attributes. The playing-or-paused flag is static, so every instance
 * reads and writes the same value.
 */
package com.dorsatix.infrastructure.services;

import com.dorsatix.application.models.LoadedProgramModel;
import com.dorsatix.application.services.IDashboardServerService;
import com.dorsatix.domain.exceptions.SourceNotConnectedException;
import com.dorsatix.infrastructure.IoT.DashboardServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * interacts with the dashboard server to get the current program.
 */
public class DashboardServerService implements IDashboardServerService {

    /**
     * Taken from the singleton when the instance is created; isConnected also covers the case
     * where this is null.
     */
    DashboardServer dashboardServer = DashboardServer.getInstance();
    /**
     * Static, so a call to setProgramPlayingOrPaused on any instance is seen by all instances.
     */
    static boolean isProgramPlayingOrPaused = false;

    @Override
    public String getProgramName() {
        if (!this.isConnected()) {
            return "UNAVAILABLE";
        }
        String result = dashboardServer.execute("isProgramSaved");
        if ("UNAVAILABLE".equals(result)){
            return result;
        }
        // The first token is the saved flag and the second is the name, so a reply of false
        // prog.urp yields prog.urp* and true prog.urp yields prog.urp.
        String[] programInfo = result.split(" ");
        String programName = programInfo[1];
        if (programInfo[0].equals("false")) {
            programName += "*";
        }
        return programName;
    }

    @Override
    public String getProgramPath() {
        if(!this.isConnected()) {
            return "UNAVAILABLE";
        }
        String result = dashboardServer.execute("get loaded program");
        if ("UNAVAILABLE".equals(result)){
            return result;
        }
        if(result.equals("No program loaded")) {
            return "UNAVAILABLE";
        }

        // The result starts at the first occurrence of programs and stops before the last slash,
        // so a reply ending in /programs/a/b.urp gives programs/a.
        int start_index = result.indexOf("programs");

        // check to see if the response contains the correct path
        if (start_index == -1){
            return "UNAVAILABLE";
        }

        String pathToLoadedProgram = result.substring(start_index);
        //removes filename encoded with gz extension
        return pathToLoadedProgram.substring(0, pathToLoadedProgram.lastIndexOf('/'));
    }

    /**
     * checks whether the dashboard server is available and connected
     * @return true if the dashboard server is connected
     */
    @Override
    public boolean isConnected() {
        // if dashboard server is not connected, don't check for path to loaded program
        return dashboardServer != null && dashboardServer.isConnected();
    }

    /**
     * obtains the path to the loaded program
     * and parse the gzFile to obtain a LoadProgramModel
     */
    @Override
    public LoadedProgramModel getLoadedProgram() throws SourceNotConnectedException {
        if(!this.isConnected()) {
            return null;
        }

        String pathString = dashboardServer.execute("get loaded program");
        //ensures dashboard server is connected before calling get loaded program request

        if ("UNAVAILABLE".equals(pathString)){
            throw new SourceNotConnectedException("Dashboard Server");
        }

        // Start of the absolute file path; this may be -1, which is why the validity check runs
        // before it is used in substring.
        int start_index = pathString.indexOf('/');

        if(!isLoadedProgramValid(pathString)){
            return null;
        }

        // For a reply such as Loaded program: /p/x.urp this gives /p/x.urp.
        String orig_filepath = pathString.substring(start_index);
        //path to loaded program
        String xml_content = ReadFileToXml(orig_filepath);

        //return if reading to xml failed
        if(xml_content == null){
            return null;
        }

        // getBytes encodes with the platform default charset, the same charset the
        // InputStreamReader used to decode the file.
        InputStream targetStream = new ByteArrayInputStream(xml_content.getBytes());
        return ReadXmlContentToLoadProgramModel(targetStream);
    }

    @Override
    public String getRobotState() {
        return dashboardServer.execute("robotmode");
    }

    @Override
    public String getProgramState() {
        return dashboardServer.execute("programstate");
    }

    @Override
    public boolean isProgramPlayingOrPaused() {
        return isProgramPlayingOrPaused;
    }

    public void setProgramPlayingOrPaused(boolean playingProgram) {
        isProgramPlayingOrPaused = playingProgram;
    }


    /**
     * Decompresses the gzip file and rebuilds its text line by line, adding the system line
     * separator after every line, including the last; returns null if opening, decompressing or
     * reading throws.
     */
    private String ReadFileToXml(String pathToLoadedProgram){
        try {
            GZIPInputStream gzip =
                    new GZIPInputStream(new FileInputStream(pathToLoadedProgram));
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(gzip));
            String content;
            StringBuilder sb = new StringBuilder();
            while ((content = br.readLine()) != null) {
                sb.append(content);
                sb.append(System.getProperty("line.separator"));
            }
            br.close();

            System.out.println(sb.toString());
            return sb.toString();
        }
        catch(Exception e){
            System.out.println("something went wrong extracting gzfile");
            return null;

        }
    }

    /**
     * Rejects a reply that has no slash, or whose part after the last slash contains a less-than
     * sign; /p/x.urp passes, and a reply with no slash fails.
     */
    private boolean isLoadedProgramValid(String dashboardServerResponse){
        int start_index = dashboardServerResponse.indexOf('/');
        if (start_index == -1){
            return false;
        }

        int start_index_filename = dashboardServerResponse.lastIndexOf('/') + 1;
        String filename = dashboardServerResponse.substring(start_index_filename);
        if(filename.indexOf("<") > -1){
            return false;
        }
        return true;
    }

    /**
     * Reads the directory, installation and name attributes of the root element; the second model
     * argument joins them as directory/installation.variables, so /p and default give
     * /p/default.variables. Any parser setup or parse exception yields null.
     */
    private LoadedProgramModel ReadXmlContentToLoadProgramModel(InputStream inputStream) {
        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities from the program file
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputStream);
            doc.getDocumentElement().normalize();

            System.out.println("Root element :" + doc.getDocumentElement().getNodeName());

            Element rootElement = doc.getDocumentElement();
            String directory = rootElement.getAttribute("directory");
            String installation = rootElement.getAttribute("installation");
            String programName = rootElement.getAttribute("name");

            return new LoadedProgramModel(programName, directory+"/"+installation + ".variables");
        } catch (Exception e) {
            System.out.println("something went wrong reading xml content: " + e.getMessage());
        }
        return null;
    }


}
