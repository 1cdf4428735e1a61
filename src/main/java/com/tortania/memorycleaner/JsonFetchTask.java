/*
 * Downloads text from a URL on a background thread and parses it as a JSON array. A caller can
 * either block until parsing is done or be notified on the main thread afterwards. loadJson stores
 * the callback and starts the task, and fetchJson reads and parses the text, stores the array and
 * sets the fetched flag under the lock. That flag releases a waiting loadJson, and onPostExecute
 * then calls the FetchCallback.
 */
package com.tortania.memorycleaner;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonFetchTask extends AsyncTask<URL, Integer, String> {
    /**
     * Stays null until the fetch finishes, and also when the download or the parse fails.
     */
    private JSONArray results = null;
    private FetchCallback callback = null;
    private final Object lock = new Object();
    /**
     * Guarded by lock; it is set once and never reset.
     */
    private boolean fetched = false;

    @Override
    protected String doInBackground(URL... urls) {
        return fetchJson(urls);
    }

    @Override
    protected void onPostExecute(String s) {
        onResultReady(s);
    }

    private synchronized void setResults(JSONArray results) {
        this.results = results;
    }

    public JSONArray getResults() {
        return results;
    }

    private FetchCallback getCallback() {
        return callback;
    }

    private JsonFetchTask setCallback(FetchCallback callback) {
        this.callback = callback;
        return this;
    }

    private Object getLock(){
        return lock;
    }

    /**
     * Only the first URL is used. If the read fails, data is null, the parse throws and results
     * becomes null; fetched is still set, so a waiter always wakes.
     */
    protected String fetchJson(URL... urls) {
        String data = readUrl(urls[0]);
        try {
            setResults(new JSONArray(data));
        } catch (Exception e) {
            e.printStackTrace();
            setResults(null);
        }
        try{
            synchronized (getLock()){
                fetched = true;
                getLock().notifyAll();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return data;
    }

    protected void onResultReady(String result){
        super.onPostExecute(result);
        if (getCallback() != null)
            getCallback().onFetchComplete();
    }

    /**
     * Lines are joined without separators, which is harmless for JSON text.
     */
    private String readUrl(URL url){
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {

            StringBuilder buffer = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null)
                buffer.append(line);

            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With wait true, the calling thread blocks until fetchJson has stored the results; the
     * callback still runs later through onPostExecute.
     */
    public void loadJson(URL url, FetchCallback callback, boolean wait){
        setCallback(callback);
        execute(url);
        if(wait){
            try{
                synchronized (getLock()){
                    // The loop copes with spurious wakeups and with the flag already being set
                    // before the wait begins.
                    while (!fetched)
                        getLock().wait();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the full locale key, then the language, then "default"; for example, en_US tries
     * "en_US", then "en", and returns "" if none is present.
     */
    public static String getLocalizedString(JSONObject object){
        String text = "";
        try{
            text = object.getString(Locale.getDefault().toString());
        } catch (Exception e){
            try{
                text = object.getString(Locale.getDefault().getLanguage());
            } catch (Exception e2){
                try{
                    text = object.getString("default");
                } catch (Exception ignored){}
            }
        }
        return text;
    }

    public interface FetchCallback{
        void onFetchComplete();
    }
}
