package com.draroto.client.matrixrestclient.struct;

/**
     * this class is used to take data sent in addItems call
     */
    public class CatAndRoot {
        /**
         * Category and root folder for addItems, both carried as strings.
         */
        public String category;
        public String rootFolder;
    }
