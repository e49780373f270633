/*
 * Shows the empty-app message screen and waits on a websocket held by a worker fragment stored
 * under the tag "worker_fragment". onCreate gets or creates that fragment, registers this activity
 * for its task and websocket callbacks, reads the "class" extra, and then asks the worker for its
 * websocket client. The download callbacks do nothing here. The first websocket message other than
 * "42" opens ApplicationLoader.
 */
package com.jalvora.id_270760132013458521;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalvora.id_270760132013458521.application.util.Response;
import com.jalvora.id_270760132013458521.application.util.WorkerFragmentApplication;

public class EmptyAppActivity extends AppCompatActivity implements WorkerFragmentApplication.TaskCallback, WorkerFragmentApplication.WebSocketCallBacks {


    private WorkerFragmentApplication mWorkerFragment;
    private String activityClass;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_app_message);
        if (mWorkerFragment == null) {
            mWorkerFragment = getWorkerFragment();
        }
        activityClass = this.getIntent().getStringExtra("class");
        connectWebSocket();
    }


    private WorkerFragmentApplication getWorkerFragment() {
        FragmentManager fm = getFragmentManager();
        // Reusing the fragment found by its tag keeps a second worker from being added when the
        // activity is recreated.
        WorkerFragmentApplication worker = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        if (worker == null) {
            worker = WorkerFragmentApplication.getInstance();
            worker.onAttach((Context) this);
            fm.beginTransaction().add(worker, "worker_fragment").commit();
        }
        // Callbacks are set on both a found and a new worker, so a reused fragment reports to this
        // activity instance.
        worker.setWorkerCallbacks(this);
        worker.setmWebSocketCallBack(this);

        return worker;
    }


    private void connectWebSocket() {
        mWorkerFragment.getWebSocketClient();
    }

    @Override
    public void onPostExecute(Response[] responses, int kindOfDownload) {

    }

    @Override
    public void onSimpleStringPostExecute(String[] receivedString, String fragmentTag) {

    }

    @Override
    public void onSimplePostRequestPostExecute(Response response, String fragmentTag) {

    }

    @Override
    public void onWebSocketMessageReceived(String data) {
        // A message equal to "42" is ignored; any other text starts the loader.
        if (!data.equals("42")) {
            if (activityClass.equals("grid")) {
            } else if (activityClass.equals("sliding")) {
            }
            Intent i = new Intent(this, ApplicationLoader.class);
            // from_viewer tells ApplicationLoader that it was started from this screen.
            i.putExtra("from_viewer", true);
            startActivity(i);
        }
    }
}
