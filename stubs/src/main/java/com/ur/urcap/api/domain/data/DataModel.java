// Stand-in for PolyScope's URCap API (com.ur.urcap.api), written from myUR's calls only; PolyScope provides the real one on the robot.
package com.ur.urcap.api.domain.data;

public interface DataModel {

    void set(String key, String value);

    void set(String key, boolean value);

    String get(String key, String defaultValue);

    boolean get(String key, boolean defaultValue);
}
