package com.quadadex.browsertiles;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs shell commands in a root shell off the main thread. Callers override onPostExecute and read
 * exitCode there.
 */
public class AsyncCommand extends AsyncTask<Void, Void, Void> {
    Context context;
    String commands;
    // The root shell's exit status; 255 when su can't be started.
    int exitCode;

    public AsyncCommand(Context cont, String commands) {
        context = cont;
        this.commands = commands;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Process su = Runtime.getRuntime().exec("su");
            OutputStream os = su.getOutputStream();
            os.write((commands + "exit\n").getBytes());
            os.close();
            exitCode = su.waitFor();
        } catch (IOException | InterruptedException e) {
            exitCode = 255;
        }
        return null;
    }
}
