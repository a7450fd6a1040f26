/*
 * Runs shell command lines as root by starting "su" and writing to its standard input. AppRun
 * waits for the shell to exit; SetPermission, SetReadPermission, DropCaches and RemoveConfig only
 * pause briefly; RunIsProcess and RunProcess capture the output. RunIsProcess hands the shell's
 * combined output to the PackageListHandler from the constructor, which forwards it to Unity. The
 * other methods report only through return values and logs. Every method that runs a command
 * starts its own su shell.
 */
package com.belrarix.nativeuart.packageList;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PackageListConnector {
    private Context mContext;
    private PackageListHandler mPackageListHandler;

    /**
     * Overwritten by the constructor, AppRun, the permission calls and DropCaches; RunIsProcess,
     * RunProcess and RemoveConfig use local processes instead.
     */
    Process mProcess;
    static String TAG = "BELRARIX";

    /**
     * A failure to start su is only printed, so a connector is still built when su is missing.
     */
    public PackageListConnector(Context context, PackageListHandler handler) {
        mContext = context;
        mPackageListHandler = handler;

        try {
            mProcess = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing stdin makes the shell exit after the single line, and waitFor blocks until it does.
     * The exit code is ignored, so true means only that the shell ran; false comes only from an
     * exception such as su being absent.
     */
    public boolean AppRun(String cmd) {
        try {
            mProcess = Runtime.getRuntime().exec("su");

            mProcess.getOutputStream().write((cmd + "\n").getBytes());

            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            mProcess.waitFor();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Passes the command to "su -c" as an argument and reads stdout in 4096-char chunks until read
     * returns -1 at end of stream. stderr is not read. An IOException is rethrown unchecked.
     */
    public String RunProcess(String command) throws RuntimeException {
        Process proc;

        try {
            proc = Runtime.getRuntime().exec(new String[] {"su", "-c", command}, null, null);

            BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            int read;

            while((read=r.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            r.close();

            proc.destroy();

            return output.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true right after writing the grant and a 100 ms pause, without waiting for the shell
     * to exit, so the grant may still be running.
     */
    public boolean SetPermission(String packageName) {
        try {
            mProcess = Runtime.getRuntime().exec("su");

            String command = "pm grant " + shellQuote(packageName) + " android.permission.WRITE_EXTERNAL_STORAGE";
            command = command.replace("\n", "");
            mProcess.getOutputStream().write((command + "\n").getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            try {

                Thread.sleep(100);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return false;
    }

    /**
     * Same pattern as SetPermission, but for READ_EXTERNAL_STORAGE.
     */
    public boolean SetReadPermission(String packageName) {
        try {
            mProcess = Runtime.getRuntime().exec("su");
            String command = "pm grant " + shellQuote(packageName) + " android.permission.READ_EXTERNAL_STORAGE";
            command = command.replace("\n", "");
            mProcess.getOutputStream().write((command + "\n").getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Returns "" once the shell exits; the real result is delivered asynchronously to the handler
     * after both output streams close.
     */
    public String RunIsProcess(final String str) throws IOException {

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        final StringBuffer output = new StringBuffer();

        // Starts su outside the try, so an IOException here goes to the caller; in PackageList
        // that becomes MSG_PACKAGE_FAIL.
        final Process proc = Runtime.getRuntime().exec("su", null, null);
        DataOutputStream outs;

        try {
            outs = new DataOutputStream(proc.getOutputStream());

            outs.writeBytes(str + "\n");
            outs.flush();
            outs.close();

            // Collect standard output
            final Thread outReader = new Thread() {
                // Drains stdout while the other thread drains stderr, so neither pipe fills up and
                // blocks the shell.
                public void run() {
                    BufferedReader inOut = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    try {
                        String read;
                        while ((read = inOut.readLine()) != null)
                            output.append(read + "\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                }
            };
            outReader.start();

            // Collect error output and report the result to Unity once standard output has ended
            new Thread() {
                public void run() {
                    BufferedReader error = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                    try {
                        String err;
                        while ((err = error.readLine()) != null) {
                            output.append(err + "\n");
                        }
                        // Waits until stdout has also ended, so the message carries the complete
                        // output. Lines from both streams are interleaved in arrival order in the
                        // shared StringBuffer.
                        outReader.join();

                        Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_SUCCESS, 0, 0, output.toString());
                        mPackageListHandler.sendMessage(msg);

                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                        // Reader errors are still posted as MSG_PACKAGE_SUCCESS, with the
                        // exception text as the payload.
                        Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_SUCCESS, 0, 0, e.toString());
                        mPackageListHandler.sendMessage(msg);
                    } finally {
                        try {
                            error.close();
                            proc.destroy();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }.start();

            // Blocks the caller until the shell exits; the handler message may arrive after the ""
            // is returned.
            proc.waitFor();

            return "";
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Writing 3 to drop_caches frees the kernel page cache plus dentries and inodes. The shell is
     * not waited for; closing its input ends it after the command.
     */
    public void DropCaches() {
        try {
            mProcess = Runtime.getRuntime().exec("su");

            String command = "echo 3 > /proc/sys/vm/drop_caches";
            mProcess.getOutputStream().write((command + "\n").getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Clean drop caches");
        } catch (Exception exc) {
            exc.printStackTrace();
        }


    }

    /**
     * Both rm commands go to one su shell, 100 ms apart; its input is closed after the second.
     */
    public void RemoveConfig() {
        Process inspectProc = null;

        try {
            inspectProc = Runtime.getRuntime().exec("su");

            // A failed rm shows up only in the shell, not in the log or the return value.
            String command = "rm -r /sdcard/Android/data/com.belrarix.smt/Output/";
            inspectProc.getOutputStream().write((command + "\n").getBytes());
            inspectProc.getOutputStream().flush();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Remove Config");

            command = "rm -r /sdcard/Android/data/com.belrarix.smt/Icon/";
            inspectProc.getOutputStream().write((command + "\n").getBytes());
            inspectProc.getOutputStream().flush();
            inspectProc.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Remove Icons");
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    public boolean SetSuPermission(String cmd) {
        return true;
    }

    /**
     * Same single-quote escaping as PackageList.shellQuote: each ' becomes '\''.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
