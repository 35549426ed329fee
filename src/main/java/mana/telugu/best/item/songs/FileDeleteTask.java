package mana.telugu.best.item.songs;

import android.os.AsyncTask;

import java.io.File;

/**Deletes the file at the given path in the background and reports the result on the main thread.*/
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onFinished(boolean result);
    }

    private final DeleteListener listener;

    public FileDeleteTask(FileDeleteTask.DeleteListener l) {
        listener = l;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) listener.onFinished(result);
    }
}
