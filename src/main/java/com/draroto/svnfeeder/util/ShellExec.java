package com.draroto.svnfeeder.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command and keeps what it writes.
 */
public class ShellExec {

    private final boolean readOutput;
    private final boolean showError;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * @param readOutput keep the standard output, for getOutput
     * @param showError  pass the error output on to this program's; otherwise it is dropped
     */
    public ShellExec(boolean readOutput, boolean showError) {
        this.readOutput = readOutput;
        this.showError = showError;
    }

    /**
     * @param command          the program and its arguments
     * @param workingDirectory where it runs; null for the current folder
     * @param waitForEnd       wait until it ends; otherwise it goes on alone
     */
    public void execute(String[] command, String workingDirectory, boolean waitForEnd) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workingDirectory != null) {
            builder.directory(new File(workingDirectory));
        }
        builder.redirectOutput(readOutput ? ProcessBuilder.Redirect.PIPE : ProcessBuilder.Redirect.DISCARD);
        builder.redirectError(showError ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        if (readOutput) {
            process.getInputStream().transferTo(output);
        }
        if (waitForEnd) {
            try {
                process.waitFor();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while running " + command[0]);
            }
        }
    }

    public String getOutput() {
        return output.toString(StandardCharsets.UTF_8);
    }
}
