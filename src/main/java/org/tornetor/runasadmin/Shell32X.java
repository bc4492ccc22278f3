/*
 * Maps ShellExecuteEx from shell32 through JNA, with SHELLEXECUTEINFO laid out field by field to
 * match the native structure the call reads and partly fills.
 */
package org.tornetor.runasadmin;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef.HINSTANCE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinReg.HKEY;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/** The part of shell32 that RunAsAdmin calls; it loads on Windows only. */
public interface Shell32X extends StdCallLibrary {
    Shell32X INSTANCE = Native.load("shell32", Shell32X.class, W32APIOptions.UNICODE_OPTIONS);

    /** Bound to ShellExecuteExW by the unicode options. */
    boolean ShellExecuteEx(SHELLEXECUTEINFO lpExecInfo);

    /**
     * JNA lays fields out in this order, so it must follow the native declaration exactly.
     */
    @Structure.FieldOrder({"cbSize", "fMask", "hwnd", "lpVerb", "lpFile", "lpParameters", "lpDirectory", "nShow",
            "hInstApp", "lpIDList", "lpClass", "hKeyClass", "dwHotKey", "hMonitor", "hProcess"})
    class SHELLEXECUTEINFO extends Structure {
        // Computed from the declared fields when the structure is built; ShellExecuteEx checks it,
        // so changing the field list changes the size passed.
        public int cbSize = size();
        public int fMask;
        public HWND hwnd;
        public WString lpVerb;
        public WString lpFile;
        public WString lpParameters;
        public WString lpDirectory;
        public int nShow;
        public HINSTANCE hInstApp;
        public Pointer lpIDList;
        public WString lpClass;
        public HKEY hKeyClass;
        public int dwHotKey;
        public HANDLE hMonitor;
        // Written back by the call with the new process's handle only when fMask requests it.
        public HANDLE hProcess;
    }
}
