// Stand-in for PolyScope's URCap API (com.ur.urcap.api), written from myUR's calls only; PolyScope provides the real one on the robot.
package com.ur.urcap.api.domain.script;

/**
 * Collects the URScript lines a node writes; the host reads the result with {@link #getScript()}.
 */
public class ScriptWriter {

    /**
     * PolyScope's ScriptWriter is an interface; this stub class stores text itself.
     */
    private final StringBuilder script = new StringBuilder();

    public void appendLine(String line) {
        script.append(line).append('\n');
    }

    /**
     * Writes the script of the node's child nodes here; the host's nodes have none, so nothing is added.
     */
    public void writeChildren() {
    }

    public String getScript() {
        return script.toString();
    }
}
