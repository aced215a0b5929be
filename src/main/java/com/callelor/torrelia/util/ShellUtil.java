/*
 * Runs shell commands by starting one su or sh process and writing each command to its standard
 * input, followed by exit. It can then read all of stdout and stderr before waiting for the exit
 * code. execute wraps a single command and captures its output. runCommands returns a
 * CommandResult whose result is the process exit code, or -1 when there are no commands or an
 * exception is thrown before waitFor returns.
 */
package com.callelor.torrelia.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * @desc ShellUtil:执行shell命令
 */
public class ShellUtil {

    /**
     * 执行shell命令并返回输出结果
     */
    public static CommandResult execute(String command, boolean isRoot) {
        return runCommands(new String[]{command}, isRoot, true);
    }

    /**
     * 执行shell命令并获取返回结果
     */
    public static CommandResult runCommands(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
        int result = -1;
        if (commands == null || commands.length == 0) {
            // A null or empty array returns -1 with null output and error text, and no process is
            // started.
            return new CommandResult(result, null, null);
        }
        Process process = null;
        DataOutputStream dos = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            dos = new DataOutputStream(process.getOutputStream());
            // Output nobody reads goes nowhere, so a full pipe cannot stop the shell.
            if (!isNeedResultMsg) {
                dos.writeBytes("exec >/dev/null 2>&1\n");
            }
            for (String command : commands) {
                if (command == null) {
                    // A null entry is skipped, and the remaining commands still run.
                    continue;
                }
                // getBytes uses the platform default charset, while the output below is read back
                // as UTF-8.
                dos.write(command.getBytes());
                dos.writeBytes("\n");
                dos.flush();
            }
            // Without this trailing exit the shell keeps waiting for input, and waitFor would not
            // return. The output is read before waiting, so the shell does not block on a full output
            // pipe.
            dos.writeBytes("exit\n");
            dos.flush();
            if (isNeedResultMsg) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
                String s;
                // readLine drops line breaks, so lines are joined with nothing between them;
                // output lines "a" and "b" come back as "ab".
                while ((s = successResult.readLine()) != null) {
                    successMsg.append(s);
                }
                while ((s = errorResult.readLine()) != null) {
                    errorMsg.append(s);
                }
            }
            result = process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams are closed and the process destroyed on every path, whether the run
            // succeeded or threw.
            IoUtil.closeAll(dos, successResult, errorResult);
            if (process != null) {
                process.destroy();
            }
        }
        // When no output was requested, both strings are null rather than empty.
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(),
                errorMsg == null ? null : errorMsg.toString());
    }

    /**
     * 一般CommandResult类用来返回命令的执行结果
     */
    public static class CommandResult {

        /**
         * Exit code from waitFor, left at -1 when the run did not reach it.
         */
        public int result;

        public String output;

        public String errorOutput;

        public CommandResult(int result, String output, String errorMsg) {
            this.result = result;
            this.output = output;
            this.errorOutput = errorMsg;
        }
    }
}
