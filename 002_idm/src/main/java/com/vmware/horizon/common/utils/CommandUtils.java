package com.vmware.horizon.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;

/**
 * Runs operating system commands.
 */
public final class CommandUtils {

    private CommandUtils() {}

    /**
     * Runs the command and waits for it to end.
     *
     * @param command the program and its arguments
     * @throws IOException if the command can't start or exits with a non-zero code; the message
     *                     holds the exit code and the command's output
     */
    public static void executeCommand(@Nonnull String[] command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running " + Arrays.toString(command), e);
        }
        if (exitCode != 0) {
            throw new IOException("Exit code " + exitCode + ": " + output.trim());
        }
    }
}
