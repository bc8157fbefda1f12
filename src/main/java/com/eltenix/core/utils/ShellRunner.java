/*
 * Runs one of a fixed set of shell commands and returns its output, or null when the command
 * could not run or printed nothing.
 */
package com.eltenix.core.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ShellRunner {

    public enum ShellCommand {
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        final String[] command;

        ShellCommand(String[] command) {
            this.command = command;
        }
    }

    public String execute(ShellCommand shellCommand) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(shellCommand.command);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                output.append(line).append('\n');
            }
            return output.length() == 0 ? null : output.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
