package com.soltevo.console;

/**
 * The filer that the console manages.
 */
public class FilerManager {
    private String _filerName;

    public FilerManager(String filerName) {
	_filerName = filerName;
    }

    public String getFilerName() {
	return _filerName;
    }
}
