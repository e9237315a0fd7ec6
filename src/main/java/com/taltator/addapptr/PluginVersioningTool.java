package com.taltator.addapptr;

/**
 * Records which plug-in AATKit runs in, for the debug information
 */
public class PluginVersioningTool {

    public enum PluginName {
        Unity
    }

    private static String pluginInformation;

    public static synchronized void appendPluginInformation(PluginName pluginName, String version) {
        pluginInformation = pluginName + " plugin " + version;
    }

    static synchronized String getPluginInformation() {
        return pluginInformation;
    }
}
