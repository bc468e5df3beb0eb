package com.draroto.client.matrixrestclient.struct;

import java.util.List;

/**
     * this class is the basic structure of an external link
     */
    public class ExternalLinks {

      public String action; // eiter addOnlyMissing, addReplaceAll, or deleteAll
        public Integer pluginId; // this is the pluginId that has got the matrixItem, will be applied for all children
        /**
         * Target item. Links are added or removed on it according to action.
         */
        public MatrixItem matrixItem;
        public List<ExternalLink> links; // modifyAll: = full list of links, addOnly: only additional links, deleteAll: set to null.
    }
