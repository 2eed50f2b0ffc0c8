package com.soltevo.console;

import com.soltevo.gui.DialogManager;

/**
 * An applet that the console loads; the console hands it its managers before init.
 */
public interface FilerConsolable {
    public void setManagers(DialogManager dialog, FilerManager filer);
}
