/*
 * Renders a Graphviz source file to a PNG image by running the dot executable, whose path depends
 * on the operating system.
 */
package com.draroto.lib;

public class GraphvizUtil {
    private static final String DOT_PATH_WINDOWS = "c:\\soft\\dot\\bin\\dot.exe";
    private static final String DOT_PATH_LINUX = "dot";

    public static void generatePngGraph(String source, String target) throws ExecUtil.ExecException {
        String dotPath;
        if (FileUtil.runOnWindows()) {
            dotPath = DOT_PATH_WINDOWS;
        } else {
            dotPath = DOT_PATH_LINUX;
        }
        // The output option is joined to its path without a space, and the source file comes last.
        ExecUtil.exec(new String[]{dotPath, "-Tpng", "-o" + target, source});
    }
}
