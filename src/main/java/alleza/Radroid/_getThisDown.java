/*
 * Copies the children of a Firebase snapshot into the local database as stations on a background
 * thread and reports progress on a ProgressBar. onPreExecute shows the bar, sets its maximum from
 * the child count (10 when there are no children) and attaches the click listener. doInBackground
 * adds each child whose key is not already a stored name, with the child's value as the station's
 * first URL. onPostExecute resets and hides the bar and clicks it to run the listener.
 */
package alleza.Radroid;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.firebase.client.DataSnapshot;

class _getThisDown extends AsyncTask<String, Integer, String> {
    private DataSnapshot dataSnapshot;
    private _DatabaseHandler databaseHandler;
    private ProgressBar p;
    private View.OnClickListener onClick;
    public _getThisDown(DataSnapshot dataSnapshot, _DatabaseHandler databaseHandler, ProgressBar p, View.OnClickListener onClick){
        this.dataSnapshot=dataSnapshot;
        this.databaseHandler=databaseHandler;
        this.p=p;
        this.onClick=onClick;
    }

    @Override
    protected void onPreExecute(){
        p.setVisibility(View.VISIBLE);
        if(dataSnapshot.exists() && dataSnapshot.hasChildren()) {
            // The maximum is the child count less one, while progress runs from 1 up to the count;
            // e.g. 5 children give a max of 4, so the bar is full at the fourth child.
            p.setMax(Math.round(dataSnapshot.getChildrenCount()) - 1);
        }else{
            p.setMax(10);
        }
        p.setOnClickListener(onClick);
    }

    @Override
    protected String doInBackground(String... strings) {
        int i=0;
        if(dataSnapshot.exists() && dataSnapshot.hasChildren()){
            for (DataSnapshot data : dataSnapshot.getChildren()) {
                _Station station = new _Station(data.getKey());
                // The new station has no URLs yet, so setUrl adds at index 0, and the whole value
                // string becomes one URL without being split.
                station.setUrl(0,data.getValue().toString());
                if (!databaseHandler.containsName(data.getKey())) {
                    databaseHandler.addStation(station);
                }
                // Closed after every child, including children that were skipped as duplicates.
                databaseHandler.close();
                publishProgress(++i);
            }
        }else{
            // With no children, progress jumps to the fallback maximum of 10, so the bar shows as
            // full.
            publishProgress(10);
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
        // Runs on the UI thread after doInBackground returns; the click fires the listener passed
        // to the constructor, which tells it the copy has finished.
        p.performClick();
        p.setVisibility(View.GONE);
    }
}
