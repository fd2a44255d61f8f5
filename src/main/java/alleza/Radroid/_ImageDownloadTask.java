package alleza.Radroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Downloads each station logo into countryDataDir as <name>.png, the file getIMG reads, and
 * tracks the count on p. Like _getThisDown it clicks p when done so onClick runs. Failures are
 * reported and skipped.
 */
class _ImageDownloadTask extends AsyncTask<String, Integer, String> {
    private boolean saveImageLocally;
    private String countryDataDir;
    private String myDir;
    private ProgressBar p;
    private List<String> names;
    private List<String> links;
    private View.OnClickListener onClick;

    public _ImageDownloadTask(boolean saveImageLocally, String countryDataDir, String myDir, ProgressBar p, List<String> names, List<String> links, View.OnClickListener onClick) {
        this.saveImageLocally = saveImageLocally;
        this.countryDataDir = countryDataDir;
        this.myDir = myDir;
        this.p = p;
        this.names = names;
        this.links = links;
        this.onClick = onClick;
    }

    @Override
    protected void onPreExecute() {
        p.setVisibility(View.VISIBLE);
        p.setProgress(0);
        // One step per image, so the last update fills the bar.
        p.setMax(Math.max(names.size(), 1));
        p.setOnClickListener(onClick);
    }

    @Override
    protected String doInBackground(String... strings) {
        // Reports go to the app files folder, also when the activity has not set it yet.
        if (_Reporter.myDir == null) {
            _Reporter.myDir = myDir;
        }
        File dir = null;
        if (saveImageLocally) {
            if (countryDataDir != null && countryDataDir.length() > 0) {
                dir = new File(countryDataDir);
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            } else {
                _Reporter.issue("_ImageDownloadTask.doInBackground", "no country folder, images not saved");
            }
        }
        for (int i = 0; i < names.size() && !isCancelled(); i++) {
            if (dir != null) {
                try {
                    save(links.get(i), new File(dir, names.get(i) + ".png"));
                } catch (Exception e) {
                    _Reporter.exception("_ImageDownloadTask.doInBackground." + names.get(i), e);
                }
            }
            publishProgress(i + 1);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        p.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        p.setProgress(0);
        // Fires onClick as the completion signal before p is hidden.
        p.performClick();
        p.setVisibility(View.GONE);
    }

    /**
     * The image is decoded and written again as PNG, so a link that gives no image leaves no
     * file behind.
     */
    private static void save(String link, File file) throws IOException {
        URLConnection connection = new URL(link).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        Bitmap bitmap;
        InputStream stream = connection.getInputStream();
        try {
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            stream.close();
        }
        if (bitmap == null) {
            throw new IOException("No image at " + link);
        }
        FileOutputStream out = new FileOutputStream(file);
        boolean written;
        try {
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
        if (!written) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            throw new IOException("Could not write " + file);
        }
    }
}
