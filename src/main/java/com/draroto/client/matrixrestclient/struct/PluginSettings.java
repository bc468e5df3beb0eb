/*
 * Groups the PluginSetting entries that belong to one plugin id.
 */
package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

public class PluginSettings {
	public int pluginId;
	public ArrayList<PluginSetting> settings;

}
