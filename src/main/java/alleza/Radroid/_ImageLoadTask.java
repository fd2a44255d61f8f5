package alleza.Radroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads a station logo from its image URL off the main thread and shows it in imageView. The
 * logo is also handed to _Constants for the notification. Tasks are queued with load false and
 * started by _ImagesLoadTasks.run, which sets load first.
 */
class _ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    // Read by _ImagesLoadTasks to build a fresh task when this one cannot run again.
    Context context;
    String url;
    ImageView imageView;
    private boolean load;

    public _ImageLoadTask(Context context, String url, ImageView imageView, boolean load) {
        this.context = context;
        this.url = url;
        this.imageView = imageView;
        this.load = load;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        if (!load || url == null || url.length() == 0) {
            return null;
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream stream = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            // cancel(true) interrupts the read, which is not worth a report.
            if (!isCancelled()) {
                _Reporter.exception("_ImageLoadTask.doInBackground", e);
            }
            return null;
        }
    }

    /**
     * Runs only when the task was not cancelled, so a newer station's task is not overwritten.
     * Without a logo the notification falls back to the launcher icon.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (!load) {
            return;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        _Constants.setBitmap(bitmap);
    }
}
