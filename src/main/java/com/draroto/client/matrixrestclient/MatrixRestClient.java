/*
 * Matrix client on top of GenericRestClient: paths are built below the base URL with the project
 * and item reference URL-encoded, and Gson maps the JSON both ways. Reads go through restGet, so a
 * status outside 2xx throws MatrixLibException. An update PUTs one serialized ItemUpdate and
 * checks its status the same way. Every IOException reaches the caller wrapped in
 * MatrixLibException.
 */
package com.draroto.client.matrixrestclient;

import com.google.gson.Gson;
import com.draroto.client.GenericRestClient;
import com.draroto.client.matrixrestclient.struct.CategoryAndItems;
import com.draroto.client.matrixrestclient.struct.FieldAndValueList;
import com.draroto.client.matrixrestclient.struct.ItemAndValue;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.StringUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * REST client of a Matrix instance, on its base URL (https://instance.company.example/rest/1).
 */
public class MatrixRestClient extends GenericRestClient {

    private final Gson gson = new Gson();

    public MatrixRestClient(String restUrl) {
        super(restUrl);
    }

    /**
     * The fields and the folder tree of a category.
     */
    public CategoryAndItems getCategory(String project, String category) throws MatrixLibException {
        // For project "DEMO" and category "REQ" the path is "/DEMO/cat/REQ".
        return gson.fromJson(restGet("/" + StringUtil.urlEncode(project) + "/cat/" + StringUtil.urlEncode(category)),
            CategoryAndItems.class);
    }

    public ItemAndValue getItem(String project, String itemRef) throws MatrixLibException {
        return gson.fromJson(restGet(itemPath(project, itemRef)), ItemAndValue.class);
    }

    /**
     * Both segments are encoded, so a "/" inside a reference can't add a path level; URLEncoder
     * turns a space into "+".
     */
    private static String itemPath(String project, String itemRef) {
        return "/" + StringUtil.urlEncode(project) + "/item/" + StringUtil.urlEncode(itemRef);
    }

    /**
     * Gson takes the JSON keys from these field names, so renaming one changes the request body.
     * By Gson's default a null field, such as null labels, is left out.
     */
    private static class ItemUpdate {
        String title;
        String reason;
        FieldAndValueList fieldValList;
        ArrayList<String> labels;
    }

    /**
     * Saves the item's title, all its field values and its labels; the comment goes to its audit
     * trail.
     */
    public void updateItem(String project, String itemRef, String title, String comment,
            FieldAndValueList fieldValList, ArrayList<String> labels) throws MatrixLibException {
        ItemUpdate update = new ItemUpdate();
        update.title = title;
        update.reason = comment;
        update.fieldValList = fieldValList;
        update.labels = labels;
        String path = itemPath(project, itemRef);
        // The response is closed by try-with-resources once bodyIfOk has read it and checked its
        // status. The body itself is discarded.
        try (CloseableHttpResponse response = restPutExtended(path, null, gson.toJson(update))) {
            bodyIfOk("PUT " + path, response);
        } catch (IOException ex) {
            throw new MatrixLibException(ex);
        }
    }
}
