package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
     * this class is to retrieve all settings in one shot privded by the new parameter 'outputAllSettings' in
     * the gettings call
     */
    public class AllSetting {
        /**
         * Plain, per-category and plugin settings arrive in separate lists, and any of them may be
         * null.
         */
        public ArrayList<Setting> settingList;
        public ArrayList<CategorySetting> categorySettingList; // list of categories settings (may contain only one element if a category is asked)
        public ArrayList<PluginSettings> pluginSettingsList;
    }
