package com.draroto.client.matrixrestclient.struct;

/**
     * used to store the deleted project short names.
     */
    public class DeletedProjectsSetting {
        /**
         * Array of short names, null until filled.
         */
        public String[] deleted;
}
