/*
 * Fetches a beacon status CSV over HTTP on a background task as soon as an instance is
 * constructed, then turns it into one 1-or-0 flag for each of eighteen callsigns in the shared
 * stat array and passes that array to the registered listener on the main thread. The listener has
 * to be set before the fetch completes, because onPostExecute calls it without a null check. stat
 * and linesRead are written by the task and read through getstatus and didConnect.
 */
package com.drasavio.clock;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class Status {
    /**
     * Slot order matches the callsign order in Aanalyze; every entry stays 0 until an analysis
     * runs.
     */
    int[] stat = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int linesRead = 0;

    public Status(){
        new NCDXF().execute();
    }
    public int[] getstatus(){
        return stat;
    }
    /**
     * linesRead is only set after a fetch reads its whole response, so a failed request or an
     * empty body keeps this false.
     */
    public boolean didConnect(){return (linesRead>0);}

    private TCPReceiveListener mTCPReceiveListener;

    /**
     * Overwrites all eighteen slots in place and returns the same array getstatus returns; when
     * lines is null, every slot becomes 0.
     */
    public int[] Aanalyze(ArrayList<String> lines) {
        stat[0] = analyze(lines, "4U1UN");
        stat[1] = analyze(lines, "VE8AT");
        stat[2] = analyze(lines, "W6WX");
        stat[3] = analyze(lines, "KH6RS");
        stat[4] = analyze(lines, "ZL6B");
        stat[5] = analyze(lines, "VK6RBP");
        stat[6] = analyze(lines, "JA2IGY");
        stat[7] = analyze(lines, "RR9O");
        stat[8] = analyze(lines, "VR2B");
        stat[9] = analyze(lines, "4S7B");
        stat[10] = analyze(lines, "ZS6DN");
        stat[11] = analyze(lines, "5Z4B");
        stat[12] = analyze(lines, "4X6TU");
        stat[13] = analyze(lines, "OH2B");
        stat[14] = analyze(lines, "CS3B");
        stat[15] = analyze(lines, "LU4AA");
        stat[16] = analyze(lines, "OA4B");
        stat[17] = analyze(lines, "YV5B");

        return stat;
    }


    // Returns 1 if the beacon's CSV row (header line skipped) reports "OK", otherwise 0.
    private int analyze(ArrayList<String> data, String callsign) {
        int result = 0;
        if (data == null) {
            return result;
        }
        // Starting at index 1 skips the header row; for example, a row "W6WX,OK" sets stat[2] to
        // 1, while "W6WX,OFF" leaves it 0.
        for (int i = 1; i < data.size(); i++) {
            String[] splited = data.get(i).split(",");
            if (splited[0].equals(callsign)) {
                if (splited[1].equals("OK"))
                    result = 1;
                else
                    result = 0;
                // Only the first row whose first field matches the callsign is used.
                break;
            }
        }
        return result;
    }


    public void setListener(TCPReceiveListener l) {
        mTCPReceiveListener = l;
    }

    public interface TCPReceiveListener {
        void getData(int[] newData);
    }

    class NCDXF extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {

            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the CSV response, one line per entry.
            ArrayList<String> csvReturn = new ArrayList<>();
            try {
                URL url = new URL("http://www.ncdxf.org/beacon/IBPStatus.csv");

                // Create the request and open the connection
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                // This is a static setting, so it applies to every HttpURLConnection the process
                // creates afterwards, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                //Connect timeout in ms (5 sec)
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");

                urlConnection.connect();
                reader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    csvReturn.add(line);
                }
                // The count includes the header line.
                linesRead = csvReturn.size();
            } catch (IOException e) {
                Log.e("PlaceholderFragment", "Error ", e);
                Log.v("A1", "1error");
                // If the code didn't successfully get the info, there's no point in attempting to parse it.
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e("PlaceholderFragment", "Error closing stream", e);
                    }
                }
            }

            return csvReturn;
        }

        @Override
        protected void onPostExecute(ArrayList<String> lines) {
            super.onPostExecute(lines);
            // onPostExecute runs on the main thread, so the listener can update views directly.
            mTCPReceiveListener.getData(Aanalyze(lines));
        }
    }
}
