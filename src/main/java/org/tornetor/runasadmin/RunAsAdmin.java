/*
 * Launches a command with two arguments, a debug flag and a port, in one of three ways: as a plain
 * child process, elevated on Windows through ShellExecuteEx with the "runas" verb, or through
 * pkexec on Linux. In debug mode, the Linux path wraps the pkexec call in the first terminal
 * emulator found on PATH. Before a Windows elevation, a log file larger than 1 MiB is cut down to
 * its last 5 KB.
 */
package org.tornetor.runasadmin;

import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RunAsAdmin {
    /**
     * The child shares this process's stdout and stderr; if starting fails, the stack trace is
     * printed and null is returned.
     */
    public static Process executeNormal(String command, Boolean isDebug, Number port) {
        try {
            return new ProcessBuilder(command, isDebug.toString(), port.toString()).redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static void executeAsAdministrator(String command, Boolean isDebug, Number port, String logFile) {
        File f = new File(logFile);
        if (f.length() > 1048576) {
            Random rn = new Random();
            // The remainder keeps the sign of nextInt, so the suffix ranges from -999 to 999, for
            // example ".tmp-42".
            int i = rn.nextInt() % 1000;
            File tmp = new File(logFile + ".tmp" + i);
            try (
                InputStream ir = Files.newInputStream(f.toPath());
            ) {
                // Skipping to 5120 bytes before the end keeps only the tail; a 2,000,000-byte file
                // skips 1,994,880 bytes.
                ir.skip(f.length() - 1024*5);
                try (
                    OutputStream ow = Files.newOutputStream(tmp.toPath());
                ) {
                    ow.write(ir.readAllBytes());
                }
                // The trimmed copy replaces the log; on any failure the temp file is deleted and
                // the original log stays as it was.
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch(Exception e) {
                tmp.delete();
            }
        }

        Shell32X.SHELLEXECUTEINFO execInfo = new Shell32X.SHELLEXECUTEINFO();
        // Debug runs pass the literal "true" and show the window; other runs hide it.
        if (isDebug) {
            execInfo.lpFile = new WString(command);
            execInfo.lpParameters = new WString(String.join(" ", "true", port.toString()));
            execInfo.nShow = WinUser.SW_SHOW;
        } else {
            execInfo.lpFile = new WString(command);
            execInfo.lpParameters = new WString(String.join(" ", isDebug.toString(), port.toString()));
            execInfo.nShow = WinUser.SW_HIDE;
        }
        // This mask asks ShellExecuteEx to keep the new process handle in the struct.
        execInfo.fMask = Shell32.SEE_MASK_NOCLOSEPROCESS;
        execInfo.lpVerb = new WString("runas");
        boolean result = Shell32X.INSTANCE.ShellExecuteEx(execInfo);

        // On failure, the Win32 error code, its message and hInstApp are put into an unchecked
        // exception.
        if (!result) {
            int lastError = Kernel32.INSTANCE.GetLastError();
            String errorMessage =
                    Kernel32Util.formatMessageFromLastErrorCode(lastError);
            throw new RuntimeException("Error performing elevation: "
                    + lastError + ": " + errorMessage + " (apperror="
                    + execInfo.hInstApp + ")");
        }
    }

    public static Process executeAsRoot(String command, Boolean isDebug, Number port, String logFile) throws IOException {
        List<String> rootCommand = List.of("pkexec", command, String.valueOf(isDebug), port.toString());
        // Without debug, pkexec runs directly with no terminal, so nothing is shown on screen.
        if (!Boolean.TRUE.equals(isDebug)) {
            return new ProcessBuilder(rootCommand).start();
        }
        List<String> full = new ArrayList<>(terminalPrefix());
        full.addAll(rootCommand);
        return new ProcessBuilder(full).start();
    }

    /** Picks an installed terminal emulator and returns the args that run a command in it. */
    private static List<String> terminalPrefix() throws IOException {
        // The order sets priority: the first entry whose executable is on PATH is used.
        String[][] candidates = {
            {"gnome-terminal", "--wait", "--"},
            {"konsole", "--nofork", "-e"},
            {"xfce4-terminal", "--disable-server", "-x"},
            {"alacritty", "-e"},
            {"kitty"},
            {"xterm", "-e"},
            {"x-terminal-emulator", "-e"},
        };
        for (String[] candidate : candidates) {
            if (onPath(candidate[0])) {
                return List.of(candidate);
            }
        }
        throw new IOException("No supported terminal emulator found on PATH");
    }

    private static boolean onPath(String executable) {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        // Only the exact file name is tested in each PATH directory, with no extension added.
        for (String dir : path.split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(dir, executable))) {
                return true;
            }
        }
        return false;
    }
}
