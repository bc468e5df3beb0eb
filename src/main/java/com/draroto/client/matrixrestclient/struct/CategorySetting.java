package com.draroto.client.matrixrestclient.struct;

import java.util.ArrayList;

/**
     * this class is to modify a group of settings of a category
     */
    public class CategorySetting {
        public int categoryId; // to be filled before the return
        public String categoryShort; // not filled during return of call
        /**
         * Settings applied to the category given by categoryId or categoryShort.
         */
        public ArrayList<Setting> settingList;
}
