/*
 * Keeps the image-loading AsyncTasks in a list and runs one chosen task at a time. run(index)
 * first cancels every task still running. It then starts the chosen task if it is pending or
 * finished, and swaps in a fresh copy when execution fails.
 */
package alleza.Radroid;

import android.os.AsyncTask;

import java.util.ArrayList;

//Array with all Async Tasks to optimize and sort loading
class _ImagesLoadTasks extends ArrayList<_ImageLoadTask> {

    //Handle whole list control in one place
    public void run(int index){
        try {
            if ((this.get(index).getStatus().equals(AsyncTask.Status.PENDING)) || this.get(index).getStatus().equals(AsyncTask.Status.FINISHED)) {

                for (_ImageLoadTask task:this){
                    if (task.getStatus().equals(AsyncTask.Status.RUNNING)){
                        while(!task.isCancelled()){
                            task.cancel(true);
                        }
                    }
                }
                this.get(index).setLoad(true);
                this.get(index).execute();
            }
        }catch ( java.lang.IllegalStateException e){
            // An AsyncTask executes at most once, so a finished task throws IllegalStateException
            // here. A new task with the same context, url and view takes its index, and run is
            // retried.
            _ImageLoadTask i = new _ImageLoadTask(this.get(index).context,this.get(index).url,this.get(index).imageView, true);
            remove(index);
            addLoadingTask(index, i);
            run(index);
        }
    }

    //Add AsyncTask
    public void addLoadingTask(_ImageLoadTask imageLoadTask){
        this.add(imageLoadTask);
    }

    //Add AsyncTask to desired position
    public void addLoadingTask(int index, _ImageLoadTask imageLoadTask){
        this.add(index, imageLoadTask);
    }
}
