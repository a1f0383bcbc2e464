package com.dorsatix.ui.urcap.gui.impl;

import java.util.ArrayList;

/**
 * A source of the files that {@link CopyFilesToUSBUtility} copies to the USB disk.
 *
 * @param <T> : The type that names a file
 */
public interface CopyableSource<T> {

    /**
     * @return : The files to copy
     */
    ArrayList<T> gatherSource();
}
