/*
 * Records a link between a Matrix item and a Jira issue by sending one POST to a fixed service
 * address and returning the response text; both constructors set the same base URL.
 */
package com.draroto.client;

import com.draroto.lib.LoggerConfig;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.WebUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class MatrixJiraClient {
  public static final String MATRIXJIRA_URL = "https://linkservice.example";
  private final String matrixJiraUrl;

  @Deprecated
  public MatrixJiraClient(boolean debug) {
    matrixJiraUrl = MATRIXJIRA_URL;
    // todo: reconsider debug
  }

  public MatrixJiraClient() {
    matrixJiraUrl = MATRIXJIRA_URL;
  }

  public String addLink(int matrixId, String matrixProject, String matrixItem, int jiraInstance, String jiraIssue) throws MatrixLibException {
    try {
      // Example: matrixId 5, matrixProject P, matrixItem REQ-1, jiraInstance 2 and jiraIssue ABC-7
      // give the base URL plus
      // /rest/1/link?matrixId=5&matrixProject=P&matrixItem=REQ-1&jiraInstance=2&jiraIssue=ABC-7.
      URL url = new URL(matrixJiraUrl + "/rest/1/link?" + "matrixId=" + matrixId + "&matrixProject=" + matrixProject
          + "&matrixItem=" + matrixItem
          + "&jiraInstance=" + jiraInstance + "&jiraIssue=" + jiraIssue);
      LoggerConfig.getLogger().debug("Before POST {}", url);
      WebUtil webUtil = new WebUtil();
      String ret = webUtil.postTextToWeb(url, null, null);
      LoggerConfig.getLogger().debug("Answer {}", ret);
      return ret;
    } catch (MalformedURLException ex) {
      LoggerConfig.getLogger().error("Exception addLink {}", ex.getMessage(), ex);
      throw new MatrixLibException("Malformed URL in addLink");
    } catch (MatrixLibException ex) {
      LoggerConfig.getLogger().error("Exception addLink {}", ex.getMessage(), ex);
      throw ex;
    }
  }
}
